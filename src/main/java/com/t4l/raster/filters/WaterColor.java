package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Watercolor: specks removed (3x3 median), colors cut to 6 levels a channel, then softened.
 */
public class WaterColor extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxWaterColor;
	}

	public void filter(BufferedImage bi) {
		// Runs in place on bi: median first, then 6 levels (0, 51, ..., 255), then softening,
		// which blurs the level steps so the output is not limited to 6 values.
		new RemoveNoise().filter(bi);
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++)
			p[i] = PixelUtils.posterize(p[i], 6);
		PixelUtils.setPixels(bi, p);
		new Soften().filter(bi);
	}

	public Object clone() throws CloneNotSupportedException {
		return new WaterColor();
	}
}
