package com.t4l.swing;

import com.t4l.swing.resources.Messages;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A swatch showing a paint. A click opens a colour chooser; pressing on the swatch and dragging
 * out over the screen picks the colour under the mouse when it is let go. Subclasses decide
 * through processClick() and processDrag() whether these may change the paint. Paints other than
 * plain colours are taken only after setSupportsPaints(true).
 */
public class PaintWell extends JPanel {
	protected AbstractButton button;
	protected Paint paint;
	protected boolean clickable;
	protected int iWidth, iHeight;
	boolean supportsPaints = false;
	Vector listeners = new Vector();
	boolean dragging = false;
	/** Whether the press that starts a click allowed it, asked before the click changes state. */
	Boolean pressAllowed = null;

	public PaintWell(Color c, boolean clickable, int iWidth, int iHeight) {
		super(new BorderLayout());
		setOpaque(false);
		paint = c;
		this.clickable = clickable;
		this.iWidth = iWidth;
		this.iHeight = iHeight;
		button = createButton(new Icon() {
			public int getIconWidth() {
				return PaintWell.this.iWidth;
			}
			public int getIconHeight() {
				return PaintWell.this.iHeight;
			}
			public void paintIcon(Component c, Graphics g0, int x, int y) {
				Graphics2D g = (Graphics2D) g0.create();
				if (paint != null) {
					g.setPaint(paint);
					g.fillRect(x, y, PaintWell.this.iWidth, PaintWell.this.iHeight);
				}
				g.setColor(Color.darkGray);
				// The border is drawn one pixel in so it stays inside the icon. A null paint shows
				// the border alone.
				g.drawRect(x, y, PaintWell.this.iWidth - 1, PaintWell.this.iHeight - 1);
				g.dispose();
			}
		}, 0);
		add(button, BorderLayout.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean allowed = pressAllowed != null ? pressAllowed.booleanValue() : processClick();
				pressAllowed = null;
				if (!dragging && PaintWell.this.clickable && allowed) {
					chooseColor();
				}
			}
		});
		MouseAdapter m = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				pressAllowed = Boolean.valueOf(processClick());
			}
			public void mouseDragged(MouseEvent e) {
				// A drag counts only once the mouse leaves the button.
				if (!button.contains(e.getPoint())) {
					dragging = true;
				}
			}
			public void mouseReleased(MouseEvent e) {
				if (dragging && processDrag()) {
					Point p = e.getPoint();
					SwingUtilities.convertPointToScreen(p, button);
					pickColor(p);
				}
				// The clear is deferred so the button's action, fired by this same release, still
				// sees dragging and opens no chooser.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dragging = false;
					}
				});
			}
		};
		button.addMouseListener(m);
		button.addMouseMotionListener(m);
	}

	/** The button that shows the swatch; insetDiff widens its margin. */
	public AbstractButton createButton(Icon icon, int insetDiff) {
		JButton b = new JButton(icon);
		// For example, insetDiff 0 gives a 2-pixel margin on each side.
		int i = 2 + insetDiff;
		b.setMargin(new Insets(i, i, i, i));
		return b;
	}

	void chooseColor() {
		SimpleColorChooserPanel chooser = new SimpleColorChooserPanel();
		if (paint instanceof Color) {
			chooser.setColor((Color) paint);
		}
		int r = chooser.showDialog(SwingUtilities.getWindowAncestor(this),
				Messages.getString("ColorWell.ChooserTitle"));
		if (r == SaveablePanel.OK) {
			setPaint(chooser.getColor());
			fireActionEvent();
		}
		if (deselectButton()) {
			button.setSelected(false);
		}
	}

	void pickColor(Point screen) {
		try {
			// Robot reads the pixel at the release point on screen. If Robot cannot be made, the
			// paint is unchanged and no event is fired.
			Color c = new Robot().getPixelColor(screen.x, screen.y);
			setPaint(c);
			fireActionEvent();
		} catch (AWTException e) {
			e.printStackTrace();
		}
		if (deselectButton()) {
			button.setSelected(false);
		}
	}

	/** Whether the well clears its button's selection once a click or drag is done. */
	protected boolean deselectButton() {
		return true;
	}

	protected boolean processClick() {
		return true;
	}

	protected boolean processDrag() {
		return true;
	}

	public void doClick() {
		button.doClick();
	}

	public void setSupportsPaints(boolean b) {
		supportsPaints = b;
	}

	public Paint getPaint() {
		return paint;
	}

	/** A paint that is not a Color is ignored unless the well supports paints. */
	public void setPaint(Paint p) {
		// A null paint is ignored, and so is any non-Color unless setSupportsPaints(true) was
		// called.
		if (p == null || (!supportsPaints && !(p instanceof Color))) {
			return;
		}
		paint = p;
		button.repaint();
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	protected void fireActionEvent() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "paint");
		// Listeners are called in the order added; one added twice is called twice.
		for (int a = 0; a < listeners.size(); a++) {
			((ActionListener) listeners.get(a)).actionPerformed(e);
		}
	}
}
