/*
 * Publishes TestPage to a temporary folder through FileHTMLWriter and checks the page, its picture
 * and the site_files.map list. Publishing again leaves an unchanged page untouched and deletes a
 * resource the page no longer uses. A resource that fails to write is counted in errors while the
 * rest is still published.
 */
package com.t4l.html;

import static org.junit.Assert.*;

import com.t4l.io.MiscIO;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Publishing a site to a folder. */
public class FolderPublishTest {

	static File folder() throws Exception {
		// Gives a unique path, deleted so the writer has to create the folder itself.
		File dir = File.createTempFile("site", "");
		dir.delete();
		dir.deleteOnExit();
		return dir;
	}

	@Test
	public void publishAndRepublish() throws Exception {
		File dir = folder();
		TestPage page = new TestPage();
		assertTrue(new FileHTMLWriter(null, dir).write(new HTMLExporter[] { page }, null));

		// The page name "My Page" is published without its space.
		File html = new File(dir, "MyPage.html");
		String s = MiscIO.readFile(html).toString();
		assertTrue(s.indexOf("<p>Hello</p>") != -1);
		assertTrue(s.indexOf("src=\"media/picture.png\"") != -1);
		assertEquals(4, ImageIO.read(new File(dir, "media/picture.png")).getWidth());
		String map = MiscIO.readFile(new File(dir, "media/site_files.map")).toString();
		// The map lists each written file, each followed by a tab.
		assertTrue(map.indexOf("MyPage.html\t") != -1 && map.indexOf("media/picture.png\t") != -1);

		// an unchanged page is not written again
		html.setLastModified(1000000L);
		new FileHTMLWriter(null, dir).write(new HTMLExporter[] { page }, null);
		assertEquals(1000000L, html.lastModified());

		// a resource no longer used is removed
		page.picture = false;
		// Changing the text changes the page, and dropping the picture leaves picture.png unused.
		page.text = "Bye";
		new FileHTMLWriter(null, dir).write(new HTMLExporter[] { page }, null);
		assertFalse(new File(dir, "media/picture.png").exists());
		assertTrue(MiscIO.readFile(html).toString().indexOf("<p>Bye</p>") != -1);
	}

	/** A resource that cannot be written is reported, and the rest is published. */
	@Test
	public void missingResource() throws Exception {
		File dir = folder();
		TestPage page = new TestPage();
		page.extra = TestPage.broken();
		FileHTMLWriter w = new FileHTMLWriter(null, dir);
		assertTrue(w.write(new HTMLExporter[] { page }, null));
		// write still returns true, with the broken resource as its single error.
		assertEquals(1, w.errors.size());
		assertFalse(new File(dir, "media/broken.png").exists());
		assertTrue(new File(dir, "media/picture.png").exists());
	}
}
