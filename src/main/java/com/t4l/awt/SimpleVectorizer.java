package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.Vector;

/**
 * Turns a freehand mouse trail into a smooth curve: the trail is thinned to the points that
 * matter (those more than a tolerance away from the straight line between their neighbours), and
 * a smooth curve is laid through them.
 */
public class SimpleVectorizer implements Vectorizer, Serializable {
	private static final long serialVersionUID = 1L;

	/** How far, in user space, the curve may stray from the trail. */
	float tolerance = 1.5f;

	/**
	 * Holds Point2D.Float objects, in drawing order.
	 */
	Vector points = new Vector();

	public void addPoint(float x, float y) {
		points.add(new Point2D.Float(x, y));
	}

	/** The time is not needed: the curve follows the trail's shape only. */
	public void addPoint(float x, float y, long when) {
		addPoint(x, y);
	}

	/**
	 * The time is ignored. The index must be that of a point already added.
	 */
	public void setPoint(int index, float x, float y, long when) {
		((Point2D) points.get(index)).setLocation(x, y);
	}

	public void removePoint() {
		if (points.size() > 0)
			points.remove(points.size() - 1);
	}

	public Point2D getPoint(int index) {
		// A copy is returned, so callers cannot move the stored points.
		return (Point2D) ((Point2D) points.get(index)).clone();
	}

	public int size() {
		return points.size();
	}

	public Shape getUnvectorizedShape() {
		GeneralPath p = new GeneralPath();
		for (int i = 0; i < points.size(); i++) {
			Point2D pt = (Point2D) points.get(i);
			if (i == 0)
				p.moveTo((float) pt.getX(), (float) pt.getY());
			else
				p.lineTo((float) pt.getX(), (float) pt.getY());
		}
		return p;
	}

	public Shape getShape() {
		int n = points.size();
		// With fewer than 3 points there is nothing to thin, and the trail is returned as straight
		// lines.
		if (n < 3)
			return getUnvectorizedShape();
		boolean[] keep = new boolean[n];
		// Both ends are always kept. simplify only adds the points between them.
		keep[0] = keep[n - 1] = true;
		simplify(0, n - 1, keep);
		Vector kept = new Vector();
		for (int i = 0; i < n; i++) {
			if (keep[i])
				kept.add(points.get(i));
		}
		// a Catmull-Rom spline through the kept points, as cubic curves
		GeneralPath p = new GeneralPath();
		Point2D p0 = (Point2D) kept.get(0);
		p.moveTo((float) p0.getX(), (float) p0.getY());
		for (int i = 0; i < kept.size() - 1; i++) {
			// At the ends, the missing neighbour is the end point itself. Each control point is b
			// + (c - a) / 6: with a=(0,0), b=(1,0) and c=(2,0), the first control point is at
			// (1.333, 0).
			Point2D a = (Point2D) kept.get(Math.max(0, i - 1));
			Point2D b = (Point2D) kept.get(i);
			Point2D c = (Point2D) kept.get(i + 1);
			Point2D d = (Point2D) kept.get(Math.min(kept.size() - 1, i + 2));
			p.curveTo((float) (b.getX() + (c.getX() - a.getX()) / 6), (float) (b.getY() + (c.getY() - a.getY()) / 6),
					(float) (c.getX() - (d.getX() - b.getX()) / 6), (float) (c.getY() - (d.getY() - b.getY()) / 6),
					(float) c.getX(), (float) c.getY());
		}
		return p;
	}

	/** Marks the points between first and last that lie farther than the tolerance from the chord. */
	private void simplify(int first, int last, boolean[] keep) {
		// With no point strictly between first and last, nothing is left to test.
		if (last - first < 2)
			return;
		Point2D a = (Point2D) points.get(first);
		Point2D b = (Point2D) points.get(last);
		double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
		double len = Math.sqrt(dx * dx + dy * dy);
		int farthest = -1;
		// A point must be farther than the tolerance, not equal to it, to be kept.
		double max = tolerance;
		for (int i = first + 1; i < last; i++) {
			Point2D p = (Point2D) points.get(i);
			// The distance to the chord is the cross product divided by the chord length. If the
			// chord has zero length, as when the trail ends where it began, the distance to the
			// end point is used instead.
			double d = len == 0 ? p.distance(a)
					: Math.abs((p.getX() - a.getX()) * dy - (p.getY() - a.getY()) * dx) / len;
			if (d > max) {
				max = d;
				farthest = i;
			}
		}
		if (farthest != -1) {
			keep[farthest] = true;
			// The farthest point splits the run, and each half is thinned on its own.
			simplify(first, farthest, keep);
			simplify(farthest, last, keep);
		}
	}
}
