/*
 * Forwards printing to the printer's graphics, but each image given to a drawImage overload is
 * first turned into a TYPE_INT_ARGB BufferedImage. The copy is cached in the printable's
 * resources, keyed by the original image, so it is converted only once. Other calls pass through
 * MacGraphics2D unchanged.
 */
package com.t4l.mac;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

/**
 * Prints through the printer's graphics, but hands it every image as a plain ARGB BufferedImage
 * (what Apple's printing handled best). The copies are kept in the printable's resources, so a
 * page printed twice converts its images once.
 */
public class MacPrintGraphics2D extends MacGraphics2D {
	/**
	 * Passed on to every copy from create, so all copies use one cache.
	 */
	MacProxyPrintable printable;

	public MacPrintGraphics2D(Graphics2D g, MacProxyPrintable printable) {
		super(g);
		this.printable = printable;
	}

	public Graphics create() {
		return new MacPrintGraphics2D((Graphics2D)proxy.create(), printable);
	}

	Image printable(Image img) {
		// ARGB BufferedImages are already in the wanted form and pass through as they are.
		if (img instanceof BufferedImage && ((BufferedImage)img).getType() == BufferedImage.TYPE_INT_ARGB) return img;
		BufferedImage copy = (BufferedImage)printable.resources.get(img);
		if (copy == null) {
			int w = img.getWidth(null), h = img.getHeight(null);
			// An image whose size is unknown (-1) or zero is drawn unconverted and not cached.
			if (w <= 0 || h <= 0) return img;
			copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = copy.createGraphics();
			// With a null observer only pixels already loaded are copied.
			g.drawImage(img, 0, 0, null);
			g.dispose();
			printable.resources.put(img, copy);
		}
		return copy;
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver obs) { return proxy.drawImage(printable(img), x, y, obs); }
	public boolean drawImage(Image img, int x, int y, int w, int h, ImageObserver obs) { return proxy.drawImage(printable(img), x, y, w, h, obs); }
	public boolean drawImage(Image img, int x, int y, Color bg, ImageObserver obs) { return proxy.drawImage(printable(img), x, y, bg, obs); }
	public boolean drawImage(Image img, int x, int y, int w, int h, Color bg, ImageObserver obs) { return proxy.drawImage(printable(img), x, y, w, h, bg, obs); }
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) { return proxy.drawImage(printable(img), xform, obs); }
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver obs) {
		return proxy.drawImage(printable(img), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, obs);
	}
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bg, ImageObserver obs) {
		return proxy.drawImage(printable(img), dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bg, obs);
	}
}
