package com.t4l.raster.paint;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * A brush tip: its outline, and an image of it in a given paint. A soft tip fades toward its
 * edge; a 3D tip is shaded as if lit from the upper left.
 */
public abstract class AbstractBrush {

	String name;
	boolean softnessAllowed;
	boolean threeDAllowed;
	double spacing;
	float softness = 0;
	boolean threeD = false;

	/**
	 * @param spacing the distance between two stamps of a stroke, as a fraction of the tip's size.
	 */
	protected AbstractBrush(String name, boolean hasSoftness, boolean has3D, double spacing) {
		this.name = name;
		this.softnessAllowed = hasSoftness;
		this.threeDAllowed = has3D;
		this.spacing = spacing;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	/** The shapes of the tip, fitted into a size x size square at the origin. */
	protected abstract Shape[] getShapes(float size);

	public boolean hasSoftness() {
		return softnessAllowed;
	}

	/** 0 is a hard edge, 1 fades from the centre out. */
	public void setSoftness(float f) {
		// Values outside 0..1 are clamped; for example, 1.5 becomes 1.
		softness = Math.max(0, Math.min(1, f));
	}

	public boolean has3D() {
		return threeDAllowed;
	}

	public void set3D(boolean b) {
		// 3D stays off for a brush that does not allow it, whatever is asked.
		threeD = b && threeDAllowed;
	}

	public boolean get3D() {
		return threeD;
	}

	/** The distance between stamps as a fraction of the tip size. */
	public double calculateSpacing() {
		return spacing;
	}

	/** The tip's outline in a 100 x 100 square. */
	public Shape getOutline() {
		// Element 0 is the main outline even when a tip has several shapes.
		return getShapes(100)[0];
	}

	public Shape getOutline(AffineTransform t) {
		return t.createTransformedShape(getOutline());
	}

	/**
	 * Paints the tip into dest, which it fills (the tip is as big as dest's shorter side, centred);
	 * whatever dest held is cleared. The tip's pixels take their color from paint and their alpha
	 * from the tip's coverage (times the paint's own alpha).
	 */
	public void getImage(BufferedImage dest, Paint paint) {
		int w = dest.getWidth(), h = dest.getHeight();
		// The tip is as big as the shorter side: a 40 x 30 image gets a 30 pixel tip, centred.
		float size = Math.min(w, h);
		float[] mask = getMask(w, h, size);

		BufferedImage fill = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = fill.createGraphics();
		g.setPaint(paint == null ? Color.black : paint);
		g.fillRect(0, 0, w, h);
		g.dispose();
		// The paint is read back per pixel, so gradients and textures vary across the tip.
		int[] colors = fill.getRGB(0, 0, w, h, null, 0, w);

		float[] light = null;
		if (threeD)
			light = getLight(mask, w, h, size);

		int[] out = new int[w * h];
		for (int i = 0; i < out.length; i++) {
			int c = colors[i];
			// Alpha is the paint's alpha times the coverage: 255 at coverage 0.5 gives 128.
			int a = Math.round((c >>> 24) * mask[i]);
			// Skipped pixels stay 0 in out, which is how dest gets cleared outside the tip.
			if (a <= 0)
				continue;
			int r = (c >> 16) & 0xff, gg = (c >> 8) & 0xff, b = c & 0xff;
			if (light != null) {
				float f = light[i];
				if (f > 0) {
					// Light mixes toward white: r = 100 at f = 0.5 becomes 178.
					r += Math.round((255 - r) * f);
					gg += Math.round((255 - gg) * f);
					b += Math.round((255 - b) * f);
				} else {
					// Shade scales toward black: r = 100 at f = -0.5 becomes 50.
					r = Math.round(r * (1 + f));
					gg = Math.round(gg * (1 + f));
					b = Math.round(b * (1 + f));
				}
			}
			out[i] = (Math.min(255, a) << 24) | (clamp(r) << 16) | (clamp(gg) << 8) | clamp(b);
		}
		dest.setRGB(0, 0, w, h, out, 0, w);
	}

	static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	/**
	 * The coverage (0..1) of each pixel. A soft tip is drawn smaller and then blurred, so that it
	 * still ends inside its square.
	 */
	float[] getMask(int w, int h, float size) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setComposite(AlphaComposite.Src);
		// The tip shrinks by as much as the blur spreads. For example, size 40 at softness 0.5
		// gives a blur of 5 and a 30 pixel tip, centred 5 pixels in from each side.
		int blur = Math.round(softness * size / 4);
		float scale = 1 - softness / 2;
		g.translate((w - size * scale) / 2.0, (h - size * scale) / 2.0);
		g.setColor(Color.white);
		Shape[] shapes = getShapes(size * scale);
		// With several shapes, element 0 is only the outline and is not filled; only the others
		// are.
		for (int i = shapes.length > 1 ? 1 : 0; i < shapes.length; i++)
			g.fill(shapes[i]);
		g.dispose();
		int[] p = bi.getRGB(0, 0, w, h, null, 0, w);
		float[] mask = new float[w * h];
		for (int i = 0; i < mask.length; i++)
			mask[i] = (p[i] >>> 24) / 255f;
		if (blur > 0)
			mask = blur(blur(mask, w, h, blur, true), w, h, blur, false);
		return mask;
	}

	/** A box average of radius r along rows or columns. */
	static float[] blur(float[] src, int w, int h, int r, boolean rows) {
		float[] dst = new float[src.length];
		int len = rows ? w : h, lines = rows ? h : w;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < len; i++) {
				float sum = 0;
				// Samples past the edge count as 0 but the divisor stays 2r + 1, so coverage fades
				// toward the border.
				for (int k = i - r; k <= i + r; k++) {
					if (k >= 0 && k < len)
						sum += rows ? src[line * w + k] : src[k * w + line];
				}
				float v = sum / (2 * r + 1);
				if (rows)
					dst[line * w + i] = v;
				else
					dst[i * w + line] = v;
			}
		}
		return dst;
	}

	/**
	 * How much each pixel is lit (-1 dark .. 1 light): the slope of a rounded height (the blurred
	 * coverage) toward the upper left.
	 */
	float[] getLight(float[] mask, int w, int h, float size) {
		// The rounding radius is an eighth of the tip, at least 1 pixel.
		int r = Math.max(1, Math.round(size / 8));
		float[] height = blur(blur(mask, w, h, r, true), w, h, r, false);
		float[] light = new float[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// The upper-left neighbour, clamped at the image border.
				float a = height[Math.max(0, y - 1) * w + Math.max(0, x - 1)];
				float b = height[Math.min(h - 1, y + 1) * w + Math.min(w - 1, x + 1)];
				// The height rising toward the lower right means the surface faces the upper left,
				// so it is lit. The slope is scaled by r * 1.5 and clamped to -1..1.
				light[y * w + x] = Math.max(-1, Math.min(1, (b - a) * r * 1.5f));
			}
		}
		return light;
	}
}
