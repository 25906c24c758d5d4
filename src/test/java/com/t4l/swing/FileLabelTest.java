package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.Test;

/**
 * The editors' lists take every label's icon for an ImageIcon and scale or draw into its image,
 * before the thumbnail loads and after checkIn() as well.
 */
public class FileLabelTest {
	@Test
	public void iconIsAnImageIconBeforeLoadAndAfterCheckIn() throws Exception {
		File f = File.createTempFile("label", ".png");
		f.deleteOnExit();
		// A 10x20 picture given an icon size of 55. The blank icon before loading is 55 wide, and
		// after checkIn the icon is 55 high.
		ImageIO.write(new BufferedImage(10, 20, BufferedImage.TYPE_INT_ARGB), "png", f);
		FileLabel label = new FileLabel(f, null, false, 55);
		BufferedImage blank = (BufferedImage) ((ImageIcon) label.getIcon()).getImage();
		assertEquals(55, blank.getWidth());
		label.updateIcon();
		assertTrue(label.isUpdated());
		label.checkIn();
		assertEquals(55, ((ImageIcon) label.getIcon()).getImage().getHeight(null));
	}
}
