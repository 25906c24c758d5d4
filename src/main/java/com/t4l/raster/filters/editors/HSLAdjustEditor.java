/*
 * Shows an HSLAdjust filter's hue, saturation and lightness as three sliders, each from -1 to 1,
 * and writes each slider move straight into the filter, then tells the editor's change listeners.
 * SimplePanel owns the sliders and one shared listener; the editor owns the filter and the
 * adjustingControls flag. updatePanel copies the filter's values into the sliders with the flag
 * set, so the listener treats those moves as its own and does not write them back. Call
 * updatePanel after setImageFilter to show the new filter's values.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.HSLAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for the HSLAdjust filter, with hue, saturation and lightness sliders, each -1 to 1.
 */
public class HSLAdjustEditor extends ImageFilterEditor {

    String HUE_LABEL = "Hue:";
    String SATURATION_LABEL = "Saturation:";
    String LIGHTNESS_LABEL = "Lightness:";

    /**
     * Replaced by setImageFilter; the panel reaches it through the owner each time, so it always
     * edits the current filter.
     */
    HSLAdjust filter;
    SimplePanel simplePanel;

    public HSLAdjustEditor(HSLAdjust filter) {
        super(filter);
        this.filter = filter;
        simplePanel = new SimplePanel(this);
    }

    /**
     * Panel whose three sliders write the hue, saturation and lightness straight into the owner's
     * filter.
     */
    static class SimplePanel extends JPanel {

        FloatSlider hueSlider;
        FloatSlider satSlider;
        FloatSlider ligSlider;
        ChangeListener changeListener;
        final HSLAdjustEditor owner;

        public SimplePanel(HSLAdjustEditor owner) {
            super(new GridBagLayout());
            this.owner = owner;

            // The three sliders share this listener, which picks the filter setter by comparing
            // the event's source with each slider.
            changeListener = new ChangeListener() {

                public void stateChanged(ChangeEvent e) {
                    // Ignores events while updatePanel is loading values, or while this listener
                    // is already handling one, so the filter is not rewritten and listeners are
                    // not told twice.
                    if (owner.adjustingControls) {
                        return;
                    }
                    owner.adjustingControls = true;
                    if (e.getSource() == hueSlider) {
                        owner.filter.setHue(hueSlider.getFloatValue());
                    } else if (e.getSource() == satSlider) {
                        owner.filter.setSat(satSlider.getFloatValue());
                    } else if (e.getSource() == ligSlider) {
                        owner.filter.setLig(ligSlider.getFloatValue());
                    }
                    // Fired after the filter is updated, so a listener redrawing from the filter
                    // sees the new value; an event from any other source is still passed on.
                    owner.fireChangeListener(e);
                    owner.adjustingControls = false;
                }
            };

            // All three sliders run from -1 to 1.
            hueSlider = new FloatSlider(-1.0f, 1.0f);
            hueSlider.addChangeListener(changeListener);

            satSlider = new FloatSlider(-1.0f, 1.0f);
            satSlider.addChangeListener(changeListener);

            ligSlider = new FloatSlider(-1.0f, 1.0f);
            ligSlider.addChangeListener(changeListener);

            // Column 0 holds the right-aligned labels at their natural size; column 1 holds the
            // sliders on matching rows, stretched to take all spare width.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = normalInsets;
            add(new JLabel(owner.HUE_LABEL), constraints);
            ++constraints.gridy;
            add(new JLabel(owner.SATURATION_LABEL), constraints);
            ++constraints.gridy;
            add(new JLabel(owner.LIGHTNESS_LABEL), constraints);

            constraints.gridy = 0;
            ++constraints.gridx;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            add(hueSlider, constraints);
            ++constraints.gridy;
            add(satSlider, constraints);
            ++constraints.gridy;
            add(ligSlider, constraints);

            //Glue
            ++constraints.gridy;
            // This empty panel spans both columns under the last slider and takes all spare
            // height, keeping the three rows at the top of the panel.
            constraints.gridx = 0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weighty = 1.0;
            add(new JPanel(), constraints);
        }

        public void updatePanel() {
            // With the flag set, the slider moves made here do not go back into the filter or
            // reach the listeners.
            owner.adjustingControls = true;
            hueSlider.setFloatValue(owner.filter.getHue());
            satSlider.setFloatValue(owner.filter.getSat());
            ligSlider.setFloatValue(owner.filter.getLig());
            owner.adjustingControls = false;
        }
    }

    /**
     * Shared between the panel's listener and updatePanel; true while either is changing the
     * sliders or the filter.
     */
    boolean adjustingControls = false;

    @Override
    public JPanel getPanel() {
        return simplePanel;
    }

    @Override
    public void updatePanel() {
        simplePanel.updatePanel();
    }

    @Override
    public void setImageFilter(ImageFilter filter) {
        // Only an HSLAdjust is accepted; any other filter throws.
        if (filter instanceof HSLAdjust) {
            this.filter = (HSLAdjust) filter;
        } else {
            throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
        }
    }
}
