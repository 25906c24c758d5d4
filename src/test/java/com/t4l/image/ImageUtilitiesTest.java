package com.t4l.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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

	static void assertClose(int expected, int actual, int tolerance) {
		for (int shift = 0; shift <= 24; shift += 8)
			assertEquals(Integer.toHexString(actual), (expected >>> shift) & 0xff, (actual >>> shift) & 0xff, tolerance);
	}

	@Test
	public void everyWriteableTypeReadsBack() throws Exception {
		String[] types = ImageUtilities.getWriteableFileTypes();
		String all = java.util.Arrays.asList(types).toString();
		for (String t : new String[] { "png", "jpg", "bmp", "gif", "tif" })
			assertTrue(all, all.indexOf(t) != -1);
		for (int i = 0; i < types.length; i++) {
			assertTrue(types[i], ImageUtilities.supportsReadingFileType(types[i]));
			File f = File.createTempFile("roundtrip", "." + types[i]);
			f.deleteOnExit();
			assertNull(types[i], ImageUtilities.writeImage(sample(), f, types[i], null));
			assertTrue(ImageUtilities.accepts(f));
			BufferedImage back = ImageUtilities.createBufferedImage(f);
			assertNotNull(types[i], back);
			assertEquals(BufferedImage.TYPE_INT_ARGB, back.getType());
			assertEquals(8, back.getWidth());
			int tol = types[i].startsWith("jp") ? 40 : 0;
			assertClose(0xffff0000, back.getRGB(1, 1), tol);
			assertClose(0xff0000ff, back.getRGB(6, 2), tol);
		}
		assertNotNull(ImageUtilities.writeImage(sample(), new ByteArrayOutputStream(), "xyz"));
	}

	@Test
	public void pngKeepsAlphaAndJpegFlattensOntoWhite() {
		BufferedImage clear = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		clear.setRGB(0, 0, 0x80ff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageUtilities.writeImage(clear, out, "png");
		BufferedImage png = ImageUtilities.createBufferedImage(out.toByteArray(), "png");
		assertEquals(0x80ff0000, png.getRGB(0, 0));
		assertTrue(ImageUtilities.isPartiallyTransparent(png));
		out.reset();
		ImageUtilities.writeImage(clear, out, "jpg", new Float(1f));
		BufferedImage jpg = ImageUtilities.createBufferedImage(out.toByteArray(), "jpg");
		assertClose(0xffffffff, jpg.getRGB(12, 12), 8);
		assertFalse(ImageUtilities.isPartiallyTransparent(jpg));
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
		assertNull(ImageUtilities.getEntryImage(f.toURI().toURL(), "large_preview.png"));
		assertEquals(0xff0000ff, ImageUtilities.getLargePreviewImage(f).getRGB(7, 3));
	}

	@Test
	public void poolScalingAndCopies() {
		BufferedImage a = ImageUtilities.checkoutImage(7, 5, BufferedImage.TYPE_INT_ARGB);
		a.setRGB(0, 0, 0xff123456);
		ImageUtilities.checkinImage(a);
		BufferedImage b = ImageUtilities.checkoutImage(7, 5, BufferedImage.TYPE_INT_ARGB, true);
		assertSame(a, b);
		assertEquals(0, b.getRGB(0, 0));

		BufferedImage s = sample();
		assertSame(s, ImageUtilities.createScaledImage(s, 10, 10, true, false));
		BufferedImage half = ImageUtilities.createScaledImage(s, 4, 4, true, false);
		assertEquals(4, half.getWidth());
		assertEquals(2, half.getHeight());
		assertSame(s, ImageUtilities.createBufferedImage((java.awt.Image) s));
		BufferedImage c = ImageUtilities.copy(s);
		c.setRGB(0, 0, 0);
		assertEquals(0xffff0000, s.getRGB(0, 0));
	}

	@Test
	public void gaussianBlurSpreadsColorWithoutDarkeningEdges() {
		BufferedImage src = new BufferedImage(21, 21, BufferedImage.TYPE_INT_ARGB);
		for (int y = 8; y <= 12; y++)
			for (int x = 8; x <= 12; x++)
				src.setRGB(x, y, 0xffff0000);
		GaussianBlur blur = GaussianBlur.getInstance(2f);
		assertSame(blur, GaussianBlur.getInstance(2f));
		assertEquals(4, blur.kernelSize);
		BufferedImage dst = new BufferedImage(21, 21, BufferedImage.TYPE_INT_ARGB);
		blur.filter(src, dst);
		int edge = dst.getRGB(10, 14);
		assertTrue((edge >>> 24) > 0 && (edge >>> 24) < 255);
		// the clear surroundings thin the red out but do not turn it black
		assertEquals(0xff0000, edge & 0xffffff);
		assertEquals(dst.getRGB(6, 10), dst.getRGB(14, 10));
		assertEquals(0, dst.getRGB(0, 0));
	}
}
