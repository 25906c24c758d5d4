/*
 * Builds a settings panel for the default font, point size and alignment of new text boxes, and
 * moves those three values between its controls and the roaming store in PreferenceManager. The
 * constructor creates the controls and lays them out. load copies stored values into the controls,
 * save writes the controls back, and isDirty compares the controls with the store. Alignment is
 * kept as an int code (0 left, 1 center, 2 right) both in the store and in the alignment field
 * that getPreferredAlignment returns.
 */
package com.t4l.prefs.general;

import com.t4l.awt.FontUtilities;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TextBoxPreference extends Preference {

  /**
   * This is the same object as Preference.general_strings, which the other preference classes here
   * also use, so a setLocale call through any of them changes the text all of them get.
   */
  static Strings strings = Preference.general_strings;

  JLabel fontLabel = new JLabel(strings.get("TextBoxPreference.FontLabel") + ":");

  JLabel fontSizeLabel = new JLabel(strings.get("TextBoxPreference.SizeLabel") + ":");

  JComboBox fontComboBox = new JComboBox();

  LabeledSlider fontSizeSlider = new LabeledSlider(8f, 150f, false);

  JPanel panel;

  ToolbarButton leftAlignButton, rightAlignButton, centerAlignButton;

  Toolbar toolbar;

  /**
   * Groups the three alignment buttons so that selecting one clears the others.
   */
  ButtonGroup bg = new ButtonGroup();

  JLabel alignmentLabel = new JLabel(
      strings.get("TextBoxPreference.alignmentLabel") + ":");

  /**
   * Read from the store when the object is built, so getPreferredAlignment gives the stored code
   * even before load runs; a missing key reads as 0 (left).
   */
  int alignment = PreferenceManager.roaming.getInt(
      "textbox.alingment.default", 0);

  public TextBoxPreference() {
    super(strings.get("TextBoxPreference.Title"), Preference.TEXT_GROUP);
    fontComboBox.setToolTipText(strings.get("TextBoxPreference.FontLabelTooltip"));
    fontSizeSlider.setToolTipText(strings.get("TextBoxPreference.SizeLabelTooltip"));

    // Set up buttons
    int inset = 1;
    // Each button loads its icon from a resource path and shows a localized tooltip;
    // updatePreferenceLocale looks up the same tooltip keys again.
    leftAlignButton = new ToolbarButton("prefs/general/resources/leftalign.png",
        null, strings.get("TextBoxEditorLeftAlignTip"), inset, false, true);
    rightAlignButton = new ToolbarButton("prefs/general/resources/rightalign.png",
        null, strings.get("TextBoxEditorRightAlignTip"), inset, false, true);
    centerAlignButton = new ToolbarButton("prefs/general/resources/centeralign.png",
        null, strings.get("TextBoxEditorCenterAlignTip"), inset, false, true);
    bg.add(leftAlignButton);
    bg.add(rightAlignButton);
    bg.add(centerAlignButton);

    toolbar = new Toolbar();
    toolbar.add(leftAlignButton);
    toolbar.add(centerAlignButton);
    toolbar.add(rightAlignButton);

    FontUtilities.initFonts(fontComboBox, null, null);
    fontComboBox.setRenderer(new FontCellRenderer(fontComboBox));
    fontSizeSlider.setPrefix("");
    fontSizeSlider.setSuffix("pt");
    // Two columns: labels on the left are anchored EAST so they sit against their controls, and
    // controls on the right are anchored WEST; the rows are font, size and alignment.
    panel = new JPanel(new GridBagLayout());
    Insets normalInset = new Insets(3, 3, 3, 3);
    final GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets = normalInset;
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 0.0;
    c.insets = normalInset;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = 1;
    panel.add(fontLabel, c);
    c.gridx++;
    c.insets = normalInset;
    c.anchor = GridBagConstraints.WEST;
    // Only the font combo box stretches across its cell; fill goes back to NONE for the later
    // rows.
    c.fill = GridBagConstraints.HORIZONTAL;
    panel.add(fontComboBox, c);
    c.gridy++;
    c.gridx = 0;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    panel.add(fontSizeLabel, c);
    c.gridx++;
    c.insets = normalInset;
    c.anchor = GridBagConstraints.WEST;
    panel.add(fontSizeSlider, c);

    c.anchor = GridBagConstraints.EAST;
    c.gridy++;
    c.gridx = 0;
    c.insets = normalInset;
    panel.add(alignmentLabel, c);
    c.gridx++;
    c.insets = normalInset;
    c.anchor = GridBagConstraints.WEST;
    panel.add(toolbar, c);

    // An empty panel in a last row takes all extra height (weighty 1.0), which keeps the three
    // rows at the top.
    c.weighty = 1.0;
    c.gridy++;
    panel.add(new JPanel(), c);
  }

  public JPanel getPanel() {
    return panel;
  }

  public void load() throws Exception {
    // Falls back to Arial when no font has been saved.
    String name = PreferenceManager.roaming.getString("textbox.font.default", "Arial");
    boolean hit = false;

    alignment = PreferenceManager.roaming.getInt("textbox.alingment.default", 0);

    // A code other than 0, 1 or 2 selects no button and leaves the group as it was.
    if (alignment == 0) {
      leftAlignButton.setSelected(true);
    } else if (alignment == 2) {
      rightAlignButton.setSelected(true);
    } else if (alignment == 1) {
      centerAlignButton.setSelected(true);
    }

    // The first pass looks for an item equal to the saved name, ignoring case. Setting i to the
    // item count ends the loop at the first match.
    for (int i = 0; i < fontComboBox.getItemCount(); i++) {
      String itemName = fontComboBox.getItemAt(i).toString();
      if (itemName.equalsIgnoreCase(name)) {
        hit = true;
        fontComboBox.setSelectedIndex(i);
        i = fontComboBox.getItemCount();
      }
    }
    // The second pass runs only when the first found nothing. It takes the first item whose name
    // begins with the saved name, comparing case. For example, a saved "Sans" selects an item
    // "Sans Bold" when no item is exactly "Sans". If neither pass matches, the combo box keeps its
    // current selection.
    if (!hit) {
      for (int i = 0; i < fontComboBox.getItemCount(); i++) {
        String itemName = fontComboBox.getItemAt(i).toString();
        if (itemName.startsWith(name)) {
          hit = true;
          fontComboBox.setSelectedIndex(i);
          i = fontComboBox.getItemCount();
        }
      }
    }

    // The size defaults to 24 points when nothing is stored.
    fontSizeSlider.setFloatValue(PreferenceManager.roaming.getFloat(
        "textbox.fontsize.default", 24.0f));

  }

  /**
   * Reports unsaved changes when the selected font name differs from the stored one, compared with
   * case, or when the slider size differs from the stored size. Missing keys count as Arial and
   * 24.
   */
  public boolean isDirty() {
    String savedFont = PreferenceManager.roaming.getString("textbox.font.default", "Arial");
    String fontName = fontComboBox.getSelectedItem().toString();

    float savedSize = PreferenceManager.roaming.getFloat(
        "textbox.fontsize.default", 24.0f);
    float sliderSize = fontSizeSlider.getFloatValue();

    return !savedFont.equals(fontName) || savedSize != sliderSize;
  }

  public boolean save() throws Exception {

    String font = fontComboBox.getSelectedItem().toString();
    PreferenceManager.roaming.setString("textbox.font.default", font);
    PreferenceManager.roaming.setFloat("textbox.fontsize.default",
        fontSizeSlider.getFloatValue());

    // If no button is selected, alignment keeps its previous value, and that value is written back
    // unchanged.
    if (leftAlignButton.isSelected())
      alignment = 0;
    else if (rightAlignButton.isSelected())
      alignment = 2;
    else if (centerAlignButton.isSelected())
      alignment = 1;
    // Uses the same key that load and the field initializer read.
    PreferenceManager.roaming.setInt("textbox.alingment.default", alignment);

    return true;
  }

  /**
   * Returns the code from the last construction, load or save, not the current state of the
   * buttons.
   */
  public int getPreferredAlignment() {
    return alignment;
  }

  /**
   * Re-reads every visible string for the new locale; name is the inherited title, updated to
   * match.
   */
  public void updatePreferenceLocale(Locale locale) {
    strings.setLocale(locale);

    name = strings.get("TextBoxPreference.Title");
    fontLabel.setText(strings.get("TextBoxPreference.FontLabel") + ":");
    fontSizeLabel.setText(strings.get("TextBoxPreference.SizeLabel") + ":");
    alignmentLabel.setText(strings.get("TextBoxPreference.alignmentLabel") + ":");
    leftAlignButton.setToolTipText(strings.get("TextBoxEditorLeftAlignTip"));
    rightAlignButton.setToolTipText(strings.get("TextBoxEditorRightAlignTip"));
    centerAlignButton.setToolTipText(strings.get("TextBoxEditorCenterAlignTip"));
    fontComboBox.setToolTipText(strings.get("TextBoxPreference.FontLabelTooltip"));
    fontSizeSlider.setToolTipText(strings.get("TextBoxPreference.SizeLabelTooltip"));

  }
}
