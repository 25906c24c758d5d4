package com.t4l.plaf;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renders combo box items that are JLabels with their text and icon. In the open list each item
 * is indented one step further than the one above it, so a list of folder names reads as a path;
 * the closed box shows its item without indent.
 */
public class ComboBoxRenderer extends DefaultListCellRenderer {
	static final int INDENT = 10;

	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof JLabel) {
			JLabel t = (JLabel) value;
			label.setText(t.getText());
			label.setIcon(t.getIcon());
		}
		// index is -1 when the closed box paints its current item, so that item gets no indent;
		// the third list item (index 2) is indented 20 pixels.
		int indent = index < 0 ? 0 : index * INDENT;
		// The indent is added to a 2-pixel left padding.
		label.setBorder(BorderFactory.createEmptyBorder(1, 2 + indent, 1, 2));
		return label;
	}
}
