/*
 * Adds measuring rulers and guides around the preview from ScrollablePreview. Two Ruler components
 * sit on the north and west sides of viewPanel and repaint when the "magnification" or "center"
 * property changes. Each ruler draws its ticks from calculateTransform() scaled by getUnitSize(),
 * which turns ruler units into abstract units using resolution. When a press on a ruler is
 * released over the content panel, the point is mapped to abstract coordinates and added to the
 * shared Guides object, and guidesChanged lets an ApplicationFrame ancestor refresh its menus.
 * Each setter fires a property event with the old and new values.
 */
package com.t4l.swing;

import com.t4l.awt.Guides;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A ScrollablePreview with rulers along its top and left edges, marked in pixels, inches,
 * centimetres or points at the preview's resolution, and with guide lines: dragging from a ruler
 * onto the contents adds a guide where it is let go, unless the guides are locked.
 */
public abstract class MeasuredScrollablePreview extends ScrollablePreview {
	public static final int PIXELS = 0;
	public static final int INCHES = 1;
	public static final int CENTIMETERS = 2;
	public static final int POINTS = 3;

	/**
	 * This is both the rulers' preferred thickness and the length of a major tick; minor ticks are
	 * a third of it, 6 pixels.
	 */
	static final int RULER_SIZE = 18;

	int rulerUnits = PIXELS;
	float resolution = 72;
	boolean rulersVisible = true;
	Guides guides = new Guides();
	Ruler horizontalRuler = new Ruler(true);
	Ruler verticalRuler = new Ruler(false);

	public MeasuredScrollablePreview() {
		super();
		viewPanel.add(horizontalRuler, BorderLayout.NORTH);
		viewPanel.add(verticalRuler, BorderLayout.WEST);
		addPropertyChangeListener(new java.beans.PropertyChangeListener() {
			public void propertyChange(java.beans.PropertyChangeEvent e) {
				String s = e.getPropertyName();
				if (s.equals("magnification") || s.equals("center")) {
					horizontalRuler.repaint();
					verticalRuler.repaint();
				}
			}
		});
	}

	public void setRulersVisible(boolean b) {
		boolean old = rulersVisible;
		rulersVisible = b;
		horizontalRuler.setVisible(b);
		verticalRuler.setVisible(b);
		// Revalidating lets viewPanel's BorderLayout give the ruler strips' space back to the
		// contents, or take it again.
		revalidate();
		firePropertyListeners("rulers visible property", Boolean.valueOf(old), Boolean.valueOf(b));
	}

	public void setRulerUnits(int units) {
		Integer old = new Integer(rulerUnits);
		rulerUnits = units;
		repaintRulers();
		firePropertyListeners("ruler units property", old, new Integer(units));
	}

	public int getRulerUnits() {
		return rulerUnits;
	}

	/** Dots per inch, used to mark inches, centimetres and points. */
	public void setResolution(float dpi) {
		Float old = new Float(resolution);
		resolution = dpi;
		repaintRulers();
		firePropertyListeners("ruler resolution", old, new Float(dpi));
	}

	void repaintRulers() {
		horizontalRuler.repaint();
		verticalRuler.repaint();
	}

	public void setGuides(Guides g) {
		// A null argument becomes an empty Guides, so painting and ruler drops never see null.
		guides = g == null ? new Guides() : g;
		getContentPanel().repaint();
	}

	public Guides getGuides() {
		return guides;
	}

	public void clearGuides() {
		guides.reset();
		getContentPanel().repaint();
		guidesChanged();
	}

	/** The window's menus follow the guides (the View menu's guide items). */
	void guidesChanged() {
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w instanceof ApplicationFrame)
			((ApplicationFrame) w).updateMenus();
	}

	/** Draws the guides over the visible contents; g may have any transform. */
	public void paintGuides(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
		// Works on a copy so that replacing the transform with screenTransform does not change the
		// caller's Graphics. The visible area passed to guides.paint is the content panel's bounds
		// mapped into abstract coordinates.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setTransform(screenTransform);
		JComponent c = getContentPanel();
		guides.paint(g2, calculateTransform(), transformToAbstract(new Rectangle2D.Double(0, 0, c.getWidth(), c.getHeight())));
		g2.dispose();
	}

	/** Called for a popup trigger on a ruler; true when a menu was shown. */
	public boolean showRulerPopup(MouseEvent e) {
		return false;
	}

	/** Abstract units per ruler unit. */
	double getUnitSize() {
		// At 300 dpi, an inch is 300 abstract units, a centimetre is 300/2.54 ≈ 118.1 and a point
		// is 300/72 ≈ 4.17. PIXELS, and any value not listed here, give 1.
		if (rulerUnits == INCHES) {
			return resolution;
		} else if (rulerUnits == CENTIMETERS) {
			return resolution / 2.54;
		} else if (rulerUnits == POINTS) {
			return resolution / 72.0;
		}
		return 1;
	}

	class Ruler extends JComponent {
		boolean horizontal;

		Ruler(boolean horizontal) {
			this.horizontal = horizontal;
			setPreferredSize(new Dimension(RULER_SIZE, RULER_SIZE));
			setFont(new Font("Dialog", Font.PLAIN, 9));
			MouseAdapter m = new MouseAdapter() {
				// This flag belongs to each ruler's listener. It is set on press only when the
				// guides are unlocked, so a release with locked guides adds nothing.
				boolean dragging = false;
				public void mousePressed(MouseEvent e) {
					if (e.isPopupTrigger()) {
						showRulerPopup(e);
						return;
					}
					dragging = !guides.areLocked();
				}
				public void mouseReleased(MouseEvent e) {
					if (e.isPopupTrigger()) {
						showRulerPopup(e);
						return;
					}
					if (!dragging) {
						return;
					}
					dragging = false;
					Point p = SwingUtilities.convertPoint(Ruler.this, e.getPoint(), getContentPanel());
					// A release outside the content panel, for example back on the ruler, adds no
					// guide.
					if (!getContentPanel().contains(p)) {
						return;
					}
					Point2D a = transformToAbstract(p);
					// The horizontal ruler adds a horizontal guide at the abstract y of the
					// release point; the vertical ruler adds a vertical guide at its x.
					if (Ruler.this.horizontal) {
						guides.addHorizontalGuide((float) a.getY());
					} else {
						guides.addVerticalGuide((float) a.getX());
					}
					// Adding a guide makes the guides visible, so the new line shows even if they
					// were hidden.
					guides.setVisible(true);
					getContentPanel().repaint();
					guidesChanged();
				}
			};
			addMouseListener(m);
		}

		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0.create();
			g.setColor(new Color(235, 235, 235));
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.gray);
			JComponent c = getContentPanel();
			// the content panel's origin within this ruler
			Point origin = SwingUtilities.convertPoint(c, 0, 0, this);
			AffineTransform t = calculateTransform();
			// scale is screen pixels per ruler unit: the transform's x scale times the abstract
			// units in one ruler unit.
			double scale = t.getScaleX() * getUnitSize();
			int length = horizontal ? c.getWidth() : c.getHeight();
			int offset = horizontal ? origin.x : origin.y;
			double start = horizontal ? t.getTranslateX() : t.getTranslateY();
			// A zero or negative scale would make the step loop below run forever, so painting
			// stops here.
			if (scale <= 0) {
				g.dispose();
				return;
			}
			// a labelled mark at least 50 pixels apart: 1, 2, 5, 10, 20, 50... units
			double step = 1;
			while (step * scale < 50) {
				// The step doubles unless its whole part starts with "2", in which case it is
				// multiplied by 2.5. At 3 pixels per unit it goes 1, 2, 5, 10 (30 px), then 20 (60
				// px), and stops at 20.
				step *= (String.valueOf((int) step).startsWith("2") ? 2.5 : 2);
			}
			// This is the last multiple of step at or before the ruler's start edge, so a label
			// that is partly scrolled off still draws. With start -130, scale 3 and step 20:
			// 130/3/20 ≈ 2.17, floored to 2, so the first tick is 40, at screen position -10.
			double first = Math.floor(-start / scale / step) * step;
			// Draws five ticks per step and stops once the screen position passes the content
			// panel's length.
			for (double u = first; start + u * scale < length; u += step / 5) {
				int x = offset + (int) Math.round(start + u * scale);
				// Adding step/5 again and again builds up floating-point error, so a major tick is
				// found by a remainder within step/1000 rather than by exact equality.
				boolean major = Math.abs(Math.IEEEremainder(u, step)) < step / 1000;
				int size = major ? RULER_SIZE : RULER_SIZE / 3;
				if (horizontal) {
					g.drawLine(x, RULER_SIZE - size, x, RULER_SIZE);
					if (major) {
						g.drawString(format(u), x + 2, 9);
					}
				} else {
					g.drawLine(RULER_SIZE - size, x, RULER_SIZE, x);
					if (major) {
						g.drawString(format(u), 1, x + 10);
					}
				}
			}
			g.dispose();
		}

		String format(double u) {
			// Whole numbers print without decimals; others are rounded to one decimal, for example
			// 2.54 becomes "2.5".
			if (Math.abs(u - Math.round(u)) < 1e-6) {
				return String.valueOf(Math.round(u));
			}
			return String.valueOf(Math.round(u * 10) / 10.0);
		}
	}
}
