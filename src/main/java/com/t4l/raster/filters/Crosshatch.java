package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Crosshatching in black on white: below gray 192 one set of diagonals every 6 pixels, below 128 the crossing set too, below 64 a diagonal every 3 pixels.
 */
public class Crosshatch extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxCrosshatch;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int l = PixelUtils.luminance(p[y * w + x]);
				// Lines where x + y is constant run one way and lines where x - y is constant the
				// other. The thresholds nest, so darker pixels get every set up to theirs.
				boolean ink = (l < 192 && (x + y) % 6 == 0) || (l < 128 && Math.abs(x - y) % 6 == 0) || (l < 64 && (x + y) % 3 == 0);
				// The alpha bits stay; the color is pure black or pure white.
				p[y * w + x] = (p[y * w + x] & 0xff000000) | (ink ? 0 : 0xffffff);
			}
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Crosshatch();
	}
}
