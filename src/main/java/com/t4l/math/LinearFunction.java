package com.t4l.math;

import java.awt.geom.Point2D;

/**
 * Points along straight lines.
 */
public class LinearFunction {

	/**
	 * Returns the point at the given distance from p1 along the line from p1 through p2. A
	 * negative distance goes the other way. When p1 and p2 are the same point, p1 is returned.
	 */
	public static Point2D extrapolate(Point2D p1, Point2D p2, double distance) {
		double dx = p2.getX() - p1.getX();
		double dy = p2.getY() - p1.getY();
		double length = Math.sqrt(dx * dx + dy * dy);
		if (length == 0)
			return new Point2D.Double(p1.getX(), p1.getY());
		// For example, p1 (0,0), p2 (3,4) and distance 10 give length 5 and the point (6,8).
		return new Point2D.Double(p1.getX() + dx * distance / length, p1.getY() + dy * distance / length);
	}
}
