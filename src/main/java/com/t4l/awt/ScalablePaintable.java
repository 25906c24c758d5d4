/*
 * Wraps a Paintable and reports its own width and height, which start at the wrapped object's size
 * and can be changed later. Painting scales a copy of the Graphics by the ratio of these sizes to
 * the wrapped object's sizes.
 */
package com.t4l.awt;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Shows another Paintable at a different pixel size, stretching its painting to fit.
 */
public class ScalablePaintable implements Paintable {
	Paintable paintable;
	int width;
	int height;

	public ScalablePaintable(Paintable p) {
		this(p, new Dimension(p.getWidth(), p.getHeight()));
	}

	public ScalablePaintable(Paintable p, Dimension size) {
		paintable = p;
		width = size.width;
		height = size.height;
	}

	/** The Paintable being scaled. */
	public Paintable getPaintable() {
		return paintable;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int w) {
		width = w;
	}

	public void setHeight(int h) {
		height = h;
	}

	public void paint(Graphics g, boolean topleft) {
		// Works on a copy so the scale does not stay on the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		// For example, a 100x50 object shown at 200x25 gives sx 2.0 and sy 0.5.
		double sx = ((double) width) / paintable.getWidth();
		double sy = ((double) height) / paintable.getHeight();
		g2.scale(sx, sy);
		paintable.paint(g2, topleft);
		g2.dispose();
	}
}
