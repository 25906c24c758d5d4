package com.t4l.awt;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Recolours an image in place the way a "source in" composite of a flat colour would: every
 * pixel takes the colour, and keeps its own alpha multiplied by the colour's alpha.
 */
public class SourceInComposite {

	public static void compose(BufferedImage bi, Color c) {
		int w = bi.getWidth(), h = bi.getHeight();
		// Only the colour's RGB is kept here. Its alpha is applied per pixel below.
		int rgb = c.getRGB() & 0xffffff;
		int alpha = c.getAlpha();
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				// The "+ 127" rounds to the nearest value: a pixel alpha of 100 and a colour alpha
				// of 128 give 12927 / 255 = 50.
				int a = ((row[x] >>> 24) * alpha + 127) / 255;
				row[x] = (a << 24) | rgb;
			}
			bi.setRGB(0, y, w, 1, row, 0, w);
		}
	}
}
