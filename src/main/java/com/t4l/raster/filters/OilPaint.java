/*
 * For each pixel, sorts the pixels of its 5x5 neighbourhood (cut at the image edges) into 16 bins
 * by gray level and picks the fullest bin. It writes that bin's mean color, with the pixel's own
 * alpha, into a separate output array, so the reads never see pixels already changed.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Oil paint: each pixel takes the average color of the most common of 16 gray levels among the pixels within 2 of it.
 */
public class OilPaint extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxOilPaint;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		int[] out = new int[p.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int[] count = new int[16];
				long[] r = new long[16], g = new long[16], b = new long[16];
				for (int dy = -2; dy <= 2; dy++)
					for (int dx = -2; dx <= 2; dx++) {
						int nx = x + dx, ny = y + dy;
						if (nx < 0 || ny < 0 || nx >= w || ny >= h)
							continue;
						// luminance runs 0..255, so dividing by 16 gives bins 0..15; gray 200
						// lands in bin 12.
						int c = p[ny * w + nx], bin = PixelUtils.luminance(c) / 16;
						count[bin]++;
						r[bin] += (c >> 16) & 0xff;
						g[bin] += (c >> 8) & 0xff;
						b[bin] += c & 0xff;
					}
				// Ties go to the lowest bin, because only a strictly larger count replaces best.
				// The pixel itself is always counted, so count[best] is never zero.
				int best = 0;
				for (int k = 1; k < 16; k++)
					if (count[k] > count[best])
						best = k;
				out[y * w + x] = (p[y * w + x] & 0xff000000) | (int) (r[best] / count[best]) << 16 | (int) (g[best] / count[best]) << 8
					| (int) (b[best] / count[best]);
			}
		}
		PixelUtils.setPixels(bi, out);
	}

	public Object clone() throws CloneNotSupportedException {
		return new OilPaint();
	}
}
