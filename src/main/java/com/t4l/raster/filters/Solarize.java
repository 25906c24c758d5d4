/*
 * Inverts each color channel above 127 in place and leaves darker values and alpha as they are.
 * For example, 200 becomes 55 while 100 stays 100.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Solarizes: a channel above 127 becomes 255 minus itself; alpha is kept.
 */
public class Solarize extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxSolarize;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++) {
			int v = p[i] & 0xff000000;
			for (int shift = 0; shift <= 16; shift += 8) {
				int c = (p[i] >> shift) & 0xff;
				v |= (c > 127 ? 255 - c : c) << shift;
			}
			p[i] = v;
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Solarize();
	}
}
