/*
 * Builds a Swing panel that edits a Texture filter: a combo box picks one of six bundled texture
 * images, a slider sets the height amount, and an angle panel sets the angle. Listeners in the
 * nested panel write each change into the editor's filter and then notify the editor's change
 * listeners. updatePanel copies the filter's amount back into the slider. Both paths share the
 * editor's adjustingControls flag, so programmatic updates and nested events are ignored.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Texture;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TextureEditor extends ImageFilterEditor {

    /**
     * Labels and texture names; the texture listener matches the combo entries back to resource
     * files by their text, using equals.
     */
    String AMOUNT_LABEL = "Height:";
    String TEXTURE_LABEL = "Textures:";
    String CHOOSERBUTTONTEXT = "Select...";
    String ANGLE_LABEL = "Angle:";
    String BRICKS1 = "Bricks 1";
    String BRICKS2 = "Bricks 2";
    String BURLAP = "Burlap";
    String METALSKID = "Metal Skid";
    String STUCCO = "Stucco";
    String WOODGRAIN = "Woodgrain";
    /**
     * The listeners write to this filter and updatePanel reads it; setImageFilter can replace it
     * with another Texture.
     */
    Texture filter;
    SimplePanel simplePanel;

    public TextureEditor(Texture texture) {
        super(texture);
        filter = texture;
        simplePanel = new SimplePanel(this);
    }

    static class SimplePanel extends JPanel {

        JComboBox texturesBox;
        FloatSlider amountSlider;
        ChangeListener changeListener;
        AnglePanel anglePanel;
        final TextureEditor owner;

        public SimplePanel(TextureEditor owner) {
            super(new GridBagLayout());
            this.owner = owner;

            //Listeners
            changeListener = new ChangeListener() {

                // Slider and angle events share this listener and are told apart by source type;
                // each path writes to the filter and then forwards the event to the editor's
                // listeners, unless the flag was already set.
                public void stateChanged(ChangeEvent e) {
                    if (owner.adjustingControls) {
                        return;
                    }
                    owner.adjustingControls = true;
                    if (e.getSource() instanceof FloatSlider) {
                        FloatSlider floatSlider = (FloatSlider) e.getSource();
                        if (floatSlider == amountSlider) {
                            owner.filter.setAmount(floatSlider.getFloatValue());
                        }
                        owner.fireChangeListener(e);
                    } else if (e.getSource() instanceof AnglePanel) {
                        AnglePanel modAnglePanel = (AnglePanel) e.getSource();
                        if (modAnglePanel == anglePanel) {
                            owner.filter.setAngle(modAnglePanel.getAngle());
                            owner.fireChangeListener(e);
                        }
                    }
                    owner.adjustingControls = false;
                }
            };

            //Components
            String[] textureList = new String[]{
                owner.BRICKS1,
                owner.BRICKS2,
                owner.BURLAP,
                owner.METALSKID,
                owner.STUCCO,
                owner.WOODGRAIN
            };
            texturesBox = new JComboBox(textureList);
            // The first texture is selected before the action listener is added, so building the
            // panel does not load a texture into the filter.
            texturesBox.setSelectedIndex(0);
            texturesBox.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    if (owner.adjustingControls) {
                        return;
                    }
                    owner.adjustingControls = true;
                    String sel = (String) texturesBox.getSelectedItem();

                    // Each name maps to a GIF beside the Texture class; getResource returns null
                    // when the file is absent, and a null URL leaves the filter unchanged.
                    URL url = null;
                    if (sel.equals(owner.BRICKS1)) {
                        url = Texture.class.getResource("resources/textures/bricks1.gif");
                    } else if (sel.equals(owner.BRICKS2)) {
                        url = Texture.class.getResource("resources/textures/bricks2.gif");
                    } else if (sel.equals(owner.BURLAP)) {
                        url = Texture.class.getResource("resources/textures/burlap.gif");
                    } else if (sel.equals(owner.METALSKID)) {
                        url = Texture.class.getResource("resources/textures/metalskid.gif");
                    } else if (sel.equals(owner.STUCCO)) {
                        url = Texture.class.getResource("resources/textures/stucco.gif");
                    } else if (sel.equals(owner.WOODGRAIN)) {
                        url = Texture.class.getResource("resources/textures/woodgrain.gif");
                    }

                    if (url != null) {
                        // Only a different URL replaces the texture and notifies listeners, so
                        // choosing the current entry again causes no change event.
                        if (!url.equals(owner.filter.getTexture())) {
                            owner.filter.setTexture(url);
                            owner.fireChangeListener(new ChangeEvent(e.getSource()));
                        }
                    }
                    owner.adjustingControls = false;
                }
            });

            // Height runs from 0 to 1 and is written to the filter unchanged.
            amountSlider = new FloatSlider(0.0f, 1.0f);
            amountSlider.addChangeListener(changeListener);

            anglePanel = new AnglePanel(true);
            anglePanel.setEditingDisplacement(false);
            anglePanel.setPaintingTicks(false);
            // Angle changes go through the same listener as the slider, which copies getAngle into
            // the filter.
            anglePanel.addChangeListener(changeListener);

            // Three label and control rows follow, with right-aligned labels in column 0 that get
            // no extra width and controls in column 1 stretched across the spare width.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            constraints.weightx = 0.0;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = normalInsets;
            add(new JLabel(owner.TEXTURE_LABEL), constraints);

            ++constraints.gridx;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            add(texturesBox, constraints);

            ++constraints.gridy;
            constraints.gridx = 0;
            constraints.weightx = 0.0;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = normalInsets;
            add(new JLabel(owner.AMOUNT_LABEL), constraints);

            ++constraints.gridx;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            add(amountSlider, constraints);


            ++constraints.gridy;
            constraints.gridx = 0;
            constraints.weightx = 0.0;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = normalInsets;
            add(new JLabel(owner.ANGLE_LABEL), constraints);

            ++constraints.gridx;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            add(anglePanel, constraints);

            //Glue
            ++constraints.gridy;
            // The spacer spans every column and takes all spare height, so the rows stay at the
            // top.
            constraints.gridx = 0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weighty = 1.0;
            add(new JPanel(), constraints);
        }

        public void updatePanel() {
            // The flag keeps setFloatValue from setting off the slider listener and writing the
            // same amount back into the filter.
            owner.adjustingControls = true;
            amountSlider.setFloatValue(owner.filter.getAmount());
            owner.adjustingControls = false;
        }
    }
    /**
     * Shared by all listeners and updatePanel; while it is true, listeners return without touching
     * the filter or firing events.
     */
    boolean adjustingControls = false;

    @Override
    public JPanel getPanel() {
        return simplePanel;
    }

    @Override
    public void updatePanel() {
        // Refresh after setImageFilter, which only swaps the field.
        simplePanel.updatePanel();
    }

    @Override
    public void setImageFilter(ImageFilter filter) {
        // Only a Texture is accepted; anything else keeps the current filter and throws an
        // exception naming the rejected one.
        if (filter instanceof Texture) {
            this.filter = (Texture) filter;
        } else {
            throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
        }
    }
}
