/*
 * Stand-in for com.sun.glf.goodies.GradientPaintExt of the Graphics Layers Framework (GLF)
 * goodies, which no registry serves: a linear gradient through several colours. Only the
 * members its callers use are here; the painting is handed on to java.awt.LinearGradientPaint.
 */
package com.sun.glf.goodies;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;

public class GradientPaintExt implements Paint, Serializable {
	private static final long serialVersionUID = 1L;

	protected Point2D start;
	protected Point2D end;
	protected float[] fractions;
	protected Color[] colors;
	protected boolean cyclic;

	/**
	 * colors[i] lies at fractions[i] of the way from start to end. Beyond the ends the end colours
	 * go on, or, if cyclic, the gradient repeats back and forth.
	 */
	public GradientPaintExt(Point2D start, Point2D end, float[] fractions, Color[] colors, boolean cyclic) {
		if (colors.length != fractions.length)
			throw new IllegalArgumentException("There must be one fraction per colour.");
		this.start = new Point2D.Double(start.getX(), start.getY());
		this.end = new Point2D.Double(end.getX(), end.getY());
		this.fractions = (float[]) fractions.clone();
		this.colors = (Color[]) colors.clone();
		this.cyclic = cyclic;
	}

	public Point2D getStart() {
		return (Point2D) start.clone();
	}

	public Point2D getEnd() {
		return (Point2D) end.clone();
	}

	public float[] getFractions() {
		return (float[]) fractions.clone();
	}

	public Color[] getColors() {
		return (Color[]) colors.clone();
	}

	public boolean isCyclic() {
		return cyclic;
	}

	/** Fractions made strictly increasing within 0..1, as java.awt's gradients demand. */
	protected static float[] safeFractions(float[] f) {
		float[] out = new float[f.length];
		float last = -1;
		for (int i = 0; i < f.length; i++) {
			float v = Math.max(0, Math.min(1, f[i]));
			if (v <= last)
				v = last + 0.00001f;
			out[i] = v;
			last = v;
		}
		// squeeze back under 1 if nudging pushed the tail over
		if (out.length > 0 && out[out.length - 1] > 1) {
			for (int i = 0; i < out.length; i++)
				out[i] = out[i] / out[out.length - 1];
		}
		return out;
	}

	/** The java.awt paint that does the work. */
	protected Paint createDelegate() {
		Color[] c = colors;
		float[] f = fractions;
		if (c.length == 1) {
			c = new Color[] { colors[0], colors[0] };
			f = new float[] { 0, 1 };
		}
		Point2D e = end;
		if (start.distance(end) < 0.0001)
			e = new Point2D.Double(start.getX() + 0.0001, start.getY());
		return new LinearGradientPaint(start, e, safeFractions(f), c,
				cyclic ? MultipleGradientPaint.CycleMethod.REFLECT : MultipleGradientPaint.CycleMethod.NO_CYCLE);
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		return createDelegate().createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency() {
		for (int i = 0; i < colors.length; i++) {
			if (colors[i].getAlpha() != 255)
				return TRANSLUCENT;
		}
		return OPAQUE;
	}

	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		GradientPaintExt g = (GradientPaintExt) obj;
		return start.equals(g.start) && end.equals(g.end) && cyclic == g.cyclic
				&& java.util.Arrays.equals(fractions, g.fractions) && java.util.Arrays.equals(colors, g.colors);
	}

	public int hashCode() {
		return start.hashCode() ^ end.hashCode() ^ java.util.Arrays.hashCode(colors);
	}
}
