/*
 * Paints a sweep of colour around a centre point. getRGB blends each pair of neighbouring colours
 * around the turn, and createContext builds a table of 1024 of those colours. Each pixel's centre
 * is then mapped back to user space, and its angle from the centre, measured from the direction
 * point, picks a table entry. The constructor and getters copy the points and the array, so
 * callers cannot change a paint's state through them.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.Serializable;

/**
 * A gradient that sweeps around a centre point: the colours are spread evenly around the full
 * turn, starting in the direction of the second point and blending from the last colour back to
 * the first.
 */
public class AngularGradientPaint implements Paint, Serializable {
	private static final long serialVersionUID = 1L;
	private static final int STEPS = 1024;

	Point2D center;
	Point2D direction;
	Color[] colors;

	public AngularGradientPaint(Point2D center, Point2D direction, Color[] colors) {
		this.center = new Point2D.Double(center.getX(), center.getY());
		this.direction = new Point2D.Double(direction.getX(), direction.getY());
		this.colors = (Color[]) colors.clone();
	}

	public Point2D getCenter() {
		return (Point2D) center.clone();
	}

	/** The point whose direction from the centre the first colour lies in. */
	public Point2D getDirection() {
		return (Point2D) direction.clone();
	}

	public Color[] getColors() {
		return (Color[]) colors.clone();
	}

	/** The colour at a fraction (0 to 1) of the turn. */
	int getRGB(double f) {
		// Example: with 4 colours and f = 0.3, pos is 1.2, so i = 1, t = 0.2, and the result is
		// 20% of the way from colours[1] to colours[2].
		double pos = f * colors.length;
		int i = (int) Math.floor(pos);
		double t = pos - i;
		// The double modulo keeps the index in range for negative i and wraps i + 1 past the last
		// colour back to colours[0].
		Color a = colors[((i % colors.length) + colors.length) % colors.length];
		Color b = colors[(((i + 1) % colors.length) + colors.length) % colors.length];
		int alpha = (int) (a.getAlpha() + t * (b.getAlpha() - a.getAlpha()) + .5);
		int red = (int) (a.getRed() + t * (b.getRed() - a.getRed()) + .5);
		int green = (int) (a.getGreen() + t * (b.getGreen() - a.getGreen()) + .5);
		int blue = (int) (a.getBlue() + t * (b.getBlue() - a.getBlue()) + .5);
		// This packs the channels as ARGB, the layout the DirectColorModel masks in createContext
		// expect.
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		AffineTransform inverse;
		try {
			inverse = xform.createInverse();
		} catch (NoninvertibleTransformException e) {
			// If the transform cannot be inverted, device pixels are treated as user coordinates.
			inverse = new AffineTransform();
		}
		final AffineTransform deviceToUser = inverse;
		final int[] table = new int[STEPS];
		for (int i = 0; i < STEPS; i++)
			table[i] = getRGB(((double) i) / STEPS);
		// This angle becomes fraction 0 of the table, so the first colour lies toward the
		// direction point.
		final double startAngle = Math.atan2(direction.getY() - center.getY(), direction.getX() - center.getX());
		final double cx = center.getX();
		final double cy = center.getY();
		final ColorModel model = new DirectColorModel(32, 0xff0000, 0xff00, 0xff, 0xff000000);
		return new PaintContext() {
			public void dispose() {
			}

			public ColorModel getColorModel() {
				return model;
			}

			public Raster getRaster(int x, int y, int w, int h) {
				WritableRaster raster = model.createCompatibleWritableRaster(w, h);
				int[] data = new int[w * h];
				double[] p = new double[2];
				for (int j = 0; j < h; j++) {
					for (int i = 0; i < w; i++) {
						// Each pixel is sampled at its centre.
						p[0] = x + i + .5;
						p[1] = y + j + .5;
						deviceToUser.transform(p, 0, p, 0, 1);
						double a = Math.atan2(p[1] - cy, p[0] - cx) - startAngle;
						double f = a / (2 * Math.PI);
						// Wrapping into [0, 1): an angle of -π/2 gives f = -0.25, which becomes
						// 0.75.
						f = f - Math.floor(f);
						// The clamp covers f rounding up to exactly 1.
						data[j * w + i] = table[Math.min(STEPS - 1, (int) (f * STEPS))];
					}
				}
				raster.setDataElements(0, 0, w, h, data);
				return raster;
			}
		};
	}

	public int getTransparency() {
		for (int i = 0; i < colors.length; i++) {
			// Any colour that is not fully opaque makes the whole paint translucent.
			if (colors[i].getAlpha() != 255)
				return TRANSLUCENT;
		}
		return OPAQUE;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof AngularGradientPaint))
			return false;
		AngularGradientPaint p = (AngularGradientPaint) obj;
		return center.equals(p.center) && direction.equals(p.direction)
				&& java.util.Arrays.equals(colors, p.colors);
	}

	public int hashCode() {
		// The hash leaves out direction, but paints that are equal still get equal hashes.
		return center.hashCode() ^ java.util.Arrays.hashCode(colors);
	}
}
