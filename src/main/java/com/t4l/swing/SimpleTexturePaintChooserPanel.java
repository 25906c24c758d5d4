package com.t4l.swing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A grid of simple black and white patterns, one of which can be selected.
 */
public class SimpleTexturePaintChooserPanel extends JPanel {
	static final int TILE = 8;

	public SimpleTexturePaintChooserPanel() {
		super(new GridLayout(0, 4, 4, 4));
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		ButtonGroup group = new ButtonGroup();
		for (int a = 0; a < 8; a++) {
			JToggleButton b = new JToggleButton(new ImageIcon(swatch(createTile(a))));
			group.add(b);
			add(b);
			if (a == 0) {
				b.setSelected(true);
			}
		}
	}

	/** Pattern n of eight: stripes, checks, dots, grids and hatching. */
	static BufferedImage createTile(int n) {
		BufferedImage bi = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < TILE; y++) {
			for (int x = 0; x < TILE; x++) {
				boolean on;
				switch (n) {
					case 0: on = y % 4 < 2; break;
					case 1: on = x % 4 < 2; break;
					case 2: on = (x / 4 + y / 4) % 2 == 0; break;
					case 3: on = x % 4 == 1 && y % 4 == 1; break;
					case 4: on = x % 4 == 0 || y % 4 == 0; break;
					case 5: on = (x + y) % 4 == 0; break;
					case 6: on = (x - y + TILE) % 4 == 0; break;
					default: on = (x + y) % 2 == 0;
				}
				bi.setRGB(x, y, on ? 0x000000 : 0xffffff);
			}
		}
		return bi;
	}

	static BufferedImage swatch(BufferedImage tile) {
		BufferedImage bi = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setPaint(new TexturePaint(tile, new Rectangle(0, 0, TILE, TILE)));
		g.fillRect(0, 0, 32, 32);
		g.setColor(Color.gray);
		g.drawRect(0, 0, 31, 31);
		g.dispose();
		return bi;
	}
}
