/*
 * Blurs lightly by passing the 1-2-1 kernel, whose weights sum to 1, to PixelUtils.convolve with
 * no bias, then writes the result back over the image.
 */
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
		float[] k = new float[] { 1 / 16f, 2 / 16f, 1 / 16f, 2 / 16f, 4 / 16f, 2 / 16f, 1 / 16f, 2 / 16f, 1 / 16f };
		PixelUtils.setPixels(bi, PixelUtils.convolve(PixelUtils.getPixels(bi), bi.getWidth(), bi.getHeight(), k, 0));
	}

	public Object clone() throws CloneNotSupportedException {
		return new Soften();
	}
}
