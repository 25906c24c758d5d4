package com.t4l.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Static helpers to build and inspect AffineTransforms.
 */
public class AffineTransformUtils {
	private static final double EPSILON = 0.000001;

	/**
	 * The transform that maps the three points a1, a2, a3 onto b1, b2, b3 (a1 to b1, and so on).
	 * The first three points must not lie on one line.
	 */
	public static AffineTransform createTransform(Point2D a1, Point2D a2, Point2D a3,
			Point2D b1, Point2D b2, Point2D b3) {
		// src maps the unit vectors onto the triangle a, dst onto the triangle b.
		AffineTransform src = new AffineTransform(
				a2.getX() - a1.getX(), a2.getY() - a1.getY(),
				a3.getX() - a1.getX(), a3.getY() - a1.getY(),
				a1.getX(), a1.getY());
		AffineTransform dst = new AffineTransform(
				b2.getX() - b1.getX(), b2.getY() - b1.getY(),
				b3.getX() - b1.getX(), b3.getY() - b1.getY(),
				b1.getX(), b1.getY());
		try {
			// src maps (0,0) to a1, so its inverse takes a1 to (0,0); dst then takes (0,0) to b1.
			// The same holds for a2 with (1,0) and a3 with (0,1).
			dst.concatenate(src.createInverse());
		} catch (NoninvertibleTransformException e) {
			throw new IllegalArgumentException("The source points lie on one line.");
		}
		return dst;
	}

	/**
	 * The transform that scales and moves the rectangle src onto dst.
	 */
	public static AffineTransform createTransform(Rectangle2D src, Rectangle2D dst) {
		// A zero-size source keeps a scale of 1 instead of dividing by zero, so that axis is only
		// moved.
		double sx = src.getWidth() == 0 ? 1 : dst.getWidth() / src.getWidth();
		double sy = src.getHeight() == 0 ? 1 : dst.getHeight() / src.getHeight();
		AffineTransform t = new AffineTransform();
		// Points go through these steps in reverse order: move the source corner to the origin,
		// scale, then move to the destination. For example, src (10,10,20,20) and dst (0,0,40,40)
		// send (10,10) to (0,0) and (30,30) to (40,40).
		t.translate(dst.getX(), dst.getY());
		t.scale(sx, sy);
		t.translate(-src.getX(), -src.getY());
		return t;
	}

	/**
	 * The bounds of the rectangle r after the transform t.
	 */
	public static Rectangle2D transform(AffineTransform t, Rectangle2D r) {
		// All four corners are mapped, because after a turn any corner can be the extreme one.
		double[] p = new double[] {
				r.getMinX(), r.getMinY(), r.getMaxX(), r.getMinY(),
				r.getMaxX(), r.getMaxY(), r.getMinX(), r.getMaxY() };
		t.transform(p, 0, p, 0, 4);
		// The bounds start as a zero-size box at the first corner and grow, so an empty rectangle
		// yields a point.
		Rectangle2D out = new Rectangle2D.Double(p[0], p[1], 0, 0);
		for (int i = 2; i < 8; i += 2) {
			out.add(p[i], p[i + 1]);
		}
		return out;
	}

	/**
	 * The angle, in radians, that t turns the x axis through.
	 */
	public static double getRotationAngle(AffineTransform t) {
		// For example, a quarter turn has shearY 1 and scaleX 0, giving pi/2. Uniform scaling
		// leaves the angle unchanged.
		return Math.atan2(t.getShearY(), t.getScaleX());
	}

	/**
	 * True if t only moves, without scaling, turning or skewing.
	 */
	public static boolean isTranslation(AffineTransform t) {
		// EPSILON absorbs rounding left by earlier concatenations.
		return Math.abs(t.getScaleX() - 1) < EPSILON && Math.abs(t.getScaleY() - 1) < EPSILON
				&& Math.abs(t.getShearX()) < EPSILON && Math.abs(t.getShearY()) < EPSILON;
	}

	/**
	 * True if t turns or skews, so that a rectangle no longer maps onto an upright rectangle.
	 * Flips and scales alone do not count.
	 */
	public static boolean isRotatedOrSkewed(AffineTransform t) {
		return Math.abs(t.getShearX()) > EPSILON || Math.abs(t.getShearY()) > EPSILON;
	}
}
