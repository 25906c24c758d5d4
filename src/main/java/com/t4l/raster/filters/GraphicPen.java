package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Graphic pen: black diagonal strokes on white; along each stroke the threshold of gray at which it inks runs 64, 128, 192, 128, so darker areas get more ink.
 */
public class GraphicPen extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxGraphicPen;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		int[] limits = new int[] { 64, 128, 192, 128 };
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int l = PixelUtils.luminance(p[y * w + x]);
				// Adding 4 before the second % keeps the index within 0..3 when x < y makes the
				// remainder negative. Diagonals with equal x - y share a threshold.
				boolean ink = l < limits[((x - y) % 4 + 4) % 4];
				p[y * w + x] = (p[y * w + x] & 0xff000000) | (ink ? 0 : 0xffffff);
			}
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new GraphicPen();
	}
}
