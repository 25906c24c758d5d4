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
		// 16 and 240 are the cut-offs passed to stretch.
		AutoEnhance.stretch(bi, PixelUtils.getPixels(bi), 16, 240);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Levels();
	}
}
