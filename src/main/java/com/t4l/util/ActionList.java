package com.t4l.util;

import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.swing.ToolbarButton;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A program's set of actions, with the menu items and toolbar buttons made from them. Each
 * action is named from the resource bundle at getResourceFilePath(): the key gives its name and
 * key + ".tooltip" its tooltip. Performing an action passes an ActionEvent whose source is the
 * action itself to the delegate listener.
 */
public abstract class ActionList {

	protected static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

	protected final Object synchronizationLock = new Object();

	boolean usingMenuIcons;
	ActionListener delegate;
	Strings strings;
	boolean stringsLoaded = false;
	/** The menu items made so far, whose icons follow setUsingMenuIcons. */
	Vector menuItems = new Vector();

	public ActionList(boolean usingMenuIcons, ActionListener delegate) {
		this.usingMenuIcons = usingMenuIcons;
		this.delegate = delegate;
	}

	/** Base name of the resource bundle that names the actions. */
	public abstract String getResourceFilePath();

	/** The arrow shown on toolbar buttons that open a popup menu. */
	public abstract ImageIcon getPopupArrowIcon();

	private String getString(String key) {
		synchronized (synchronizationLock) {
			if (!stringsLoaded) {
				// The flag is set before loading, so a failed load is reported once and not
				// retried. After that every lookup returns null.
				stringsLoaded = true;
				try {
					strings = Strings.getStrings(getResourceFilePath());
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		}
		if (strings == null)
			return null;
		try {
			return strings.get(key);
		} catch (Exception e) {
			// A missing key gives null, so callers fall back to a default.
			return null;
		}
	}

	/**
	 * Makes the action named by key, with the icon at iconPath below com/t4l/ (none when null or
	 * missing). The key is also its command and its "resource name" value.
	 */
	public AbstractAction makeAction(String key, String iconPath) {
		String name = getString(key);
		if (name == null)
			name = key;
		AbstractAction a = new AbstractAction(name) {
			public void actionPerformed(ActionEvent e) {
				if (delegate != null)
					delegate.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (String) getValue(Action.ACTION_COMMAND_KEY), e.getWhen(), e.getModifiers()));
			}
		};
		a.putValue(Action.ACTION_COMMAND_KEY, key);
		a.putValue("resource name", key);
		String tooltip = getString(key + ".tooltip");
		if (tooltip != null)
			a.putValue(Action.SHORT_DESCRIPTION, tooltip);
		if (iconPath != null) {
			try {
				a.putValue(Action.SMALL_ICON, Tech4Learning.getIcon(iconPath));
			} catch (Throwable t) {
				System.err.println("ActionList: no icon \"" + iconPath + "\" for " + key);
			}
		}
		return a;
	}

	/** Makes a menu item for a; with ellipsis its name ends in "..." as it opens a dialog. */
	public JMenuItem makeMenuItem(Action a, boolean ellipsis) {
		JMenuItem item = new JMenuItem(a);
		if (ellipsis)
			item.setText(a.getValue(Action.NAME) + "...");
		// The icon stays on the action, so setUsingMenuIcons can restore it later.
		if (!usingMenuIcons)
			item.setIcon(null);
		synchronized (synchronizationLock) {
			// Every item made is kept for as long as this list lives, so later icon changes reach
			// it.
			menuItems.add(item);
		}
		return item;
	}

	/** Shows or hides the icons of the menu items made from these actions. */
	public void setUsingMenuIcons(boolean b) {
		synchronized (synchronizationLock) {
			usingMenuIcons = b;
			for (int i = 0; i < menuItems.size(); i++) {
				JMenuItem item = (JMenuItem) menuItems.get(i);
				Action a = item.getAction();
				item.setIcon((b && a != null) ? (Icon) a.getValue(Action.SMALL_ICON) : null);
			}
		}
	}

	/**
	 * Makes a toolbar button for a. With iconOnly its text is hidden; with toggle it stays
	 * selected once clicked.
	 */
	public ToolbarButton makeToolbarButton(Action a, boolean iconOnly, boolean toggle) {
		ToolbarButton b = new ToolbarButton(a, 2, false, toggle);
		if (iconOnly)
			b.setTextVisible(false);
		return b;
	}

	/**
	 * Makes a toolbar button showing a, with the popup arrow, that opens a menu of items when
	 * clicked. ellipses tells for each item whether its name ends in "...".
	 */
	public ToolbarButton makeToolbarPopup(Action a, AbstractAction[] items, boolean[] ellipses, boolean iconOnly) {
		final JPopupMenu menu = new JPopupMenu();
		for (int i = 0; i < items.length; i++)
			menu.add(makeMenuItem(items[i], ellipses != null && i < ellipses.length && ellipses[i]));
		Icon arrow = null;
		try {
			arrow = getPopupArrowIcon();
		} catch (Throwable t) {
			System.err.println("ActionList: no popup arrow icon");
		}
		Icon icon = new ArrowedIcon((Icon) a.getValue(Action.SMALL_ICON), arrow);
		final ToolbarButton b = new ToolbarButton(icon, (String) a.getValue(Action.NAME), (String) a.getValue(Action.SHORT_DESCRIPTION)) {
			{
				popupMenu = menu;
			}
		};
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The menu opens just below the button, flush with its left edge.
				menu.show(b, 0, b.getHeight());
			}
		});
		if (iconOnly)
			b.setTextVisible(false);
		return b;
	}

	/** An icon followed by the popup arrow. */
	static class ArrowedIcon implements Icon {
		Icon icon, arrow;

		ArrowedIcon(Icon icon, Icon arrow) {
			this.icon = icon;
			this.arrow = arrow;
		}

		public int getIconWidth() {
			// The 2-pixel gap counts only when an arrow exists. For example, a 16-wide icon and a
			// 7-wide arrow give 16+2+7 = 25.
			return ((icon == null) ? 0 : icon.getIconWidth()) + ((arrow == null) ? 0 : arrow.getIconWidth() + 2);
		}

		public int getIconHeight() {
			return Math.max((icon == null) ? 0 : icon.getIconHeight(), (arrow == null) ? 0 : arrow.getIconHeight());
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			int h = getIconHeight();
			int w = 0;
			if (icon != null) {
				// Each part is centred vertically in the taller height. For example, with heights
				// 16 and 8, the arrow is drawn 4 pixels down.
				icon.paintIcon(c, g, x, y + (h - icon.getIconHeight()) / 2);
				w = icon.getIconWidth() + 2;
			}
			if (arrow != null)
				arrow.paintIcon(c, g, x + w, y + (h - arrow.getIconHeight()) / 2);
		}
	}
}
