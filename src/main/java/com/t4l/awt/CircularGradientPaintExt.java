package com.t4l.awt;

import com.sun.glf.goodies.GradientPaintExt;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;

/**
 * A two-colour gradient in circles: color1 at the start point, fading to color2 on the circle
 * through the end point. If cyclic, the rings repeat outwards back and forth.
 */
public class CircularGradientPaintExt extends GradientPaintExt {
	private static final long serialVersionUID = 1L;

	public CircularGradientPaintExt(Point2D center, Color color1, Point2D edge, Color color2, boolean cyclic) {
		super(center, edge, new float[] { 0, 1 }, new Color[] { color1, color2 }, cyclic);
	}

	public Color getColor1() {
		return colors[0];
	}

	public Color getColor2() {
		// The last colour is the end colour.
		return colors[colors.length - 1];
	}

	protected Paint createDelegate() {
		// RadialGradientPaint refuses a radius that is not positive, so coinciding points get a
		// tiny radius.
		float radius = (float) Math.max(start.distance(end), 0.0001);
		return new RadialGradientPaint(start, radius, new float[] { 0, 1 },
				new Color[] { getColor1(), getColor2() },
				cyclic ? MultipleGradientPaint.CycleMethod.REFLECT : MultipleGradientPaint.CycleMethod.NO_CYCLE);
	}
}
