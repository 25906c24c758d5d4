/*
 * Scales each pixel's alpha by amount and keeps its color bits. amount is clamped to 0..1 by the
 * constructor and by setAmount, which fromString also goes through.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Multiplies every pixel's alpha by the amount (0 clear, 1 unchanged).
 */
public class Opacity extends ImageFilter {

	float amount;

	public Opacity() {
		this(0.5f);
	}

	public Opacity(float amount) {
		this.amount = PixelUtils.clamp(amount, 0f, 1f);
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = PixelUtils.clamp(amount, 0f, 1f);
	}

	public String getName() {
		return ImageFilterUtilities.fxOpacity;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++) {
			// Alpha 200 at amount 0.5 gives 100. Because amount never exceeds 1, the result stays
			// within 0..255.
			int a = Math.round((p[i] >>> 24) * amount);
			p[i] = (a << 24) | (p[i] & 0xffffff);
		}
		PixelUtils.setPixels(bi, p);
	}

	public String toString() {
		return super.toString() + " amount=" + amount;
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		// A missing key keeps the current amount.
		setAmount(PixelUtils.getFloat(t, "amount", amount));
	}

	public Object clone() throws CloneNotSupportedException {
		return new Opacity(amount);
	}
}
