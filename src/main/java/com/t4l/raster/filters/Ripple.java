package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Ripples: each pixel is taken from 4 pixels up or down and sideways along sine waves 16 pixels long; what falls outside is clear.
 */
public class Ripple extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxRipple;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		// Reads come from the copy, so pixels already written are never sampled again.
		int[] src = (int[]) p.clone();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				p[y * w + x] = PixelUtils.sample(src, w, h, x + 4 * Math.sin(2 * Math.PI * y / 16), y + 4 * Math.sin(2 * Math.PI * x / 16));
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Ripple();
	}
}
