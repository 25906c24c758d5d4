/*
 * Places one seed per 16-pixel grid cell, jittered by a fixed-seed Random so the result repeats.
 * Each pixel then looks for its nearest and second-nearest seeds among nearby cells. It takes the
 * original color at its nearest seed, or black where the two distances differ by less than 1.5,
 * which draws the lead, and it always keeps its own alpha.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Stained glass: cells around points on a jittered 16-pixel grid, each filled with the color at its point, with black lead where two cells meet (the same cells each time).
 */
public class StainedGlass extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxStainedGlass;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		int cell = 16;
		// The grid counts round up, so a width of 40 gives 3 columns. The min clamps keep jitter
		// in the last partial cell inside the image.
		int gw = (w + cell - 1) / cell, gh = (h + cell - 1) / cell;
		java.util.Random random = new java.util.Random(11);
		int[] sx = new int[gw * gh], sy = new int[gw * gh];
		for (int j = 0; j < gh; j++)
			for (int i = 0; i < gw; i++) {
				sx[j * gw + i] = Math.min(w - 1, i * cell + random.nextInt(cell));
				sy[j * gw + i] = Math.min(h - 1, j * cell + random.nextInt(cell));
			}
		int[] src = (int[]) p.clone();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int best = -1;
				double d1 = Double.MAX_VALUE, d2 = Double.MAX_VALUE;
				// Only cells within 2 of the pixel's own cell are searched. Each seed stays inside
				// its own cell, so the nearest seed always lies within this window.
				for (int j = Math.max(0, y / cell - 2); j <= Math.min(gh - 1, y / cell + 2); j++)
					for (int i = Math.max(0, x / cell - 2); i <= Math.min(gw - 1, x / cell + 2); i++) {
						int k = j * gw + i;
						double d = Math.sqrt((x - sx[k]) * (x - sx[k]) + (y - sy[k]) * (y - sy[k]));
						if (d < d1) {
							d2 = d1;
							d1 = d;
							best = k;
						} else if (d < d2)
							d2 = d;
					}
				int c = src[sy[best] * w + sx[best]];
				// Colors come from src, the copy taken before any change, so seed colors are never
				// read from pixels already painted.
				p[y * w + x] = (src[y * w + x] & 0xff000000) | (d2 - d1 < 1.5 ? 0 : (c & 0xffffff));
			}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new StainedGlass();
	}
}
