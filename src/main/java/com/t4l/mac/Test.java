package com.t4l.mac;

import java.awt.Graphics2D;
import java.util.Random;

/**
 * One drawing test of MacGraphics2DTests: draws the same thing straight onto a graphics or
 * through a MacGraphics2D, from random numbers of r.
 */
abstract class Test {
	/**
	 * Unseeded, so every run draws different shapes.
	 */
	final Random r = new Random();

	/** Draws the test, through a MacGraphics2D if optimized. */
	public void run(Graphics2D g, boolean optimized) {
		// Wraps g itself, not a copy, so translations made by draw stay on g.
		draw(optimized ? new MacGraphics2D(g) : g);
	}

	protected abstract void draw(Graphics2D g);

	public String toString() {
		// The class name without its package, for example "RunTest1".
		return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);
	}
}
