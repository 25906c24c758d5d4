package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Error-diffusion dithering: each channel is rounded to one of 6 levels (the 216-color web
 * palette) and the rounding error is spread onto the neighbours still to come.
 */
public class Diffusion extends ImageFilter {

	/** Floyd-Steinberg weights: 7/16 right, 3/16 below left, 5/16 below, 1/16 below right. */
	public static final int FLOYDSTEINBERG = 0;

	int mode;

	public Diffusion(int mode) {
		this.mode = mode;
	}

	public String getName() {
		return "fxDiffusion";
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth();
		int h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		// 51, so the levels are 0, 51, 102, 153, 204, 255. A value of 100 rounds to 102.
		float step = 255f / 5;
		// Each channel is dithered on its own; error never moves between channels.
		for (int shift = 0; shift <= 16; shift += 8) {
			// Two spare slots keep the x - 1 and x + 1 writes in range at the row ends. Error that
			// lands there is never used.
			float[] cur = new float[w + 2];
			float[] next = new float[w + 2];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int i = y * w + x;
					float v = ((p[i] >> shift) & 0xff) + cur[x + 1];
					int q = PixelUtils.clamp(Math.round(Math.round(v / step) * step), 0, 255);
					float e = v - q;
					p[i] = (p[i] & ~(0xff << shift)) | (q << shift);
					cur[x + 2] += e * 7 / 16;
					next[x] += e * 3 / 16;
					next[x + 1] += e * 5 / 16;
					next[x + 2] += e * 1 / 16;
				}
				// When a row is done, the errors gathered for the next row become current.
				cur = next;
				next = new float[w + 2];
			}
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Diffusion(mode);
	}
}
