package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * A menu item that copies another item's text, icon, shortcut and enabled state, and clicks that
 * item when it is chosen, so one command can sit in a second menu. assign() rebinds a used item to
 * another original.
 */
public class MimicMenuItem extends JMenuItem {
	JMenuItem original;

	public MimicMenuItem(JMenuItem original) {
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (MimicMenuItem.this.original != null) {
					// doClick(0) fires the original's action with no pressed-look delay.
					MimicMenuItem.this.original.doClick(0);
				}
			}
		});
		assign(original);
	}

	/**
	 * Text, icon, shortcut and enabled state are copied once; later changes to the original are
	 * not followed.
	 */
	public void assign(JMenuItem original) {
		this.original = original;
		setText(original.getText());
		setIcon(original.getIcon());
		setAccelerator(original.getAccelerator());
		setEnabled(original.isEnabled());
		setToolTipText(original.getToolTipText());
	}
}
