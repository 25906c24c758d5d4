/*
 * Shows a BrightnessContrast filter's brightness and contrast as two sliders and writes each
 * slider move straight into the filter, then tells the editor's change listeners so a preview can
 * be redrawn. SimplePanel builds the sliders and shares one listener between them. The
 * adjustingControls flag, held by the editor, marks when the code itself is setting slider values;
 * updatePanel sets it while copying the filter's values into the sliders, and the listener ignores
 * events while it is set. Call updatePanel after setImageFilter, since the panel does not refresh
 * itself.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.BrightnessContrast;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for the BrightnessContrast filter, with a brightness and a contrast slider, each 0 to 1.
 */
public class BrightnessContrastEditor extends ImageFilterEditor {

    String BRIGHTNESS_LABEL = "Brightness:";
    String CONTRAST_LABEL = "Contrast:";

    /**
     * Replaced by setImageFilter; the listener and updatePanel read it through the owner on each
     * call, so they follow the replacement.
     */
    BrightnessContrast filter;
    SimplePanel simplePanel;

    public BrightnessContrastEditor(BrightnessContrast filter) {
        super(filter);
        this.filter = filter;
        simplePanel = new SimplePanel(this);
    }

    /**
     * Panel whose two sliders write the brightness and contrast straight into the owner's filter.
     */
    static class SimplePanel extends JPanel {

        FloatSlider brightnessSlider;
        FloatSlider contrastSlider;
        ChangeListener changeListener;
        final BrightnessContrastEditor owner;

        public SimplePanel(BrightnessContrastEditor owner) {
            super(new GridBagLayout());
            this.owner = owner;

            // One listener serves both sliders and tells them apart by the event's source, so a
            // new slider needs its own branch here.
            changeListener = new ChangeListener() {

                public void stateChanged(ChangeEvent e) {
                    // Events raised while updatePanel copies values in, or while this listener is
                    // already running, are dropped, so the filter is not written back and
                    // listeners are not told twice.
                    if (owner.adjustingControls) {
                        return;
                    }
                    owner.adjustingControls = true;
                    if (e.getSource() == brightnessSlider) {
                        owner.filter.setBrightness(brightnessSlider.getFloatValue());
                    } else if (e.getSource() == contrastSlider) {
                        owner.filter.setContrast(contrastSlider.getFloatValue());
                    }
                    // Listeners are told only after the filter holds the new value, so a preview
                    // drawn from the filter shows the slider's setting.
                    owner.fireChangeListener(e);
                    owner.adjustingControls = false;
                }
            };

            brightnessSlider = new FloatSlider(0.0f, 1.0f);
            brightnessSlider.addChangeListener(changeListener);

            contrastSlider = new FloatSlider(0.0f, 1.0f);
            contrastSlider.addChangeListener(changeListener);

            // Labels go in column 0, right-aligned at their own size; the sliders go in column 1
            // on the same rows and take all the spare width (weightx 1).
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 0.0;
            constraints.weighty = 0.0;
            constraints.anchor = GridBagConstraints.EAST;
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = normalInsets;
            add(new JLabel(owner.BRIGHTNESS_LABEL), constraints);
            ++constraints.gridy;
            add(new JLabel(owner.CONTRAST_LABEL), constraints);

            constraints.gridy = 0;
            ++constraints.gridx;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            add(brightnessSlider, constraints);
            ++constraints.gridy;
            add(contrastSlider, constraints);

            //Glue
            ++constraints.gridy;
            // An empty panel across both columns below the last row takes all the spare height
            // (weighty 1), so the rows stay packed at the top.
            constraints.gridx = 0;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weighty = 1.0;
            add(new JPanel(), constraints);
        }

        public void updatePanel() {
            // Setting the flag first makes the listener ignore any change events the sliders raise
            // while their values are set from the filter.
            owner.adjustingControls = true;
            brightnessSlider.setFloatValue(owner.filter.getBrightness());
            contrastSlider.setFloatValue(owner.filter.getContrast());
            owner.adjustingControls = false;
        }
    }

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
        // Only a BrightnessContrast is accepted; anything else throws.
        if (filter instanceof BrightnessContrast) {
            this.filter = (BrightnessContrast) filter;
        } else {
            throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
        }
    }
}
