/*
 * Builds a three-frame animated GIF with ImageIO's GIF writer, setting each frame's disposal
 * method and left offset through the native metadata tree. It then decodes the file with Gif,
 * rendering the frames in order and feeding each rendered image into the next render. Two pixels
 * of the last image show whether restore-to-previous disposal brought back the pixels from before
 * the blue frame.
 */
package com.t4l.gif;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

/** Reading animated GIFs: each frame is shown over the frames before it, after their disposal. */
public class GifTest {
	/**
	 * The name of the native metadata format used by the JDK GIF plugin; getAsTree and setFromTree
	 * must both be given this same name.
	 */
	static final String FORMAT = "javax_imageio_gif_image_1.0";

	/**
	 * Appends one frame that is 4 pixels tall and width pixels wide, filled with c and placed x
	 * pixels from the left edge.
	 */
	static void writeFrame(ImageWriter w, Color c, int x, int width, String disposal) throws Exception {
		BufferedImage bi = new BufferedImage(width, 4, BufferedImage.TYPE_INT_RGB);
		// Each index covers one pixel, at column i % width and row i / width; with width 8, index
		// 9 lands on (1, 1).
		for (int i = 0; i < width * 4; i++)
			bi.setRGB(i % width, i / width, c.getRGB());
		// Starts from the writer's default metadata for this image type, so the tree already holds
		// the ImageDescriptor node that is changed below.
		IIOMetadata m = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(bi), null);
		IIOMetadataNode root = (IIOMetadataNode)m.getAsTree(FORMAT);
		// The graphic control extension carries the disposal method and the delay; with the
		// transparency flag off, every pixel of the frame is drawn.
		IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
		gce.setAttribute("disposalMethod", disposal);
		gce.setAttribute("userInputFlag", "FALSE");
		gce.setAttribute("transparentColorFlag", "FALSE");
		gce.setAttribute("transparentColorIndex", "0");
		gce.setAttribute("delayTime", "10");
		root.appendChild(gce);
		((IIOMetadataNode)root.getElementsByTagName("ImageDescriptor").item(0)).setAttribute("imageLeftPosition", String.valueOf(x));
		// Merges the edited tree back into the metadata before the frame is written.
		m.setFromTree(FORMAT, root);
		w.writeToSequence(new IIOImage(bi, null, m), null);
	}

	/** A frame that restores to previous leaves the image as it was before that frame for the next one. */
	@Test
	public void restoreToPreviousBringsBackTheImageBefore() throws Exception {
		File f = File.createTempFile("restore", ".gif");
		f.deleteOnExit();
		ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(f);
		w.setOutput(out);
		// Frames can only be written between prepareWriteSequence and endWriteSequence; no stream
		// metadata is given here.
		w.prepareWriteSequence(null);
		// Red, 8 wide, covers the whole 8x4 image.
		writeFrame(w, Color.red, 0, 8, "none");
		// Blue covers columns 0 to 3 and is marked to be undone once it has been shown.
		writeFrame(w, Color.blue, 0, 4, "restoreToPrevious");
		// Green covers columns 4 to 7; by the time it is drawn, columns 0 to 3 should be red
		// again.
		writeFrame(w, Color.green, 4, 4, "none");
		w.endWriteSequence();
		out.close();

		Gif gif = new Gif(new FileInputStream(f));
		BufferedImage shown = null;
		// Each frame is drawn over the image returned for the frame before it, starting from null.
		for (int i = 0; i < gif.getFrameCount(); i++)
			shown = gif.renderFrame(i, shown, false);
		// (1, 1) lies where blue was; it must be red, because the blue frame was restored.
		assertEquals(Color.red.getRGB(), shown.getRGB(1, 1));
		assertEquals(Color.green.getRGB(), shown.getRGB(5, 1));
	}
}
