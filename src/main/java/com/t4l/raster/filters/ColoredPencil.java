package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Colored pencil: white paper with the picture drawn along its edges, each pixel as strong in color as its edge (Sobel gray over 255).
 */
public class ColoredPencil extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxColoredPencil;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		int[] edges = Edge.edges(p, bi.getWidth(), bi.getHeight());
		for (int i = 0; i < p.length; i++) {
			// Edge strength 0..1, taken from the blue byte of the gray edge pixel.
			float f = (edges[i] & 0xff) / 255f;
			int c = p[i], v = c & 0xff000000;
			// Shifts 0, 8 and 16 cover blue, green and red; alpha comes from v.
			for (int shift = 0; shift <= 16; shift += 8)
				v |= Math.round(255 - (255 - ((c >> shift) & 0xff)) * f) << shift;
			p[i] = v;
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new ColoredPencil();
	}
}
