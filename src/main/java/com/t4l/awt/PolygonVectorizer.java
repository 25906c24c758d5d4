package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * Collects the corners of a polygon, clicked one by one, and joins them with straight lines or,
 * with a roundness above zero, with rounded corners.
 */
public class PolygonVectorizer extends SimpleVectorizer {
	private static final long serialVersionUID = 1L;

	float roundness;

	/**
	 * @param roundness 0 for sharp corners; up to 1, how much of each side next to a corner is
	 *            given to rounding it.
	 */
	public PolygonVectorizer(float roundness) {
		// Clamped to 0..1, so f below is at most 0.5 and the two curves that share a side never
		// overlap.
		this.roundness = Math.max(0, Math.min(1, roundness));
	}

	/** Takes the corners of the shape's first outline (curves flattened). */
	public void setShape(Shape s) {
		points.clear();
		// Flatness 0.5 turns curves into lines; a move after the first point ends the read, so
		// later outlines are ignored.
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

	public Shape getShape() {
		// With fewer than three points there is no inner corner to round.
		if (roundness == 0 || points.size() < 3)
			return getUnvectorizedShape();
		GeneralPath p = new GeneralPath();
		Point2D first = (Point2D) points.get(0);
		p.moveTo((float) first.getX(), (float) first.getY());
		// Only inner points are rounded; the first and last stay sharp and the path is left open.
		for (int i = 1; i < points.size() - 1; i++) {
			Point2D prev = (Point2D) points.get(i - 1);
			Point2D corner = (Point2D) points.get(i);
			Point2D next = (Point2D) points.get(i + 1);
			// Roundness 0.5 gives f 0.25, so each curve starts a quarter of the way along the
			// side.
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
