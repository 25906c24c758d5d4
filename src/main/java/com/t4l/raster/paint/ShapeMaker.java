package com.t4l.raster.paint;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * Ready-made shapes for line ends and lines, each size units long.
 */
public class ShapeMaker {

	/** An arrow head pointing right: tip at (size, size/2), back corners at x = 0. */
	public static Shape simpleArrowShape(float size) {
		GeneralPath p = new GeneralPath();
		p.moveTo(0, 0);
		// The tip is at the middle of the back edge, so the head is symmetric about y = size/2;
		// size 10 puts the tip at (10,5).
		p.lineTo(size, size / 2);
		p.lineTo(0, size);
		p.closePath();
		return p;
	}

	/** An arrow head pointing left: tip at (0, size/2), back corners at x = size. */
	public static Shape simpleArrowLeftShape(float size) {
		GeneralPath p = new GeneralPath();
		p.moveTo(size, 0);
		p.lineTo(0, size / 2);
		p.lineTo(size, size);
		p.closePath();
		return p;
	}

	/** A straight horizontal line from (0,0) to (length,0). */
	public static Shape lineShape(float length) {
		// The path is open and has no area, so it shows only when stroked, not when filled.
		GeneralPath p = new GeneralPath();
		p.moveTo(0, 0);
		p.lineTo(length, 0);
		return p;
	}
}
