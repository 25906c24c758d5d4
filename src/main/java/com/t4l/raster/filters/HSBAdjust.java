package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Shifts hue, saturation and brightness, each by an amount from -1 to 1 (a fraction of the whole
 * range: hue 0.5 turns colors half way round, brightness 0.05 adds 5%). Alpha is kept.
 */
public class HSBAdjust extends ImageFilter {

	float hue, sat, bri;

	public HSBAdjust() {
		this(0, 0, 0);
	}

	public HSBAdjust(float hue, float sat, float bri) {
		this.hue = hue;
		this.sat = sat;
		this.bri = bri;
	}

	public void setSat(float f) {
		sat = f;
	}

	public void setBri(float f) {
		bri = f;
	}

	public String getName() {
		return ImageFilterUtilities.fxHSB;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++) {
			int v = p[i];
			float[] hsb = PixelUtils.RGBtoHSB((v >> 16) & 0xff, (v >> 8) & 0xff, v & 0xff);
			// Each amount is multiplied by 255 to match the scale of the hsb values. Bri 0.05 adds
			// 12.75 and hue 0.5 adds 127.5.
			int[] rgb = PixelUtils.HSBtoRGB(hsb[0] + hue * 255f, hsb[1] + sat * 255f, hsb[2] + bri * 255f);
			// Alpha is taken unchanged from the source pixel.
			p[i] = (v & 0xff000000) | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
		}
		PixelUtils.setPixels(bi, p);
	}

	public String toString() {
		return super.toString() + " hue=" + hue + " sat=" + sat + " bri=" + bri;
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		// A missing key keeps the current value. These values, like the setters, are not clamped.
		hue = PixelUtils.getFloat(t, "hue", hue);
		sat = PixelUtils.getFloat(t, "sat", sat);
		bri = PixelUtils.getFloat(t, "bri", bri);
	}

	public Object clone() throws CloneNotSupportedException {
		return new HSBAdjust(hue, sat, bri);
	}
}
