package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * A plain line with round ends and joins that ends in an arrow head: at the end of the path, at
 * both ends, or at neither.
 */
public class ArrowStroke extends BasicStroke {
	public static final int ARROW_NONE = 0;
	/** An arrow head at the end of the path, pointing on along its last direction. */
	public static final int ARROW_END = 1;
	/** Arrow heads at the start and at the end. */
	public static final int ARROW_BOTH = 2;

	int arrowType;

	public ArrowStroke(float width, int arrowType) {
		this(width, CAP_ROUND, JOIN_ROUND, arrowType);
	}

	/** A line with the given caps and joins (BasicStroke's constants) and arrows. */
	public ArrowStroke(float width, int cap, int join, int arrowType) {
		// arrowType is not checked; any value other than ARROW_NONE gets at least the end arrow.
		super(width, cap, join);
		this.arrowType = arrowType;
	}

	public int getArrowType() {
		return arrowType;
	}

	public Shape createStrokedShape(Shape s) {
		Shape line = super.createStrokedShape(s);
		if (arrowType == ARROW_NONE)
			return line;
		// the points of the path, with curves flattened
		double[] pts = new double[16];
		int n = 0;
		// Curves are flattened to within .25, so the end direction is that of the last short
		// chord.
		PathIterator i = s.getPathIterator(null, .25);
		double[] c = new double[6];
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			// SEG_CLOSE carries no coordinates, so it adds no point.
			if (type != PathIterator.SEG_CLOSE) {
				// The buffer doubles whenever the next pair would not fit.
				if (n + 2 > pts.length) {
					double[] p2 = new double[pts.length * 2];
					System.arraycopy(pts, 0, p2, 0, n);
					pts = p2;
				}
				pts[n++] = c[0];
				pts[n++] = c[1];
			}
			i.next();
		}
		int count = n / 2;
		// A single point has no direction to aim a head along.
		if (count < 2)
			return line;
		Area a = new Area(line);
		// A step of -1 walks back from the last point to find where the line comes from.
		addHead(a, pts, count - 1, -1);
		if (arrowType == ARROW_BOTH)
			addHead(a, pts, 0, 1);
		return a;
	}

	/**
	 * Adds the head at point index tipIndex, aimed away from the nearest different point found
	 * stepping through the points by step.
	 */
	private void addHead(Area a, double[] pts, int tipIndex, int step) {
		double tx = pts[2 * tipIndex], ty = pts[2 * tipIndex + 1];
		int j = tipIndex + step;
		// Points equal to the tip are skipped, so a zero-length last segment does not leave the
		// head without a direction.
		while (j >= 0 && 2 * j < pts.length && pts[2 * j] == tx && pts[2 * j + 1] == ty)
			j += step;
		if (j < 0 || 2 * j + 1 >= pts.length)
			return;
		double dx = tx - pts[2 * j], dy = ty - pts[2 * j + 1];
		double d = Math.sqrt(dx * dx + dy * dy);
		if (d == 0)
			return;
		dx /= d;
		dy /= d;
		float w = getLineWidth();
		// For example, width 2 gives a head 12 long and 12 wide at its base, with the tip 2 past
		// the end of the path.
		double length = 3 * w + 6;
		double half = length / 2;
		// the tip goes a little beyond the end so the line's rounded end stays inside the head
		double px = tx + dx * w, py = ty + dy * w;
		double bx = px - dx * length, by = py - dy * length;
		GeneralPath head = new GeneralPath();
		head.moveTo((float) px, (float) py);
		// (-dy, dx) is perpendicular to the direction, so the two base corners lie half a base
		// width to either side.
		head.lineTo((float) (bx - dy * half), (float) (by + dx * half));
		head.lineTo((float) (bx + dy * half), (float) (by - dx * half));
		head.closePath();
		a.add(new Area(head));
	}

	public boolean equals(Object obj) {
		// super.equals compares width, caps and joins; the arrow type must match as well.
		return super.equals(obj) && obj instanceof ArrowStroke && ((ArrowStroke) obj).arrowType == arrowType;
	}

	public int hashCode() {
		return super.hashCode() * 31 + arrowType;
	}
}
