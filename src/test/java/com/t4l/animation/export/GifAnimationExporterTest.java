/*
 * Checks that exporting a three-frame animation writes a GIF that the standard image reader reads
 * back as three images. Each image must carry its own delay, its painted colour in the left half
 * and a clear right half, and the first must carry the looping extension. ThreeFrames is also used
 * by the QuickTime export test.
 */
package com.t4l.animation.export;

import static org.junit.Assert.assertEquals;

import com.t4l.animation.AbstractAnimation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

/**
 * The animated GIF export: one GIF frame per animation frame, each with its own delay, looping.
 */
public class GifAnimationExporterTest {
	static final Color[] COLORS = { Color.red, Color.green, Color.blue };
	/**
	 * GIF delays count hundredths of a second, so these lengths are expected back as delays of 10,
	 * 25 and 50.
	 */
	static final int[] LENGTHS = { 100, 250, 500 }; // milliseconds

	static class ThreeFrames extends AbstractAnimation {
		public int getWidth() { return 20; }
		public int getHeight() { return 10; }
		public int getFrameCount() { return 3; }
		/**
		 * Scales milliseconds into units of 1/denominator second, for example frame 1 at
		 * denominator 100 gives 250 * 100 / 1000 = 25; integer division drops any remainder.
		 */
		public int getFrameLength(int frame, int denominator) { return LENGTHS[frame] * denominator / 1000; }
		/**
		 * Paints only the left 10 by 10 of the 20 wide frame and reports that rectangle as the
		 * changed area.
		 */
		public Rectangle[] paint(Graphics2D g, int frame) {
			g.setColor(COLORS[frame]);
			g.fillRect(0, 0, 10, 10);
			return new Rectangle[] { new Rectangle(0, 0, 10, 10) };
		}
	}

	/**
	 * Returns the first descendant element with that tag; when there is none, item(0) is null and
	 * the caller's getAttribute throws.
	 */
	static IIOMetadataNode child(IIOMetadataNode node, String name) {
		return (IIOMetadataNode)node.getElementsByTagName(name).item(0);
	}

	@Test
	public void writesFramesWithTheirDelays() throws Exception {
		File dest = File.createTempFile("animation", ".gif");
		dest.deleteOnExit();
		new GifAnimationExporter().exportMovie(new ThreeFrames(), "factory", null, dest, null);

		// Uses the first GIF reader ImageIO offers; next() throws if no reader is registered.
		ImageReader reader = (ImageReader)ImageIO.getImageReadersByFormatName("gif").next();
		ImageInputStream in = ImageIO.createImageInputStream(dest);
		reader.setInput(in);
		// Passing true makes the reader scan the whole stream, so the count is exact rather than
		// unknown.
		assertEquals(3, reader.getNumImages(true));
		for (int i = 0; i < 3; i++) {
			IIOMetadataNode root = (IIOMetadataNode)reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
			// For example, frame 0 lasts 100 ms and must read back as delayTime "10".
			assertEquals(String.valueOf(LENGTHS[i] / 10), child(root, "GraphicControlExtension").getAttribute("delayTime"));
			BufferedImage frame = reader.read(i);
			// (5, 5) lies inside the painted left half.
			assertEquals(COLORS[i].getRGB(), frame.getRGB(5, 5));
			// The right half is left unpainted, so it stays transparent.
			assertEquals(0, frame.getRGB(15, 5) >>> 24);
		}
		IIOMetadataNode first = (IIOMetadataNode)reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
		// The NETSCAPE application extension is what makes the GIF loop, and it is looked for on
		// the first image only.
		assertEquals("NETSCAPE", child(first, "ApplicationExtension").getAttribute("applicationID"));
		in.close();
	}
}
