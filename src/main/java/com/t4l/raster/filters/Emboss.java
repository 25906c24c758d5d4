package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Embosses: each pixel becomes gray 128 plus the gray of its lower-right neighbour less that of its upper-left one; alpha is kept.
 */
public class Emboss extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxEmboss;
	}

	public void filter(BufferedImage bi) {
		// Made gray first, so all three channels carry the same difference. Flat areas come out
		// 128.
		new GrayScale().filter(bi);
		float[] k = new float[] { -1, 0, 0, 0, 0, 0, 0, 0, 1 };
		PixelUtils.setPixels(bi, PixelUtils.convolve(PixelUtils.getPixels(bi), bi.getWidth(), bi.getHeight(), k, 128));
	}

	public Object clone() throws CloneNotSupportedException {
		return new Emboss();
	}
}
