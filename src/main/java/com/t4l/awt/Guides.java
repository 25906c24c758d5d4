package com.t4l.awt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Vector;

/**
 * The guide lines of a canvas: vertical lines at x positions and horizontal lines at y
 * positions, which can be shown, locked and snapped to.
 */
public class Guides implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Float objects in the order added; duplicates are kept and all of them are drawn.
	 */
	Vector xs = new Vector();
	Vector ys = new Vector();
	boolean visible = true;
	boolean locked = false;
	boolean snap = true;

	/** Adds a vertical guide line at x. */
	public void addVerticalGuide(float x) {
		xs.add(new Float(x));
	}

	/** Adds a horizontal guide line at y. */
	public void addHorizontalGuide(float y) {
		ys.add(new Float(y));
	}

	public int getGuidesCount() {
		return xs.size() + ys.size();
	}

	/** Removes every guide. */
	public void reset() {
		xs.clear();
		ys.clear();
	}

	public boolean areVisible() {
		return visible;
	}

	public void setVisible(boolean b) {
		visible = b;
	}

	public boolean areLocked() {
		return locked;
	}

	public void setLocked(boolean b) {
		locked = b;
	}

	public boolean isGuideSnapOn() {
		return snap;
	}

	public void setGuideSnapOn(boolean b) {
		snap = b;
	}

	private boolean snapping() {
		// Hidden guides never snap, even with snap on.
		return snap && visible;
	}

	/** The guide nearest to v within precision, as the distance to move v by; 0 if none. */
	private static float nearest(Vector guides, double v, float precision) {
		float best = 0;
		// Starting at precision makes it an inclusive limit, and <= lets a later guide win ties:
		// guides at 10 and 14, v 12, precision 2 gives +2.
		double bestDistance = precision;
		for (int i = 0; i < guides.size(); i++) {
			double g = ((Float) guides.get(i)).floatValue();
			double d = Math.abs(g - v);
			if (d <= bestDistance) {
				bestDistance = d;
				best = (float) (g - v);
			}
		}
		return best;
	}

	/** Moves the point onto any guide lines within precision of it, when snapping is on. */
	public void adjustPoint(Point2D p, float precision) {
		if (!snapping())
			return;
		// x and y snap separately, so a point may land on one line, both or neither.
		p.setLocation(p.getX() + nearest(xs, p.getX(), precision), p.getY() + nearest(ys, p.getY(), precision));
	}

	/**
	 * The horizontal move dx of the rectangle r, changed so that the moved rectangle's left edge,
	 * centre or right edge lies on a vertical guide within precision, when snapping is on.
	 */
	public float getDX(Rectangle2D r, float dx, float precision) {
		if (!snapping())
			return dx;
		// Candidates are the moved left edge, centre and right edge: r from 0 to 10, dx 3 and a
		// guide at 12 give 3, 8 and 13, and 13 is 1 away, so the result is 2.
		return dx + snap(xs, new double[] { r.getMinX() + dx, r.getCenterX() + dx, r.getMaxX() + dx }, precision);
	}

	/** As getDX, for the vertical move and the horizontal guides. */
	public float getDY(Rectangle2D r, float dy, float precision) {
		if (!snapping())
			return dy;
		return dy + snap(ys, new double[] { r.getMinY() + dy, r.getCenterY() + dy, r.getMaxY() + dy }, precision);
	}

	private static float snap(Vector guides, double[] values, float precision) {
		float best = 0;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < values.length; i++) {
			float d = nearest(guides, values[i], precision);
			// A zero move counts as no match, so a value already on a guide does not stop another
			// from snapping; the smallest move wins, the earlier value on ties.
			if (d != 0 && Math.abs(d) < bestDistance) {
				bestDistance = Math.abs(d);
				best = d;
			}
		}
		return best;
	}

	/**
	 * Draws the guides across the area (in canvas coordinates) as one-pixel lines on screen,
	 * if they are visible.
	 */
	public void paint(Graphics2D g, AffineTransform canvasToScreen, Rectangle2D area) {
		if (!visible)
			return;
		// Works on a copy so the colour set here does not stay on g.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(new Color(0, 160, 255));
		Point2D a = new Point2D.Double(), b = new Point2D.Double();
		for (int i = 0; i < xs.size(); i++) {
			double x = ((Float) xs.get(i)).floatValue();
			// Ends are mapped to screen coordinates before drawing, so zooming does not widen the
			// lines.
			canvasToScreen.transform(new Point2D.Double(x, area.getMinY()), a);
			canvasToScreen.transform(new Point2D.Double(x, area.getMaxY()), b);
			g2.draw(new Line2D.Double(a, b));
		}
		for (int i = 0; i < ys.size(); i++) {
			double y = ((Float) ys.get(i)).floatValue();
			canvasToScreen.transform(new Point2D.Double(area.getMinX(), y), a);
			canvasToScreen.transform(new Point2D.Double(area.getMaxX(), y), b);
			g2.draw(new Line2D.Double(a, b));
		}
		g2.dispose();
	}
}
