package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Sharpens with a 3x3 kernel: the pixel times 1+4*amount less amount times each of its four side
 * neighbours (an edge pixel's missing neighbour counts as itself). Flat areas stay as they are.
 */
public class Sharpen extends ImageFilter {

	float amount;

	public Sharpen() {
		this(1f);
	}

	public Sharpen(float amount) {
		this.amount = amount;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getName() {
		return ImageFilterUtilities.fxSharpen;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth();
		int h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		int[] out = new int[p.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = p[y * w + x];
				int l = p[y * w + Math.max(0, x - 1)];
				int r = p[y * w + Math.min(w - 1, x + 1)];
				int u = p[Math.max(0, y - 1) * w + x];
				int d = p[Math.min(h - 1, y + 1) * w + x];
				int v = c & 0xff000000;
				for (int shift = 0; shift <= 16; shift += 8) {
					float s = ((c >> shift) & 0xff) * (1 + 4 * amount)
						- amount * (((l >> shift) & 0xff) + ((r >> shift) & 0xff) + ((u >> shift) & 0xff) + ((d >> shift) & 0xff));
					v |= PixelUtils.clamp(Math.round(s), 0, 255) << shift;
				}
				out[y * w + x] = v;
			}
		}
		PixelUtils.setPixels(bi, out);
	}

	public String toString() {
		return super.toString() + " amount=" + amount;
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		if (t.get("amount") != null)
			amount = Float.parseFloat((String) t.get("amount"));
	}

	public Object clone() throws CloneNotSupportedException {
		return new Sharpen(amount);
	}
}
