package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * A block print: colors are cut to 4 levels a channel, and strong edges (a gray gradient above 96) are printed black.
 */
public class BlockPrint extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxBlockPrint;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		// Edges are found on the original pixels, before any are posterized.
		int[] edges = Edge.edges(p, bi.getWidth(), bi.getHeight());
		for (int i = 0; i < p.length; i++)
			p[i] = (edges[i] & 0xff) > 96 ? (p[i] & 0xff000000) : PixelUtils.posterize(p[i], 4);
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new BlockPrint();
	}
}
