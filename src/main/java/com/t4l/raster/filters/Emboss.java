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
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		int[] out = new int[p.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = PixelUtils.luminance(p[Math.max(0, y - 1) * w + Math.max(0, x - 1)]);
				int b = PixelUtils.luminance(p[Math.min(h - 1, y + 1) * w + Math.min(w - 1, x + 1)]);
				int v = PixelUtils.clamp(128 + b - a, 0, 255);
				out[y * w + x] = (p[y * w + x] & 0xff000000) | (v << 16) | (v << 8) | v;
			}
		}
		p = out;
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Emboss();
	}
}
