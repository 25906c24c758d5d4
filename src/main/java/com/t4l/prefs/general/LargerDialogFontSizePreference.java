/*
 * Shows one check box that sets a larger dialog font size under the roaming key
 * "dialog.font.size". When ticked, save stores four points above the look-and-feel's default panel
 * font size; when cleared, it stores the default itself. load and isDirty both decide the ticked
 * state with the same test: is the stored size greater than the default?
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
import javax.swing.UIManager;

/** Lets the user choose a larger font size for dialogs.
 * 
 */
public class LargerDialogFontSizePreference extends Preference {

	static Strings strings = Preference.general_strings;
	JPanel panel;
	
	JCheckBox largeDialogFont = new JCheckBox(strings.get("prefsLargerFontSize"));
	/**
	 * This is read once, when the preference is built, and every comparison and saved value is
	 * measured from it.
	 */
	private final float defaultFontSize = UIManager.getFont("Panel.font").getSize2D();
	
	public LargerDialogFontSizePreference() {
		
		super(strings.get("Preference.DialogFontSize"), ACCESSIBILITY_GROUP);
		
		largeDialogFont.setToolTipText(strings.get("prefsLargerFontSizeTooltip"));
		
		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3,3,3,3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add(largeDialogFont, c);
		c.gridy++;
		
		c.weighty = 1;
		c.weightx = 1;
		panel.add(new JPanel(),c);
	}
	
	public JPanel getPanel() { return panel; }
	
	public void load() throws Exception { 
		
		// When the roaming store can't be written, the box is disabled, but its ticked state is
		// still loaded.
		largeDialogFont.setEnabled(PreferenceManager.roaming.canWrite());
		// A missing key yields the default, which is not greater than itself, so the box starts
		// cleared. With a 12-point default, a stored 16, or any size above 12, ticks it.
		boolean b = PreferenceManager.roaming.getFloat("dialog.font.size", defaultFontSize) > defaultFontSize;
		largeDialogFont.setSelected(b);
	}
	
	public boolean isDirty() {
		
		boolean b = PreferenceManager.roaming.getFloat("dialog.font.size", defaultFontSize) > defaultFontSize;
		if (largeDialogFont.isSelected() != b) {
			return true;
		}
		
		return false;
	}
	
	public boolean save() throws Exception { 
		
		if (largeDialogFont.isSelected()) {
			// With a 12-point default this stores 16.
			PreferenceManager.roaming.setFloat("dialog.font.size", defaultFontSize+4);
		} else {
			PreferenceManager.roaming.setFloat("dialog.font.size", defaultFontSize);
		}
			
		return true; 
	}
	
	public void updatePreferenceLocale(Locale l) {
		
		strings.setLocale(l);
		
		this.name = strings.get("Preference.DialogFontSize");
		
		largeDialogFont.setText(strings.get("prefsLargerFontSize"));
		largeDialogFont.setToolTipText(strings.get("prefsLargerFontSizeTooltip"));
	}
}
