package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Finds edges: each pixel becomes the gray of the Sobel gradient of the gray image (white on black); alpha is kept.
 */
public class Edge extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxEdge;
	}

	public void filter(BufferedImage bi) {
		PixelUtils.setPixels(bi, edges(PixelUtils.getPixels(bi), bi.getWidth(), bi.getHeight()));
	}

	/** The edge pixels of the w x h pixels p (which stay as they are). */
	static int[] edges(int[] p, int w, int h) {
		// A separate output, so every neighbour read is still the input pixel.
		int[] out = new int[p.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// l holds the 3x3 neighbourhood in row order: k / 3 is the row offset, k % 3 the
				// column.
				int[] l = new int[9];
				for (int k = 0; k < 9; k++)
					l[k] = PixelUtils.luminance(p[PixelUtils.clamp(y + k / 3 - 1, 0, h - 1) * w + PixelUtils.clamp(x + k % 3 - 1, 0, w - 1)]);
				int gx = l[2] + 2 * l[5] + l[8] - l[0] - 2 * l[3] - l[6];
				int gy = l[6] + 2 * l[7] + l[8] - l[0] - 2 * l[1] - l[2];
				// The magnitude can reach about 1442 (1020 times the square root of 2) and is
				// clamped to 255.
				int v = PixelUtils.clamp((int) Math.round(Math.sqrt(gx * gx + gy * gy)), 0, 255);
				out[y * w + x] = (p[y * w + x] & 0xff000000) | (v << 16) | (v << 8) | v;
			}
		}
		return out;
	}

	public Object clone() throws CloneNotSupportedException {
		return new Edge();
	}
}
