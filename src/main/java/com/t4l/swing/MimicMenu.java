package com.t4l.swing;

import java.awt.Component;
import java.util.Stack;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * A menu that copies another menu, its items being mimic items. Mimic items taken out of a
 * previous copy can be handed in on the two stacks to be used again.
 */
public class MimicMenu extends JMenu {

	public MimicMenu(JMenu original, Stack menuItems, Stack checkBoxItems) {
		assign(original, menuItems, checkBoxItems);
	}

	/** Rebuilds this menu as a copy of original; its old items go back on the stacks. */
	public void assign(JMenu original, Stack menuItems, Stack checkBoxItems) {
		// The old mimic items go on the stacks before removeAll(), so the copy below can reuse
		// them. Nested MimicMenus are not kept; they are always built afresh.
		for (int a = 0; a < getMenuComponentCount(); a++) {
			Component c = getMenuComponent(a);
			if (c instanceof MimicCheckBoxMenuItem && checkBoxItems != null) {
				checkBoxItems.push(c);
			} else if (c instanceof MimicMenuItem && menuItems != null) {
				menuItems.push(c);
			}
		}
		removeAll();
		setText(original.getText());
		setIcon(original.getIcon());
		setEnabled(original.isEnabled());
		// JMenu and JCheckBoxMenuItem are both JMenuItems, so they must be tested before
		// JMenuItem.
		for (int a = 0; a < original.getMenuComponentCount(); a++) {
			Component c = original.getMenuComponent(a);
			if (c instanceof JMenu) {
				// Submenus share the same stacks, so their items may be drawn from them too.
				add(new MimicMenu((JMenu) c, menuItems, checkBoxItems));
			} else if (c instanceof JCheckBoxMenuItem) {
				MimicCheckBoxMenuItem i;
				if (checkBoxItems != null && !checkBoxItems.isEmpty()) {
					i = (MimicCheckBoxMenuItem) checkBoxItems.pop();
					i.assign((JCheckBoxMenuItem) c);
				} else {
					i = new MimicCheckBoxMenuItem((JCheckBoxMenuItem) c);
				}
				add(i);
			} else if (c instanceof JMenuItem) {
				MimicMenuItem i;
				if (menuItems != null && !menuItems.isEmpty()) {
					i = (MimicMenuItem) menuItems.pop();
					i.assign((JMenuItem) c);
				} else {
					i = new MimicMenuItem((JMenuItem) c);
				}
				add(i);
			} else if (c instanceof JSeparator) {
				// Any other kind of component in the original is left out.
				addSeparator();
			}
		}
	}
}
