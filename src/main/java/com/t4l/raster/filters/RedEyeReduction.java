package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Where red clearly outweighs the other channels (red above 3/4 of green plus blue), red is
 * lowered to the smaller of green and blue. Other pixels, such as skin tones, are left alone.
 */
public class RedEyeReduction extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxRedEyeReduction;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++) {
			int r = (p[i] >> 16) & 0xff;
			int g = (p[i] >> 8) & 0xff;
			int b = p[i] & 0xff;
			// The integer form of r > 0.75 (g + b). For (200, 60, 40), 800 > 300, so red becomes
			// 40.
			if (r * 4 > (g + b) * 3)
				p[i] = (p[i] & 0xff00ffff) | (Math.min(g, b) << 16);
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new RedEyeReduction();
	}
}
