package com.t4l.swing;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A ScrollablePreview of an image. When set to paint its paintable, the paintable is drawn in the
 * image's place, so a result that looks the same as its source can be shown sharp at any zoom.
 */
public class BufferedImagePanel extends ScrollablePaintable {
	BufferedImage image;
	boolean paintingPaintable = false;

	public BufferedImagePanel(BufferedImage image) {
		super(null);
		this.image = image;
	}

	public void setImage(BufferedImage bi) {
		image = bi;
		reset();
	}

	public void setPaintingPaintable(boolean b) {
		paintingPaintable = b;
		getContentPanel().repaint();
	}

	boolean showsPaintable() {
		return paintingPaintable && paintable != null;
	}

	public int getContentsWidth() {
		// The size follows the same test as paintContents, so the reported size matches whatever
		// is drawn.
		if (showsPaintable() || image == null) {
			return super.getContentsWidth();
		}
		return image.getWidth();
	}

	public int getContentsHeight() {
		if (showsPaintable() || image == null) {
			return super.getContentsHeight();
		}
		return image.getHeight();
	}

	protected void paintContents(Graphics2D g, AffineTransform screenTransform,
			AffineTransform abstractTransform, Rectangle2D bounds) {
		if (showsPaintable() || image == null) {
			super.paintContents(g, screenTransform, abstractTransform, bounds);
		} else {
			// Drawn at the origin at the image's own size, matching getContentsWidth and
			// getContentsHeight.
			g.drawImage(image, 0, 0, null);
		}
	}
}
