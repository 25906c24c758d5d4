/*
 * Replaces each 8x8 block, clipped at the right and bottom edges, with one color. The block's
 * alpha is the mean of its pixels' alphas, and each color channel is weighted by alpha, so clear
 * pixels add nothing to the color. Pixels are read once, changed in place block by block, and
 * written back.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Mosaic: each 8x8 block becomes the average of its pixels (colors weighted by alpha).
 */
public class Mosaic extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxMosaic;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		int size = 8;
		for (int by = 0; by < h; by += size) {
			for (int bx = 0; bx < w; bx += size) {
				long a = 0, r = 0, g = 0, b = 0;
				int n = 0;
				for (int y = by; y < Math.min(h, by + size); y++)
					for (int x = bx; x < Math.min(w, bx + size); x++) {
						int c = p[y * w + x], al = c >>> 24;
						a += al;
						r += ((c >> 16) & 0xff) * al;
						g += ((c >> 8) & 0xff) * al;
						b += (c & 0xff) * al;
						n++;
					}
				// A fully clear block becomes 0, which also avoids dividing by zero. For example,
				// opaque red (255) beside a clear pixel gives alpha 255/2 = 127 and red
				// 255·255/255 = 255.
				int v = a == 0 ? 0 : PixelUtils.argb((int) (a / n), (int) (r / a), (int) (g / a), (int) (b / a));
				for (int y = by; y < Math.min(h, by + size); y++)
					for (int x = bx; x < Math.min(w, bx + size); x++)
						p[y * w + x] = v;
			}
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Mosaic();
	}
}
