package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Allows easy disabling and enabling of the talking tooltips feature.
 *
 */
public class TalkingTooltipsPreference extends Preference {

    /**
     * The localized strings for preferences.
     */
    static Strings strings = Preference.general_strings;
    /**
     * Key for the talking tooltips flag in the roaming store; load, isDirty and save all read it
     * with a default of false.
     */
    public static String TI_PREFERENCE_KEY = "ti.key";
    JPanel panel;
    JCheckBox enableTI;

    /**
     * Creates the GUI for the tooltips.
     */
    public TalkingTooltipsPreference() {
        super(strings.get("Preference.Tooltips"), ACCESSIBILITY_GROUP);

        enableTI = new JCheckBox(strings.get(
                    "Preference.TalkingInterfaceCheckBox"));
        enableTI.setToolTipText(strings.get(
                "Preference.TalkingInterfaceCheckBoxTooltip"));

        panel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        // Fills horizontally so the checkbox label can use the full width; the second weightx
        // assignment replaces the 0.0 set just before.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;

        panel.add(enableTI, c);
        c.gridy++;

        // The filler panel added last takes all spare height, holding the checkbox at the top.
        c.weighty = 1.0;
        c.weightx = 1.0;
        panel.add(new JPanel(), c);
    }

    /**
     * Returns the panel with all of the configuration widgets in it.
     *
     * @return the panel with all of the GUI widgets on it.
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Initialize the GUI from the PreferenceManager.
     */
    public void load() throws Exception {
        boolean selected = PreferenceManager.roaming.getBoolean(TI_PREFERENCE_KEY,
                false);
        enableTI.setSelected(selected);

    }

    /**
     * Compares the checkbox with the stored preference.
     *
     * @return true if the checkbox differs from the stored value.
     */
    public boolean isDirty() {
        // Unlike the other tabs, this compares the checkbox with the stored value; with nothing
        // stored, a selected box counts as a change.
        boolean enabled = enableTI.isSelected();
        boolean stored = PreferenceManager.roaming.getBoolean(TI_PREFERENCE_KEY,
                false);

        if (enabled == stored) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stores the checkbox state in the PreferenceManager.
     *
     * @return true
     */
    public boolean save() throws Exception {
        boolean selected = enableTI.isSelected();
        PreferenceManager.roaming.setBoolean(TI_PREFERENCE_KEY, selected);

        return true;
    }

    /**
     * Receives notification that the user has changed the application's locale
     * so redraw all of the strings.
     *
     * @param l
     *            a valid <code> Locale </code> for which string bundles must
     *            exist.
     */
    public void updatePreferenceLocale(Locale l) {
        strings.setLocale(l);
        // The display name passed to the superclass is re-read here so the tab title follows the
        // new locale.
        name = strings.get("Preference.Tooltips");
        enableTI.setText(strings.get("Preference.TalkingInterfaceCheckBox"));
        enableTI.setToolTipText(strings.get(
                "Preference.TalkingInterfaceCheckBoxTooltip"));
    }
}
