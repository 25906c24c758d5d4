package com.t4l.transition;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

/**
 * The transitions between two pictures of the same size. Progress runs from 0 (all "from") to
 * 1 (all "to").
 */
public class BasicTransitions {

	/** A cross-fade. */
	public static final String BLEND = "Blend";
	/** The new picture slides over the old one from the side named by the option. */
	public static final String WIPE = "Wipe";
	/** The new picture pushes the old one out, toward the side named by the option. */
	public static final String PUSH = "Push";
	/** A circle of the new picture grows from the centre ("out") or the old one shrinks ("in"). */
	public static final String IRIS = "Iris";
	/** Pixels of the new picture appear in random order. */
	public static final String DISSOLVE = "Dissolve";

	/**
	 * WIPE and PUSH take LEFT, RIGHT, UP or DOWN. IRIS takes OUT or IN.
	 */
	public static final String LEFT = "left", RIGHT = "right", UP = "up", DOWN = "down", IN = "in", OUT = "out";

	static final String[] NAMES = new String[] { BLEND, WIPE, PUSH, IRIS, DISSOLVE };

	static String[] getOptions(String name) {
		if (WIPE.equals(name) || PUSH.equals(name))
			return new String[] { LEFT, RIGHT, UP, DOWN };
		if (IRIS.equals(name))
			return new String[] { OUT, IN };
		return new String[0];
	}

	/**
	 * Paints the transition at the given progress.
	 * @param noise for DISSOLVE: a random threshold (0..255) for each pixel.
	 */
	static void paint(Graphics2D g, BufferedImage from, BufferedImage to, String name, String option, float progress,
			int[] noise) {
		int w = from.getWidth(), h = from.getHeight();
		// Progress is clamped, so frames outside 0..1 show the first or last picture.
		if (progress < 0)
			progress = 0;
		if (progress > 1)
			progress = 1;
		if (WIPE.equals(name)) {
			// the edge of the new picture moves in from the option's side
			g.drawImage(from, 0, 0, null);
			// An unknown or missing option wipes from the left. For example, with w=100 at 0.25,
			// dx is -75, so the left 25 pixels show the new picture.
			int dx = 0, dy = 0;
			if (RIGHT.equals(option))
				dx = Math.round(w * (1 - progress));
			else if (UP.equals(option))
				dy = -Math.round(h * (1 - progress));
			else if (DOWN.equals(option))
				dy = Math.round(h * (1 - progress));
			else
				dx = -Math.round(w * (1 - progress));
			g.drawImage(to, dx, dy, null);
		} else if (PUSH.equals(name)) {
			int dx = 0, dy = 0;
			if (RIGHT.equals(option))
				dx = Math.round(w * progress);
			else if (UP.equals(option))
				dy = -Math.round(h * progress);
			else if (DOWN.equals(option))
				dy = Math.round(h * progress);
			else
				dx = -Math.round(w * progress);
			g.drawImage(from, dx, dy, null);
			// The new picture is drawn one full width or height behind the old one. For example,
			// with RIGHT, w=100 and 0.3, the old picture is at 30 and the new one at -70.
			g.drawImage(to, dx - Integer.signum(dx) * w, dy - Integer.signum(dy) * h, null);
		} else if (IRIS.equals(name)) {
			// The final radius is half the diagonal, so the circle covers the corners. For
			// example, 300x400 gives 250.
			double full = Math.sqrt(w * w + h * h) / 2;
			boolean in = IN.equals(option);
			double r = full * (in ? 1 - progress : progress);
			Ellipse2D circle = new Ellipse2D.Double(w / 2.0 - r, h / 2.0 - r, 2 * r, 2 * r);
			Graphics2D g2 = (Graphics2D) g.create();
			// With IN the new picture lies below and the old one shows inside a shrinking circle.
			// With OUT they swap and the circle grows.
			g2.drawImage(in ? to : from, 0, 0, null);
			g2.clip(circle);
			g2.drawImage(in ? from : to, 0, 0, null);
			g2.dispose();
		} else if (DISSOLVE.equals(name) && noise != null && noise.length >= w * h) {
			int[] a = from.getRGB(0, 0, w, h, null, 0, w);
			int[] b = to.getRGB(0, 0, w, h, null, 0, w);
			// Scaling by 256 means progress 1 passes every threshold from 0 to 255, and progress 0
			// passes none. For example, 0.5 gives 128, about half the pixels.
			int limit = Math.round(progress * 256);
			for (int i = 0; i < a.length; i++) {
				if (noise[i] < limit)
					a[i] = b[i];
			}
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			out.setRGB(0, 0, w, h, a, 0, w);
			g.drawImage(out, 0, 0, null);
		} else {
			// BLEND and any unknown name cross-fade, with alpha equal to progress.
			g.drawImage(from, 0, 0, null);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, progress));
			g2.drawImage(to, 0, 0, null);
			g2.dispose();
		}
	}
}
