package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Scribbles in black on white: wavy lines every 5 pixels where the gray is below 128, crossing wavy lines where it is below 64.
 */
public class Scribble extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxScribble;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int l = PixelUtils.luminance(p[y * w + x]);
				// Adding 5 and taking % 5 again keeps the remainder in 0..4 when the wave makes
				// the sum negative: -2 becomes 3. Lines fall where the wavy coordinate is a
				// multiple of 5.
				boolean ink = (l < 128 && ((y + (int) Math.round(2 * Math.sin(x / 3.0))) % 5 + 5) % 5 == 0)
					|| (l < 64 && ((x + (int) Math.round(2 * Math.sin(y / 3.0))) % 5 + 5) % 5 == 0);
				// Alpha is kept; the color becomes pure black or white.
				p[y * w + x] = (p[y * w + x] & 0xff000000) | (ink ? 0 : 0xffffff);
			}
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Scribble();
	}
}
