package com.t4l.raster.paint;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * The outlines of the brush tips, each fitted into a size x size square at the origin. A tip
 * may be made of several shapes (the spray is a cloud of dots); element 0 is the main outline.
 */
public class BrushMaker {

	public static final int ROUND = 0;
	public static final int SQUARE = 1;
	public static final int DIAMOND = 2;
	public static final int STAR = 3;
	public static final int CALLIGRAPHY = 4;
	public static final int SPRAY = 5;

	/** Returns the shapes of the tip type; an unknown type gives a round tip. */
	public static Shape[] getShape(int type, float size) {
		// Sizes below 1 become 1, so no tip is empty.
		if (size < 1)
			size = 1;
		switch (type) {
		case SQUARE:
			return new Shape[] { new Rectangle2D.Float(0, 0, size, size) };
		case DIAMOND: {
			GeneralPath p = new GeneralPath();
			p.moveTo(size / 2, 0);
			p.lineTo(size, size / 2);
			p.lineTo(size / 2, size);
			p.lineTo(0, size / 2);
			p.closePath();
			return new Shape[] { p };
		}
		case STAR: {
			GeneralPath p = new GeneralPath();
			double c = size / 2.0;
			for (int i = 0; i < 10; i++) {
				// Ten points alternate between the outer radius and 0.45 of it. They are 36
				// degrees apart and start at the top.
				double r = (i % 2 == 0) ? c : c * 0.45;
				double a = -Math.PI / 2 + i * Math.PI / 5;
				float x = (float) (c + r * Math.cos(a));
				float y = (float) (c + r * Math.sin(a));
				if (i == 0)
					p.moveTo(x, y);
				else
					p.lineTo(x, y);
			}
			p.closePath();
			return new Shape[] { p };
		}
		case CALLIGRAPHY: {
			// a thin flat nib, tilted 45 degrees
			Shape nib = new Rectangle2D.Float(0, size * 0.4f, size, size * 0.2f);
			return new Shape[] { AffineTransform.getRotateInstance(-Math.PI / 4, size / 2.0, size / 2.0).createTransformedShape(nib) };
		}
		case SPRAY: {
			// the same cloud every time, so a stroke looks even
			java.util.Random random = new java.util.Random(7);
			Shape[] dots = new Shape[25];
			// Element 0 is the whole circle as the outline. AbstractBrush fills only the dots.
			dots[0] = new Ellipse2D.Float(0, 0, size, size);
			// The dots' diameter is a twelfth of the tip, at least 1: a 48 pixel tip has 4 pixel
			// dots.
			float d = Math.max(1, size / 12);
			for (int i = 1; i < dots.length; i++) {
				double a = random.nextDouble() * Math.PI * 2;
				// The square root spreads the dots evenly over the disc's area. The radius is
				// capped at (size - d) / 2 so every dot stays inside the circle.
				double r = Math.sqrt(random.nextDouble()) * (size - d) / 2;
				dots[i] = new Ellipse2D.Double(size / 2 + r * Math.cos(a) - d / 2, size / 2 + r * Math.sin(a) - d / 2, d, d);
			}
			return dots;
		}
		default:
			return new Shape[] { new Ellipse2D.Float(0, 0, size, size) };
		}
	}
}
