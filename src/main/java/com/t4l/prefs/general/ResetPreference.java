package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Add a button to reset all of the preferences in the roaming preferences to
 * their default values.
 *
 */
public class ResetPreference extends Preference {

    /**
     * The localized strings for the current locale.
     */
    static Strings strings = Preference.general_strings;

    /**
     * The button to reset the preferences.
     */
    JButton resetPrefs = new JButton(strings.get("prefsResetToDefault"));

    /**
     * The main GUI element.
     */
    JPanel panel;

    /**
     * A reference to the dialog which contains all of the preferences.
     */
    SaveablePanel parentSaveable;

    /**
     * Creates the reset button, which asks for confirmation before clearing
     * the roaming preferences.
     */
    public ResetPreference() {
        // Registers under the reset group with no display name.
        super(RESET_GROUP);
        resetPrefs.setToolTipText(strings.get("prefsResetToDefaultTooltip"));
        panel = new JPanel();
        panel.add(resetPrefs);

        resetPrefs.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The host is cast to Frame, so this tab must be hosted in a Frame for the
                    // click to work.
                    boolean confirmed = MessageDialog.showWarningDialog((Frame)getHost(),
                            strings.get("prefsResetWarning"), true);

                    if (confirmed) {
                        // Clears every roaming preference; the dialog font size key is also set to
                        // null explicitly after the clear.
                        PreferenceManager.roaming.clear();
                        PreferenceManager.roaming.setString("dialog.font.size", null);

                        // Reloads the dialog so the other tabs show the default values; without a
                        // saveable panel the tabs keep showing their old values until reopened.
                        if (parentSaveable != null) {
                            try {
                                parentSaveable.load();
                            } catch (Exception e1) {
                                // A failed reload is only printed, because the preferences are
                                // already cleared at this point.
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            });
    }

    /**
     * Returns the panel holding the reset button.
     *
     * @return the one row GUI.
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Does nothing.
     */
    public void load() throws Exception {
    }

    /**
     * Currently not used.
     *
     * @return false
     */
    public boolean isDirty() {
        return false;
    }

    /**
     * Does nothing.
     *
     * @return false
     */
    public boolean save() throws Exception {
        // The reset writes straight to the store on confirmation, so there is nothing left to save
        // here.
        return false;
    }

    /**
     * Reference to the {@link SaveablePanel} preferences dialog so it can be reloaded.
     *
     * @param saveablePanel
     *            the parent dialog.
     */
    public void setSaveablePanel(SaveablePanel saveablePanel) {
        this.parentSaveable = saveablePanel;
    }

    /**
     * Changes the language in the GUI in response to a user's choice for a new
     * language.
     *
     * @param l
     *            the new language
     */
    public void updatePreferenceLocale(Locale l) {
        strings.setLocale(l);
        resetPrefs.setText(strings.get("prefsResetToDefault"));
        resetPrefs.setToolTipText(strings.get("prefsResetToDefaultTooltip"));
    }
}
