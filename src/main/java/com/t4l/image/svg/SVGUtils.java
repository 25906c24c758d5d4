package com.t4l.image.svg;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/**
 * Helps write paints as SVG, which knows only plain colors and simple gradients.
 */
public class SVGUtils {

	/**
	 * A paint SVG can show in place of the given one within the bounds r: colors and gradient
	 * paints stay as they are; any other paint (such as a texture) becomes the color it averages
	 * to over r.
	 */
	public static Paint prepForSVG(Paint p, Rectangle2D r) {
		if (p == null || p instanceof Color || p instanceof GradientPaint)
			return p;
		// Missing bounds, or bounds under one pixel, are replaced by a 16 x 16 square at the
		// origin.
		if (r == null || r.getWidth() < 1 || r.getHeight() < 1)
			r = new Rectangle2D.Double(0, 0, 16, 16);
		// Samples at most 64 x 64 pixels. Larger bounds are scaled down to fit.
		int w = (int) Math.min(64, Math.ceil(r.getWidth()));
		int h = (int) Math.min(64, Math.ceil(r.getHeight()));
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(w, h,
			java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = bi.createGraphics();
		g.scale(w / r.getWidth(), h / r.getHeight());
		g.translate(-r.getX(), -r.getY());
		g.setPaint(p);
		g.fill(r);
		g.dispose();
		long a = 0, red = 0, green = 0, blue = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = bi.getRGB(x, y);
				int alpha = (rgb >>> 24);
				a += alpha;
				// Each channel is weighted by alpha, so transparent pixels add no color. Example:
				// one opaque red pixel and one clear pixel give red 255, alpha 127.
				red += ((rgb >> 16) & 0xff) * alpha;
				green += ((rgb >> 8) & 0xff) * alpha;
				blue += (rgb & 0xff) * alpha;
			}
		}
		// A fully transparent sample gives transparent black, which avoids dividing by zero.
		if (a == 0)
			return new Color(0, 0, 0, 0);
		return new Color((int) (red / a), (int) (green / a), (int) (blue / a), (int) (a / (w * h)));
	}
}
