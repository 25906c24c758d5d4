/*
 * Keeps a closed polygon as an ordered list of real-valued vertices, stored by a subclass, and
 * answers every Shape query by building a fresh even-odd GeneralPath from those vertices. append
 * turns another shape's outline into vertices through addPoint, and toPath joins the vertices in
 * order and closes the outline. Float holds the vertices in two parallel float arrays that grow as
 * points are added.
 */
package com.t4l.awt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A closed polygon with real-valued vertices.
 */
public abstract class Polygon2D implements Shape, Serializable {
	private static final long serialVersionUID = 1L;

	public abstract int getPointCount();

	public abstract Point2D getPoint(int index);

	public abstract void addPoint(double x, double y);

	/** Adds the vertices of the shape, its curves flattened, in path order. */
	public void append(Shape s) {
		// A flatness of 0.1 makes the iterator return curves as straight segments, so only move,
		// line and close segments reach the loop.
		PathIterator i = s.getPathIterator(null, .1);
		double[] c = new double[6];
		// Remembers where the current outline began. A rectangle from (0,0) that ends with
		// lineTo(0,0) gives four vertices, not five. Later outlines are appended to the same
		// vertex list.
		double startX = 0, startY = 0;
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				startX = c[0];
				startY = c[1];
				addPoint(c[0], c[1]);
			} else if (type == PathIterator.SEG_LINETO && (c[0] != startX || c[1] != startY)) {
				// a line back to the start only closes the outline
				addPoint(c[0], c[1]);
			}
			i.next();
		}
	}

	GeneralPath toPath() {
		// Even-odd winding leaves the overlaps of a self-crossing outline unfilled.
		GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		int n = getPointCount();
		for (int i = 0; i < n; i++) {
			Point2D pt = getPoint(i);
			if (i == 0)
				p.moveTo((float) pt.getX(), (float) pt.getY());
			else
				p.lineTo((float) pt.getX(), (float) pt.getY());
		}
		// With no vertices the path stays empty, and closePath is only called after a moveTo.
		if (n > 0)
			p.closePath();
		return p;
	}

	public boolean contains(double x, double y) {
		return toPath().contains(x, y);
	}

	public boolean contains(double x, double y, double w, double h) {
		return toPath().contains(x, y, w, h);
	}

	public boolean contains(Point2D p) {
		return toPath().contains(p);
	}

	public boolean contains(Rectangle2D r) {
		return toPath().contains(r);
	}

	public Rectangle getBounds() {
		return toPath().getBounds();
	}

	public Rectangle2D getBounds2D() {
		return toPath().getBounds2D();
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return toPath().getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return toPath().getPathIterator(at, flatness);
	}

	public boolean intersects(double x, double y, double w, double h) {
		return toPath().intersects(x, y, w, h);
	}

	public boolean intersects(Rectangle2D r) {
		return toPath().intersects(r);
	}

	/** A polygon with float coordinates. */
	public static class Float extends Polygon2D {
		private static final long serialVersionUID = 1L;

		float[] xs = new float[4];
		float[] ys = new float[4];
		int count = 0;

		public Float() {
		}

		public int getPointCount() {
			return count;
		}

		public Point2D getPoint(int index) {
			// Checked against count rather than the array length, because the arrays keep spare
			// slots past the last vertex.
			if (index < 0 || index >= count)
				throw new IndexOutOfBoundsException("No point " + index + " in a polygon of " + count);
			return new Point2D.Float(xs[index], ys[index]);
		}

		public void addPoint(double x, double y) {
			// Capacity doubles when full, going 4, 8, 16 and so on. The starting size of 4 keeps
			// the doubled size above zero.
			if (count == xs.length) {
				float[] nx = new float[count * 2];
				float[] ny = new float[count * 2];
				System.arraycopy(xs, 0, nx, 0, count);
				System.arraycopy(ys, 0, ny, 0, count);
				xs = nx;
				ys = ny;
			}
			// Doubles are narrowed to float here, so precision beyond float is lost.
			xs[count] = (float) x;
			ys[count] = (float) y;
			count++;
		}
	}
}
