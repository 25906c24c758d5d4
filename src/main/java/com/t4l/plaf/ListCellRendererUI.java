package com.t4l.plaf;

import com.t4l.OSTricks;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Draws list entries that are JLabels with their text, icon and disabled icon, padded by an
 * inset and with the suite's selection colours; a disabled list shows no selection.
 */
public class ListCellRendererUI extends DefaultListCellRenderer {
	int inset = 5;
	boolean showText = true;
	protected Color selectedColor = SystemColor.textHighlight;

	public ListCellRendererUI() {
		if (OSTricks.usingWindows) {
			selectedColor = new Color(152, 184, 254);
		}
	}

	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		if (!list.isEnabled()) {
			isSelected = false;
		}
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof JLabel) {
			JLabel t = (JLabel) value;
			label.setText(showText ? t.getText() : "");
			label.setIcon(t.getIcon());
			label.setDisabledIcon(t.getDisabledIcon());
			label.setBorder(BorderFactory.createEmptyBorder(inset, inset, inset, inset));
			label.setBackground(isSelected ? selectedColor : SystemColor.text);
			label.setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);
		}
		return label;
	}
}
