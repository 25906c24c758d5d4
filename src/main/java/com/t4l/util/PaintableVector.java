package com.t4l.util;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;

/**
 * Objects copied together, kept as a Vector, that can also paint themselves as one picture (their
 * drop shadows included), so the clipboard can offer them as an image too.
 */
public class PaintableVector extends Vector implements Paintable {

	private transient BufferedImage image;
	private transient Rectangle2D bounds;

	/** leading, the object of the selection that leads, is not kept. */
	public PaintableVector(Object[] objects, Object leading) {
		super(Arrays.asList(objects));
	}

	/**
	 * The image is made once, from the elements present at the first call, and then kept. It is
	 * transient, so a deserialized vector makes it again.
	 */
	private synchronized BufferedImage getImage() {
		if (image == null) {
			Object[] objects = toArray();
			bounds = MiscAWT.getBounds(objects, null, true, true);
			image = MiscAWT.paint(objects, null, false, false, true);
		}
		return image;
	}

	public int getWidth() {
		return getImage().getWidth();
	}

	public int getHeight() {
		return getImage().getHeight();
	}

	public void paint(Graphics g, boolean topleft) {
		BufferedImage bi = getImage();
		// With topleft the picture is drawn at the origin. Otherwise it goes at the objects' own
		// place, floored, so 10.7 becomes 10 and -0.3 becomes -1.
		if (topleft || bounds == null)
			g.drawImage(bi, 0, 0, null);
		else
			g.drawImage(bi, (int) Math.floor(bounds.getX()), (int) Math.floor(bounds.getY()), null);
	}
}
