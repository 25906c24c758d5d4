package com.t4l.awt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * Another icon darkened by a shadow of the given strength (0 leaves it as it is, 1 makes it
 * black), used for the rollover and pressed looks of image buttons. Transparent parts stay
 * transparent.
 */
public class ShadowIcon implements Icon {
	Icon icon;
	AbstractButton button;
	float darkness;
	BufferedImage image;
	Icon imageSource;

	public ShadowIcon(Icon icon, float darkness) {
		this.icon = icon;
		this.darkness = darkness;
	}

	/** Darkens whatever icon the button has at the time of painting. */
	public ShadowIcon(AbstractButton button, float darkness) {
		this.button = button;
		this.darkness = darkness;
	}

	/**
	 * A box bound to a button follows whatever icon the button has now, so the size and the
	 * darkened copy track icon changes.
	 */
	private Icon getSource() {
		return button != null ? button.getIcon() : icon;
	}

	public int getIconWidth() {
		Icon i = getSource();
		return i == null ? 0 : i.getIconWidth();
	}

	public int getIconHeight() {
		Icon i = getSource();
		return i == null ? 0 : i.getIconHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Icon source = getSource();
		if (source == null)
			return;
		// A BufferedImage cannot have a width or height of 0 or less, so an empty icon paints
		// nothing.
		int w = source.getIconWidth(), h = source.getIconHeight();
		if (w <= 0 || h <= 0)
			return;
		// The darkened copy is reused until the source icon object or its size changes.
		if (image == null || imageSource != source || image.getWidth() != w || image.getHeight() != h) {
			// This needs an alpha channel, so that the transparent parts of the icon stay
			// transparent and SRC_ATOP has nothing to darken there.
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			imageSource = source;
			Graphics2D g2 = image.createGraphics();
			source.paintIcon(c, g2, 0, 0);
			// darken only where the icon has paint
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, darkness));
			g2.setColor(Color.black);
			g2.fillRect(0, 0, w, h);
			g2.dispose();
		}
		g.drawImage(image, x, y, null);
	}
}
