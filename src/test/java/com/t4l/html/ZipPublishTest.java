/*
 * Publishes a test page through ZIPHTMLWriter. A background thread answers its save dialog, and
 * the test then opens the resulting archive to check which entries it holds and that the one
 * failing resource was reported as an error. answerFileDialog polls the showing windows, and find
 * searches their component trees depth-first for a file chooser.
 */
package com.t4l.html;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * Publishing a site as a ZIP file, chosen in the program's save dialog
 * (so this needs a display, such as Xvfb).
 */
public class ZipPublishTest {

	/** Answers the next file dialog with the given file. */
	static void answerFileDialog(final File file) {
		// Polls up to 200 times, 100 ms apart, which is about 20 seconds, waiting for the dialog
		// that write opens.
		Thread t = new Thread() {
			public void run() {
				for (int i = 0; i < 200; i++) {
					Window[] w = Window.getWindows();
					for (int a = 0; a < w.length; a++) {
						final JFileChooser fc = w[a].isShowing() ? find(w[a]) : null;
						if (fc != null) {
							// The chooser is changed and approved on the event thread, not on this
							// polling thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									fc.setSelectedFile(file);
									fc.approveSelection();
								}
							});
							return;
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		// A daemon thread, so a dialog that never shows does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	static JFileChooser find(Component c) {
		if (c instanceof JFileChooser)
			return (JFileChooser) c;
		if (c instanceof Container) {
			Component[] k = ((Container) c).getComponents();
			for (int i = 0; i < k.length; i++) {
				JFileChooser fc = find(k[i]);
				if (fc != null)
					return fc;
			}
		}
		return null;
	}

	@Test
	public void publishZip() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File dir = FolderPublishTest.folder();
		dir.mkdirs();
		File zip = new File(dir, "site.zip");
		// Started before write, because write shows the dialog and blocks until it is answered.
		answerFileDialog(zip);
		ZIPHTMLWriter w = new ZIPHTMLWriter(null);
		TestPage page = new TestPage();
		page.extra = TestPage.broken();
		// write must report success even though one resource fails.
		assertTrue(w.write(new HTMLExporter[] { page }, null));

		Set names = new HashSet();
		ZipFile z = new ZipFile(zip);
		for (Enumeration e = z.entries(); e.hasMoreElements();)
			names.add(((ZipEntry) e.nextElement()).getName());
		z.close();
		assertTrue(names.contains("MyPage.html"));
		assertTrue(names.contains("media/picture.png"));
		// the resource that failed is reported and left out
		assertFalse(names.contains("media/broken.png"));
		assertEquals(1, w.errors.size());
		zip.delete();
		dir.delete();
	}
}
