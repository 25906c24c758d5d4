package quicktime.qd;

import java.awt.image.BufferedImage;

import quicktime.util.RawEncodedImage;

/**
 * Stand-in for QuickTime for Java's quicktime.qd.PixMap: the pixels of a GWorld, 32 bit ARGB.
 */
public class PixMap {
	BufferedImage image;

	PixMap(BufferedImage image) {
		this.image = image;
	}

	public RawEncodedImage getPixelData() {
		return new RawEncodedImage(image);
	}

	/** Bytes per row: four per pixel. */
	public int getRowBytes() {
		return image.getWidth() * 4;
	}
}
