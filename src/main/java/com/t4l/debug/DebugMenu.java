/*
 * Builds a Debug menu with one check item per Debugger mask, adds it to the given menu bar, and
 * keeps items and Debugger in step both ways. Ticking an item sets its mask; each Debugger change
 * re-reads every mask into the items and shows the menu only while debugging.
 */
package com.t4l.debug;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Debug menu added to a menu bar. It is shown only while the Debugger is debugging, and has a
 * check item for each of the Debugger's masks.
 */
public class DebugMenu extends JMenu {

	/**
	 * names[i] labels masks[i], so both arrays must keep the same length and order.
	 */
	static final String[] names = { "Debug", "Repaint", "Window Manager", "Repaint Slowly", "Clipboard", "Unregister", "Memory", "Zip",
		"Enlarge And Crop", "Image Output", "Shutdown Checkout Image", "Closet Timer Disabled", "Action Log", "Selection", "Warp Image" };

	static final long[] masks = { Debugger.DEBUG_MASK, Debugger.REPAINT_MASK, Debugger.WINDOW_MANAGER_MASK, Debugger.REPAINT_SLOWLY_MASK,
		Debugger.CLIPBOARD_MASK, Debugger.UNREGISTER_MASK, Debugger.MEMORY_MASK, Debugger.ZIP_MASK, Debugger.ENLARGE_AND_CROP_MASK,
		Debugger.IMAGE_OUTPUT_MASK, Debugger.SHUTDOWN_CHECKOUT_IMAGE_MASK, Debugger.CLOSET_TIMER_DISABLED_MASK, Debugger.ACTION_LOG_MASK,
		Debugger.SELECTION_MASK, Debugger.WARP_IMAGE_MASK };

	JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[masks.length];
	/**
	 * True while update() copies masks into the items, so the item events that setSelected fires
	 * are not written back through setMask.
	 */
	boolean updating = false;

	public DebugMenu(final JMenuBar menuBar) {
		super("Debug");
		for (int i = 0; i < masks.length; i++) {
			final long mask = masks[i];
			items[i] = new JCheckBoxMenuItem(names[i]);
			items[i].addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (!updating)
						Debugger.setMask(mask, e.getStateChange() == ItemEvent.SELECTED);
				}
			});
			add(items[i]);
		}
		menuBar.add(this);
		Debugger.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				update();
				// The menu may have just been shown or hidden, which changes the bar's layout.
				menuBar.revalidate();
				menuBar.repaint();
			}
		});
		update();
	}

	void update() {
		updating = true;
		for (int i = 0; i < masks.length; i++)
			items[i].setSelected(Debugger.getMask(masks[i]));
		updating = false;
		setVisible(Debugger.isDebugging());
	}
}
