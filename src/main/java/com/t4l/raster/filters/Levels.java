package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Levels: channel values up to 16 become 0, from 240 up 255, and those between are spread over 0..255; alpha is kept.
 */
public class Levels extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxLevels;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++) {
			int c = p[i];
			p[i] = PixelUtils.argb(c >>> 24, (((c >> 16) & 0xff) - 16) * 255 / 224, (((c >> 8) & 0xff) - 16) * 255 / 224,
				((c & 0xff) - 16) * 255 / 224);
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Levels();
	}
}
