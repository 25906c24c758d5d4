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

	public String getName() {
		return ImageFilterUtilities.fxSharpen;
	}

	public void filter(BufferedImage bi) {
		float a = amount;
		// The kernel sums to 1, so flat areas are unchanged. With amount 1, a pixel of 100 with
		// neighbours of 80 gives 500 - 320 = 180.
		float[] k = new float[] { 0, -a, 0, -a, 1 + 4 * a, -a, 0, -a, 0 };
		PixelUtils.setPixels(bi, PixelUtils.convolve(PixelUtils.getPixels(bi), bi.getWidth(), bi.getHeight(), k, 0));
	}

	public String toString() {
		return super.toString() + " amount=" + amount;
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		// A missing key keeps the current amount; the value is not clamped.
		amount = PixelUtils.getFloat(t, "amount", amount);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Sharpen(amount);
	}
}
