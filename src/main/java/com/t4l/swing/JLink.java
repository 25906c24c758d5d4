/*
 * Turns a label into a clickable link. The constructor wraps the text in HTML underline tags,
 * colours it blue, sets a hand cursor and installs one mouse listener: popup triggers go to
 * showPopup and plain left clicks go to every registered action listener in the order they were
 * added. The popup menu is built by the first addContextualMenuItem call, so showPopup does
 * nothing until an item exists.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A label drawn as a web link. A click tells the action listeners; a right click (or the
 * platform's popup trigger) opens a menu of the items added with addContextualMenuItem.
 */
public class JLink extends JLabel {
	Vector listeners = new Vector();
	JPopupMenu popup;

	public JLink(String text, Icon icon) {
		super("<html><u>" + text + "</u></html>", icon, LEADING);
		setForeground(Color.blue);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
			public void mouseClicked(MouseEvent e) {
				// Checking the popup trigger and the button here keeps a right click from also
				// firing the action listeners.
				if (!e.isPopupTrigger() && e.getButton() == MouseEvent.BUTTON1) {
					// The command is getText(), which returns the HTML-wrapped text: for "Help" it
					// is "<html><u>Help</u></html>", not the plain text.
					ActionEvent ae = new ActionEvent(JLink.this, ActionEvent.ACTION_PERFORMED, getText());
					for (int a = 0; a < listeners.size(); a++) {
						((ActionListener) listeners.get(a)).actionPerformed(ae);
					}
				}
			}
		});
	}

	/**
	 * Called on both press and release because some platforms report the popup trigger on press
	 * and others on release.
	 */
	void showPopup(MouseEvent e) {
		if (e.isPopupTrigger() && popup != null) {
			popup.show(this, e.getX(), e.getY());
		}
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	public void addContextualMenuItem(JMenuItem item) {
		if (popup == null) {
			popup = new JPopupMenu();
		}
		popup.add(item);
	}
}
