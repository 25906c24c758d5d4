package com.t4l.awt.paintedstroke;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A border painted around a rectangle: a band of the given width and paint centred on the
 * rectangle's edge. It is painted in two passes around the object it frames, the outer half
 * before the object and the inner half over the object's edge.
 */
public class PaintedStroke implements Serializable {
	private static final long serialVersionUID = 1L;

	float width;
	Paint paint;

	/** paint should be serializable (a Color is) if the border is to be saved. */
	public PaintedStroke(float width, Paint paint) {
		this.width = width;
		// A null paint becomes black.
		this.paint = paint == null ? Color.black : paint;
	}

	/**
	 * Paints the half of the border outside r if below is true (before the object is painted),
	 * else the half inside r (over the object).
	 */
	public void paintStoke(Graphics2D g, Rectangle2D r, boolean below) {
		// The band is centred on r's edge, so a width of 4 puts 2 outside and 2 inside. Square
		// caps and miter joins give square corners.
		Shape band = new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER).createStrokedShape(r);
		Area a = new Area(band);
		// Removing r leaves the outer half. Intersecting with r leaves the inner half.
		if (below)
			a.subtract(new Area(r));
		else
			a.intersect(new Area(r));
		// The caller's paint is restored afterwards.
		Paint old = g.getPaint();
		g.setPaint(paint);
		g.fill(a);
		g.setPaint(old);
	}
}
