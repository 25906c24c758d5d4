package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Softens with the 3x3 kernel 1 2 1 / 2 4 2 / 1 2 1 (over 16); alpha is kept.
 */
public class Soften extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxSoften;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		p = PixelUtils.convolve(p, w, h, new float[] { 1 / 16f, 2 / 16f, 1 / 16f, 2 / 16f, 4 / 16f, 2 / 16f, 1 / 16f, 2 / 16f, 1 / 16f }, 0);
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Soften();
	}
}
