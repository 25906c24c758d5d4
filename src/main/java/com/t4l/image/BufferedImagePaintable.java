package com.t4l.image;

import com.t4l.awt.Paintable;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A Paintable that paints one image at its own size.
 */
public class BufferedImagePaintable implements Paintable {

	BufferedImage image;

	public BufferedImagePaintable(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getBufferedImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	/** Draws the image at (0,0) either way, as it has no position of its own. */
	public void paint(Graphics g, boolean topleft) {
		g.drawImage(image, 0, 0, null);
	}

	/**
	 * The pixels of a paintable: a BufferedImagePaintable's own image, else the paintable painted
	 * onto a clear ARGB image of its size.
	 */
	static BufferedImage render(Paintable p) {
		// Hands back the held image itself, not a copy, so changes to the result show in this
		// paintable.
		if (p instanceof BufferedImagePaintable)
			return ((BufferedImagePaintable) p).image;
		// Math.max gives a zero-sized paintable a clear 1x1 image, as BufferedImage needs both
		// sides at least 1.
		BufferedImage bi = new BufferedImage(Math.max(1, p.getWidth()), Math.max(1, p.getHeight()),
			BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setComposite(AlphaComposite.SrcOver);
		p.paint(g, true);
		g.dispose();
		return bi;
	}
}
