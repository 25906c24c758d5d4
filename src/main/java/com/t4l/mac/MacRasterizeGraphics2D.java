package com.t4l.mac;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Paints a page into a picture at twice the page's resolution instead of onto the printer, then
 * (finish) prints that picture: Apple's printing drew many things wrongly or slowly that a picture
 * prints right. The area of the picture is the one the page's peek found drawn on.
 */
public class MacRasterizeGraphics2D extends MacGraphics2D {
	static final double SCALE = 2;

	Graphics2D target;
	BufferedImage image;
	Rectangle2D bounds;

	public MacRasterizeGraphics2D(Graphics2D target, MacPeekGraphics2D peek) {
		// proxy is null until it is assigned below; nothing before that may call a method that
		// forwards to it.
		super(null);
		this.target = target;
		bounds = peek.getBounds();
		// If nothing was drawn, the picture covers 1 by 1 page units.
		if (bounds == null) bounds = new Rectangle2D.Double(0, 0, 1, 1);
		// For example, a width of 100.25 gives ceil(200.5) = 201 pixels.
		int w = (int)Math.ceil(bounds.getWidth() * SCALE), h = (int)Math.ceil(bounds.getHeight() * SCALE);
		image = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
		proxy = image.createGraphics();
		// Hints are copied first, so the antialiasing set next overrides the target's.
		proxy.setRenderingHints(target.getRenderingHints());
		proxy.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		proxy.scale(SCALE, SCALE);
		// Scale comes before translate. With bounds at (50,30), page point (50,30) lands on pixel
		// (0,0) and (60,30) on pixel (20,0).
		proxy.translate(-bounds.getX(), -bounds.getY());
		// A fresh image graphics starts with default font and color, so the target's are carried
		// over.
		proxy.setFont(target.getFont());
		proxy.setColor(target.getColor());
	}

	/** Prints the picture painted, where the page would have been drawn. */
	public void finish() {
		// This is the inverse of the mapping in the constructor: pixel (20,0) goes back to
		// (60,30).
		AffineTransform t = AffineTransform.getTranslateInstance(bounds.getX(), bounds.getY());
		t.scale(1 / SCALE, 1 / SCALE);
		target.drawImage(image, t, null);
	}

	public void dispose() {
		// The target is not disposed here.
		proxy.dispose();
		image.flush();
	}
}
