package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * A line drawn with a flat pen nib held at a fixed angle: the nib, width long, is swept along the
 * path, so the line is widest where it runs across the nib and thinnest where it runs along it.
 */
public class CalligraphyStroke extends StyledStroke {
	private static final long serialVersionUID = 1L;

	/** The angle of the nib, in degrees counter-clockwise from the x axis (y pointing down). */
	float angle;

	public CalligraphyStroke(float width, float angleDegrees) {
		super(width);
		this.angle = angleDegrees;
	}

	public float getAngle() {
		return angle;
	}

	public Shape createStrokedShape(Shape s) {
		// The angle is negated because y points down, so a positive angle turns counter-clockwise
		// on screen.
		double theta = Math.toRadians(-angle);
		// n is half the nib. For example, width 10 at angle 0 gives n = (5,0): a vertical line is
		// 10 wide and a horizontal line has no width.
		double nx = Math.cos(theta) * width / 2;
		double ny = Math.sin(theta) * width / 2;
		// every piece is wound the same way, so the non-zero rule fills their union
		GeneralPath out = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		PathIterator i = s.getPathIterator(null, .25);
		double[] c = new double[6];
		double lastX = 0, lastY = 0, startX = 0, startY = 0;
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				lastX = startX = c[0];
				lastY = startY = c[1];
			} else {
				// A close runs a last sweep back to the start of the subpath.
				double x = type == PathIterator.SEG_CLOSE ? startX : c[0];
				double y = type == PathIterator.SEG_CLOSE ? startY : c[1];
				addSweep(out, lastX, lastY, x, y, nx, ny);
				lastX = x;
				lastY = y;
			}
			i.next();
		}
		return out;
	}

	/** The parallelogram the nib (+-n) covers moving from (x1,y1) to (x2,y2). */
	private static void addSweep(GeneralPath out, double x1, double y1, double x2, double y2, double nx, double ny) {
		// The sign of the cross product picks a corner order that winds every piece the same way.
		// Zero means the move runs along the nib and covers no area.
		double cross = (x2 - x1) * ny - (y2 - y1) * nx;
		if (cross == 0)
			return;
		if (cross > 0) {
			out.moveTo((float) (x1 + nx), (float) (y1 + ny));
			out.lineTo((float) (x2 + nx), (float) (y2 + ny));
			out.lineTo((float) (x2 - nx), (float) (y2 - ny));
			out.lineTo((float) (x1 - nx), (float) (y1 - ny));
		} else {
			out.moveTo((float) (x1 - nx), (float) (y1 - ny));
			out.lineTo((float) (x2 - nx), (float) (y2 - ny));
			out.lineTo((float) (x2 + nx), (float) (y2 + ny));
			out.lineTo((float) (x1 + nx), (float) (y1 + ny));
		}
		out.closePath();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CalligraphyStroke))
			return false;
		CalligraphyStroke c = (CalligraphyStroke) obj;
		return c.width == width && c.angle == angle;
	}

	public int hashCode() {
		return Float.floatToIntBits(width) * 31 + Float.floatToIntBits(angle);
	}
}
