/*
 * Converts a blank 40 by 20 PNG to BMP within its own folder. It checks the output name, the width
 * limit, numbering when the target name is taken, and a null result for a file that is not an
 * image.
 */
package com.t4l.ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

/** A batch conversion writes each image in the new type, shrunk to fit, without replacing files. */
public class SimpleBatchConverterTest {

	@Test
	public void convertsShrinksAndKeepsExistingFiles() throws Exception {
		// The temp file is deleted and recreated as a directory so the folder name is unique.
		File dir = File.createTempFile("batch", "");
		dir.delete();
		dir.mkdirs();
		File src = new File(dir, "photo.png");
		BufferedImage bi = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
		ImageUtilities.writeImage(bi, src, "png", null);

		// A width limit of 10 shrinks 40 by 20 to 10 by 5, keeping the aspect ratio.
		File out = SimpleBatchConverter.convert(src, dir, "bmp", 10, 0);
		assertEquals("photo.bmp", out.getName());
		BufferedImage back = ImageUtilities.createBufferedImage(out);
		assertEquals(10, back.getWidth());
		assertEquals(5, back.getHeight());
		// photo.bmp exists from the first conversion, so this output is named with " 2" instead of
		// replacing it.
		assertEquals("photo 2.bmp", SimpleBatchConverter.convert(src, dir, "bmp", 0, 0).getName());
		File notImage = new File(dir, "notes.png");
		// An empty file with a .png name cannot be read as an image, so convert returns null.
		new java.io.FileOutputStream(notImage).close();
		assertNull(SimpleBatchConverter.convert(notImage, dir, "bmp", 0, 0));
	}
}
