package com.t4l.swing;

import com.t4l.Tech4Learning;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodRequests;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A zoomable, scrollable view of contents drawn in their own ("abstract") coordinates. The view
 * is set by a magnification and by the abstract point shown at the centre of the content panel;
 * calculateTransform() maps abstract coordinates to the content panel's pixels.
 * <p>
 * The preview has modes: listeners added for a mode get the content panel's mouse and key events
 * only while that mode is on. MOVE_MODE pans by dragging and ZOOM_IN_MODE zooms in on a click (out
 * with Alt or Shift). Subclasses number their own modes with modeCtr++.
 * <p>
 * Property changes ("magnification", "center", "mode") go to the property change listeners; the
 * mode is also announced beforehand to the pre-change listeners and afterwards to the change
 * listeners.
 */
public abstract class ScrollablePreview extends JPanel {
	public static final int NO_MODE = 0;
	public static final int MOVE_MODE = 1;
	public static final int ZOOM_IN_MODE = 2;
	/** The next free mode number. */
	protected static int modeCtr = 3;

	/** Rendering hint set while a screenshot of the contents is painted. */
	public static final RenderingHints.Key KEY_SCREENSHOT = new RenderingHints.Key(0) {
		public boolean isCompatibleValue(Object val) {
			// Compares identity, so only the VALUE_SCREENSHOT_TRUE object itself is accepted, not
			// an equal string.
			return val == VALUE_SCREENSHOT_TRUE;
		}
	};
	public static final Object VALUE_SCREENSHOT_TRUE = "screenshot";

	public static final String ZOOM_TO_FIT = "ZOOM TO FIT";

	protected int mode = NO_MODE;
	/** Cursors by mode (Integer keys); modes without an entry use the default cursor. */
	public Hashtable cursorTable = new Hashtable();

	float magnification = 1;
	Point2D center = null;
	Insets contentInsets = new Insets(0, 0, 0, 0);
	String forcedZoom = null;
	String pendingZoom = null;
	boolean canAcceptFocus = false;
	InputMethodRequests inputMethodRequests;
	AffineTransform lastScreenTransform = new AffineTransform();

	Hashtable modeListeners = new Hashtable();
	Vector changeListeners = new Vector();
	Vector preChangeListeners = new Vector();

	ContentPanel contents = new ContentPanel();
	/** Holds the content panel; subclasses may put more around it. */
	protected JPanel viewPanel = new JPanel(new BorderLayout());
	JScrollBar hScroll = new JScrollBar(JScrollBar.HORIZONTAL);
	JScrollBar vScroll = new JScrollBar(JScrollBar.VERTICAL);
	/**
	 * Above zero while updateScrollbars sets the bars, so their adjustment events are not fed back
	 * in as centre changes.
	 */
	int adjustingScrollbars = 0;

	public ScrollablePreview() {
		super(new BorderLayout());
		viewPanel.add(contents, BorderLayout.CENTER);
		add(viewPanel, BorderLayout.CENTER);
		add(hScroll, BorderLayout.SOUTH);
		add(vScroll, BorderLayout.EAST);
		cursorTable.put(new Integer(MOVE_MODE), Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		cursorTable.put(new Integer(ZOOM_IN_MODE), Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

		AdjustmentListener scrollListener = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (adjustingScrollbars > 0) {
					return;
				}
				float m = getMagnification();
				Point2D c = getCenter();
				if (e.getSource() == hScroll) {
					// The bar value is the left edge of the magnified contents in pixels. With
					// value 100, a 400 px wide panel and m 2, the centre x is (100 + 200) / 2 =
					// 150.
					setCenter(new Point2D.Double((hScroll.getValue() + contents.getWidth() / 2.0) / m, c.getY()));
				} else {
					setCenter(new Point2D.Double(c.getX(), (vScroll.getValue() + contents.getHeight() / 2.0) / m));
				}
			}
		};
		hScroll.addAdjustmentListener(scrollListener);
		vScroll.addAdjustmentListener(scrollListener);
		contents.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// pendingZoom is cleared before it is applied, because setMagnification stores it
				// again if the panel still has no size.
				if (pendingZoom != null) {
					String s = pendingZoom;
					pendingZoom = null;
					setMagnification(s);
				} else {
					reset();
				}
			}
		});

		// panning and zooming are the preview's own modes
		MouseAdapter mover = new MouseAdapter() {
			Point last;
			public void mousePressed(MouseEvent e) {
				last = e.getPoint();
			}
			public void mouseDragged(MouseEvent e) {
				if (last == null) {
					return;
				}
				float m = getMagnification();
				Point2D c = getCenter();
				// The contents follow the mouse. Dragging 20 px to the right at m 2 moves the
				// centre 10 abstract units to the left.
				setCenter(new Point2D.Double(c.getX() - (e.getX() - last.x) / m, c.getY() - (e.getY() - last.y) / m));
				// Each drag step is measured from the previous one, not from the press.
				last = e.getPoint();
			}
			public void mouseReleased(MouseEvent e) {
				last = null;
			}
		};
		addMouseListener(mover, MOVE_MODE);
		addMouseMotionListener(mover, MOVE_MODE);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (isPopupTrigger(e)) {
					return;
				}
				// The point is taken before zooming, while the click pixel still maps to it under
				// the old transform.
				Point2D p = transformToAbstract(e.getPoint());
				// Alt or Shift halves the magnification; otherwise it doubles. Either way it is
				// clamped by getMagnificationRange.
				boolean out = (e.getModifiers() & (InputEvent.ALT_MASK | InputEvent.SHIFT_MASK)) != 0;
				setMagnification(getMagnification() * (out ? 0.5f : 2f));
				setCenter(p);
			}
		}, ZOOM_IN_MODE);
	}

	/** The width of the contents in abstract units, or -1 when there are none. */
	public abstract int getContentsWidth();

	public abstract int getContentsHeight();

	/**
	 * Paints the contents. g comes in with abstractTransform set; screenTransform is the content
	 * panel's own pixel space and bounds the visible area in abstract coordinates.
	 */
	protected abstract void paintContents(Graphics2D g, AffineTransform screenTransform,
			AffineTransform abstractTransform, Rectangle2D bounds);

	/** Fills the content panel when there is nothing to show. */
	protected void paintEmptyContents(Graphics2D g, int w, int h) {
		Graphics2D g2 = (Graphics2D) g.create();
		// Drawn in the content panel's pixel space, so the fill covers the whole panel whatever
		// transform g carries.
		g2.setTransform(lastScreenTransform);
		g2.setColor(contents.getBackground());
		g2.fillRect(0, 0, w, h);
		g2.dispose();
	}

	public JPanel getContentPanel() {
		return contents;
	}

	// ---- view geometry ----

	/** Abstract coordinates to content panel pixels. */
	public AffineTransform calculateTransform() {
		Point2D c = getCenter();
		float m = getMagnification();
		AffineTransform t = new AffineTransform();
		// With a 400x300 panel, m 2 and centre (50, 40), abstract (50, 40) lands on (200, 150) and
		// abstract (60, 40) on (220, 150).
		t.translate(contents.getWidth() / 2.0, contents.getHeight() / 2.0);
		t.scale(m, m);
		t.translate(-c.getX(), -c.getY());
		return t;
	}

	/** The transform of the content panel's pixel space, in which mouse events arrive. */
	public AffineTransform getScreenTransform() {
		return new AffineTransform();
	}

	/** Abstract coordinates to content panel pixels, as calculateTransform(). */
	public AffineTransform getRendererTransform() {
		return calculateTransform();
	}

	AffineTransform inverse() {
		try {
			return calculateTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			// Falls back to identity, which leaves points and rectangles unchanged.
			return new AffineTransform();
		}
	}

	public Point2D transformToAbstract(Point2D p) {
		return inverse().transform(p, null);
	}

	public Rectangle2D transformToAbstract(Rectangle2D r) {
		return inverse().createTransformedShape(r).getBounds2D();
	}

	public Point2D transformToScreen(Point2D p) {
		return calculateTransform().transform(p, null);
	}

	public Rectangle2D transformToScreen(Rectangle2D r) {
		return calculateTransform().createTransformedShape(r).getBounds2D();
	}

	public Shape transformToScreen(Shape s) {
		return calculateTransform().createTransformedShape(s);
	}

	public float getMagnification() {
		return magnification;
	}

	/** The smallest and largest magnification allowed. */
	public double[] getMagnificationRange() {
		return new double[] {0.01, 64};
	}

	public void setMagnification(float m) {
		double[] range = getMagnificationRange();
		m = (float) Math.max(range[0], Math.min(range[1], m));
		// Compared after clamping, so a request beyond the range at the limit fires nothing.
		if (m == magnification) {
			return;
		}
		Float old = new Float(magnification);
		magnification = m;
		// The allowed centre range depends on the view size divided by m, so it is checked again
		// after every zoom.
		constrainCenter();
		updateScrollbars();
		contents.repaint();
		firePropertyListeners("magnification", old, new Float(m));
	}

	/**
	 * "ZOOM TO FIT" fits the contents, less the content insets, into the content panel and
	 * centres them; a percentage such as "200%" sets that magnification. A fit asked for before the
	 * panel has a size is made once it has one.
	 */
	public void setMagnification(String s) {
		if (s == null) {
			return;
		}
		if (s.equals(ZOOM_TO_FIT)) {
			int w = contents.getWidth(), h = contents.getHeight();
			int cw = getContentsWidth(), ch = getContentsHeight();
			// This happens when the panel is not laid out yet or there are no contents. The fit is
			// then made on the next resize or when new contents are painted.
			if (w <= 0 || h <= 0 || cw <= 0 || ch <= 0) {
				pendingZoom = s;
				return;
			}
			Insets i = getContentInsets(w, h);
			// With a 400x300 panel, no insets and 800x300 contents, m = min(0.5, 1) = 0.5.
			float m = Math.min((float) (w - i.left - i.right) / cw, (float) (h - i.top - i.bottom) / ch);
			setMagnification(m);
			setCenter(new Point2D.Double(cw / 2.0, ch / 2.0));
		} else if (s.endsWith("%")) {
			try {
				// "200%" gives 2.0, and " 50 %" gives 0.5. Text that is not a number is ignored.
				setMagnification(Float.parseFloat(s.substring(0, s.length() - 1).trim()) / 100f);
			} catch (NumberFormatException e) {
			}
		}
	}

	/** Keeps the view at this zoom (such as "ZOOM TO FIT") whenever it changes size; null frees it. */
	public void setForcedZoom(String s) {
		forcedZoom = s;
		if (s != null) {
			setMagnification(s);
		}
	}

	/** The abstract point shown at the centre of the content panel. */
	public Point2D getCenter() {
		if (center == null) {
			// With no centre set, the middle of the contents is shown, and a size of -1 counts as
			// 0. A copy is returned so callers cannot move the view.
			return new Point2D.Double(Math.max(0, getContentsWidth()) / 2.0, Math.max(0, getContentsHeight()) / 2.0);
		}
		return (Point2D) center.clone();
	}

	public void setCenter(Point2D p) {
		Point2D old = getCenter();
		center = new Point2D.Double(p.getX(), p.getY());
		constrainCenter();
		// Compared after constraining, so a request clamped back to the old centre fires no event.
		if (!old.equals(center)) {
			updateScrollbars();
			contents.repaint();
			firePropertyListeners("center", old, getCenter());
		}
	}

	public void setCenterX(double x) {
		setCenter(new Point2D.Double(x, getCenter().getY()));
	}

	public void setCenterY(double y) {
		setCenter(new Point2D.Double(getCenter().getX(), y));
	}

	/**
	 * Contents narrower than the view stay centred; wider ones may be scrolled to their edges,
	 * plus the content insets.
	 */
	void constrainCenter() {
		if (center == null) {
			return;
		}
		float m = getMagnification();
		Insets i = getContentInsets(contents.getWidth(), contents.getHeight());
		// The insets are in pixels and are divided by m to become abstract units.
		double x = constrain(center.getX(), getContentsWidth(), contents.getWidth() / m, i.left / m, i.right / m);
		double y = constrain(center.getY(), getContentsHeight(), contents.getHeight() / m, i.top / m, i.bottom / m);
		center.setLocation(x, y);
	}

	static double constrain(double c, double size, double view, double before, double after) {
		if (size <= 0) {
			// Without contents, the centre is left where it was.
			return c;
		}
		double total = size + before + after;
		if (total <= view) {
			// With size 100, view 200, before 10 and after 30, the total 140 fits, so the centre
			// is 50 + 10 = 60, leaving more room on the side with the larger inset.
			return size / 2.0 + (after - before) / 2.0;
		}
		// With size 100, view 50 and no insets, the centre is kept within 25..75, so no edge can
		// scroll past the view.
		double min = -before + view / 2.0;
		double max = size + after - view / 2.0;
		return Math.max(min, Math.min(max, c));
	}

	public void setContentInsets(Insets i) {
		contentInsets = (Insets) i.clone();
		reset();
	}

	/** The margin kept around the contents in a w by h view; it never takes more than half. */
	public Insets getContentInsets(int w, int h) {
		Insets i = (Insets) contentInsets.clone();
		// This uses integer halves. With w 100 and insets 40 + 20 > 50, both sides become 25.
		if (i.left + i.right > w / 2) {
			i.left = i.right = w / 4;
		}
		if (i.top + i.bottom > h / 2) {
			i.top = i.bottom = h / 4;
		}
		return i;
	}

	public void setScrollbarVisible(boolean b) {
		hScroll.setVisible(b);
		vScroll.setVisible(b);
		revalidate();
	}

	/** Makes the view fit its size again: a forced zoom is applied, the centre kept in range. */
	public void reset() {
		if (forcedZoom != null) {
			setMagnification(forcedZoom);
		}
		constrainCenter();
		updateScrollbars();
		contents.repaint();
	}

	void updateScrollbars() {
		adjustingScrollbars++;
		try {
			float m = getMagnification();
			Point2D c = getCenter();
			int w = contents.getWidth(), h = contents.getHeight();
			int cw = (int) Math.ceil(Math.max(0, getContentsWidth()) * m);
			int ch = (int) Math.ceil(Math.max(0, getContentsHeight()) * m);
			// x and y are the pixel offsets of the view's top left corner within the magnified
			// contents.
			int x = (int) Math.round(c.getX() * m - w / 2.0);
			int y = (int) Math.round(c.getY() * m - h / 2.0);
			// min and max are widened to hold x and x + w, so setValues never clips the value.
			// With contents of 100 at m 2, a 400 px view and centre 50, this gives (-100, 400,
			// -100, 300).
			hScroll.setValues(x, w, Math.min(0, x), Math.max(cw, x + w));
			vScroll.setValues(y, h, Math.min(0, y), Math.max(ch, y + h));
			hScroll.setUnitIncrement(10);
			vScroll.setUnitIncrement(10);
			// A page step keeps 20 px of the previous view in sight, and is never less than 10.
			hScroll.setBlockIncrement(Math.max(10, w - 20));
			vScroll.setBlockIncrement(Math.max(10, h - 20));
		} finally {
			adjustingScrollbars--;
		}
	}

	// ---- modes and cursors ----

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		setMode(mode, true);
	}

	/** A mode equal to the current one is ignored. */
	public void setMode(int mode, boolean fireListeners) {
		if (mode == this.mode) {
			return;
		}
		Integer oldMode = new Integer(this.mode);
		Integer newMode = new Integer(mode);
		if (fireListeners) {
			PropertyChangeEvent e = new PropertyChangeEvent(this, "mode", oldMode, newMode);
			// The pre-change listeners run while getMode() still returns the old mode.
			for (int a = 0; a < preChangeListeners.size(); a++) {
				((PropertyChangeListener) preChangeListeners.get(a)).propertyChange(e);
			}
		}
		// With fireListeners false, the mode and cursor change without any event.
		this.mode = mode;
		refreshCursor();
		if (fireListeners) {
			fireChangeListeners(oldMode, newMode);
			firePropertyListeners("mode", oldMode, newMode);
		}
	}

	public Cursor getCursorForMode(int mode) {
		Cursor c = (Cursor) cursorTable.get(new Integer(mode));
		if (c == null) {
			c = Cursor.getDefaultCursor();
		}
		return c;
	}

	public void refreshCursor() {
		setContentCursor(getCursorForMode(getMode()));
	}

	public void setContentCursor(Cursor c) {
		contents.setCursor(c);
	}

	public Cursor getContentCursor() {
		return contents.getCursor();
	}

	/** Loads a cursor image from com/t4l/swing/ (for example "images/pen.gif"). */
	protected static Cursor createCursor(String resourceName, Point hotSpot, String name) {
		return Tech4Learning.createCursor("swing/" + resourceName, hotSpot, name);
	}

	public boolean isPopupTrigger(MouseEvent e) {
		return e.isPopupTrigger();
	}

	// ---- listeners ----

	Vector getModeListeners(int mode) {
		Integer key = new Integer(mode);
		Vector v = (Vector) modeListeners.get(key);
		if (v == null) {
			v = new Vector();
			modeListeners.put(key, v);
		}
		return v;
	}

	/**
	 * The listener gets the content panel's mouse events while the mode is on. A listener added
	 * for several kinds of events is kept once, so it hears each event once.
	 */
	public void addMouseListener(MouseListener l, int mode) {
		// One list per mode holds all three listener kinds, and the dispatch picks them out by
		// type.
		if (!getModeListeners(mode).contains(l)) getModeListeners(mode).add(l);
	}

	public void addMouseMotionListener(MouseMotionListener l, int mode) {
		if (!getModeListeners(mode).contains(l)) getModeListeners(mode).add(l);
	}

	public void addKeyListener(KeyListener l, int mode) {
		if (!getModeListeners(mode).contains(l)) getModeListeners(mode).add(l);
	}

	public void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}

	/** Tells the change listeners that the mode went from oldMode to newMode. */
	protected void fireChangeListeners(Integer oldMode, Integer newMode) {
		// The event carries only the source. Listeners read the new mode from getMode(), which is
		// already set.
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < changeListeners.size(); a++) {
			((ChangeListener) changeListeners.get(a)).stateChanged(e);
		}
	}

	/** These listeners hear of a mode change before it is made. */
	public void addPropertyPreChangeListener(PropertyChangeListener l) {
		preChangeListeners.add(l);
	}

	/**
	 * Sends the change to the property change listeners of this preview and of its content
	 * panel, even when the old and new values are equal.
	 */
	protected void firePropertyListeners(String name, Object oldValue, Object newValue) {
		PropertyChangeEvent e = new PropertyChangeEvent(this, name, oldValue, newValue);
		PropertyChangeListener[] l = getPropertyChangeListeners();
		for (int a = 0; a < l.length; a++) {
			l[a].propertyChange(e);
		}
		l = contents.getPropertyChangeListeners();
		for (int a = 0; a < l.length; a++) {
			l[a].propertyChange(e);
		}
	}

	/** Whether the content panel takes the keyboard focus when it is clicked. */
	public void setCanAcceptFocus(boolean b) {
		canAcceptFocus = b;
		contents.setFocusable(b);
	}

	/** The input method requests the content panel answers, for typing text in place. */
	public void setContentInputMethodRequests(InputMethodRequests r) {
		inputMethodRequests = r;
		contents.enableInputMethods(r != null);
	}

	/**
	 * The panel the contents are drawn on. Its events go to its own listeners first and then,
	 * unless consumed, to the listeners of the current mode.
	 */
	class ContentPanel extends JPanel {
		ContentPanel() {
			super(null);
			setOpaque(true);
			// Enabling the events makes the process*Event methods run even when no listener is
			// registered on the panel itself.
			enableEvents(EVENT_MASK);
		}

		public InputMethodRequests getInputMethodRequests() {
			return inputMethodRequests;
		}

		/**
		 * -2 matches no contents size, not even -1, so the first paint always makes this check.
		 */
		int lastContentsWidth = -2, lastContentsHeight = -2;

		protected void paintComponent(Graphics g0) {
			super.paintComponent(g0);
			// new contents (another size) get the pending or forced zoom
			int cw = getContentsWidth(), ch = getContentsHeight();
			if (cw != lastContentsWidth || ch != lastContentsHeight) {
				lastContentsWidth = cw;
				lastContentsHeight = ch;
				String z = pendingZoom != null ? pendingZoom : forcedZoom;
				// A pending zoom is used only once; a forced zoom stays.
				pendingZoom = null;
				if (z != null) {
					setMagnification(z);
				} else {
					constrainCenter();
					updateScrollbars();
				}
			}
			// A copy, so the transform set here does not leak into painting of other components.
			Graphics2D g = (Graphics2D) g0.create();
			AffineTransform screen = g.getTransform();
			// Kept for paintEmptyContents, which must draw in pixel space.
			lastScreenTransform = new AffineTransform(screen);
			AffineTransform abstractTransform = new AffineTransform(screen);
			abstractTransform.concatenate(calculateTransform());
			Rectangle2D bounds = transformToAbstract(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
			g.setTransform(abstractTransform);
			paintContents(g, screen, abstractTransform, bounds);
			g.dispose();
		}

		protected void processMouseEvent(MouseEvent e) {
			// Focus is taken before any listener sees the press.
			if (e.getID() == MouseEvent.MOUSE_PRESSED && canAcceptFocus) {
				requestFocusInWindow();
			}
			super.processMouseEvent(e);
			if (e.isConsumed()) {
				return;
			}
			Vector v = getModeListeners(getMode());
			for (int a = 0; a < v.size(); a++) {
				if (!(v.get(a) instanceof MouseListener)) {
					continue;
				}
				MouseListener l = (MouseListener) v.get(a);
				switch (e.getID()) {
					case MouseEvent.MOUSE_PRESSED: l.mousePressed(e); break;
					case MouseEvent.MOUSE_RELEASED: l.mouseReleased(e); break;
					case MouseEvent.MOUSE_CLICKED: l.mouseClicked(e); break;
					case MouseEvent.MOUSE_ENTERED: l.mouseEntered(e); break;
					case MouseEvent.MOUSE_EXITED: l.mouseExited(e); break;
				}
			}
		}

		protected void processMouseMotionEvent(MouseEvent e) {
			super.processMouseMotionEvent(e);
			if (e.isConsumed()) {
				return;
			}
			Vector v = getModeListeners(getMode());
			for (int a = 0; a < v.size(); a++) {
				if (!(v.get(a) instanceof MouseMotionListener)) {
					continue;
				}
				MouseMotionListener l = (MouseMotionListener) v.get(a);
				if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
					l.mouseDragged(e);
				} else {
					l.mouseMoved(e);
				}
			}
		}

		protected void processKeyEvent(KeyEvent e) {
			super.processKeyEvent(e);
			if (e.isConsumed()) {
				return;
			}
			Vector v = getModeListeners(getMode());
			for (int a = 0; a < v.size(); a++) {
				if (!(v.get(a) instanceof KeyListener)) {
					continue;
				}
				KeyListener l = (KeyListener) v.get(a);
				switch (e.getID()) {
					case KeyEvent.KEY_PRESSED: l.keyPressed(e); break;
					case KeyEvent.KEY_RELEASED: l.keyReleased(e); break;
					case KeyEvent.KEY_TYPED: l.keyTyped(e); break;
				}
			}
		}

		/** The wheel scrolls; with Shift it scrolls sideways. */
		protected void processMouseWheelEvent(MouseWheelEvent e) {
			super.processMouseWheelEvent(e);
			if (e.isConsumed()) {
				return;
			}
			float m = getMagnification();
			Point2D c = getCenter();
			// One notch moves 30 pixels at any zoom; at m 2 that is 15 abstract units.
			double d = e.getWheelRotation() * 30 / m;
			if (e.isShiftDown()) {
				setCenterX(c.getX() + d);
			} else {
				setCenterY(c.getY() + d);
			}
		}
	}

	static final long EVENT_MASK = java.awt.AWTEvent.MOUSE_EVENT_MASK
			| java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK | java.awt.AWTEvent.KEY_EVENT_MASK
			| java.awt.AWTEvent.MOUSE_WHEEL_EVENT_MASK;
}
