package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

/**
 * The built-in fill patterns that the pattern choosers offer: small black-on-white tiles
 * (checks, stripes, hatching, dots, bricks and the like) as texture paints.
 */
public class Patterns {
	static final int SIZE = 16;
	/** Checks, horizontal, vertical and diagonal stripes, cross hatch, grid, dots, bricks, zigzag, diamonds. */
	static final int COUNT = 10;

	/**
	 * Null until initialize has run; never replaced after that.
	 */
	static Paint[] patterns;

	/** Makes the patterns; later calls do nothing. */
	public static synchronized void initialize() {
		if (patterns != null)
			return;
		// Filled in a local array and published only when complete, so if a tile fails, patterns
		// stays null and the next call tries again.
		Paint[] p = new Paint[COUNT];
		for (int i = 0; i < p.length; i++) {
			BufferedImage bi = createTile(i);
			p[i] = new CachingTexturePaint(bi, new Rectangle(0, 0, SIZE, SIZE));
		}
		patterns = p;
	}

	/** The patterns. */
	public static synchronized Paint[] getPatterns() {
		initialize();
		// A copy, so callers cannot reorder or replace the shared paints.
		return (Paint[]) patterns.clone();
	}

	/**
	 * Index 0 to 8 picks a pattern from the cases below; any other index gives diamonds.
	 */
	static BufferedImage createTile(int index) {
		BufferedImage bi = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, SIZE, SIZE);
		g.setColor(Color.black);
		// With SIZE 16, h is 8: checks are 8-pixel squares, and stripes are 4 pixels wide every 8
		// pixels.
		int h = SIZE / 2;
		switch (index) {
		case 0: // checks
			g.fillRect(0, 0, h, h);
			g.fillRect(h, h, h, h);
			break;
		case 1: // horizontal stripes
			g.fillRect(0, 0, SIZE, h / 2);
			g.fillRect(0, h, SIZE, h / 2);
			break;
		case 2: // vertical stripes
			g.fillRect(0, 0, h / 2, SIZE);
			g.fillRect(h, 0, h / 2, SIZE);
			break;
		case 3: // diagonal stripes, drawn past the edges so the tiles join
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setStroke(new BasicStroke(3));
			// k runs -16, -8, 0, 8, 16, so every line crosses the whole tile and its ends meet the
			// lines of the neighbouring tiles.
			for (int k = -SIZE; k <= SIZE; k += h)
				g.draw(new Line2D.Float(k, SIZE, k + SIZE, 0));
			break;
		case 4: // cross hatch
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setStroke(new BasicStroke(1.5f));
			for (int k = -SIZE; k <= SIZE; k += h) {
				g.draw(new Line2D.Float(k, SIZE, k + SIZE, 0));
				g.draw(new Line2D.Float(k, 0, k + SIZE, SIZE));
			}
			break;
		case 5: // grid
			g.fillRect(0, 0, SIZE, 1);
			g.fillRect(0, 0, 1, SIZE);
			break;
		case 6: // dots
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.fill(new Ellipse2D.Float(2, 2, 4, 4));
			// The second dot is offset by half a tile, giving a staggered grid of 4-pixel dots.
			g.fill(new Ellipse2D.Float(h + 2, h + 2, 4, 4));
			break;
		case 7: // bricks
			g.fillRect(0, 0, SIZE, 1);
			g.fillRect(0, h, SIZE, 1);
			g.fillRect(0, 0, 1, h);
			g.fillRect(h, h, 1, h);
			break;
		case 8: { // zigzag
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setStroke(new BasicStroke(2));
			GeneralPath p = new GeneralPath();
			// The path starts and ends at the same height (12), so the zigzag joins across tiles.
			p.moveTo(0, h + h / 2);
			p.lineTo(h, h / 2);
			p.lineTo(SIZE, h + h / 2);
			g.draw(p);
			break;
		}
		default: { // diamonds
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			GeneralPath p = new GeneralPath();
			p.moveTo(h, 2);
			p.lineTo(SIZE - 2, h);
			p.lineTo(h, SIZE - 2);
			p.lineTo(2, h);
			p.closePath();
			g.fill(p);
			break;
		}
		}
		g.dispose();
		return bi;
	}
}
