package quicktime.util;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Stand-in for QuickTime for Java's quicktime.util.RawEncodedImage: the pixel memory of a PixMap,
 * written as 32 bit ARGB ints.
 */
public class RawEncodedImage {
	BufferedImage image;

	public RawEncodedImage(BufferedImage image) {
		this.image = image;
	}

	/** Copies len ints of src from srcOffset into this image's pixels, starting at offset (in ints). */
	public void copyFromArray(int offset, int[] src, int srcOffset, int len) {
		int[] data = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		System.arraycopy(src, srcOffset, data, offset, len);
	}
}
