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
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		PixelUtils.setPixels(t, p);
		new RemoveNoise().filter(t);
		p = PixelUtils.getPixels(t);
		for (int i = 0; i < p.length; i++)
			p[i] = PixelUtils.posterize(p[i], 6);
		p = PixelUtils.convolve(p, w, h, new float[] { 1 / 16f, 2 / 16f, 1 / 16f, 2 / 16f, 4 / 16f, 2 / 16f, 1 / 16f, 2 / 16f, 1 / 16f }, 0);
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new WaterColor();
	}
}
