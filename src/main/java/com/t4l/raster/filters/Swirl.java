package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Swirls the picture about its centre: within the circle touching the shorter sides, a pixel is taken from its spot turned by up to 90 degrees (the most at the centre, none at the circle).
 */
public class Swirl extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxSwirl;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		int[] src = (int[]) p.clone();
		// Pixel centres are offset by 0.5 below, so the centre is measured the same way for odd
		// and even sizes.
		double cx = w / 2.0, cy = h / 2.0, radius = Math.min(w, h) / 2.0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				double dx = x + 0.5 - cx, dy = y + 0.5 - cy, r = Math.sqrt(dx * dx + dy * dy);
				// Pixels on or outside the circle keep their value.
				if (r >= radius)
					continue;
				// 90 degrees at the centre falling to 0 at the circle: r = radius / 2 gives 45
				// degrees.
				double a = Math.PI / 2 * (1 - r / radius);
				double sx = cx + dx * Math.cos(a) - dy * Math.sin(a), sy = cy + dx * Math.sin(a) + dy * Math.cos(a);
				// A source spot outside the image gives clear.
				p[y * w + x] = PixelUtils.sample(src, w, h, sx, sy);
			}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Swirl();
	}
}
