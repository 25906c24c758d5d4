package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.Vector;

/**
 * Collects the corners of a polygon, clicked one by one, and joins them with straight lines or,
 * with a roundness above zero, with rounded corners.
 */
public class PolygonVectorizer implements Vectorizer, Serializable {
	private static final long serialVersionUID = 1L;

	Vector points = new Vector();
	float roundness;

	/**
	 * @param roundness 0 for sharp corners; up to 1, how much of each side next to a corner is
	 *            given to rounding it.
	 */
	public PolygonVectorizer(float roundness) {
		this.roundness = Math.max(0, Math.min(1, roundness));
	}

	public void addPoint(float x, float y) {
		points.add(new Point2D.Float(x, y));
	}

	public void addPoint(float x, float y, long when) {
		addPoint(x, y);
	}

	public void setPoint(int index, float x, float y, long when) {
		((Point2D) points.get(index)).setLocation(x, y);
	}

	public void removePoint() {
		if (points.size() > 0)
			points.remove(points.size() - 1);
	}

	public Point2D getPoint(int index) {
		return (Point2D) ((Point2D) points.get(index)).clone();
	}

	public int size() {
		return points.size();
	}

	/** Takes the corners of the shape's first outline (curves flattened). */
	public void setShape(Shape s) {
		points.clear();
		PathIterator i = s.getPathIterator(null, .5);
		double[] c = new double[6];
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO && points.size() > 0)
				break;
			if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO)
				addPoint((float) c[0], (float) c[1]);
			i.next();
		}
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
		if (roundness == 0 || points.size() < 3)
			return getUnvectorizedShape();
		GeneralPath p = new GeneralPath();
		Point2D first = (Point2D) points.get(0);
		p.moveTo((float) first.getX(), (float) first.getY());
		for (int i = 1; i < points.size() - 1; i++) {
			Point2D prev = (Point2D) points.get(i - 1);
			Point2D corner = (Point2D) points.get(i);
			Point2D next = (Point2D) points.get(i + 1);
			float f = roundness / 2;
			// cut the corner: a curve from partway along one side to partway along the next
			p.lineTo((float) (corner.getX() + (prev.getX() - corner.getX()) * f),
					(float) (corner.getY() + (prev.getY() - corner.getY()) * f));
			p.quadTo((float) corner.getX(), (float) corner.getY(),
					(float) (corner.getX() + (next.getX() - corner.getX()) * f),
					(float) (corner.getY() + (next.getY() - corner.getY()) * f));
		}
		Point2D last = (Point2D) points.get(points.size() - 1);
		p.lineTo((float) last.getX(), (float) last.getY());
		return p;
	}
}
