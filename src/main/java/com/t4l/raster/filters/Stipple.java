package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Stipple: black dots on white, each pixel inked with a chance of one less its gray over 255 (the same dots each time).
 */
public class Stipple extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxStipple;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		// Seed 3 gives the same dots on every run.
		java.util.Random random = new java.util.Random(3);
		for (int i = 0; i < p.length; i++) {
			// nextInt(255) spans 0..254, so gray 0 is always inked and gray 255 never; gray 128 is
			// inked with a chance of 127 in 255.
			boolean ink = random.nextInt(255) >= PixelUtils.luminance(p[i]);
			p[i] = (p[i] & 0xff000000) | (ink ? 0 : 0xffffff);
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Stipple();
	}
}
