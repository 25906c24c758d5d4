package com.t4l.mac;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/** Fills ovals and rectangles at fractional positions, which are passed on unchanged. */
class RunTest3 extends Test {
	protected void draw(Graphics2D g) {
		for (int i = 0; i < 200; i++) {
			g.setColor(new Color(r.nextInt(), true));
			// An ellipse is never a Rectangle2D, and fractional rectangle values fail the
			// whole-number check; both reach proxy.fill.
			g.fill(new Ellipse2D.Float(r.nextFloat() * 900, r.nextFloat() * 900, r.nextFloat() * 100, r.nextFloat() * 100));
			g.fill(new Rectangle2D.Float(r.nextFloat() * 900, r.nextFloat() * 900, r.nextFloat() * 100, r.nextFloat() * 100));
		}
	}
}
