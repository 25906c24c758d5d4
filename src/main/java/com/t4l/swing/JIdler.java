package com.t4l.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A small spinning busy indicator. start() and stop() nest: the spinner turns while more starts
 * than stops have been made, and stopAll() halts it whatever the count.
 */
public class JIdler extends JComponent {
	int count = 0;
	int step = 0;
	static final int SPOKES = 12;

	/**
	 * 80 ms per step, so a full turn of 12 spokes takes 960 ms.
	 */
	Timer timer = new Timer(80, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			step = (step + 1) % SPOKES;
			repaint();
		}
	});

	public JIdler() {
		setPreferredSize(new Dimension(16, 16));
		setMinimumSize(new Dimension(16, 16));
		setOpaque(false);
	}

	public synchronized void start() {
		count++;
		// Only the first of nested starts runs the timer.
		if (count == 1) {
			timer.start();
			repaint();
		}
	}

	public synchronized void stop() {
		// Extra stops leave the count at 0 instead of going negative.
		if (count > 0) {
			count--;
		}
		if (count == 0) {
			timer.stop();
			repaint();
		}
	}

	public synchronized void stopAll() {
		count = 0;
		timer.stop();
		repaint();
	}

	/** True starts the spinner once more, false stops it once. */
	public void indeterminate(boolean b) {
		if (b) {
			start();
		} else {
			stop();
		}
	}

	protected void paintComponent(Graphics g0) {
		// Nothing is drawn while idle, and the component is not opaque, so it is blank.
		if (count <= 0) {
			return;
		}
		// A copy is used so the translation and stroke do not leak into the caller's Graphics.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int size = Math.min(getWidth(), getHeight());
		double r = size / 2.0;
		g.translate(getWidth() / 2.0, getHeight() / 2.0);
		g.setStroke(new BasicStroke((float) Math.max(1.5, size / 10.0), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (int a = 0; a < SPOKES; a++) {
			// the spoke at the current step is darkest, the ones behind it fade out
			int age = (step - a + SPOKES) % SPOKES;
			// For example, age 0 gives alpha 255 and age 11 gives 255 - 2200 / 12 = 72.
			int alpha = 255 - age * 200 / SPOKES;
			g.setColor(new Color(80, 80, 80, alpha));
			double t = 2 * Math.PI * a / SPOKES;
			double c = Math.cos(t), s = Math.sin(t);
			// Each spoke runs from 45% of the radius to 1.5 pixels inside the edge.
			g.drawLine((int) Math.round(c * r * 0.45), (int) Math.round(s * r * 0.45),
					(int) Math.round(c * (r - 1.5)), (int) Math.round(s * (r - 1.5)));
		}
		g.dispose();
	}
}
