package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item that copies another one, check state included, and clicks the original
 * when it is chosen.
 */
public class MimicCheckBoxMenuItem extends JCheckBoxMenuItem {
	JCheckBoxMenuItem original;

	public MimicCheckBoxMenuItem(JCheckBoxMenuItem original) {
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (MimicCheckBoxMenuItem.this.original != null) {
					MimicCheckBoxMenuItem.this.original.doClick(0);
					// Clicking this item toggled it already; copying the original's state
					// afterwards keeps the two in step.
					setSelected(MimicCheckBoxMenuItem.this.original.isSelected());
				}
			}
		});
		assign(original);
	}

	public void assign(JCheckBoxMenuItem original) {
		// State is copied once here; later changes to the original are not followed.
		this.original = original;
		setText(original.getText());
		setIcon(original.getIcon());
		setAccelerator(original.getAccelerator());
		setEnabled(original.isEnabled());
		setSelected(original.isSelected());
		setToolTipText(original.getToolTipText());
	}
}
