package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Turns each pixel into its gray, 0.3 red + 0.59 green + 0.11 blue; alpha is kept.
 */
public class GrayScale extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxGrayscale;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++) {
			// All three channels get the same gray and the alpha bits are kept. Black and white
			// map to themselves.
			int gray = PixelUtils.luminance(p[i]);
			p[i] = (p[i] & 0xff000000) | (gray << 16) | (gray << 8) | gray;
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new GrayScale();
	}
}
