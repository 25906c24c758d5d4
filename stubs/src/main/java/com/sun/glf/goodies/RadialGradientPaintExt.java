/*
 * Stand-in for com.sun.glf.goodies.RadialGradientPaintExt of the Graphics Layers Framework (GLF)
 * goodies, which no registry serves: an elliptical gradient through several colours, from the
 * centre outwards. Only the members its callers use are here; the painting is handed on to
 * java.awt.RadialGradientPaint.
 */
package com.sun.glf.goodies;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;

public class RadialGradientPaintExt implements Paint, Serializable {
	private static final long serialVersionUID = 1L;

	Point2D center;
	Point2D xRadius;
	Point2D yRadius;
	float[] fractions;
	Color[] colors;

	/**
	 * The ellipse is centred on center; xRadius and yRadius are the ends of two of its conjugate
	 * radii (the half axes for an upright ellipse). colors[0] lies at the centre and the last
	 * colour on the ellipse and beyond it.
	 */
	public RadialGradientPaintExt(Point2D center, Point2D xRadius, Point2D yRadius, float[] fractions, Color[] colors) {
		if (colors.length != fractions.length)
			throw new IllegalArgumentException("There must be one fraction per colour.");
		this.center = new Point2D.Double(center.getX(), center.getY());
		this.xRadius = new Point2D.Double(xRadius.getX(), xRadius.getY());
		this.yRadius = new Point2D.Double(yRadius.getX(), yRadius.getY());
		this.fractions = (float[]) fractions.clone();
		this.colors = (Color[]) colors.clone();
	}

	public Point2D getCenter() {
		return (Point2D) center.clone();
	}

	public Point2D getXRadius() {
		return (Point2D) xRadius.clone();
	}

	public Point2D getYRadius() {
		return (Point2D) yRadius.clone();
	}

	public float[] getFractions() {
		return (float[]) fractions.clone();
	}

	public Color[] getColors() {
		return (Color[]) colors.clone();
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		double ux = xRadius.getX() - center.getX(), uy = xRadius.getY() - center.getY();
		double vx = yRadius.getX() - center.getX(), vy = yRadius.getY() - center.getY();
		if (Math.abs(ux * vy - uy * vx) < 0.0001) {
			// a flat ellipse: give it a hair of width so the transform stays invertible
			double len = Math.max(Math.sqrt(ux * ux + uy * uy), 0.0001);
			vx = -uy / len * 0.0001;
			vy = ux / len * 0.0001;
			if (len <= 0.0001) {
				ux = 0.0001;
				uy = 0;
				vx = 0;
				vy = 0.0001;
			}
		}
		// the unit circle at the origin, mapped onto the ellipse
		AffineTransform toEllipse = new AffineTransform(ux, uy, vx, vy, center.getX(), center.getY());
		Color[] c = colors;
		float[] f = fractions;
		if (c.length == 1) {
			c = new Color[] { colors[0], colors[0] };
			f = new float[] { 0, 1 };
		}
		RadialGradientPaint p = new RadialGradientPaint(new Point2D.Double(0, 0), 1,
				new Point2D.Double(0, 0), GradientPaintExt.safeFractions(f), c,
				MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB,
				toEllipse);
		return p.createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency() {
		for (int i = 0; i < colors.length; i++) {
			if (colors[i].getAlpha() != 255)
				return TRANSLUCENT;
		}
		return OPAQUE;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof RadialGradientPaintExt))
			return false;
		RadialGradientPaintExt g = (RadialGradientPaintExt) obj;
		return center.equals(g.center) && xRadius.equals(g.xRadius) && yRadius.equals(g.yRadius)
				&& java.util.Arrays.equals(fractions, g.fractions) && java.util.Arrays.equals(colors, g.colors);
	}

	public int hashCode() {
		return center.hashCode() ^ java.util.Arrays.hashCode(colors);
	}
}
