package com.t4l.ib;

import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.net.ProxySettings;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Assume;

/** Sets up what the programs' main methods set up, and answers the dialogs their commands show. */
public class AppsTestSupport {

	/**
	 * A fresh user and temporary folder, the preference stores, the temporary files and the image
	 * toolkits. The preference files are the tests' own, not the program's in the working directory;
	 * their proxy preference names a closed port of this machine, so no web library is reached.
	 */
	public static void initialize(String appName) throws Exception {
		Assume.assumeFalse("the frames need a display (xvfb-run)", GraphicsEnvironment.isHeadless());
		File home = Files.createTempDirectory("apps-home").toFile();
		// Both are set before the managers below start, so their files land in the fresh folder.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.io.tmpdir", home.getPath());
		PreferenceManager.initialize(appName + " Test Prefs.pref", "test.cfg");
		// Port 0 picks a free port; closing it at once leaves a port nothing listens on, so
		// proxied connections are refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		ProxySettings.setHttpProxy("127.0.0.1", closed.getLocalPort());
		FileManager.initialize(appName + " tmp.log");
		ImageUtilities.initialize(true);
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Runs r on the event thread without waiting, for commands that show a modal dialog. */
	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** Waits up to 10 s for a showing dialog with this title, or with a file chooser if title is null. */
	public static Dialog waitForDialog(String title) throws Exception {
		// Polls every 100 ms; a missing dialog fails the test with an AssertionError, not a null.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) {
				if (w[i] instanceof Dialog && w[i].isShowing()
						&& (title == null ? find(w[i], JFileChooser.class) != null : title.equals(((Dialog) w[i]).getTitle())))
					return (Dialog) w[i];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + (title == null ? "with a file chooser" : "\"" + title + "\"") + " showed");
	}

	/** Answers the next file dialog with f, or cancels it when f is null; returns its chooser. */
	public static JFileChooser answerFileDialog(final File f) throws Exception {
		// The command that shows the dialog must already have been started; this only waits for it
		// and answers it on the event thread.
		final JFileChooser fc = (JFileChooser) find(waitForDialog(null), JFileChooser.class);
		onEdt(new Runnable() {
			public void run() {
				if (f == null) {
					fc.cancelSelection();
				} else {
					fc.setSelectedFile(f);
					fc.approveSelection();
				}
			}
		});
		return fc;
	}

	public static void close(final Window w) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				w.setVisible(false);
			}
		});
	}

	/** Waits up to 10 s for the condition to hold. */
	public static boolean waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before the clock, so one that already holds returns true at
		// once; on timeout the caller asserts the false.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(100);
		}
		return true;
	}

	/** Presses at the first page point, drags through the others and releases at the last one. */
	public static void drag(final VisualCanvasPanel vcp, final double... xy) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				JComponent c = vcp.getContentPanel();
				long t = System.currentTimeMillis();
				// xy holds x, y pairs in page coordinates; a single pair gives a press and a
				// release at the same point. All events share one time stamp.
				for (int i = 0; i < xy.length; i += 2) {
					Point2D p = vcp.transformToScreen(new Point2D.Double(xy[i], xy[i + 1]));
					int id = i == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_DRAGGED;
					c.dispatchEvent(new MouseEvent(c, id, t, InputEvent.BUTTON1_DOWN_MASK, (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
					// The release follows the last point and carries no button mask.
					if (i == xy.length - 2)
						c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
				}
			}
		});
		// An empty task: invokeAndWait returns only after the event thread has run everything
		// queued before it, such as work the drag queued with invokeLater.
		onEdt(new Runnable() {
			public void run() {
			}
		});
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Depth first, children only (c itself is not tested); returns the first match or null.
	 */
	public static Component find(Container c, Class k) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component x = c.getComponent(i);
			if (k.isInstance(x))
				return x;
			if (x instanceof Container) {
				Component y = find((Container) x, k);
				if (y != null)
					return y;
			}
		}
		return null;
	}
}
