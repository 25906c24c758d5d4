/*
 * A round dial whose handle follows mouse presses and drags: track turns the pointer's offset from
 * the centre into the stored angle and displacement, repaints and notifies listeners, and
 * paintComponent maps those values back onto the screen. The angle is held in radians and
 * converted only in getAngle and setAngle; setAngle, setDisplacement and the other setters repaint
 * without notifying listeners.
 */
package com.t4l.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A dial for picking a direction and, optionally, a distance. The angle is measured clockwise from
 * straight up; the displacement runs from 0 at the centre to 1 at the rim. Made with radians true
 * the angle is in radians, else in degrees.
 */
public class AnglePanel extends JComponent {
	boolean radians;
	/** Always kept in radians, from 0 up to 2 pi. */
	double angle = 0;
	/**
	 * Kept from 0 to 1; it follows the mouse only while editingDisplacement is true.
	 */
	float displacement = 1;
	boolean editingDisplacement = true;
	boolean paintingTicks = true;
	Vector listeners = new Vector();

	public AnglePanel(boolean radians) {
		this.radians = radians;
		setPreferredSize(new Dimension(60, 60));
		setMinimumSize(new Dimension(60, 60));
		MouseAdapter m = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				track(e);
			}
			public void mouseDragged(MouseEvent e) {
				track(e);
			}
		};
		addMouseListener(m);
		addMouseMotionListener(m);
	}

	void track(MouseEvent e) {
		if (!isEnabled()) {
			return;
		}
		double r = getRadius();
		double dx = e.getX() - getWidth() / 2.0;
		double dy = e.getY() - getHeight() / 2.0;
		// A press exactly on the centre has no direction, so it is ignored.
		if (dx == 0 && dy == 0) {
			return;
		}
		// atan2 measures from the right with y growing downward, so adding a quarter turn puts 0
		// straight up: a point directly right of centre gives pi/2, or 90 degrees.
		angle = normalize(Math.atan2(dy, dx) + Math.PI / 2);
		// r > 0 keeps a dial too small to draw from dividing by zero or by a negative radius.
		if (editingDisplacement && r > 0) {
			displacement = (float) Math.min(1, Math.sqrt(dx * dx + dy * dy) / r);
		}
		repaint();
		fireStateChanged();
	}

	static double normalize(double a) {
		// Java's % keeps the sign of its left side, so -pi/2 stays -pi/2 here and is lifted to
		// 3pi/2 below.
		a = a % (2 * Math.PI);
		if (a < 0) {
			a += 2 * Math.PI;
		}
		return a;
	}

	double getRadius() {
		// A 60 by 60 dial gets radius 24; the 6 spare pixels leave room for the handle, which
		// reaches 4 pixels past the rim.
		return Math.min(getWidth(), getHeight()) / 2.0 - 6;
	}

	public float getAngle() {
		return (float) (radians ? angle : Math.toDegrees(angle));
	}

	public void setAngle(float a) {
		angle = normalize(radians ? a : Math.toRadians(a));
		repaint();
	}

	public float getDisplacement() {
		return displacement;
	}

	public void setDisplacement(float d) {
		displacement = Math.max(0, Math.min(1, d));
		repaint();
	}

	/** When false, dragging turns the dial only and the handle stays on the rim. */
	public void setEditingDisplacement(boolean b) {
		editingDisplacement = b;
		repaint();
	}

	public void setPaintingTicks(boolean b) {
		paintingTicks = b;
		repaint();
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
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double cx = getWidth() / 2.0, cy = getHeight() / 2.0, r = getRadius();
		Color ink = isEnabled() ? Color.darkGray : Color.lightGray;
		g.setColor(Color.white);
		g.fill(new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r));
		g.setColor(ink);
		g.draw(new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r));
		if (paintingTicks) {
			for (int a = 0; a < 8; a++) {
				double t = a * Math.PI / 4;
				double c = Math.cos(t), s = Math.sin(t);
				g.drawLine((int) (cx + c * r * 0.85), (int) (cy + s * r * 0.85), (int) (cx + c * r), (int) (cy + s * r));
			}
		}
		double d = editingDisplacement ? displacement : 1;
		// Subtracting the quarter turn undoes the one added in track, so angle 0 puts the handle
		// at the top.
		double hx = cx + r * d * Math.cos(angle - Math.PI / 2);
		double hy = cy + r * d * Math.sin(angle - Math.PI / 2);
		g.setStroke(new BasicStroke(1.5f));
		g.drawLine((int) cx, (int) cy, (int) Math.round(hx), (int) Math.round(hy));
		g.setColor(isEnabled() ? new Color(40, 90, 200) : Color.gray);
		g.fill(new Ellipse2D.Double(hx - 4, hy - 4, 8, 8));
		g.dispose();
	}
}
