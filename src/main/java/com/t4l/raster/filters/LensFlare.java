package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * A lens flare: light added around a point a third of the way in from the upper left, strongest there and fading over a quarter of the shorter side, with a faint ring at twice that distance.
 */
public class LensFlare extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxLensFlare;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		// r is at least 1, so d never divides by zero.
		double cx = w / 3.0, cy = h / 3.0, r = Math.max(1, Math.min(w, h) / 4.0);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double d = Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy)) / r;
				// The centre adds 255 and distance r adds about 94. The ring at 2r adds up to
				// about 77.
				double add = 255 * (Math.exp(-d * d) + 0.3 * Math.exp(-(d - 2) * (d - 2) * 20));
				int c = p[y * w + x];
				// Alpha is passed through unchanged.
				p[y * w + x] = PixelUtils.argb(c >>> 24, (int) (((c >> 16) & 0xff) + add), (int) (((c >> 8) & 0xff) + add), (int) ((c & 0xff) + add));
			}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new LensFlare();
	}
}
