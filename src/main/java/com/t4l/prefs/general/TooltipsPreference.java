/*
 * Shows one check box that turns tooltips on or off, and keeps its state in the roaming store
 * under TT_PREFERENCE_KEY. load fills the box from the store, save writes the box back, and
 * isDirty compares the two; a missing key reads as enabled.
 */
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

public class TooltipsPreference extends Preference {

  static Strings strings = Preference.general_strings;

  /**
   * Static key shared by load, save and isDirty, so all three read and write the same entry.
   */
  public static String TT_PREFERENCE_KEY = "tt.key";

  JPanel panel;

  JCheckBox enableTT = new JCheckBox(strings.get("Preference.TooltipsCheckBox"));

  public TooltipsPreference() {
    super(strings.get("Preference.Tooltips"), Preference.GENERAL_GROUP);
    enableTT.setToolTipText(strings.get("Preference.TooltipsCheckBoxTooltip"));
    panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(3, 3, 3, 3);
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0;
    panel.add(enableTT, c);
    c.gridy++;
    // The filler row takes all extra height, so the check box stays at the top.
    c.weighty = 1.0;
    c.weightx = 1.0;
    panel.add(new JPanel(), c);
  }

  public JPanel getPanel() {
    return panel;
  }

  public void load() throws Exception {
    boolean enabled = PreferenceManager.roaming.getBoolean(TT_PREFERENCE_KEY,
        true);
    enableTT.setSelected(enabled);

  }

  /**
   * Both sides default to true, so when nothing has been stored yet, a checked box is not dirty.
   */
  public boolean isDirty() {
    boolean checked = enableTT.isSelected();
    boolean stored = PreferenceManager.roaming.getBoolean(TT_PREFERENCE_KEY, true);
    if (checked != stored)
      return true;
    return false;
  }

  public boolean save() throws Exception {
    boolean checked = enableTT.isSelected();
    PreferenceManager.roaming.setBoolean(TT_PREFERENCE_KEY, checked);
    return true;
  }

  public void updatePreferenceLocale(Locale locale) {
    strings.setLocale(locale);
    name = strings.get("Preference.Tooltips");
    enableTT.setText(strings.get("Preference.TooltipsCheckBox"));
    enableTT.setToolTipText(strings.get("Preference.TooltipsCheckBoxTooltip"));
  }
}
