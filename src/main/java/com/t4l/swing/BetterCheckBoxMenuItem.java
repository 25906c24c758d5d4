package com.t4l.swing;

import javax.swing.JCheckBoxMenuItem;

/**
 * The suite's check box menu item. Its state changes only by clicks and setState/setSelected, and
 * it does not close other check items: callers that want radio behaviour clear the others
 * themselves.
 */
public class BetterCheckBoxMenuItem extends JCheckBoxMenuItem {

	public BetterCheckBoxMenuItem() {
		super();
	}

	public BetterCheckBoxMenuItem(String text) {
		super(text);
	}
}
