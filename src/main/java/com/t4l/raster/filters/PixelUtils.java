package com.t4l.raster.filters;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Pixel arithmetic shared by the filters and the effects brush, and the reading of the filters'
 * settings. HSB values here run from 0 to 255 (hue too: 255 is a full turn), like the RGB
 * channels.
 */
public class PixelUtils {

	public static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	public static float clamp(float v, float min, float max) {
		return v < min ? min : (v > max ? max : v);
	}

	/** Hue, saturation and brightness of the color, each 0 to 255. */
	public static float[] RGBtoHSB(int r, int g, int b) {
		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		float bri = max;
		// For (255, 128, 0): sat is 255, and hue is (128 / 255) / 6 * 255, about 21.
		float sat = max == 0 ? 0 : (max - min) * 255f / max;
		float hue = 0;
		// Grays, where max equals min, get hue 0 and saturation 0.
		if (max != min) {
			float d = max - min;
			float h;
			if (r == max)
				h = (g - b) / d;
			else if (g == max)
				h = 2 + (b - r) / d;
			else
				h = 4 + (r - g) / d;
			h /= 6f;
			// Negative when red is largest and blue exceeds green; adding 1 wraps it into 0..1.
			if (h < 0)
				h += 1;
			hue = h * 255f;
		}
		return new float[] { hue, sat, bri };
	}

	/**
	 * Red, green and blue (each clamped to 0..255) of the given hue, saturation and brightness;
	 * the hue wraps around, saturation and brightness are clamped to 0..255 first.
	 */
	public static int[] HSBtoRGB(float hue, float sat, float bri) {
		// Hue wraps: 300 gives about 0.18 of a turn, and a negative hue is brought back into 0..1.
		float h = (hue / 255f) % 1f;
		if (h < 0)
			h += 1;
		float s = clamp(sat, 0, 255) / 255f;
		float v = clamp(bri, 0, 255);
		if (s == 0) {
			int c = Math.round(v);
			return new int[] { c, c, c };
		}
		float hh = h * 6f;
		int i = (int) Math.floor(hh);
		float f = hh - i;
		float p = v * (1 - s);
		float q = v * (1 - s * f);
		float t = v * (1 - s * (1 - f));
		float r, g, b;
		// When a tiny negative hue rounds to exactly 1 after wrapping, i is 6; i % 6 maps it back
		// to red.
		switch (i % 6) {
		case 0: r = v; g = t; b = p; break;
		case 1: r = q; g = v; b = p; break;
		case 2: r = p; g = v; b = t; break;
		case 3: r = p; g = q; b = v; break;
		case 4: r = t; g = p; b = v; break;
		default: r = v; g = p; b = q; break;
		}
		return new int[] { clamp(Math.round(r), 0, 255), clamp(Math.round(g), 0, 255), clamp(Math.round(b), 0, 255) };
	}

	/** The gray (0..255) of a packed RGB value: 0.3 red + 0.59 green + 0.11 blue, rounded down. */
	public static int luminance(int rgb) {
		// The weights sum to 100, so white stays 255; integer division rounds down.
		return (30 * ((rgb >> 16) & 0xff) + 59 * ((rgb >> 8) & 0xff) + 11 * (rgb & 0xff)) / 100;
	}

	/** All the pixels of the image as packed, non-premultiplied ARGB ints, row by row. */
	public static int[] getPixels(BufferedImage bi) {
		// getRGB converts from any image type to default ARGB; the array holds width x height
		// ints.
		return bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
	}

	public static void setPixels(BufferedImage bi, int[] pixels) {
		bi.setRGB(0, 0, bi.getWidth(), bi.getHeight(), pixels, 0, bi.getWidth());
	}

	public static int argb(int a, int r, int g, int b) {
		// Clamping makes out-of-range arithmetic saturate instead of spilling into the
		// neighbouring channel bits.
		return (clamp(a, 0, 255) << 24) | (clamp(r, 0, 255) << 16) | (clamp(g, 0, 255) << 8) | clamp(b, 0, 255);
	}

	/** The pixel nearest to (x, y), or 0 (clear) outside the image. */
	public static int sample(int[] p, int w, int h, double x, double y) {
		// floor rather than a cast, so -0.5 maps to -1 (outside) rather than 0.
		int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
		if (ix < 0 || iy < 0 || ix >= w || iy >= h)
			return 0;
		return p[iy * w + ix];
	}

	/**
	 * A 3x3 convolution of the color channels (edge pixels repeat at the border), plus bias;
	 * alpha is kept.
	 */
	public static int[] convolve(int[] p, int w, int h, float[] kernel, float bias) {
		int[] out = new int[p.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float r = bias, g = bias, b = bias;
				for (int k = 0; k < 9; k++) {
					// k % 3 - 1 and k / 3 - 1 give offsets -1..1, reading the kernel row by row;
					// clamping repeats the edge pixels.
					int nx = clamp(x + k % 3 - 1, 0, w - 1), ny = clamp(y + k / 3 - 1, 0, h - 1);
					int c = p[ny * w + nx];
					r += kernel[k] * ((c >> 16) & 0xff);
					g += kernel[k] * ((c >> 8) & 0xff);
					b += kernel[k] * (c & 0xff);
				}
				out[y * w + x] = argb(p[y * w + x] >>> 24, Math.round(r), Math.round(g), Math.round(b));
			}
		}
		return out;
	}

	/** The float setting under key in a table read by MiscIO.readTable, or def if there is none. */
	static float getFloat(Hashtable t, String key, float def) {
		Object o = t.get(key);
		// A present value must be a String holding a number, or parsing throws.
		return o == null ? def : Float.parseFloat((String) o);
	}

	/** The same pixel with each color channel rounded to one of the given number of levels. */
	public static int posterize(int c, int levels) {
		// With 6 levels the step is 51: a channel of 100 gives 100 / 51 = 1.96, rounded to 2, so
		// 102.
		float step = 255f / (levels - 1);
		int v = c & 0xff000000;
		for (int shift = 0; shift <= 16; shift += 8)
			v |= Math.round(Math.round(((c >> shift) & 0xff) / step) * step) << shift;
		return v;
	}
}
