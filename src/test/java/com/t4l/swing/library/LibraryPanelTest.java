/*
 * Drives a LibraryPanel over two temporary folders that are named in the roaming preferences.
 * setUp writes the files and stores the folder paths under KEY_DIRECTORIES. It then builds the
 * panel on the event thread, with a filter for folders and .png names, and calls update(). Each
 * later step goes through run(), which does the work on the event thread and then waits in
 * settle() until the listing thread and the pending labels are done. names() reads the model back
 * as display names.
 */
package com.t4l.swing.library;

import static org.junit.Assert.assertEquals;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.prefs.PreferenceManager;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library panel lists the folders of the library preference, opens them showing only usable
 * files, and searches them by name words and index keys, best matches first. Needs a display
 * (the panel's list is a drag source); CI runs tests under Xvfb.
 */
public class LibraryPanelTest {
	/**
	 * A new folder for each test, removed afterwards, so every test lists the same files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	LibraryPanel panel;

	/**
	 * A minimal frame: its document, editing and tree accessors return null, and it reports every
	 * media library as on by default.
	 */
	static class Frame extends ApplicationFrame {
		Frame() {
			super("test");
		}
		public DocumentManager getDocumentManager() { return null; }
		public String getApplicationName() { return "test"; }
		public String getObjectMenuName() { return "Object"; }
		public EditingPanel getEditingPanel() { return null; }
		public DefaultTreeModel getTreeModel() { return null; }
		public boolean getMediaLibraryDefaultState(String key) { return true; }
		/** Only the user's folders: no web libraries are asked. */
		public String[] getMediaLibraryKeys() { return new String[] {LibraryPanel.KEY_DIRECTORIES}; }
		public void updateMenus() {}
		public void openDocument(File file) {}
		public void pasteObjects(Object[] obj) {}
		public boolean canCopyCanvases() { return false; }
	}

	static void image(File f) throws Exception {
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	@Before
	public void setUp() throws Exception {
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		File animals = tmp.newFolder("Animals");
		File plants = tmp.newFolder("Plants");
		image(new File(animals, "cat.png"));
		image(new File(animals, "cattle_farm.png"));
		image(new File(animals, "dog.png"));
		// The filter below lets .secret.png and index_icon.png through, yet the listing test
		// expects neither of them, so the panel itself leaves them out.
		image(new File(animals, ".secret.png"));
		image(new File(animals, "index_icon.png"));
		new File(animals, "readme.xyz").createNewFile();
		image(new File(plants, "oak_tree.png"));
		image(new File(plants, "fern.png"));
		// The index gives oak_tree.png the display name "Oak Tree" and gives fern.png the search
		// keys "acorn" and "leaf"; the search test relies on both.
		FileWriter w = new FileWriter(new File(plants, "index.properties"));
		w.write("oak_tree.png=Oak Tree\nfern.png.keys=acorn, leaf\n");
		w.close();
		PreferenceManager.roaming.setString(LibraryPanel.KEY_DIRECTORIES + ".1", animals.getAbsolutePath());
		PreferenceManager.roaming.setString(LibraryPanel.KEY_DIRECTORIES + ".2", plants.getAbsolutePath());
		// invokeAndWait blocks until the panel exists and update() has started, so panel is set
		// when setUp goes on.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel = new LibraryPanel(new Frame(), false, false) {
					protected String getRegCode() {
						return null;
					}
					protected FilenameFilter getSupportedFilenameFilter() {
						return new FilenameFilter() {
							public boolean accept(File dir, String name) {
								return new File(dir, name).isDirectory() || name.endsWith(".png");
							}
						};
					}
				};
				panel.update();
			}
		});
		// update() lists the folders in the background, so without this wait names() could see a
		// partly filled model.
		settle();
	}

	/** Waits until the listing thread is done and its labels have reached the model. */
	void settle() throws Exception {
		// Gives up after ten seconds, so a stuck listing fails the assertions instead of hanging
		// the test.
		long end = System.currentTimeMillis() + 10000;
		do {
			Thread.sleep(50);
			// An empty task run with invokeAndWait returns only after the events queued before it
			// have run, including those that carry labels into the model.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
		} while (((panel.currentUpdateThread != null && panel.currentUpdateThread.isAlive())
				|| !panel.needToAddVector.isEmpty()) && System.currentTimeMillis() < end);
	}

	/**
	 * Every model entry is cast to LibraryFileLabel, and its library object's name is used.
	 */
	Vector names() {
		Vector v = new Vector();
		for (int i = 0; i < panel.model.getSize(); i++) {
			v.add(((LibraryFileLabel) panel.model.getElementAt(i)).getLibraryObject().getName());
		}
		return v;
	}

	void run(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		settle();
	}

	@Test
	public void listsFoldersAndOnlyUsableFiles() throws Exception {
		assertEquals("[Animals, Plants]", names().toString());
		run(new Runnable() {
			public void run() {
				// Row 0 is Animals; addSticker opens it, showing only the three plain .png files,
				// and backButton returns to the folder list.
				panel.list.setSelectedIndex(0);
				panel.addSticker.doClick();
			}
		});
		assertEquals("[cat, cattle_farm, dog]", names().toString());
		run(new Runnable() {
			public void run() {
				panel.backButton.doClick();
			}
		});
		assertEquals("[Animals, Plants]", names().toString());
	}

	/** The list paints a label whose thumbnail has not loaded yet, in both views. */
	@Test
	public void paintsLabelsBeforeTheirIconsLoad() throws Exception {
		run(new Runnable() {
			public void run() {
				// No pixels are checked: the test passes if the renderer paints the first label in
				// both modes without throwing.
				int[] modes = {LibraryPanel.LIST_MODE, LibraryPanel.ICON_MODE};
				BufferedImage bi = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
				for (int i = 0; i < modes.length; i++) {
					panel.setViewMode(modes[i]);
					LibraryFileLabel l = ((LibraryFileLabel) panel.model.getElementAt(0)).getLibraryObject().getLibraryFileLabel();
					Component c = panel.list.getCellRenderer().getListCellRendererComponent(panel.list, l, 0, true, false);
					c.setSize(200, 100);
					Graphics2D g = bi.createGraphics();
					c.paint(g);
					g.dispose();
				}
			}
		});
	}

	@Test
	public void searchRanksNameWordsAndIndexKeys() throws Exception {
		run(new Runnable() {
			public void run() {
				// "Cat" matches the name word cat and the start of cattle_farm, with the exact
				// word ranked first; dog and the plant files are left out.
				panel.searchField.setText("Cat");
				panel.searchButton.doClick();
			}
		});
		assertEquals("[cat, cattle_farm]", names().toString());
		run(new Runnable() {
			public void run() {
				// "acorn" appears only in fern's index keys, and "tree" reaches only oak_tree,
				// which is shown under its index name.
				panel.searchField.setText("acorn");
				panel.searchButton.doClick();
			}
		});
		assertEquals("[fern]", names().toString());
		run(new Runnable() {
			public void run() {
				panel.searchField.setText("tree");
				panel.searchButton.doClick();
			}
		});
		assertEquals("[Oak Tree]", names().toString());
	}
}
