/*
 * Maps each pixel's gray onto a straight blend between two colors, channel by channel, in integer
 * arithmetic. toString writes both colors as hex RGB without alpha, and fromString reads them
 * back, keeping the current color for any absent key.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Recolors by gray: white becomes the light color, black the dark color, and grays the mix in
 * between. Alpha is kept.
 */
public class DuoTone extends ImageFilter {

	Color light, dark;

	public DuoTone() {
		this(Color.white, new Color(0, 0, 128));
	}

	public DuoTone(Color light, Color dark) {
		this.light = light;
		this.dark = dark;
	}

	public String getName() {
		return ImageFilterUtilities.fxDuotone;
	}

	public void filter(BufferedImage bi) {
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++) {
			int gray = PixelUtils.luminance(p[i]);
			// Gray 255 gives exactly the light channel and gray 0 the dark one. With white and the
			// default dark blue at gray 128, blue is (255*128 + 128*127)/255 = 191, and integer
			// division truncates.
			int r = (light.getRed() * gray + dark.getRed() * (255 - gray)) / 255;
			int g = (light.getGreen() * gray + dark.getGreen() * (255 - gray)) / 255;
			int b = (light.getBlue() * gray + dark.getBlue() * (255 - gray)) / 255;
			p[i] = (p[i] & 0xff000000) | (r << 16) | (g << 8) | b;
		}
		PixelUtils.setPixels(bi, p);
	}

	public String toString() {
		return super.toString() + " light=" + Integer.toHexString(light.getRGB() & 0xffffff) + " dark="
			+ Integer.toHexString(dark.getRGB() & 0xffffff);
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		if (t.get("light") != null)
			light = new Color(Integer.parseInt((String) t.get("light"), 16));
		if (t.get("dark") != null)
			dark = new Color(Integer.parseInt((String) t.get("dark"), 16));
	}

	/**
	 * The clone shares the two Color objects, which is harmless because Color is immutable.
	 */
	public Object clone() throws CloneNotSupportedException {
		return new DuoTone(light, dark);
	}
}
