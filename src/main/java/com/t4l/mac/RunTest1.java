/*
 * Times filling random whole-number rectangles given as shapes under whole-pixel translations, the
 * case MacGraphics2D turns into fillRect.
 */
package com.t4l.mac;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** Fills whole-pixel rectangles given as shapes, under whole-pixel translations. */
class RunTest1 extends Test {
	protected void draw(Graphics2D g) {
		for (int i = 0; i < 200; i++) {
			// Translations add up from one pass to the next.
			g.translate(r.nextInt(20) - 10, r.nextInt(20) - 10);
			g.setColor(new Color(r.nextInt(), true));
			g.fill(new Rectangle2D.Float(r.nextInt(900), r.nextInt(900), r.nextInt(100), r.nextInt(100)));
		}
	}
}
