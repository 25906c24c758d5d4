package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Makes the pixels close to the key color clear, as in a green-screen shot. The tolerance (0..1)
 * is the fraction of the largest possible color distance that still counts as the key.
 */
public class Chromakey extends ImageFilter {

	Color color;
	float tolerance;

	public Chromakey() {
		this(Color.green, 0.25f);
	}

	public Chromakey(Color color, float tolerance) {
		this.color = color;
		this.tolerance = tolerance;
	}

	/**
	 * The key color and tolerance of the first Chromakey in source (the document-wide filter)
	 * are copied into every Chromakey in dest. Either array may be null.
	 */
	public static void replaceChromaValues(ImageFilter[] source, ImageFilter[] dest) {
		if (source == null || dest == null)
			return;
		Chromakey key = null;
		// Only the first Chromakey in source counts; later ones are ignored.
		for (int i = 0; i < source.length && key == null; i++) {
			if (source[i] instanceof Chromakey)
				key = (Chromakey) source[i];
		}
		if (key == null)
			return;
		for (int i = 0; i < dest.length; i++) {
			// The key itself, if it is also in dest, is skipped.
			if (dest[i] instanceof Chromakey && dest[i] != key) {
				((Chromakey) dest[i]).color = key.color;
				((Chromakey) dest[i]).tolerance = key.tolerance;
			}
		}
	}

	public String getName() {
		return ImageFilterUtilities.fxChromakey;
	}

	public void filter(BufferedImage bi) {
		// sqrt(3 * 255 * 255) is about 441.7, the distance from black to white. Tolerance 0.25
		// accepts a distance up to about 110.
		double limit = tolerance * Math.sqrt(3 * 255 * 255);
		// Squared distances are compared, so no square root is taken per pixel.
		double limit2 = limit * limit;
		int kr = color.getRed(), kg = color.getGreen(), kb = color.getBlue();
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++) {
			int dr = ((p[i] >> 16) & 0xff) - kr;
			int dg = ((p[i] >> 8) & 0xff) - kg;
			int db = (p[i] & 0xff) - kb;
			if (dr * dr + dg * dg + db * db <= limit2)
				p[i] = p[i] & 0xffffff;
		}
		PixelUtils.setPixels(bi, p);
	}

	public String toString() {
		// Alpha is masked off, so this is plain hex RGB, which fromString reads back.
		return super.toString() + " color=" + Integer.toHexString(color.getRGB() & 0xffffff) + " tolerance=" + tolerance;
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		if (t.get("color") != null)
			color = new Color(Integer.parseInt((String) t.get("color"), 16));
		tolerance = PixelUtils.getFloat(t, "tolerance", tolerance);
	}

	public Object clone() throws CloneNotSupportedException {
		return new Chromakey(color, tolerance);
	}
}
