/*
 * Lays out one toggle button per pattern from Patterns.getPatterns() in four columns. The shared
 * ButtonGroup lets only one button be selected at a time, and the first button starts selected.
 */
package com.t4l.swing;

import com.t4l.awt.Patterns;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A grid of the built-in fill patterns, one of which can be selected.
 */
public class SimpleTexturePaintChooserPanel extends JPanel {

	public SimpleTexturePaintChooserPanel() {
		super(new GridLayout(0, 4, 4, 4));
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		ButtonGroup group = new ButtonGroup();
		Paint[] patterns = Patterns.getPatterns();
		for (int a = 0; a < patterns.length; a++) {
			JToggleButton b = new JToggleButton(new ImageIcon(swatch(patterns[a])));
			group.add(b);
			add(b);
			if (a == 0) {
				b.setSelected(true);
			}
		}
	}

	/**
	 * Fills a 32 by 32 swatch with the pattern, then draws a grey outline. drawRect covers width+1
	 * pixels, so 31 keeps the outline inside the image.
	 */
	static BufferedImage swatch(Paint pattern) {
		BufferedImage bi = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setPaint(pattern);
		g.fillRect(0, 0, 32, 32);
		g.setColor(Color.gray);
		g.drawRect(0, 0, 31, 31);
		g.dispose();
		return bi;
	}
}
