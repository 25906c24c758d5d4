package com.t4l.raster.filters;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * A median filter: each channel of a pixel becomes the median of that channel over the pixel's
 * 3x3 neighbourhood (the part inside the image), which removes lone specks.
 */
public class RemoveNoise extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxRemoveNoise;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth();
		int h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		int[] out = new int[p.length];
		// Buffers reused for every pixel; only the first n entries count, n being 4 at a corner, 6
		// on an edge and 9 inside.
		int[][] c = new int[4][9];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int n = 0;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int nx = x + dx, ny = y + dy;
						if (nx < 0 || ny < 0 || nx >= w || ny >= h)
							continue;
						int v = p[ny * w + nx];
						for (int k = 0; k < 4; k++)
							c[k][n] = (v >>> (24 - 8 * k)) & 0xff;
						n++;
					}
				}
				int v = 0;
				for (int k = 0; k < 4; k++) {
					Arrays.sort(c[k], 0, n);
					// For even n this takes the upper middle: 4 values give index 2.
					v |= c[k][n / 2] << (24 - 8 * k);
				}
				out[y * w + x] = v;
			}
		}
		PixelUtils.setPixels(bi, out);
	}

	public Object clone() throws CloneNotSupportedException {
		return new RemoveNoise();
	}
}
