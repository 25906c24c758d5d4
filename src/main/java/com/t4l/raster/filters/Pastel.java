package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Pastel: softened (the 3x3 1-2-1 kernel) and moved 40% of the way toward white; alpha is kept.
 */
public class Pastel extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxPastels;
	}

	public void filter(BufferedImage bi) {
		// Softening runs first, in place on bi, and its result is read back below.
		new Soften().filter(bi);
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++) {
			int c = p[i], v = c & 0xff000000;
			for (int shift = 0; shift <= 16; shift += 8) {
				int ch = (c >> shift) & 0xff;
				// Alpha is kept from v. A channel of 100 becomes 100 + 155 * 0.4 = 162.
				v |= Math.round(ch + (255 - ch) * 0.4f) << shift;
			}
			p[i] = v;
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Pastel();
	}
}
