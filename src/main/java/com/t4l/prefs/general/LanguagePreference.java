/*
 * Offers five language choices in a combo box and maps them to the locale codes stored in the
 * roaming preference under Strings.LOCALE_KEY. Items are matched by their current localized text,
 * so load, getValue and the item list all rely on the language fields holding the same strings the
 * box shows. save stores the code and, only when it differs from the stored one, builds a Locale
 * and passes it to Localization.updateAll.
 */
package com.t4l.prefs.general;

import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

    /**
     * The LanguagePreference displays a list of the available languages and sets the
     * preference, which triggers Localization.updateAll() when the language changed.
     * 
     * @see com.t4l.i18n.Localization
     * @see com.t4l.i18n.Localization#updateAll(java.util.Locale)
     */
    public class LanguagePreference extends Preference {
        
        static Strings strings = Preference.general_strings;

        JLabel label = new JLabel(strings.get("prefsLanguageLabel"));
        JComboBox box = new JComboBox();
        String languageDefault = strings.get("prefsLanguageDefault");
        String languageEnUk = strings.get("prefsLanguageOptionEnUk");
        String languageEnUs = strings.get("prefsLanguageOptionEnUs");
        String languagePl = strings.get("prefsLanguageOptionPl");
        String languageSp = strings.get("prefsLanguageOptionSp");
        /**
         * Held above zero while the box's items are removed and re-added during a locale change.
         */
        int adjusting = 0;

        JPanel panel;

        public LanguagePreference() {
            super(strings.get("Preference.Language"), Preference.GENERAL_GROUP);
            box.setToolTipText(strings.get("prefsLanguageLabelTooltip"));
            // Sets the shared string table's locale immediately, but relabels later on the event
            // thread through invokeLater.
            panel = new LocalizedPanel(new GridBagLayout()) {
                public void updateLocale(Locale l) {
                    LanguagePreference.strings.setLocale(l);
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            label.setText(LanguagePreference.strings.get("prefsLanguageLabel"));
                            languageDefault = LanguagePreference.strings.get("prefsLanguageDefault");
                            languageEnUk = LanguagePreference.strings.get("prefsLanguageOptionEnUk");
                            languageEnUs = LanguagePreference.strings.get("prefsLanguageOptionEnUs");
                            languagePl = LanguagePreference.strings.get("prefsLanguageOptionPl");
                            languageSp = LanguagePreference.strings.get("prefsLanguageOptionSp");
                            adjusting ++;
                            // The index is kept rather than the item because the item texts change
                            // with the locale. It still picks the same language as long as the
                            // items are re-added in the same order.
                            int i = box.getSelectedIndex();
                            box.removeAllItems();
                            box.addItem(languageDefault);
                            box.addItem(languageEnUk);
                            box.addItem(languageEnUs);
                            // The combo box holds five items, default
                            // first.
                            box.addItem(languagePl);
                            box.addItem(languageSp);
                            box.setSelectedIndex(i);
                            box.revalidate();
                            adjusting--;
                        }
                    });
                }
            };
            // This order must match the order used when the items are rebuilt in updateLocale.
            box.addItem(languageDefault);
            box.addItem(languageEnUk);
            box.addItem(languageEnUs);
            box.addItem(languagePl);
            box.addItem(languageSp);

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.insets = new Insets(0,0,0,3);
            c.weightx = 0;
            c.weighty = 1;
            panel.add(label, c);
            c.insets = new Insets(0,3,0,0);
            c.gridx ++;
            panel.add(box, c);
            // The filler on the right takes spare width and the one in the row below takes spare
            // height, which keeps the label and box at the top left.
            c.weightx = 1;
            c.gridx ++;
            panel.add(new JPanel(), c);
            c.gridy ++;
            c.weighty = 1;
            c.weightx = 1;
            panel.add(new JPanel(), c);
        }
        public boolean isDirty() {
            String str = PreferenceManager.roaming.getString(Strings.LOCALE_KEY, Strings.LOCALE_DEFAULT);
            if (!getValue().equals(str)) {
                return true;
            }
            return false;
        }
        public void load() {
            String str = PreferenceManager.roaming.getString(Strings.LOCALE_KEY, Strings.LOCALE_DEFAULT);
            // A stored code that matches none of these leaves the current selection unchanged.
            if (str.equals(Strings.LOCALE_DEFAULT)) {
                box.setSelectedItem(languageDefault);
            } else if (str.equals(Strings.LOCALE_ENGLISH_UK)) {
                box.setSelectedItem(languageEnUk);
            } else if (str.equals(Strings.LOCALE_ENGLISH)) {
                box.setSelectedItem(languageEnUs);
            } else if (str.equals(Strings.LOCALE_POLISH)) {
                // languagePl is among the items, so this selection matches the Polish
                // item.
                box.setSelectedItem(languagePl);
            } else if (str.equals(Strings.LOCALE_SPANISH)) {
                box.setSelectedItem(languageSp);
            }
        }
        private String getValue() {
            String sel = (String)box.getSelectedItem();
            String val = null;
                // Any text that is not one of the five items maps to LOCALE_DEFAULT.
                if (sel.equals(languageDefault)) {
                    val = Strings.LOCALE_DEFAULT;
                } else if (sel.equals(languageEnUk)) {
                    val = Strings.LOCALE_ENGLISH_UK;
                } else if (sel.equals(languageEnUs)) {
                    val = Strings.LOCALE_ENGLISH;
                } else if (sel.equals(languagePl)) {
                    val = Strings.LOCALE_POLISH;
                } else if (sel.equals(languageSp)) {
                    val = Strings.LOCALE_SPANISH;
                } else {
                    val = Strings.LOCALE_DEFAULT;
                }
            return val;
        }
        public boolean save() {
            // Dirtiness is read before the new value is written, because afterwards the stored
            // code would equal the selection and isDirty would return false.
            boolean dirty = isDirty();
            String value = getValue();
            PreferenceManager.roaming.setString(Strings.LOCALE_KEY, value);
            // The value is stored even when it is unchanged; only the locale switch is skipped.
            if (dirty == false) return true;
            Locale l;
            if (value.equals(Strings.LOCALE_DEFAULT)) {
                l = Strings.DEFAULT_JVM_LOCALE;
            } else if (value.equals(Strings.LOCALE_ENGLISH_UK)) {
                l = Locale.UK;
            } else {
                // Any other code is used as a bare language code, so a code such as LOCALE_POLISH
                // becomes a Locale with that language and no country.
                l = new Locale(value);
            }
            Localization.updateAll(l);
            
            return true;
        }
        public JPanel getPanel() {
            return panel;
        }
        public void updatePreferenceLocale(Locale l) {
            strings.setLocale(l);
            name = strings.get("Preference.Language");
            ((LocalizedPanel)panel).updateLocale(l);
            this.box.setToolTipText(strings.get("prefsLanguageLabelTooltip"));
        }
        
        /**
         * LOW_PRIORITY makes PreferenceDialog.save handle this preference after the high and
         * medium priority ones, so the locale switch in save happens only once the others have
         * been written.
         */
        public int getPriority() {
            return LOW_PRIORITY;
        }
    }
