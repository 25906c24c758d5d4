package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Black and white: a pixel whose gray is 128 or more becomes white, any other black; alpha is kept.
 */
public class Threshold extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxThreshold;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++)
			p[i] = (p[i] & 0xff000000) | (PixelUtils.luminance(p[i]) >= 128 ? 0xffffff : 0);
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Threshold();
	}
}
