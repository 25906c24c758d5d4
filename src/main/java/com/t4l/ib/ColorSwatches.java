package com.t4l.ib;

import java.awt.Color;
import java.awt.Paint;

/**
 * The sets of six colors the color wells of ImageBlender can be filled with. The wells keep
 * their paints under PREF_KEY + "." + index (0 to 5), in the preferences and in palette files.
 */
public class ColorSwatches {
	public static final String PREF_KEY = "imageblender.colorwell";

	public static final int PRIMARY = 0;
	public static final int AUTUMN = 1;
	public static final int PASTELS = 2;
	public static final int GRASS = 3;
	public static final int DIRT = 4;
	public static final int WATER = 5;
	public static final int SKY = 6;
	public static final int FIRE = 8;

	/** Returns a new array of the six colors of a set; an unknown set gives the primary colors. */
	public static Paint[] getColors(int set) {
		switch (set) {
		case AUTUMN:
			return colors(new int[] {0x8b2500, 0xcd4f07, 0xe8a317, 0x8b5a2b, 0x6b8e23, 0xb22222});
		case PASTELS:
			return colors(new int[] {0xffb6c1, 0xfffacd, 0xadd8e6, 0x98fb98, 0xe6e6fa, 0xffdab9});
		case GRASS:
			return colors(new int[] {0x006400, 0x228b22, 0x32cd32, 0x7cfc00, 0x9acd32, 0x556b2f});
		case DIRT:
			return colors(new int[] {0x3d2b1f, 0x5c4033, 0x8b4513, 0xa0522d, 0xcd853f, 0xdeb887});
		case WATER:
			return colors(new int[] {0x000080, 0x0047ab, 0x1e90ff, 0x40e0d0, 0x008080, 0xe0ffff});
		case SKY:
			return colors(new int[] {0x87ceeb, 0x00bfff, 0x4682b4, 0xb0c4de, 0xffffff, 0x708090});
		case FIRE:
			return colors(new int[] {0x8b0000, 0xff0000, 0xff4500, 0xff8c00, 0xffd700, 0xffff00});
		default:
			return colors(new int[] {0x000000, 0xffffff, 0xff0000, 0xffff00, 0x0000ff, 0x00ff00});
		}
	}

	private static Paint[] colors(int[] rgb) {
		Paint[] p = new Paint[rgb.length];
		for (int i = 0; i < rgb.length; i++)
			p[i] = new Color(rgb[i]);
		return p;
	}
}
