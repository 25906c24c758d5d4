package com.t4l.window;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.HasDocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Keeps the program's main windows: which is in front, closing documents with a chance to save
 * them, and quitting.
 */
public class WindowManager {

	/**
	 * A case-insensitive substring test of os.name. On any other system both flags are false.
	 */
	public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
	public static final boolean usingWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;

	/** Set once the program has decided to end; background loops stop when they see it. */
	public static boolean systemClosing = false;

	/**
	 * Blocks a second quit while one is running, for example a window closed while a save dialog
	 * is open.
	 */
	private static boolean tryingToQuit = false;

	/** The frames given to handleNewFrame, oldest first. */
	static Vector frames = new Vector();
	private static Frame lastActive;

	public static boolean isTryingToQuit() {
		return tryingToQuit;
	}

	/** Places w in the middle of the screen it is on. */
	public static void centerWindow(Window w) {
		Rectangle screen;
		try {
			// Any failure to get this window's screen falls back to the default screen size at the
			// origin.
			screen = w.getGraphicsConfiguration().getBounds();
		} catch (Exception e) {
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			screen = new Rectangle(0, 0, d.width, d.height);
		}
		int x = screen.x + (screen.width - w.getWidth()) / 2;
		int y = screen.y + (screen.height - w.getHeight()) / 2;
		// Clamped so a window bigger than the screen keeps its top-left corner on screen. A
		// 1400-wide window on a 1280 screen gets -60, which is clamped to 0.
		w.setLocation(Math.max(screen.x, x), Math.max(screen.y, y));
	}

	/**
	 * Returns the frame the user worked in last, else any visible frame, else null.
	 */
	public static Frame getForemost() {
		// Order: the last active frame, then the newest kept frame, then any frame, in each case
		// only if visible.
		if (lastActive != null && lastActive.isVisible())
			return lastActive;
		for (int i = frames.size() - 1; i >= 0; i--) {
			Frame f = (Frame) frames.get(i);
			if (f.isVisible())
				return f;
		}
		Frame[] all = Frame.getFrames();
		for (int i = 0; i < all.length; i++) {
			if (all[i].isVisible())
				return all[i];
		}
		return null;
	}

	/**
	 * Starts keeping frame. When quitOnClose is true closing it quits the program; otherwise
	 * closing it disposes it, or only hides it when hideOnClose is true. When center is true the
	 * frame is centered on the screen.
	 */
	public static void handleNewFrame(JFrame frame, boolean quitOnClose, boolean center, boolean hideOnClose) {
		// A frame already kept is ignored, so its listener is never added twice.
		if (frames.contains(frame))
			return;
		frames.add(frame);
		lastActive = frame;
		if (center)
			centerWindow(frame);
		// Closing is left to the listener below, so a cancelled save keeps the frame open.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		final boolean quit = quitOnClose;
		final boolean hide = hideOnClose;
		frame.addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				lastActive = (Frame) e.getWindow();
			}

			public void windowClosing(WindowEvent e) {
				Frame f = (Frame) e.getWindow();
				if (quit) {
					tryToQuit(true, true);
				} else if (hide) {
					f.setVisible(false);
				} else if (closeDocuments(f, true)) {
					f.dispose();
				}
			}

			public void windowClosed(WindowEvent e) {
				// Only a disposed frame leaves the list. A hidden one stays.
				frames.remove(e.getWindow());
				if (lastActive == e.getWindow())
					lastActive = null;
			}
		});
	}

	/**
	 * Closes the document, first asking whether to save it when ask is true and it has unsaved
	 * changes. Returns false when the user cancelled or saving failed.
	 */
	public static boolean tryToClose(DocumentEditor d, boolean ask) {
		if (d == null)
			return false;
		if (ask && !askToSave(d))
			return false;
		d.release();
		return true;
	}

	/**
	 * Asks whether to save d when it has unsaved changes, and saves it if so. Returns false when
	 * the user cancelled or saving failed.
	 */
	static boolean askToSave(DocumentEditor d) {
		try {
			if (!d.isDirty())
				return true;
			int choice = JOptionPane.showConfirmDialog(d.getRootFrame(), "Save the changes to \"" + d.getName() + "\" before closing?", "Save Changes",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (choice == JOptionPane.NO_OPTION)
				return true;
			// Cancel, and also closing the dialog (CLOSED_OPTION), count as cancelling.
			if (choice != JOptionPane.YES_OPTION)
				return false;
			return d.save();
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}

	/** Offers to save each document of frame when ask is true. Returns false when cancelled. */
	static boolean closeDocuments(Frame frame, boolean ask) {
		if (!(frame instanceof HasDocumentManager))
			return true;
		DocumentManager dm = ((HasDocumentManager) frame).getDocumentManager();
		if (dm == null)
			return true;
		// Stops at the first cancel. Documents asked about before it may already be saved. Nothing
		// is released here.
		for (int i = 0; i < dm.getDocumentEditorCount(); i++) {
			if (ask && !askToSave(dm.getDocumentEditor(i)))
				return false;
		}
		return true;
	}

	/**
	 * Ends the program. When askToSave is true each kept frame's documents with unsaved changes
	 * are offered for saving first, and when cancellable is true the user may cancel there, in
	 * which case this returns false and the program goes on.
	 */
	public static boolean tryToQuit(boolean askToSave, boolean cancellable) {
		if (tryingToQuit)
			return false;
		tryingToQuit = true;
		if (askToSave) {
			for (int i = 0; i < frames.size(); i++) {
				// When the quit isn't cancellable, a cancel only skips that frame and asking goes
				// on.
				if (!closeDocuments((Frame) frames.get(i), true) && cancellable) {
					tryingToQuit = false;
					return false;
				}
			}
		}
		// Set before the preferences are saved and the program exits. System.exit does not return
		// normally.
		systemClosing = true;
		PreferenceManager.saveAll();
		System.exit(0);
		return true;
	}
}
