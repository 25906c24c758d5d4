package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * A border that frames a component in a rounded rectangle of a fill colour: the band inside the
 * insets is filled, the corners outside the curve take the parent's background, and an optional
 * line follows the curve.
 */
public class RoundedBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;

	Color fill;
	Color line;
	Insets insets;
	int radius;

	/** A border in the panel background colour. */
	public RoundedBorder() {
		this(null);
	}

	public RoundedBorder(Color fill) {
		this(fill, null, null, 10);
	}

	/**
	 * @param fill the colour of the band, or null for the panel background colour.
	 * @param line the colour of a line along the curve, or null for none.
	 * @param insets the width of the band on each side, or null for 5 all round.
	 * @param radius the radius of the corners.
	 */
	public RoundedBorder(Color fill, Color line, Insets insets, int radius) {
		this.fill = fill;
		this.line = line;
		// The insets are cloned here and in getBorderInsets, so neither the caller's object nor
		// the one returned can change this border.
		this.insets = insets == null ? new Insets(5, 5, 5, 5) : (Insets) insets.clone();
		this.radius = radius;
	}

	public Insets getBorderInsets(Component c) {
		return (Insets) insets.clone();
	}

	public Insets getBorderInsets(Component c, Insets i) {
		// This fills the Insets passed in rather than making a new one. Insets.set takes top,
		// left, bottom, right in that order.
		i.set(insets.top, insets.left, insets.bottom, insets.right);
		return i;
	}

	public boolean isBorderOpaque() {
		return false;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// A copy is used so that the antialiasing hint and colours do not leak into the caller's
		// Graphics. It is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Using width - 1 and height - 1 keeps the line along the curve inside the bounds. The arc
		// arguments are diameters, hence radius * 2.
		RoundRectangle2D outline = new RoundRectangle2D.Float(x, y, width - 1, height - 1, radius * 2, radius * 2);
		Rectangle2D whole = new Rectangle2D.Float(x, y, width, height);

		// the corners outside the curve show what is behind the component
		Area corners = new Area(whole);
		corners.subtract(new Area(outline));
		Component parent = c.getParent();
		// The corners take the parent's background. With no parent, they take the panel colour. If
		// no colour is found, they are left unpainted.
		Color behind = parent != null ? parent.getBackground() : UIManager.getColor("Panel.background");
		if (behind != null) {
			g2.setColor(behind);
			g2.fill(corners);
		}

		// the band between the curve and the inner edge
		Area band = new Area(outline);
		// The inner rectangle is the component's area inside the insets. The rest of the rounded
		// rectangle is the band.
		band.subtract(new Area(new Rectangle2D.Float(x + insets.left, y + insets.top,
				width - insets.left - insets.right, height - insets.top - insets.bottom)));
		Color f = fill != null ? fill : UIManager.getColor("Panel.background");
		if (f != null) {
			g2.setColor(f);
			g2.fill(band);
		}
		if (line != null) {
			g2.setColor(line);
			g2.draw(outline);
		}
		g2.dispose();
	}
}
