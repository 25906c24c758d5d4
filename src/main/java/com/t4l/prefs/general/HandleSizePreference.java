/*
 * Binds a 0 to 100 slider to the roaming float "controlSize", which defaults to 10 when unset. On
 * load the stored value is rounded and clamped into the slider's range, and on save the slider's
 * integer value is written back as a float.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.BetterSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

    /**
     * Lets the user choose the handle size, stored as the "controlSize" preference.
     */
    public class HandleSizePreference extends Preference {
        
        static Strings strings = Preference.general_strings;

        JPanel panel;
        JSlider controlSize = new BetterSlider(0, 100);

        JLabel label = new JLabel(strings.get("prefsHandleSize"));

        public HandleSizePreference() {
            super(strings.get("Preference.HandleSize"), ACCESSIBILITY_GROUP);
            controlSize.setToolTipText(strings.get("prefsHandleSizeTooltip"));
            panel = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(3, 3, 3, 3);
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            panel.add(label, c);
            c.gridx ++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            panel.add(controlSize, c);
        }
        public JPanel getPanel() {
            return panel;
        }
        public void load() throws Exception {
            // Adding .5 before the int cast rounds non-negative values to the nearest integer:
            // 10.6 gives 11 and 10.4 gives 10. The next line then clamps, so a stored 150 shows as
            // 100.
            int i = (int)(PreferenceManager.roaming.getFloat("controlSize", 10) + .5F);
            controlSize.setValue( Math.max(controlSize.getMinimum(), Math.min(controlSize.getMaximum(), i)) );
        }
        public boolean isDirty() {
            int f = controlSize.getValue();
            // Uses the same rounding as load, so a stored 10.4 with the slider at 10 counts as
            // unchanged.
            int i = (int)(PreferenceManager.roaming.getFloat("controlSize", 10) + .5F);
            if (f != i) {
                return true;
            }
            return false;
        }
        public boolean save() throws Exception {
            float f = controlSize.getValue();
            PreferenceManager.roaming.setFloat("controlSize", f);
            
            return true;
        }
        
        /**
         * Refreshes the name, label and tooltip so the panel follows the new locale without being
         * rebuilt.
         */
        public void updatePreferenceLocale(Locale l) {
            strings.setLocale(l);
            name = strings.get("Preference.HandleSize");
            label.setText(strings.get("prefsHandleSize"));
            controlSize.setToolTipText(strings.get("prefsHandleSizeTooltip"));
        }
    }
