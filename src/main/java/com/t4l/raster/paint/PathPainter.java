package com.t4l.raster.paint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * Paints strokes by stamping a brush image, centred, at even steps along a line or a path.
 */
public class PathPainter {

	/** The stamping step used for whole paths, as a fraction of the brush size. */
	public static final double PATH_SPACING = 0.1;

	/**
	 * Unseeded and shared, so the scatter differs from one stroke to the next.
	 */
	static Random random = new Random();

	/** Stamps the brush along the path (curves are flattened), starting at each subpath's start. */
	public static Rectangle2D paint(Graphics2D g, Shape path, BufferedImage brush, Paint paint) {
		Rectangle2D bounds = null;
		// With flatness 0.5 curves become line segments, so only move, line and close segments
		// need handling.
		PathIterator i = path.getPathIterator(null, 0.5);
		double[] c = new double[6];
		double startX = 0, startY = 0, lastX = 0, lastY = 0;
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			Rectangle2D r = null;
			if (type == PathIterator.SEG_MOVETO) {
				startX = lastX = c[0];
				startY = lastY = c[1];
				// A move stamps its point once, so a path of just a move still leaves a dot. The
				// segments after it skip their first point.
				r = drawSegment(g, brush, lastX, lastY, lastX, lastY, paint, PATH_SPACING, false, false, true);
			} else if (type == PathIterator.SEG_LINETO) {
				r = drawSegment(g, brush, lastX, lastY, c[0], c[1], paint, PATH_SPACING, false, false, false);
				lastX = c[0];
				lastY = c[1];
			} else if (type == PathIterator.SEG_CLOSE) {
				r = drawSegment(g, brush, lastX, lastY, startX, startY, paint, PATH_SPACING, false, false, false);
				lastX = startX;
				lastY = startY;
			}
			if (r != null) {
				if (bounds == null)
					bounds = r;
				else
					bounds.add(r);
			}
			i.next();
		}
		// Null for a path with no segments.
		return bounds;
	}

	/** Stamps from (x1,y1), that point included, to (x2,y2); see the full form. */
	public static Rectangle2D drawSegment(Graphics2D g, BufferedImage brush, double x1, double y1, double x2, double y2,
			Paint color, double spacing) {
		return drawSegment(g, brush, x1, y1, x2, y2, color, spacing, false, false, true);
	}

	/** Stamps from (x1,y1), that point included, to (x2,y2); see the full form. */
	public static Rectangle2D drawSegment(Graphics2D g, BufferedImage brush, double x1, double y1, double x2, double y2,
			Paint color, double spacing, boolean rotate, boolean scatter) {
		return drawSegment(g, brush, x1, y1, x2, y2, color, spacing, rotate, scatter, true);
	}

	/**
	 * Stamps the brush centred at every step of spacing x the brush's smaller side (at least one
	 * pixel) from (x1,y1) toward (x2,y2), and at (x2,y2) itself.
	 *
	 * @param color if a Color, each stamp is the brush's alpha in that color; else the brush
	 *            image as it is.
	 * @param rotate turns each stamp to the direction of the segment.
	 * @param scatter turns each stamp by a random angle and moves it up to half the brush size off
	 *            the line, for a splattered look.
	 * @param stampFirst stamps (x1,y1) too; leave it out when that point ended the last segment.
	 * @return the area painted, in g's user space.
	 */
	public static Rectangle2D drawSegment(Graphics2D g, BufferedImage brush, double x1, double y1, double x2,
			double y2, Paint color, double spacing, boolean rotate, boolean scatter, boolean stampFirst) {
		// The brush is tinted once per segment, not once per stamp.
		BufferedImage stamp = (color instanceof Color) ? tint(brush, (Color) color) : brush;
		int bw = stamp.getWidth(), bh = stamp.getHeight();
		// At least 1 pixel: a 20 pixel brush at spacing 0.1 steps every 2 pixels.
		double step = Math.max(1, spacing * Math.min(bw, bh));
		double dx = x2 - x1, dy = y2 - y1;
		double distance = Math.sqrt(dx * dx + dy * dy);
		double angle = Math.atan2(dy, dx);
		// The bounds start as an empty box at the end point and grow with each stamp.
		Rectangle2D bounds = new Rectangle2D.Double(x2, y2, 0, 0);
		if (distance == 0) {
			stampAt(g, stamp, x2, y2, rotate ? angle : 0, scatter, bounds);
			return bounds;
		}
		// When the first point is left out, stamping starts one step along.
		double t = stampFirst ? 0 : step;
		for (; t < distance; t += step)
			stampAt(g, stamp, x1 + dx * t / distance, y1 + dy * t / distance, rotate ? angle : 0, scatter, bounds);
		// The end point is always stamped, so the last gap can be shorter than a step.
		stampAt(g, stamp, x2, y2, rotate ? angle : 0, scatter, bounds);
		return bounds;
	}

	static void stampAt(Graphics2D g, BufferedImage stamp, double x, double y, double angle, boolean scatter,
			Rectangle2D bounds) {
		int bw = stamp.getWidth(), bh = stamp.getHeight();
		if (scatter) {
			// The offset is up to half the brush's shorter side.
			double r = random.nextDouble() * Math.min(bw, bh) / 2;
			double a = random.nextDouble() * Math.PI * 2;
			x += r * Math.cos(a);
			y += r * Math.sin(a);
			angle += random.nextDouble() * Math.PI * 2;
		}
		AffineTransform t = AffineTransform.getTranslateInstance(x, y);
		if (angle != 0)
			t.rotate(angle);
		// Moving by half the stamp after the rotation turns it about its centre.
		t.translate(-bw / 2.0, -bh / 2.0);
		g.drawImage(stamp, t, null);
		// The bounds take the box around the turned stamp.
		bounds.add(t.createTransformedShape(new Rectangle2D.Double(0, 0, bw, bh)).getBounds2D());
	}

	/** The brush's alpha in the given color. */
	static BufferedImage tint(BufferedImage brush, Color c) {
		int w = brush.getWidth(), h = brush.getHeight();
		int[] p = brush.getRGB(0, 0, w, h, null, 0, w);
		int rgb = c.getRGB() & 0xffffff;
		int ca = c.getAlpha();
		for (int i = 0; i < p.length; i++)
			p[i] = (((p[i] >>> 24) * ca / 255) << 24) | rgb;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, w, h, p, 0, w);
		return bi;
	}
}
