package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Scatters: each pixel is taken from a random spot up to 3 pixels away (the same spots each time).
 */
public class Scatter extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxScatter;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		int[] src = (int[]) p.clone();
		// Seed 5 gives the same scatter on every run.
		java.util.Random random = new java.util.Random(5);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				p[y * w + x] = src[PixelUtils.clamp(y + random.nextInt(7) - 3, 0, h - 1) * w + PixelUtils.clamp(x + random.nextInt(7) - 3, 0, w - 1)];
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Scatter();
	}
}
