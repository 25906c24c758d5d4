package com.t4l.raster.paint;

import com.t4l.image.ImageUtilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Fills the area around a pixel whose colors are close to that pixel's (4-connected), with a
 * color, a tiled pattern, a gradient or any Paint. Closeness is the largest difference of one
 * ARGB channel over 255; a pixel counts as close when it is the seed's color or nearer than the
 * tolerance (0..1; at 1 every pixel counts). So at 0.5 opaque black stays out of an area of
 * see-through pixels, and a red stroke out of a green area.
 */
public class FloodFiller {

	public static final int FILL_TYPE_SOLID = 0;
	public static final int FILL_TYPE_PATTERN = 1;
	public static final int FILL_TYPE_GRADIENT = 2;

	public static final int GRADIENT_TYPE_LINEAR = 0;
	public static final int GRADIENT_TYPE_RADIAL = 1;
	public static final int GRADIENT_TYPE_ANGULAR = 2;

	int fillType = FILL_TYPE_SOLID;
	int gradientType = GRADIENT_TYPE_LINEAR;
	float tolerance = 0.5f;
	Color[] colors = new Color[] { Color.black };
	BufferedImage pattern;
	Paint paint;
	double angle = 0;
	float displacement = 1;

	public void setFillType(int type) {
		fillType = type;
		// This clears any paint from setFillPaint, so set the paint after the fill type.
		paint = null;
	}

	public void setFillType(int type, int gradientType) {
		setFillType(type);
		this.gradientType = gradientType;
	}

	public int getFillType() {
		return fillType;
	}

	public void setTolerance(float f) {
		// Not clamped; any value of 1 or more takes in every connected pixel.
		tolerance = f;
	}

	public float getTolerance() {
		return tolerance;
	}

	public void setFillColor(Color c) {
		colors = new Color[] { c };
	}

	/** The colors of a gradient, spread evenly from its start to its end. */
	public void setFillColor(Color[] c) {
		colors = c;
	}

	public Color[] getFillColor() {
		return colors;
	}

	public void setFillPattern(BufferedImage bi) {
		pattern = bi;
	}

	public void setFillPattern(File file) {
		pattern = ImageUtilities.createBufferedImage(file);
	}

	/** Fills with this paint (in image coordinates), whatever the fill type. */
	public void setFillPaint(Paint p) {
		paint = p;
	}

	/** The direction of a linear gradient, or the start of an angular one, in radians. */
	public void setAngle(double a) {
		angle = a;
	}

	public double getAngle() {
		return angle;
	}

	/**
	 * The length of a gradient as a fraction of the filled area's extent (a radial one: of half
	 * its diagonal).
	 */
	public void setDisplacement(float f) {
		displacement = f;
	}

	public float getDisplacement() {
		return displacement;
	}

	/**
	 * Marks the area: true for the pixels close enough to the seed and joined to it. Returns null
	 * if the seed lies outside the image; bounds gets the area's bounds.
	 */
	static boolean[] region(BufferedImage bi, int x, int y, float tolerance, Rectangle bounds) {
		int w = bi.getWidth(), h = bi.getHeight();
		if (x < 0 || y < 0 || x >= w || y >= h)
			return null;
		int[] p = bi.getRGB(0, 0, w, h, null, 0, w);
		int seed = p[y * w + x];
		double limit = tolerance * 255.0;
		double limit2 = limit * limit;
		boolean[] in = new boolean[w * h];
		boolean[] seen = new boolean[w * h];
		// Pixels are marked as seen when pushed, so each is pushed at most once and w * h slots
		// always suffice.
		int[] stack = new int[w * h];
		int top = 0;
		stack[top++] = y * w + x;
		seen[y * w + x] = true;
		int minX = x, maxX = x, minY = y, maxY = y;
		while (top > 0) {
			int i = stack[--top];
			// Both sides are squared. At tolerance 0.5 the limit is 127.5, so a channel difference
			// of 127 is in and 128 is out.
			if (p[i] != seed && distance2(p[i], seed) >= limit2 && tolerance < 1)
				continue;
			in[i] = true;
			int px = i % w, py = i / w;
			if (px < minX) minX = px;
			if (px > maxX) maxX = px;
			if (py < minY) minY = py;
			if (py > maxY) maxY = py;
			if (px > 0 && !seen[i - 1]) { seen[i - 1] = true; stack[top++] = i - 1; }
			if (px < w - 1 && !seen[i + 1]) { seen[i + 1] = true; stack[top++] = i + 1; }
			if (py > 0 && !seen[i - w]) { seen[i - w] = true; stack[top++] = i - w; }
			if (py < h - 1 && !seen[i + w]) { seen[i + w] = true; stack[top++] = i + w; }
		}
		// The bounds cover only the pixels taken in.
		bounds.setBounds(minX, minY, maxX - minX + 1, maxY - minY + 1);
		return in;
	}

	static double distance2(int a, int b) {
		double d = 0;
		// The shifts cover the blue, green, red and alpha channels in turn.
		for (int shift = 0; shift <= 24; shift += 8) {
			int v = ((a >>> shift) & 0xff) - ((b >>> shift) & 0xff);
			d = Math.max(d, v * v);
		}
		return d;
	}

	/**
	 * A mask the size of image: opaque black where the area around (x,y) lies, opaque white
	 * elsewhere. It comes from ImageUtilities.checkoutImage, so give it back with checkinImage.
	 */
	public BufferedImage makeMask(BufferedImage image, int x, int y, float tolerance) {
		int w = image.getWidth(), h = image.getHeight();
		BufferedImage mask = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// in is null when the seed is outside the image, and then the whole mask is white.
		boolean[] in = region(image, x, y, tolerance, new Rectangle());
		int[] p = new int[w * h];
		for (int i = 0; i < p.length; i++)
			p[i] = (in != null && in[i]) ? 0xff000000 : 0xffffffff;
		mask.setRGB(0, 0, w, h, p, 0, w);
		return mask;
	}

	/**
	 * Fills the area around (x,y) in bi, drawing the fill over it (so a see-through fill blends).
	 * @return the bounds of the filled area; empty if (x,y) is outside the image.
	 */
	public Rectangle fill(BufferedImage bi, int x, int y) {
		Rectangle r = new Rectangle();
		boolean[] in = region(bi, x, y, tolerance, r);
		if (in == null)
			return new Rectangle();
		int w = bi.getWidth();
		int[] fill = getFill(r);
		// Only the bounds rectangle is read. p and fill are indexed within r, while in is indexed
		// over the whole image.
		int[] p = bi.getRGB(r.x, r.y, r.width, r.height, null, 0, r.width);
		for (int yy = 0; yy < r.height; yy++) {
			for (int xx = 0; xx < r.width; xx++) {
				if (in[(r.y + yy) * w + r.x + xx]) {
					int i = yy * r.width + xx;
					p[i] = over(fill[i], p[i]);
				}
			}
		}
		bi.setRGB(r.x, r.y, r.width, r.height, p, 0, r.width);
		return r;
	}

	/** Source-over compositing of two non-premultiplied ARGB values. */
	static int over(int src, int dst) {
		int sa = src >>> 24, da = dst >>> 24;
		// An opaque source, or a see-through destination, gives the source unchanged.
		if (sa == 255 || da == 0)
			return src;
		if (sa == 0)
			return dst;
		// b is the destination's weight after the source has covered its share. Alpha 128 over 255
		// gives weights of about 0.5 each and an output alpha of 1.
		float a = sa / 255f, b = da / 255f * (1 - a);
		float oa = a + b;
		int v = Math.round(oa * 255) << 24;
		for (int shift = 0; shift <= 16; shift += 8) {
			// The values are not premultiplied, so the weighted sum is divided by the output
			// alpha.
			float c = (((src >> shift) & 0xff) * a + ((dst >> shift) & 0xff) * b) / oa;
			v |= Math.min(255, Math.round(c)) << shift;
		}
		return v;
	}

	/** The fill's pixels over the rectangle r of the image. */
	int[] getFill(Rectangle r) {
		Paint p = paint;
		// A set paint wins. A pattern is tiled from the image origin, so neighbouring fills line
		// up.
		if (p == null && fillType == FILL_TYPE_PATTERN && pattern != null)
			p = new TexturePaint(pattern, new java.awt.geom.Rectangle2D.Double(0, 0, pattern.getWidth(), pattern.getHeight()));
		// Anything but a gradient of two or more colors fills with the first color, or with black
		// if there is none.
		if (p == null && (fillType != FILL_TYPE_GRADIENT || colors.length < 2))
			p = colors.length > 0 && colors[0] != null ? colors[0] : Color.black;
		if (p != null) {
			BufferedImage bi = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			// The shift puts the paint in image coordinates, not in the area's.
			g.translate(-r.x, -r.y);
			g.setPaint(p);
			g.fill(r);
			g.dispose();
			return bi.getRGB(0, 0, r.width, r.height, null, 0, r.width);
		}
		int[] out = new int[r.width * r.height];
		double cx = r.x + r.width / 2.0, cy = r.y + r.height / 2.0;
		double dirX = Math.cos(angle), dirY = Math.sin(angle);
		// the extent of the area along the gradient's direction
		double extent = Math.abs(r.width * dirX) + Math.abs(r.height * dirY);
		double radius = Math.sqrt(r.width * r.width + r.height * r.height) / 2;
		// A displacement of 0 or less counts as 1.
		double d = displacement <= 0 ? 1 : displacement;
		for (int yy = 0; yy < r.height; yy++) {
			for (int xx = 0; xx < r.width; xx++) {
				double px = r.x + xx + 0.5 - cx, py = r.y + yy + 0.5 - cy;
				double t;
				if (gradientType == GRADIENT_TYPE_RADIAL) {
					// t reaches 1 at half the diagonal from the area's centre.
					t = Math.sqrt(px * px + py * py) / (radius * d);
				} else if (gradientType == GRADIENT_TYPE_ANGULAR) {
					double a = Math.atan2(py, px) - angle;
					// The angle is brought into 0..2 pi, so t covers 0..1 once around.
					a = a % (Math.PI * 2);
					if (a < 0)
						a += Math.PI * 2;
					t = a / (Math.PI * 2);
				} else {
					// Adding 0.5 puts the gradient's middle at the area's centre.
					t = (px * dirX + py * dirY) / (extent * d) + 0.5;
				}
				out[yy * r.width + xx] = colorAt(t);
			}
		}
		return out;
	}

	/** The gradient's color at t (0..1, clamped): colors spread evenly, mixed in between. */
	int colorAt(double t) {
		if (t < 0)
			t = 0;
		if (t > 1)
			t = 1;
		// Needs at least two colors, which getFill ensures. With three colors, t = 0.75 gives pos
		// 1.5: halfway between colors[1] and colors[2].
		double pos = t * (colors.length - 1);
		// At t = 1 the index is held at length - 2 and f becomes 1, giving the last color.
		int i = Math.min((int) pos, colors.length - 2);
		double f = pos - i;
		Color a = colors[i], b = colors[i + 1];
		int al = (int) Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * f);
		int re = (int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * f);
		int gr = (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * f);
		int bl = (int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * f);
		return (al << 24) | (re << 16) | (gr << 8) | bl;
	}
}
