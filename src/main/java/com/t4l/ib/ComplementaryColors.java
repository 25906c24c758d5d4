/*
 * Builds six-colour palettes from a Color or from a texture paint's image. An image is reduced to
 * one sample colour, every input ends up as an opaque Color, and the default path is the
 * monochromatic scheme. Both schemes return three shades of the input hue followed by three shades
 * with an altered hue or saturation, and both sets step brightness by the same shift.
 */
package com.t4l.ib;

import com.t4l.awt.IsTexturePaint;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.PixelUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;

public class ComplementaryColors {
	/**
	 * Only Color and IsTexturePaint are handled. Any other type throws IllegalArgumentException,
	 * and a null paint fails with NullPointerException when the message calls getClass.
	 */
	public static Color[] get(Paint p) {
		if (p instanceof Color)
			return get((Color) p);
		else if (p instanceof IsTexturePaint) { return get(((IsTexturePaint) p).getImage()); }

		throw new IllegalArgumentException("Cannot calculate complimentary colors from type " + p.getClass());
	}

	public static Color[] get(BufferedImage bi) {
		// The image is drawn scaled into a 2x2 scratch image checked out from ImageUtilities, and
		// the pixel at (1,1) is read. The scratch image is checked back in right after that read,
		// so it must not be touched later. Alpha is dropped.
		BufferedImage p = ImageUtilities.checkoutImage(2, 2, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g2 = p.createGraphics();
		g2.drawImage(bi, 0, 0, 2, 2, null);
		g2.dispose();

		int pixel = p.getRGB(1, 1);
		ImageUtilities.checkinImage(p);

		int r = (pixel >> 16) & 0xFF;
		int g = (pixel >> 8) & 0xFF;
		int b = (pixel >> 0) & 0xFF;

		return get(new Color(r, g, b));
	}

	public static Color[] get(int r, int g, int b) {
		return get(new Color(r, g, b));
	}

	public static Color[] get(Color c) {
		return get_monochromatic(c);
	}

	public static Color[] get_complementary(Color c) {
		Color[] ret = new Color[6];
		int rCount = 0;

		int a = c.getAlpha();
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();

		float[] HSB = Color.RGBtoHSB(r, g, b, null);

		float phue = 0;
		float psat = 0;
		float pbri = 0;
		float nhue;
		float nsat;
		float nbri;
		float bShift;

		/*
		 * Determine a brightness / saturation shift depending on the original brightness. Try to pick colors that aren't jarring, like pure white
		 */
		if (HSB[2] < 0.7f) {
			bShift = 0.15f;
		} else
			bShift = -0.15f;

		nhue = HSB[0];
		nsat = HSB[1];

		// Add shades of the original color
		for (int i = 0; i < 3; i++) {
			// With brightness 0.5 the shift is +0.15, giving 0.5, 0.65 and 0.8. With 0.9 it is
			// -0.15, giving 0.9, 0.75 and 0.6. The 0.7 split keeps all three within 0..1, topping
			// out near 1.0 and bottoming out near 0.4.
			nbri = HSB[2] + bShift * i;
			int npixel = Color.HSBtoRGB(nhue, nsat, nbri);
			int nalpha = (npixel >> 24) & 0xFF;
			r = (npixel >> 16) & 0xFF;
			g = (npixel >> 8) & 0xFF;
			b = (npixel >> 0) & 0xFF;

			ret[rCount++] = new Color(r, g, b);
		}

		System.out.println("Original hue = " + nhue);
		nhue = nhue + 0.45f;
		nhue = within360(nhue);
		System.out.println("New hue = " + nhue);
		for (int i = 0; i < 3; i++) {
			nbri = HSB[2] + bShift * i;
			int npixel = Color.HSBtoRGB(nhue, nsat, nbri);
			int nalpha = (npixel >> 24) & 0xFF;
			r = (npixel >> 16) & 0xFF;
			g = (npixel >> 8) & 0xFF;
			b = (npixel >> 0) & 0xFF;

			ret[rCount++] = new Color(r, g, b);
		}

		return ret;
	}

	/**
	 * Return a turn angle between 0 and 1
	 */
	private static float within360(float n) {
		// One wrap is enough for inputs in -1..2. A hue of 0.8 plus 0.45 is 1.25 and wraps to
		// 0.25, -0.2 gives 0.8, and exactly 1.0 is kept.
		if (n < 0)
			n = 1f - Math.abs(n);
		else if (n > 1)
			n = n - 1;

		return n;
	}

	public static Color[] get_monochromatic(Color c) {
		Color[] ret = new Color[6];
		int rCount = 0;

		int a = c.getAlpha();
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();

		float[] HSB = Color.RGBtoHSB(r, g, b, null);

		float phue = 0;
		float psat = 0;
		float pbri = 0;
		float nhue;
		float nsat;
		float nbri;
		float bShift;

		/*
		 * Determine a brightness / saturation shift depending on the original brightness. Try to pick colors that aren't jarring, like pure white
		 */
		if (HSB[2] < 0.7f) {
			bShift = 0.15f;
		} else
			bShift = -0.15f;

		nhue = HSB[0];
		nsat = HSB[1];

		// Add shades of the original color
		for (int i = 0; i < 3; i++) {
			nbri = HSB[2] + bShift * i;
			int npixel = Color.HSBtoRGB(nhue, nsat, nbri);
			int nalpha = (npixel >> 24) & 0xFF;
			r = (npixel >> 16) & 0xFF;
			g = (npixel >> 8) & 0xFF;
			b = (npixel >> 0) & 0xFF;

			ret[rCount++] = new Color(r, g, b);
		}

		System.out.println("Original hue = " + nhue);
		// Hue bands are fractions of a turn: 0.05 moves to 0.105, 0.1 to 0.516, 0.3 to 0.189 and
		// 0.55 to 0.078. From 0.611 up, the hue stays and saturation drops by 0.6 below 0.833, or
		// by 0.4 above, clamped at 0. So hue 0.7 with saturation 0.5 turns grey.
		if (nhue >= 0 && nhue < 0.083f)
			nhue = nhue + 0.055f;
		else if (nhue >= 0.083f && nhue < 0.166f)
			nhue = nhue + 0.416f;
		else if (nhue >= 0.166f && nhue < 0.5f)
			nhue = nhue - 0.111f;
		else if (nhue >= 0.5f && nhue < 0.611f)
			nhue = nhue - 0.472f;
		else if (nhue >= 0.611f && nhue < 0.833f)
			nsat = PixelUtils.clamp(nsat - 0.6f, 0, 1);
		else if (nhue >= 0.833f)
			nsat = PixelUtils.clamp(nsat - 0.4f, 0, 1);

		System.out.println("New hue = " + nhue);
		for (int i = 0; i < 3; i++) {
			nbri = HSB[2] + bShift * i;
			int npixel = Color.HSBtoRGB(nhue, nsat, nbri);
			int nalpha = (npixel >> 24) & 0xFF;
			r = (npixel >> 16) & 0xFF;
			g = (npixel >> 8) & 0xFF;
			b = (npixel >> 0) & 0xFF;

			ret[rCount++] = new Color(r, g, b);
		}

		return ret;
	}

}
