/*
 * Builds a Window menu for one frame and refills it each time it opens, from WindowManager's list
 * of kept frames.
 */
package com.t4l.window;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The Window menu: minimize the frame it belongs to, and bring any window that the
 * WindowManager keeps to the front.
 */
public class WindowMenu {

	public static JMenu createJMenu(final JFrame owner) {
		final JMenu menu = new JMenu("Window");
		// Rebuilt on every open so that frames opened, closed or retitled since the last time show
		// up correctly.
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				rebuild(menu, owner);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		rebuild(menu, owner);
		return menu;
	}

	static void rebuild(JMenu menu, final JFrame owner) {
		menu.removeAll();
		JMenuItem minimize = new JMenuItem("Minimize");
		minimize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				owner.setState(Frame.ICONIFIED);
			}
		});
		menu.add(minimize);
		// With no kept frames the menu holds only Minimize, without a trailing separator.
		if (WindowManager.frames.size() == 0)
			return;
		menu.addSeparator();
		for (int i = 0; i < WindowManager.frames.size(); i++) {
			final Frame f = (Frame) WindowManager.frames.get(i);
			// The owning frame's item is checked; items follow the frames' order in WindowManager,
			// oldest first.
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(f.getTitle(), f == owner);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// An iconified frame is restored before it is shown and raised.
					if (f.getState() == Frame.ICONIFIED)
						f.setState(Frame.NORMAL);
					f.setVisible(true);
					f.toFront();
				}
			});
			menu.add(item);
		}
	}
}
