/*
 * Converts each pixel from RGB to hue, saturation and lightness in 0..1, moves each component by
 * its setting, and converts back through hueToRGB, keeping alpha. Hue wraps around, while
 * saturation and lightness go through shift and are then clamped. The settings themselves are not
 * checked, and fromString keeps the current value for any missing key.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.HSLAdjustEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Hue, saturation and lightness, each -1 to 1. The hue turns by that fraction of a full circle;
 * a negative saturation or lightness scales toward 0 (gray, black), a positive one moves that far
 * toward 1 (full color, white). Alpha is kept.
 */
public class HSLAdjust extends ImageFilter {

	float hue, sat, lig;

	public HSLAdjust() {
		this(0, 0, 0);
	}

	public HSLAdjust(float hue, float sat, float lig) {
		this.hue = hue;
		this.sat = sat;
		this.lig = lig;
	}

	public float getHue() {
		return hue;
	}

	public void setHue(float f) {
		hue = f;
	}

	public float getSat() {
		return sat;
	}

	public void setSat(float f) {
		sat = f;
	}

	public float getLig() {
		return lig;
	}

	public void setLig(float f) {
		lig = f;
	}

	public String getName() {
		return ImageFilterUtilities.fxHSL;
	}

	/**
	 * shift(0.4, -0.5) = 0.2 and shift(0.4, 0.5) = 0.7.
	 */
	static float shift(float v, float amount) {
		if (amount < 0)
			return v * (1 + amount);
		return v + (1 - v) * amount;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++) {
			int v = p[i];
			float r = ((v >> 16) & 0xff) / 255f, g = ((v >> 8) & 0xff) / 255f, b = (v & 0xff) / 255f;
			float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
			float l = (max + min) / 2, h = 0, s = 0;
			if (max != min) {
				float d = max - min;
				s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
				// Hue is measured in sixths of a circle from whichever channel is largest. The +6
				// keeps red-dominant hues with g < b from going negative.
				if (max == r)
					h = (g - b) / d + (g < b ? 6 : 0);
				else if (max == g)
					h = (b - r) / d + 2;
				else
					h = (r - g) / d + 4;
				h /= 6;
			}
			// Java's % keeps the sign of the dividend, so a hue pushed below 0 is wrapped back:
			// 0.1 + (-0.3) gives -0.2, then 0.8.
			h = (h + hue) % 1f;
			if (h < 0)
				h += 1;
			s = PixelUtils.clamp(shift(s, sat), 0, 1);
			l = PixelUtils.clamp(shift(l, lig), 0, 1);
			// q and pp are the highest and lowest channel values for this saturation and
			// lightness. The three channels sample hueToRGB a third of a circle apart.
			float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
			float pp = 2 * l - q;
			int nr = Math.round(255 * hueToRGB(pp, q, h + 1f / 3));
			int ng = Math.round(255 * hueToRGB(pp, q, h));
			int nb = Math.round(255 * hueToRGB(pp, q, h - 1f / 3));
			p[i] = PixelUtils.argb(v >>> 24, nr, ng, nb);
		}
		PixelUtils.setPixels(bi, p);
	}

	/**
	 * With t wrapped into 0..1, the ramp rises from p to q over the first sixth, holds q until one
	 * half, and falls back to p by two thirds.
	 */
	static float hueToRGB(float p, float q, float t) {
		if (t < 0)
			t += 1;
		if (t > 1)
			t -= 1;
		if (t < 1f / 6)
			return p + (q - p) * 6 * t;
		if (t < 0.5f)
			return q;
		if (t < 2f / 3)
			return p + (q - p) * (2f / 3 - t) * 6;
		return p;
	}

	public String toString() {
		return super.toString() + " hue=" + hue + " sat=" + sat + " lig=" + lig;
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		hue = PixelUtils.getFloat(t, "hue", hue);
		sat = PixelUtils.getFloat(t, "sat", sat);
		lig = PixelUtils.getFloat(t, "lig", lig);
	}

	transient HSLAdjustEditor editor;

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new HSLAdjustEditor(this);
		return editor;
	}

	public Object clone() throws CloneNotSupportedException {
		return new HSLAdjust(hue, sat, lig);
	}
}
