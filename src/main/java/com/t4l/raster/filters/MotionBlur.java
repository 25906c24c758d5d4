package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Blurs sideways only, as if the picture moved: each pixel becomes the alpha-weighted average of the 9 pixels centred on it in its row.
 */
public class MotionBlur extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxMotionBlur;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		int[] out = new int[p.length];
		// Radius 4 spans 9 pixels. out is separate because boxPass reads neighbours it would
		// otherwise overwrite.
		Blur.boxPass(p, out, w, h, 4, true);
		PixelUtils.setPixels(bi, out);
	}

	public Object clone() throws CloneNotSupportedException {
		return new MotionBlur();
	}
}
