/*
 * Renders SelectableObject cells by their name, and other values as the default renderer does,
 * with six pixels of padding on each side.
 */
package com.t4l.plaf.table;

import com.t4l.tree.SelectableObject;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a cell's value by its name.
 */
public class TextFormatCellRenderer extends DefaultTableCellRenderer {

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		if (value instanceof SelectableObject) {
			value = ((SelectableObject) value).getName();
		}
		// Passing false for hasFocus leaves out the default renderer's focus-cell colours; the
		// border is replaced on the next line in any case.
		JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
		l.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
		return l;
	}
}
