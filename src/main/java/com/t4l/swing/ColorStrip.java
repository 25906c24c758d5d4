/*
 * A horizontal gradient control holding an integer between min and max: presses and drags map x to
 * a value through valueAt, arrow keys step it by one, and every route goes through setValue, which
 * clamps and notifies listeners only on a real change. getColor and setColor translate between
 * that value and a colour on the line from c1 to c2.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A strip shaded from one colour at its minimum to another at its maximum; clicking or dragging
 * picks a value, and getColor gives the shade at that value.
 */
public class ColorStrip extends JComponent {
	int min, max, value;
	Color c1, c2;
	Vector listeners = new Vector();
	static final int MARGIN = 6;

	public ColorStrip(int min, int max, Color c1, Color c2) {
		this.min = min;
		this.max = max;
		this.c1 = c1;
		this.c2 = c2;
		value = min;
		setPreferredSize(new Dimension(100, 24));
		// Focusable so that a press, which requests focus, lets the arrow keys take over.
		setFocusable(true);
		MouseAdapter m = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (isEnabled()) {
					requestFocus();
					setValue(valueAt(e.getX()));
				}
			}
			public void mouseDragged(MouseEvent e) {
				if (isEnabled()) {
					setValue(valueAt(e.getX()));
				}
			}
		};
		addMouseListener(m);
		addMouseMotionListener(m);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!isEnabled()) {
					return;
				}
				if (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_DOWN) {
					setValue(value - 1);
				} else if (e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_UP) {
					setValue(value + 1);
				}
			}
		});
	}

	int valueAt(int x) {
		int w = getWidth() - 2 * MARGIN;
		if (w <= 0) {
			return min;
		}
		// The track spans MARGIN to width minus MARGIN; with width 112 and range 0 to 100, x = 56
		// gives 0 + round(50 * 100 / 100) = 50. Points past either end are left to setValue to
		// clamp.
		return min + Math.round((float) (x - MARGIN) * (max - min) / w);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int v) {
		v = Math.max(min, Math.min(max, v));
		// Equal values, such as an arrow key pressed at an end, neither repaint nor notify.
		if (v != value) {
			value = v;
			repaint();
			fireStateChanged();
		}
	}

	float getFraction() {
		// An empty range gives 0 rather than dividing by zero.
		return max == min ? 0 : (float) (value - min) / (max - min);
	}

	/** The shade at the current value. */
	public Color getColor() {
		return MiscAWT.blendColors(c1, c2, getFraction());
	}

	/** Moves to the shade nearest to c. */
	public void setColor(Color c) {
		if (c == null) {
			return;
		}
		float[] d = new float[] {c2.getRed() - c1.getRed(), c2.getGreen() - c1.getGreen(), c2.getBlue() - c1.getBlue()};
		float[] p = new float[] {c.getRed() - c1.getRed(), c.getGreen() - c1.getGreen(), c.getBlue() - c1.getBlue()};
		float dd = d[0] * d[0] + d[1] * d[1] + d[2] * d[2];
		// Projects c onto the c1 to c2 line in RGB, ignoring alpha: black to white with c =
		// (128,128,128) gives 128/255, about 0.502, so a range of 0 to 100 lands on 50; equal ends
		// give 0.
		float f = dd == 0 ? 0 : (p[0] * d[0] + p[1] * d[1] + p[2] * d[2]) / dd;
		f = Math.max(0, Math.min(1, f));
		setValue(min + Math.round(f * (max - min)));
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	protected void fireStateChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < listeners.size(); a++) {
			((ChangeListener) listeners.get(a)).stateChanged(e);
		}
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		int w = getWidth() - 2 * MARGIN;
		int h = getHeight() - 8;
		Color a = isEnabled() ? c1 : Color.lightGray;
		Color b = isEnabled() ? c2 : Color.gray;
		g.setPaint(new GradientPaint(MARGIN, 0, a, MARGIN + w, 0, b));
		g.fillRect(MARGIN, 0, w, h);
		g.setColor(Color.darkGray);
		g.drawRect(MARGIN, 0, w - 1, h - 1);
		// Using w - 1 keeps the marker's tip inside the outlined strip at the maximum; the 8
		// pixels left below the strip hold the triangle.
		int x = MARGIN + Math.round(getFraction() * (w - 1));
		Polygon marker = new Polygon(new int[] {x, x - 5, x + 5}, new int[] {h - 2, h + 7, h + 7}, 3);
		g.setColor(isEnabled() ? Color.black : Color.gray);
		g.fill(marker);
		if (hasFocus()) {
			g.setColor(Color.gray);
			g.drawRect(MARGIN - 2, -1, w + 3, h + 1);
		}
		g.dispose();
	}
}
