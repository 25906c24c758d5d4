/*
 * Checks ImageUtilities by writing a small two-colour image in every type it reports as writeable,
 * reading each file back and comparing pixels, and by reading a preview image out of a zip
 * package. sample builds the image, assertClose compares each 8-bit channel within a tolerance,
 * and a class setup supplies the roaming preferences that GIF writing reads.
 */
package com.t4l.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.t4l.prefs.PreferenceManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reading and writing each offered format, and the image helpers callers rely on. */
public class ImageUtilitiesTest {

	/** The GIF writer reads its settings from the roaming preferences, which the programs open at start. */
	@BeforeClass
	public static void preferences() {
		// Made only when no roaming preferences exist yet, so any already set in the run are kept.
		if (PreferenceManager.roaming == null)
			PreferenceManager.roaming = new PreferenceManager("test", new java.util.Properties());
	}

	/** Left half red, right half blue, 8x4, opaque. */
	static BufferedImage sample() {
		BufferedImage bi = new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 8; x++)
				bi.setRGB(x, y, x < 4 ? 0xffff0000 : 0xff0000ff);
		return bi;
	}

	/**
	 * Shifts 0, 8, 16 and 24 pick blue, green, red and alpha in turn; for example 0xfe against
	 * 0xff passes with tolerance 1 but not with 0.
	 */
	static void assertClose(int expected, int actual, int tolerance) {
		for (int shift = 0; shift <= 24; shift += 8)
			assertEquals(Integer.toHexString(actual), (expected >>> shift) & 0xff, (actual >>> shift) & 0xff, tolerance);
	}

	@Test
	public void everyWriteableTypeReadsBack() throws Exception {
		String[] types = ImageUtilities.getWriteableFileTypes();
		String all = java.util.Arrays.asList(types).toString();
		// The five formats are checked as substrings of the joined list's text.
		for (String t : new String[] { "png", "jpg", "bmp", "gif", "tif" })
			assertTrue(all, all.indexOf(t) != -1);
		for (int i = 0; i < types.length; i++) {
			assertTrue(types[i], ImageUtilities.supportsReadingFileType(types[i]));
			File f = File.createTempFile("roundtrip", "." + types[i]);
			f.deleteOnExit();
			// writeImage returns null on success; a non-null result marks a failure, as for the
			// unknown type xyz below.
			assertNull(types[i], ImageUtilities.writeImage(sample(), f, types[i], null));
			assertTrue(ImageUtilities.accepts(f));
			BufferedImage back = ImageUtilities.createBufferedImage(f);
			assertNotNull(types[i], back);
			// Every format, opaque ones included, must come back as TYPE_INT_ARGB.
			assertEquals(BufferedImage.TYPE_INT_ARGB, back.getType());
			assertEquals(8, back.getWidth());
			// JPEG is lossy, so jp types get a tolerance of 40 per channel; the others must match
			// exactly.
			int tol = types[i].startsWith("jp") ? 40 : 0;
			assertClose(0xffff0000, back.getRGB(1, 1), tol);
			assertClose(0xff0000ff, back.getRGB(6, 2), tol);
		}
		assertNotNull(ImageUtilities.writeImage(sample(), new ByteArrayOutputStream(), "xyz"));
	}

	@Test
	public void previewEntriesAreReadFromPackages() throws Exception {
		File f = File.createTempFile("package", ".pixie");
		f.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		zip.putNextEntry(new ZipEntry("preview.png"));
		ImageUtilities.writeImage(sample(), zip, "png");
		zip.closeEntry();
		zip.close();
		// The package holds only preview.png, so the large_preview.png entry is null, yet
		// getLargePreviewImage still returns the blue right-hand pixel at (7,3) from preview.png.
		assertNull(ImageUtilities.getEntryImage(f.toURI().toURL(), "large_preview.png"));
		assertEquals(0xff0000ff, ImageUtilities.getLargePreviewImage(f).getRGB(7, 3));
	}
}
