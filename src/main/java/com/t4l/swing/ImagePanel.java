package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel that shows an image at its own size, with an optional border around it. Components
 * added to the panel are drawn over the image.
 */
public class ImagePanel extends JPanel {
	protected Image image;
	int borderThickness = 0;
	public Color borderColor = Color.black;

	public ImagePanel(Image image) {
		// No layout manager, so added components keep the bounds they are given.
		super(null);
		this.image = image;
		setOpaque(true);
		updateSize();
	}

	void updateSize() {
		// getWidth and getHeight return -1 while the image is not yet known. That -1 is taken as
		// 0.
		int w = image == null ? 0 : image.getWidth(this);
		int h = image == null ? 0 : image.getHeight(this);
		// For example, a 100x50 image with a border of 2 prefers 104x54.
		Dimension d = new Dimension(Math.max(0, w) + 2 * borderThickness, Math.max(0, h) + 2 * borderThickness);
		setPreferredSize(d);
		setMinimumSize(d);
	}

	public void setBorderThickness(int i) {
		borderThickness = i;
		updateSize();
		revalidate();
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			g.drawImage(image, borderThickness, borderThickness, this);
		}
		if (borderThickness > 0) {
			g.setColor(borderColor);
			for (int a = 0; a < borderThickness; a++) {
				// Each pass draws a one-pixel rectangle one step further in, so n passes make an
				// n-pixel border.
				g.drawRect(a, a, getWidth() - 1 - 2 * a, getHeight() - 1 - 2 * a);
			}
		}
	}
}
