package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * An old-photograph tone: each pixel's gray, warmed by +40 red, +20 green and -20 blue (clamped);
 * alpha is kept.
 */
public class Sepia extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxSepia;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++) {
			int gray = PixelUtils.luminance(p[i]);
			// argb clamps the sums: gray 230 gives red 255, gray 10 gives blue 0.
			p[i] = PixelUtils.argb(p[i] >>> 24, gray + 40, gray + 20, gray - 20);
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Sepia();
	}
}
