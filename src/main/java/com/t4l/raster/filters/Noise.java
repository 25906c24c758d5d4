package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Adds grain: each color channel moves by a random amount from -32 to 32 (the same grain each time); alpha is kept.
 */
public class Noise extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxNoise;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		// Seed 1 gives the same grain on every run. nextInt(65) - 32 spans -32..32, and argb
		// clamps each sum to 0..255.
		java.util.Random random = new java.util.Random(1);
		for (int i = 0; i < p.length; i++) {
			int c = p[i];
			// The three draws run red, green, blue from left to right, so reordering them changes
			// the pattern.
			p[i] = PixelUtils.argb(c >>> 24, ((c >> 16) & 0xff) + random.nextInt(65) - 32, ((c >> 8) & 0xff) + random.nextInt(65) - 32,
				(c & 0xff) + random.nextInt(65) - 32);
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Noise();
	}
}
