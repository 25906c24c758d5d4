package com.t4l.swing;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box of the installed font families. Only families whose font can show the letters of
 * its own name are listed, and the box is sized from a sample name rather than by drawing every
 * family.
 */
public class FontSafeComboBox extends JComboBox {

	public FontSafeComboBox() {
		super(new DefaultComboBoxModel(getSafeFamilies()));
		// The width comes from this sample text, so the box does not measure every family.
		setPrototypeDisplayValue("Times New Roman Bold");
		// Up to 16 families are shown before the list scrolls.
		setMaximumRowCount(16);
	}

	static Vector getSafeFamilies() {
		Vector v = new Vector();
		String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (int a = 0; a < names.length; a++) {
			Font f = new Font(names[a], Font.PLAIN, 12);
			// -1 means every letter of the name can be drawn.
			if (f.canDisplayUpTo(names[a]) == -1) {
				v.add(names[a]);
			}
		}
		return v;
	}
}
