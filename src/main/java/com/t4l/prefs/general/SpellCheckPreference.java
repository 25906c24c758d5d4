package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Lets the user configure how spell-checking is performed.
 *
 */
public class SpellCheckPreference extends Preference {

    /**
     * The localized strings for the current locale.
     */
    static Strings strings = Preference.general_strings;

    /**
     * Checkbox - check words in all capital letters.
     */
    JCheckBox checkUpperCase = new JCheckBox(strings.get(
                "prefsSpellingCheckUpperCase"));

    /**
     * Checkbox - check internet addresses.
     */
    JCheckBox checkInternetAddress = new JCheckBox(strings.get(
                "prefsSpellingCheckInternetAddress"));

    /**
     * Checkbox - check words containing digits.
     */
    JCheckBox checkWordsWithNumbers = new JCheckBox(strings.get(
                "prefsSpellingCheckNumbers"));

    /**
     * Checkbox - check sentence capitalization.
     */
    JCheckBox checkCapitalization = new JCheckBox(strings.get(
                "prefsSpellingCheckCaps"));

    /**
     * Checkbox - do the inline spell-checking or not.
     */
    JCheckBox spellCheckFeature =
        new JCheckBox(strings.get("prefsSpellCheckEnabled"));

    /**
     * The main GUI element.
     */
    JPanel panel;

    /**
     * Creates a set of spelling preferences.
     */
    public SpellCheckPreference() {
        // The display name is localized here and must be reset in updatePreferenceLocale, which
        // assigns name directly.
        super(strings.get("prefsSpelling"), TEXT_GROUP);

        checkCapitalization.setToolTipText(strings.get(
                "prefsSpellingCheckCapsTooltip"));
        checkInternetAddress.setToolTipText(strings.get(
                "prefsSpellingCheckInternetAddressTooltip"));
        checkWordsWithNumbers.setToolTipText(strings.get(
                "prefsSpellingCheckNumbersTooltip"));
        checkUpperCase.setToolTipText(strings.get(
                "prefsSpellingCheckUpperCaseTooltip"));
        spellCheckFeature.setToolTipText(strings.get(
                "prefsSpellCheckEnabledTooltip"));

        panel = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 3, 3, 3);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        panel.add(checkUpperCase, c);
        c.gridy++;
        panel.add(checkInternetAddress, c);
        c.gridy++;
        panel.add(checkWordsWithNumbers, c);
        c.gridy++;
        panel.add(checkCapitalization, c);
        c.gridy++;
        // The separator sets the rule-based checks apart from the inline spell-checking switch
        // below it.
        panel.add(new JSeparator(JSeparator.HORIZONTAL), c);
        c.gridy++;
        panel.add(spellCheckFeature, c);
        c.gridy++;
        // The weighted filler panel takes the spare space so the checkboxes stay at the top left.
        c.weighty = 1.0;
        c.weightx = 1.0;
        panel.add(new JPanel(), c);
    }

    /**
     * This is not maintained using listeners, so always return false.
     *
     * @return false
     */
    public boolean isDirty() {
        return false;
    }

    /**
     * Get the spell checking preferences and put them in the GUI.
     * The stored values are "ignore" flags, so the checkboxes show their
     * negation, except for the inline spell-checking flag.
     *
     */
    public void load() throws Exception {
        boolean sel = true;
        // Stored flags mean "ignore", so each checkbox shows the negation; the defaults differ,
        // leaving upper-case words and internet addresses unchecked and the other two checked when
        // nothing is stored.
        sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREUPPERCASE,
                true);
        checkUpperCase.setSelected(!sel);

        sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREINTERNETADDRESSES,
                true);
        checkInternetAddress.setSelected(!sel);

        sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNOREDIGITWORDS,
                false);
        checkWordsWithNumbers.setSelected(!sel);

        sel = PreferenceManager.roaming.getBoolean(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION,
                false);
        checkCapitalization.setSelected(!sel);

        // Unlike the flags above, this key is stored positively and defaults to on.
        sel = PreferenceManager.roaming.getBoolean("com.t4l.visual.spell.inline.active",
                true);
        spellCheckFeature.setSelected(sel);
    }

    /**
     * Save the spelling preferences, and recheck the canvases when the inline
     * spell-checking setting changed.
     *
     * @return true
     */
    public boolean save() throws Exception {
        // Each checkbox is negated back into an "ignore" flag, the inverse of load.
        PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREUPPERCASE,
            !checkUpperCase.isSelected());
        PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREINTERNETADDRESSES,
            !checkInternetAddress.isSelected());
        PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNOREDIGITWORDS,
            !checkWordsWithNumbers.isSelected());
        PreferenceManager.roaming.setBoolean(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION,
            !checkCapitalization.isSelected());

        // The canvases are rechecked only when setBoolean returns true; the other four flags are
        // written without a recheck.
        if (PreferenceManager.roaming.setBoolean("com.t4l.visual.spell.inline.active",
                    spellCheckFeature.isSelected())) {
            VisualCanvasPanel.checkCanvasesSpelling();
        }

        return true;
    }

    /**
     * Get the main GUI component.
     *
     * @return a single panel with all of the GUI items on it.
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Receives notification of a locale change. The name of the panel is also
     * localized, so update it directly here.
     *
     *
     * @param l
     *            the new locale.
     */
    public void updatePreferenceLocale(Locale l) {
        strings.setLocale(l);
        // Updates the inherited display name, which the constructor set only once.
        name = strings.get("prefsSpelling");
        checkUpperCase.setText(strings.get("prefsSpellingCheckUpperCase"));
        checkInternetAddress.setText(strings.get(
                "prefsSpellingCheckInternetAddress"));
        checkWordsWithNumbers.setText(strings.get("prefsSpellingCheckNumbers"));
        checkCapitalization.setText(strings.get("prefsSpellingCheckCaps"));
        spellCheckFeature.setText(strings.get("prefsSpellCheckEnabled"));
        checkCapitalization.setToolTipText(strings.get(
                "prefsSpellingCheckCapsTooltip"));
        checkInternetAddress.setToolTipText(strings.get(
                "prefsSpellingCheckInternetAddressTooltip"));
        checkWordsWithNumbers.setToolTipText(strings.get(
                "prefsSpellingCheckNumbersTooltip"));
        checkUpperCase.setToolTipText(strings.get(
                "prefsSpellingCheckUpperCaseTooltip"));
        spellCheckFeature.setToolTipText(strings.get(
                "prefsSpellCheckEnabledTooltip"));
    }
}
