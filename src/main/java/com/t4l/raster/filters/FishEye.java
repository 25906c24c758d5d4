package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Explode (fxExplode) bulges the middle of the picture out; pinch (fxPinch) draws it in. Within
 * the circle touching the shorter sides, a pixel at distance r from the centre (radius R) is taken
 * from r x r / R for explode, from the square root of r x R for pinch; outside it stays.
 */
public class FishEye extends ImageFilter {

	String key;

	public FishEye(String key) {
		// Any key other than fxPinch becomes explode.
		this.key = ImageFilterUtilities.fxPinch.equals(key) ? ImageFilterUtilities.fxPinch : ImageFilterUtilities.fxExplode;
	}

	public String getName() {
		return key;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] src = PixelUtils.getPixels(bi);
		// The copy is written while src is sampled, so every sample reads unmoved pixels.
		int[] p = (int[]) src.clone();
		double cx = w / 2.0, cy = h / 2.0, radius = Math.min(w, h) / 2.0;
		// == is enough because the constructor always stores one of the two constants.
		boolean pinch = key == ImageFilterUtilities.fxPinch;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double dx = x + 0.5 - cx, dy = y + 0.5 - cy, r = Math.sqrt(dx * dx + dy * dy);
				// r 0 is skipped to avoid dividing by zero; the centre pixel stays.
				if (r >= radius || r == 0)
					continue;
				// With R 100 and r 50, explode samples at 25 and pinch at about 70.7.
				double sr = pinch ? Math.sqrt(r * radius) : r * r / radius;
				p[y * w + x] = PixelUtils.sample(src, w, h, cx + dx * sr / r, cy + dy * sr / r);
			}
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new FishEye(key);
	}
}
