/*
 * Exercises the web image library and media server classes against a local HTTP server that serves
 * a temporary folder tree, reached through the program's HTTP proxy setting. start() builds
 * Animals/Cats/tabby_cat.png, Animals/cattle.png and an empty Plants folder. It then starts the
 * server on a free port and points the proxy at it; stop() clears the proxy and stops the server.
 * The tests walk categories, subcategories and pictures, search by name, and drive the online
 * library dialog.
 */
package com.t4l.swing.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.net.ExtendedURL;
import com.t4l.net.ProxySettings;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.P4LBrowser;
import com.t4l.swing.library.standin.WebLibraryStandIn;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web image library and the media server, as the program reaches them: through its proxy
 * preference, pointed at the stand-in serving a local folder.
 */
public class WebLibraryTest {
	/**
	 * One folder for the whole class, since the server is started once and serves from its root.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static WebLibraryStandIn server;

	@BeforeClass
	public static void start() throws Exception {
		// mkdirs makes both Animals and its Cats subfolder; Plants stays empty, yet it is still
		// listed as a category.
		File cats = new File(tmp.getRoot(), "Animals/Cats");
		cats.mkdirs();
		new File(tmp.getRoot(), "Plants").mkdirs();
		ImageIO.write(new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB), "png", new File(cats, "tabby_cat.png"));
		ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", new File(tmp.getRoot(), "Animals/cattle.png"));
		server = new WebLibraryStandIn(tmp.getRoot());
		// Port 0 lets the server take any free port; the number it returns is what the proxy
		// setting uses.
		int port = server.start(0);
		// Both stores are replaced before the proxy is set, so the proxy preference is written
		// into fresh in-memory stores.
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		PreferenceManager.nonroaming = new PreferenceManager("test", new Properties());
		ProxySettings.setHttpProxy("127.0.0.1", port);
	}

	@AfterClass
	public static void stop() {
		// Passing null and -1 clears the proxy before the server stops, so later requests are not
		// sent to a closed port.
		ProxySettings.setHttpProxy(null, -1);
		server.stop();
	}

	/**
	 * Containers get a trailing slash, so "[Cats/, cattle]" reads as one subcategory and one
	 * picture.
	 */
	static String names(LibraryObject[] objects) {
		Vector v = new Vector();
		for (int i = 0; i < objects.length; i++) {
			v.add(objects[i].getName() + (objects[i].isContainer() ? "/" : ""));
		}
		return v.toString();
	}

	@Test
	public void picsForLearningCategoriesImagesAndSearch() throws Exception {
		Pics4Learning.initialize(null);
		assertTrue(Pics4Learning.isAvailable());
		assertEquals(Pics4Learning.STATUS_OK, Pics4Learning.getStatus());
		Pics4LearningLibraryObject root = new Pics4LearningLibraryObject(null);
		LibraryObject[] categories = root.listChildren(null, null);
		assertEquals("[Animals/, Plants/]", names(categories));
		LibraryObject[] subs = categories[0].listChildren(null, null);
		// Cats/ is listed ahead of the picture cattle within Animals.
		assertEquals("[Cats/, cattle]", names(subs));
		LibraryObject[] images = subs[0].listChildren(null, null);
		assertEquals("[tabby_cat]", names(images));
		ExtendedURL eu = (ExtendedURL) images[0].getObject();
		assertEquals("200", eu.get("width"));
		// The width entry carries the file's 200-pixel width, and the URL keeps the public media
		// address even though requests travel through the proxy to the local server.
		assertTrue(eu.getURL().toString().startsWith("http://www.pics4learning.com/media/"));
		LibraryObject[] found = root.searchChildren("cat", null, true, null);
		assertEquals("[tabby_cat, cattle]", names(found));
		// Lower weight comes first: tabby_cat holds the name word cat and weighs 0, while cattle
		// only begins with cat and weighs 3.
		assertEquals(0, found[0].getWeight());
		assertEquals(3, found[1].getWeight());
	}

	@Test
	public void mediaServerCategoriesAndSearch() throws Exception {
		MediaServerLibraryObject root = new MediaServerLibraryObject(null);
		LibraryObject[] categories = root.listChildren(null, null);
		assertEquals("[Animals/, Plants/]", names(categories));
		// A media server category keeps its name in its URL's category_name value.
		assertEquals("Animals", ((MediaServerLibraryObject) categories[0]).getURL().get("category_name"));
		assertEquals("[Cats/, cattle]", names(categories[0].listChildren(null, null)));
		LibraryObject[] found = root.searchChildren("tabby", null, true, null);
		assertEquals("[tabby_cat]", names(found));
	}

	/** In the online library window a picture chosen in the second list is shown to be picked. */
	@Test
	public void browserShowsAPictureChosenBesideTheSubcategories() throws Exception {
		// Skipped when there is no display, since the dialog needs one.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Pics4Learning.initialize(null);
		JDialog browser = P4LBrowser.prepare(null, null, "Add Image");
		// The controls are found by position: the top panel's third and fourth children are the
		// two combo boxes, and the content pane's second child is the scroll pane of results, so a
		// change of layout breaks these casts.
		Container top = (Container) browser.getContentPane().getComponent(0);
		final JComboBox categories = (JComboBox) top.getComponent(2);
		final JComboBox subcategories = (JComboBox) top.getComponent(3);
		// The boxes are filled off the test thread, so the test polls until each one holds the
		// three entries this folder tree gives.
		waitFor(categories, 3);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				categories.setSelectedIndex(1); // Animals
			}
		});
		waitFor(subcategories, 3);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				subcategories.setSelectedIndex(2); // cattle, a picture
			}
		});
		Container results = (Container) ((javax.swing.JScrollPane) browser.getContentPane().getComponent(1)).getViewport().getView();
		// Polls for up to ten seconds until the first result button appears.
		for (int i = 0; i < 100 && results.getComponentCount() == 0; i++)
			Thread.sleep(100);
		assertEquals("cattle.png", ((JButton) results.getComponent(0)).getText());
		browser.dispose();
	}

	/**
	 * Checks every 100 ms for up to ten seconds, then asserts the exact count, so a timeout fails
	 * and shows how many items arrived.
	 */
	static void waitFor(JComboBox box, int items) throws Exception {
		for (int i = 0; i < 100 && box.getItemCount() < items; i++)
			Thread.sleep(100);
		assertEquals(items, box.getItemCount());
	}
}
