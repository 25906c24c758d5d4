package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Makes the picture tile without seams: it is blended with itself shifted by half its size, the shifted copy showing fully at the edges and not at all at the centre.
 */
public class Seamless extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxSeamless;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		int[] src = (int[]) p.clone();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				// Each factor is 0 at an edge and nearly 1 at the centre: with w = 100, x = 0
				// gives 0 and x = 49 gives 0.98. Their product lets the shifted copy dominate
				// along all four edges.
				float f = Math.min(x, w - 1 - x) / (w / 2f) * Math.min(y, h - 1 - y) / (h / 2f);
				// The shifted copy wraps around, so opposite edges meet in the middle.
				int a = src[y * w + x], b = src[((y + h / 2) % h) * w + (x + w / 2) % w];
				int v = 0;
				// The shift runs up to 24, so alpha is blended too.
				for (int shift = 0; shift <= 24; shift += 8)
					v |= Math.round(((a >>> shift) & 0xff) * f + ((b >>> shift) & 0xff) * (1 - f)) << shift;
				p[y * w + x] = v;
			}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Seamless();
	}
}
