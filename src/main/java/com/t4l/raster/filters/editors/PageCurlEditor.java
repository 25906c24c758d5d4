/*
 * Builds a Swing panel that edits a PageCurl filter: two sliders set amount and size, a combo box
 * sets the background color, and four grouped toggle buttons pick the curled corner. User actions
 * reach listeners in the nested panel. These write the new value into the editor's filter and then
 * notify the editor's change listeners. updatePanel goes the other way, copying the filter's
 * values into the controls. Both directions share the editor's adjustingControls flag, so one does
 * not set off the other. Colors pass between combo text and Color objects through two lookup
 * methods that match by reference.
 */
package com.t4l.raster.filters.editors;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.PageCurl;
import com.t4l.swing.FloatSlider;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A class that represents an editor for the <Code>PageCurl</Code> filter.
 *
 */
public class PageCurlEditor extends ImageFilterEditor {

    /**
     * Label and combo texts. The background entries are the exact String objects placed in the
     * combo box, and simpleStringToColor matches by reference against these same fields, so both
     * sides must keep using them.
     */
    String AMOUNTLABEL = "Amount:";
    String SIZELABEL = "Size:";
    String CORNERLABEL = "Corner:";
    String BACKGROUND = "Background:";
    String TRANSPARENT = "Transparent";
    String WHITE = "White";
    String BLACK = "Black";
    String GRAY = "Gray";
    String LIGHTGRAY = "Light Gray";
    String DARKGRAY = "Dark Gray";
    String RED = "Red";
    String BLUE = "Blue";
    String GREEN = "Green";
    String YELLOW = "Yellow";
    String ORANGE = "Orange";
    String PINK = "Pink";
    String CYAN = "Cyan";
    String MAGENTA = "Magenta";

    /**
     * The listeners write to this filter and updatePanel reads from it; setImageFilter can swap it
     * for another PageCurl after construction.
     */
    PageCurl filter;
    SimplePanel simplePanel;

    /**
     * Creates a new PageCurlEditor
     */
    public PageCurlEditor(PageCurl filter) {
        super(filter);
        this.filter = filter;
        simplePanel = new SimplePanel(this);
    }

    /**
     * Panel holding all the controls; being static, it reaches the filter and the shared flag only
     * through its owner editor.
     */
    static class SimplePanel extends JPanel {

        FloatSlider effectAmount;
        FloatSlider effectsizeAmount;
        ActionListener actionListener;
        ChangeListener changeListener;

        JComboBox optionsBox;

        JToggleButton ulButton;
        JToggleButton llButton;
        JToggleButton urButton;
        JToggleButton lrButton;

        final PageCurlEditor owner;

        public void updatePanel() {

            // Raise the flag first so the setters below, which can make the controls fire events,
            // are ignored by the listeners instead of writing the same values back into the
            // filter.
            owner.adjustingControls = true;

            effectAmount.setFloatValue(owner.filter.getAmount());
            effectsizeAmount.setFloatValue(owner.filter.getSize());

            int corner = owner.filter.getCorner();

            // corners: 1 = upper left, 2 = upper right, 3 = lower left, 4 = lower right
            ulButton.setSelected(corner == 1);
            urButton.setSelected(corner == 2);
            llButton.setSelected(corner == 3);
            lrButton.setSelected(corner == 4);

            // The color is turned into its combo text; null, or a color that is not one of the
            // listed constants, selects Transparent.
            optionsBox.setSelectedItem(owner.simpleColorToString(owner.filter.getColor()));

            owner.adjustingControls = false;
        }

        public SimplePanel(PageCurlEditor owner) {

            super(new GridBagLayout());
            this.owner = owner;

            // Handles the combo box and the four corner buttons, telling them apart by event
            // source. It returns at once while the flag is set, and holds the flag itself while
            // updating the filter so that events caused by that update are ignored.
            actionListener = new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    if (owner.adjustingControls) {

                        return;
                    }

                    owner.adjustingControls = true;

                    // Corner codes follow the numbering updatePanel reads back; for example the
                    // lower-left button stores 3, and reading 3 back re-selects llButton.
                    if (e.getSource() == ulButton) {
                        owner.filter.setCorner(1);
                    } else if (e.getSource() == llButton) {
                        owner.filter.setCorner(3);
                    }
                    else if (e.getSource() == urButton) {
                        owner.filter.setCorner(2);
                    }
                    else if (e.getSource() == lrButton) {
                        owner.filter.setCorner(4);
                    }
                    else if (e.getSource() == optionsBox) {

                        // The selected item is one of the owner's own String fields, which is what
                        // lets the reference lookup in simpleStringToColor find it.
                        String sel = (String) optionsBox.getSelectedItem();

                        owner.filter.setColor(owner.simpleStringToColor(sel));
                    }

                    // Notify the editor's listeners with the clicked control as the event source,
                    // after the filter already holds the new value.
                    owner.fireChangeListener(new ChangeEvent(e.getSource()));

                    owner.adjustingControls = false;

                }
            };

            // Handles the two sliders; only events from a FloatSlider update the filter and are
            // forwarded, and the slider's value, in the range 0 to 1, is written unchanged.
            changeListener = new ChangeListener() {

                public void stateChanged(ChangeEvent e) {

                    if (owner.adjustingControls) {

                        return;
                    }

                    owner.adjustingControls = true;

                    if (e.getSource() instanceof FloatSlider) {
                        FloatSlider slider = (FloatSlider) e.getSource();

                        if (slider == effectAmount) {
                            owner.filter.setAmount(slider.getFloatValue());
                        }
                        else if (slider == effectsizeAmount) {
                            owner.filter.setSize(slider.getFloatValue());
                        }

                        // The slider's own event is passed on, so listeners see the slider as the
                        // source.
                        owner.fireChangeListener(e);
                    }

                    owner.adjustingControls = false;
                }
            };

            JLabel label = new JLabel(owner.AMOUNTLABEL);
            label.setOpaque(false);

            JLabel sizelabel = new JLabel(owner.SIZELABEL);
            sizelabel.setOpaque(false);

            JLabel cornerlabel = new JLabel(owner.CORNERLABEL);
            cornerlabel.setOpaque(false);

            JLabel bglabel = new JLabel(owner.BACKGROUND);
            bglabel.setOpaque(false);

            String[] bgList = new String[]{
                owner.TRANSPARENT,
                owner.WHITE,
                owner.BLACK,
                owner.GRAY,
                owner.LIGHTGRAY,
                owner.DARKGRAY,
                owner.RED,
                owner.BLUE,
                owner.GREEN,
                owner.YELLOW,
                owner.ORANGE,
                owner.PINK,
                owner.CYAN,
                owner.MAGENTA
            };
            optionsBox = new JComboBox(bgList);
            // Transparent is chosen before the listener is attached, so this first selection does
            // not write to the filter.
            optionsBox.setSelectedIndex(0);
            optionsBox.addActionListener(actionListener);

            effectAmount = new FloatSlider(0.0f, 1.0f);
            effectAmount.addChangeListener(changeListener);

            effectsizeAmount = new FloatSlider(0.0f, 1.0f);
            effectsizeAmount.addChangeListener(changeListener);

            // Zero rows and four columns puts all four corner buttons side by side on one row, in
            // the order they are added.
            JPanel edgecontrols = new JPanel(new GridLayout(0, 4));

            ulButton = new JToggleButton(ImageUtilities.getIcon(
                    PageCurl.class.getResource("resources/pagecurl_ul.png")));
            ulButton.addActionListener(actionListener);
            ulButton.setSelected(true);

            llButton = new JToggleButton(ImageUtilities.getIcon(
                    PageCurl.class.getResource("resources/pagecurl_ll.png")));
            llButton.addActionListener(actionListener);
            llButton.setSelected(false);

            urButton = new JToggleButton(ImageUtilities.getIcon(
                    PageCurl.class.getResource("resources/pagecurl_ur.png")));
            urButton.addActionListener(actionListener);
            urButton.setSelected(false);

            lrButton = new JToggleButton(ImageUtilities.getIcon(
                    PageCurl.class.getResource("resources/pagecurl_lr.png")));
            lrButton.addActionListener(actionListener);
            lrButton.setSelected(false);

            // The group keeps at most one corner selected at a time, matching the single corner
            // value the filter holds.
            ButtonGroup group = new ButtonGroup();
            group.add(ulButton);
            group.add(llButton);
            group.add(urButton);
            group.add(lrButton);

            edgecontrols.add(ulButton);
            edgecontrols.add(llButton);
            edgecontrols.add(urButton);
            edgecontrols.add(lrButton);

            // Column 0 holds right-aligned labels that get no extra width; column 1 is then filled
            // with the matching controls, row by row.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = normalInsets;
            add(label, constraints);
            ++constraints.gridy;
            add(sizelabel, constraints);
            ++constraints.gridy;
            add(bglabel, constraints);
            ++constraints.gridy;
            add(cornerlabel, constraints);

            constraints.gridy = 0;
            ++constraints.gridx;
            constraints.anchor = GridBagConstraints.WEST;
            // Controls stretch to take all spare width, but the corner row switches fill back to
            // NONE so the buttons keep their natural size.
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            add(effectAmount, constraints);
            ++constraints.gridy;
            add(effectsizeAmount, constraints);
            ++constraints.gridy;
            add(optionsBox, constraints);
            ++constraints.gridy;
            constraints.fill = GridBagConstraints.NONE;
            add(edgecontrols, constraints);

            // A last empty panel spanning every column takes all spare height, pushing the rows to
            // the top of the panel.
            ++constraints.gridy;
            constraints.gridx = 0;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            add(new JPanel(), constraints);
        }
    }
    boolean adjustingControls = false;

    @Override
    public JPanel getPanel() {
        return simplePanel;
    }

    @Override
    public void updatePanel() {
        // Refreshes the controls from the current filter; call it after setImageFilter, which
        // changes only the field.
        simplePanel.updatePanel();
    }

    @Override
    public void setImageFilter(ImageFilter filter) {
        // Only a PageCurl is accepted; any other filter leaves the current one in place and throws
        // with that filter's name.
        if (filter instanceof PageCurl) {
            this.filter = (PageCurl) filter;
        }
        else {
            throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
        }

    }

    /**
     * Maps a combo entry to its Color by reference comparison with the label fields. Transparent
     * gives null, and so does any string that is not one of those instances.
     */
    final Color simpleStringToColor(String sel) {
        if (sel == TRANSPARENT) {

            return null;
        }
        else if (sel == WHITE) {
            return Color.white;
        }
        else if (sel == BLACK) {
            return Color.black;
        }
        else if (sel == GRAY) {
            return Color.gray;
        }
        else if (sel == LIGHTGRAY) {
            return Color.lightGray;
        }
        else if (sel == DARKGRAY) {
            return Color.darkGray;
        }
        else if (sel == RED) {
            return Color.red;
        }
        else if (sel == BLUE) {
            return Color.blue;
        }
        else if (sel == GREEN) {
            return Color.green;
        }
        else if (sel == YELLOW) {
            return Color.yellow;
        }
        else if (sel == ORANGE) {
            return Color.orange;
        }
        else if (sel == PINK) {
            return Color.pink;
        }
        else if (sel == CYAN) {
            return Color.cyan;
        }
        else if (sel == MAGENTA) {
            return Color.magenta;
        }
        else {

            return null;
        }
    }

    /**
     * Inverse of simpleStringToColor, matched by reference against the java.awt.Color constants.
     * Null maps to Transparent, and so does any color object that is not one of the listed
     * constants, even one with the same RGB value, such as new Color(255, 255, 255).
     */
    private String simpleColorToString(Color sel) {
        if (sel == null) {

            return TRANSPARENT;
        }
        else if (sel == Color.white) {
            return WHITE;
        }
        else if (sel == Color.black) {
            return BLACK;
        }
        else if (sel == Color.gray) {
            return GRAY;
        }
        else if (sel == Color.lightGray) {
            return LIGHTGRAY;
        }
        else if (sel == Color.darkGray) {
            return DARKGRAY;
        }
        else if (sel == Color.red) {
            return RED;
        }
        else if (sel == Color.blue) {
            return BLUE;
        }
        else if (sel == Color.green) {
            return GREEN;
        }
        else if (sel == Color.yellow) {
            return YELLOW;
        }
        else if (sel == Color.orange) {
            return ORANGE;
        }
        else if (sel == Color.pink) {
            return PINK;
        }
        else if (sel == Color.cyan) {
            return CYAN;
        }
        else if (sel == Color.magenta) {
            return MAGENTA;
        }
        else {
            return TRANSPARENT;
        }
    }
}
