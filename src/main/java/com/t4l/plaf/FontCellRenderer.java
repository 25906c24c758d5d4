package com.t4l.plaf;

import java.awt.Component;
import java.awt.Font;
import java.util.Hashtable;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Shows each font family name of a combo box in that family, at the combo box's font size. A
 * family that cannot show its own name is drawn in the combo box's font.
 */
public class FontCellRenderer extends DefaultListCellRenderer {
	JComboBox comboBox;
	/**
	 * Fonts already made, by family name; an entry is made again once the combo box's font size
	 * has changed.
	 */
	Hashtable fonts = new Hashtable();

	public FontCellRenderer(JComboBox comboBox) {
		this.comboBox = comboBox;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		Font base = comboBox.getFont();
		if (value != null && index >= 0) {
			String name = value.toString();
			Font f = (Font) fonts.get(name);
			if (f == null || f.getSize2D() != base.getSize2D()) {
				f = new Font(name, Font.PLAIN, base.getSize());
				// canDisplayUpTo returns -1 only when every character of the name can be shown;
				// otherwise the combo box's font is used, and kept for that name.
				if (f.canDisplayUpTo(name) != -1) {
					f = base;
				}
				fonts.put(name, f);
			}
			label.setFont(f);
		} else {
			label.setFont(base);
		}
		return label;
	}
}
