/*
 * A SaveablePanel that edits the font attributes of an AttributeSet. load copies the original's
 * values into the controls, every control change rebuilds the preview, and save copies the
 * original and writes the edited family, size, styles and colour over it. getAttributeSet builds a
 * chooser, shows it as a dialog and returns the saved result only on OK. Label texts are static,
 * read from Messages, and updateStaticLocale reloads them for choosers built later.
 */
package com.t4l.swing;

import com.t4l.swing.resources.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A dialog for the font attributes of text: family, size, bold, italic, underline and colour, in
 * StyleConstants form.
 */
public class FontAttributeSetChooser extends SaveablePanel {
	/**
	 * Read when the class loads; only choosers built after updateStaticLocale show new text.
	 */
	static String FONT = Messages.getString("FontAttributeSetChooser.Font");
	static String SIZE = Messages.getString("FontAttributeSetChooser.Size");
	static String BOLD = Messages.getString("FontAttributeSetChooser.Bold");
	static String ITALIC = Messages.getString("FontAttributeSetChooser.Italic");
	static String UNDERLINE = Messages.getString("FontAttributeSetChooser.Underline");
	static String COLOR = Messages.getString("FontAttributeSetChooser.Color");

	/**
	 * Never null; attributes other than the edited ones are carried into the result.
	 */
	AttributeSet original;
	/**
	 * Filled by save and read by getAttributeSet after OK.
	 */
	SimpleAttributeSet result;
	FontSafeComboBox family = new FontSafeComboBox();
	/**
	 * Four columns, range 4 to 400, starting at 12, step 1.
	 */
	FloatPanel size = new FloatPanel(4, 4, 400, 12, 1);
	JCheckBox bold = new JCheckBox(BOLD);
	JCheckBox italic = new JCheckBox(ITALIC);
	JCheckBox underline = new JCheckBox(UNDERLINE);
	ColorWell color = new ColorWell(Color.black);
	JLabel preview = new JLabel("AaBbYyZz", JLabel.CENTER);

	FontAttributeSetChooser(AttributeSet set) {
		super();
		setLayout(new GridBagLayout());
		original = set == null ? new SimpleAttributeSet() : set;
		// Labels go in column 0 and controls in column 1; the check boxes sit under the controls
		// in column 1 and the preview spans both columns.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		add(new JLabel(FONT), c);
		c.gridx++;
		add(family, c);
		c.gridx = 0;
		c.gridy++;
		add(new JLabel(SIZE), c);
		c.gridx++;
		add(size, c);
		c.gridx = 0;
		c.gridy++;
		add(new JLabel(COLOR), c);
		c.gridx++;
		add(color, c);
		c.gridx = 1;
		c.gridy++;
		add(bold, c);
		c.gridy++;
		add(italic, c);
		c.gridy++;
		add(underline, c);
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(preview, c);
		// One listener is shared; the size uses a ChangeListener because FloatPanel sends only
		// change events.
		ActionListener a = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updatePreview();
			}
		};
		family.addActionListener(a);
		bold.addActionListener(a);
		italic.addActionListener(a);
		underline.addActionListener(a);
		color.addActionListener(a);
		size.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updatePreview();
			}
		});
		// Called last, once every control exists and its listener is attached; load ends by
		// updating the preview.
		load();
	}

	void updatePreview() {
		// Bold and italic together give Font.BOLD | Font.ITALIC.
		int style = (bold.isSelected() ? Font.BOLD : 0) | (italic.isSelected() ? Font.ITALIC : 0);
		// The preview size is rounded and capped at 48, so a size of 72 previews at 48 while save
		// still stores 72.
		preview.setFont(new Font(String.valueOf(family.getSelectedItem()), style, Math.round(Math.min(size.getFloat(), 48))));
		preview.setForeground(color.getColor());
		// Underline is drawn through HTML text, since the Font built above carries no underline.
		preview.setText(underline.isSelected() ? "<html><u>AaBbYyZz</u></html>" : "AaBbYyZz");
	}

	public void load() {
		// A family not in the combo box leaves the current selection unchanged, as a non-editable
		// JComboBox ignores unknown items.
		family.setSelectedItem(StyleConstants.getFontFamily(original));
		// Clamped by the panel to 4 to 400.
		size.setFloat(StyleConstants.getFontSize(original));
		bold.setSelected(StyleConstants.isBold(original));
		italic.setSelected(StyleConstants.isItalic(original));
		underline.setSelected(StyleConstants.isUnderline(original));
		color.setColor(StyleConstants.getForeground(original));
		updatePreview();
	}

	public boolean save() {
		// A copy of the original, so its other attributes survive.
		result = new SimpleAttributeSet(original);
		StyleConstants.setFontFamily(result, String.valueOf(family.getSelectedItem()));
		// Rounded because StyleConstants stores an int size; 12.5 becomes 13.
		StyleConstants.setFontSize(result, Math.round(size.getFloat()));
		StyleConstants.setBold(result, bold.isSelected());
		StyleConstants.setItalic(result, italic.isSelected());
		StyleConstants.setUnderline(result, underline.isSelected());
		StyleConstants.setForeground(result, color.getColor());
		return true;
	}

	public boolean isDirty() {
		return true;
	}

	/** Shows the chooser over owner; returns the chosen attributes, or null when cancelled. */
	public static AttributeSet getAttributeSet(Frame owner, AttributeSet set, String title) {
		FontAttributeSetChooser chooser = new FontAttributeSetChooser(set);
		// result is read only when the dialog closes with OK; any other outcome returns null.
		if (chooser.showDialog(owner, title) == OK) {
			return chooser.result;
		}
		return null;
	}

	public static void updateStaticLocale(Locale locale) {
		// The locale is switched first so the strings below are read in the new language; labels
		// of existing choosers keep their old text.
		Messages.updateLocale(locale);
		FONT = Messages.getString("FontAttributeSetChooser.Font");
		SIZE = Messages.getString("FontAttributeSetChooser.Size");
		BOLD = Messages.getString("FontAttributeSetChooser.Bold");
		ITALIC = Messages.getString("FontAttributeSetChooser.Italic");
		UNDERLINE = Messages.getString("FontAttributeSetChooser.Underline");
		COLOR = Messages.getString("FontAttributeSetChooser.Color");
	}
}
