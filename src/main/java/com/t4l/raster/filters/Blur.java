package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Averages each pixel with its neighbours in a square reaching amount+1 pixels on every side
 * (amount 0 gives a 3x3 average). Colors are weighted by alpha.
 */
public class Blur extends ImageFilter {

	int amount;

	public Blur() {
		this(1);
	}

	public Blur(int amount) {
		// Negative amounts become 0, the smallest blur (radius 1).
		this.amount = Math.max(0, amount);
	}

	public String getName() {
		return ImageFilterUtilities.fxBlur;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth();
		int h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		// Radius in pixels: amount 0 gives r 1 (a 3x3 box), amount 1 gives r 2 (5x5).
		int r = amount + 1;
		int[] tmp = new int[p.length];
		// Rows go into tmp, then columns go from tmp back into p. Two one-way passes make the
		// square average, and neither pass writes over pixels it still has to read.
		boxPass(p, tmp, w, h, r, true);
		boxPass(tmp, p, w, h, r, false);
		PixelUtils.setPixels(bi, p);
	}

	/** One direction of a box average; alpha-weighted so clear pixels add no color. */
	static void boxPass(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
		int len = horizontal ? w : h;
		int lines = horizontal ? h : w;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < len; i++) {
				long a = 0, rr = 0, gg = 0, bb = 0;
				int n = 0;
				for (int k = i - r; k <= i + r; k++) {
					// Neighbours past the ends are left out, so n shrinks near the borders and
					// edge pixels average only the pixels that exist.
					if (k < 0 || k >= len)
						continue;
					int c = horizontal ? src[line * w + k] : src[k * w + line];
					int alpha = c >>> 24;
					a += alpha;
					rr += ((c >> 16) & 0xff) * alpha;
					gg += ((c >> 8) & 0xff) * alpha;
					bb += (c & 0xff) * alpha;
					n++;
				}
				// Alpha is the mean over all n pixels, but color is divided by the alpha sum, so
				// clear pixels dilute opacity without darkening the color. An all-clear window
				// stays 0.
				int out = 0;
				if (a > 0)
					out = PixelUtils.argb((int) (a / n), (int) (rr / a), (int) (gg / a), (int) (bb / a));
				if (horizontal)
					dst[line * w + i] = out;
				else
					dst[i * w + line] = out;
			}
		}
	}

	public String toString() {
		return super.toString() + " amount=" + amount;
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		if (t.get("amount") != null)
			amount = Integer.parseInt((String) t.get("amount"));
	}

	public Object clone() throws CloneNotSupportedException {
		return new Blur(amount);
	}
}
