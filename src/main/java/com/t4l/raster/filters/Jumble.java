package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Jumbles the picture: it is cut into a grid of 4 x 4 tiles which are put back in a shuffled order (the same order each time).
 */
public class Jumble extends ImageFilter {

	public String getName() {
		return ImageFilterUtilities.fxJumble;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		// Tiles are read from this copy, so no tile reads pixels another tile has already moved.
		int[] src = (int[]) p.clone();
		int n = 4;
		java.util.Vector order = new java.util.Vector();
		for (int i = 0; i < n * n; i++)
			order.add(new Integer(i));
		// The fixed seed gives the same order on every call, so refiltering gives the same
		// picture.
		java.util.Collections.shuffle(order, new java.util.Random(9));
		// With w 10, tiles are 2 wide and columns 8 and 9 stay in place. Images narrower than 4
		// get 1-pixel tiles.
		int tw = Math.max(1, w / n), th = Math.max(1, h / n);
		for (int t = 0; t < n * n; t++) {
			int from = ((Integer) order.get(t)).intValue();
			int fx = (from % n) * tw, fy = (from / n) * th, tx = (t % n) * tw, ty = (t / n) * th;
			for (int y = 0; y < th; y++)
				for (int x = 0; x < tw; x++)
					if (ty + y < h && tx + x < w && fy + y < h && fx + x < w)
						p[(ty + y) * w + tx + x] = src[(fy + y) * w + fx + x];
		}
		PixelUtils.setPixels(bi, p);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Jumble();
	}
}
