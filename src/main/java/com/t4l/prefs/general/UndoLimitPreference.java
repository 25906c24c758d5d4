/*
 * Lets the user pick how many undo steps to keep from four fixed choices, and applies the choice
 * both to the roaming store and to ActionManager.undoLimit. The combo box index is the only state.
 * load maps a stored number to an index by ranges, getValue maps an index back to a fixed limit,
 * and save writes that limit to both places.
 */
package com.t4l.prefs.general;

import com.t4l.action.ActionManager;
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

public class UndoLimitPreference extends Preference {

  static Strings strings = Preference.general_strings;

  JComboBox box = new JComboBox();

  JLabel label = new JLabel(strings.get("prefsUndoLimitLabel"));

  JPanel panel;

  public UndoLimitPreference() {
    super(strings.get("Preference.UndoLimit0"), Preference.GENERAL_GROUP);
    box.setToolTipText(strings.get("prefsUndoLimitLabelTooltip"));
    panel = new JPanel(new GridBagLayout());
    // The order of the items fixes the index meanings that load and getValue use: 0 low, 1 medium,
    // 2 high, 3 unlimited.
    box.addItem(strings.get("prefsUndoLimitLow")); // 5
    box.addItem(strings.get("prefsUndoLimitMedium")); // 50
    box.addItem(strings.get("prefsUndoLimitHigh")); // 200
    box.addItem(strings.get("prefsUndoLimitUnlimited"));
    GridBagConstraints c = new GridBagConstraints();

    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(0, 0, 0, 3);
    c.weightx = 0;
    c.weighty = 1.0;
    panel.add(label, c);

    c.insets = new Insets(0, 3, 0, 0);
    c.gridx++;
    panel.add(box, c);

    c.weightx = 1.0;
    c.gridx++;
    panel.add(new JPanel(), c);

    c.gridy++;
    c.weighty = 1.0;
    c.weightx = 1.0;
    panel.add(new JPanel(), c);
  }

  /**
   * Compares against the live ActionManager.undoLimit, not against the stored preference.
   */
  public boolean isDirty() {
    if (getValue() != ActionManager.undoLimit) {
      return true;
    }
    return false;
  }

  public static String prefKey = "actionManager.undoQueue.limit";

  public void load() {
    long undoLimit = PreferenceManager.roaming.getLong(prefKey, 50);
    // Stored numbers fall into ranges rather than matching exactly: 7 selects index 0, 50 index 1,
    // 300 index 2, and 500 or more, including Long.MAX_VALUE, selects index 3. A missing key reads
    // as 50.
    if (undoLimit < 10) {
      box.setSelectedIndex(0);
    } else if (undoLimit < 100) {
      box.setSelectedIndex(1);
    } else if (undoLimit < 500) {
      box.setSelectedIndex(2);
    } else {
      box.setSelectedIndex(3);
    }

  }

  public long getValue() {
    // Index 0 gives 5, and so does any index outside 1 to 3, such as -1 when nothing is selected.
    long newUndoLimit = 5;
    int index = box.getSelectedIndex();
    if (index == 1) {
      newUndoLimit = 50;
    }
    if (index == 2) {
      newUndoLimit = 200;
    }
    if (index == 3) {
      // Unlimited is stored as Long.MAX_VALUE, which load maps back to index 3.
      newUndoLimit = Long.MAX_VALUE;
    }
    return newUndoLimit;
  }

  public boolean save() {
    long newLimit = getValue();
    PreferenceManager.roaming.setLong(prefKey, newLimit);
    ActionManager.undoLimit = newLimit;
    return true;
  }

  public JPanel getPanel() {
    return panel;
  }

  public void updatePreferenceLocale(Locale locale) {
    strings.setLocale(locale);
    name = strings.get("Preference.UndoLimit0");
    label.setText(strings.get("prefsUndoLimitLabel"));
    box.setToolTipText(strings.get("prefsUndoLimitLabelTooltip"));
    // The items are rebuilt in the constructor's order, so each index keeps the meaning that load
    // and getValue rely on.
    box.removeAllItems();

    box.addItem(strings.get("prefsUndoLimitLow")); // 5
    box.addItem(strings.get("prefsUndoLimitMedium")); // 50
    box.addItem(strings.get("prefsUndoLimitHigh")); // 200
    box.addItem(strings.get("prefsUndoLimitUnlimited"));
  }
}
