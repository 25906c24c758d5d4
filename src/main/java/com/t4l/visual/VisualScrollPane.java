/*
 * Shows one child member through a clipped viewport, with optional horizontal and vertical scroll
 * bars, and stores its state as keyed values that fall back to defaults when unset. The two bars
 * are real JScrollBar instances. They get their first layout from a shared hidden window, are
 * painted into a scratch image during paintMember, and receive mouse events that mouseEvent maps
 * into bar pixel coordinates. setPosition writes a scroll position into the bar values, and the
 * adjustment listener maps bar values back into a position. The adjustingControls counter stops
 * these two paths from feeding each other. updateScrollBars recomputes the viewport rectangles,
 * sizes and places the child inside them, and sets bar extents, so it runs whenever bounds,
 * visibility or the paint transform change.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.DebuggerException;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Flippable;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.math.LinearFunction;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.xml.XMLTag;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.JScrollBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

public class VisualScrollPane extends VisualMember implements Serializable, Flippable, BackgroundFillable {

	/**
	 * Global switch for every pane: while true, setPosition returns at once on any thread and
	 * stores nothing.
	 */
	public static boolean SCROLL_LOCK = false;

	/**
	 * Link queries and updates go straight to the single child at index 0.
	 */
	public Object[] getLinks(Class c) {
		VisualMember m = (VisualMember)getChildAt(0);
		return m.getLinks(c);
	}
	/**
	 * Returns null when getChildAt(0) yields null instead of delegating.
	 */
	public Object getLink() {
		VisualMember m = (VisualMember)getChildAt(0);
		if (m == null)
			return null;
		return m.getLink();
	}
	/**
	 * Maps a pane point into child coordinates by adding the scroll position, subtracting the pane
	 * origin and adding the child origin. Example: point (10,10), position (0,40), pane at
	 * (100,100), child at (100,97) gives (10,47). The point is cloned so the caller's copy is
	 * untouched.
	 */
	public Cursor getCursor(Point2D p) {
		p = (Point2D)p.clone();
		Point2D v = getPosition();
		Rectangle2D b = getBounds();
		VisualMember m = (VisualMember)getChildAt(0);
		Rectangle2D c = m.getBounds();
		p.setLocation(p.getX() + v.getX() - b.getX() + c.getX(), p.getY() + v.getY() - b.getY() + c.getY());
		return m.getCursor(p);
	}
	/**
	 * Uses the same pane-to-child point mapping as getCursor.
	 */
	public Object getLink(Point2D p) {
		p = (Point2D)p.clone();
		Point2D v = getPosition();
		Rectangle2D b = getBounds();
		VisualMember m = (VisualMember)getChildAt(0);
		Rectangle2D c = m.getBounds();
		p.setLocation(p.getX() + v.getX() - b.getX() + c.getX(), p.getY() + v.getY() - b.getY() + c.getY());
		return m.getLink(p);
	}
	public String getLinkType() {
		VisualMember m = (VisualMember)getChildAt(0);
		return m.getLinkType();
	}
	/**
	 * Uses the same pane-to-child point mapping as getCursor.
	 */
	public String getLinkType(Point2D p) {
		p = (Point2D)p.clone();
		Point2D v = getPosition();
		Rectangle2D b = getBounds();
		VisualMember m = (VisualMember)getChildAt(0);
		Rectangle2D c = m.getBounds();
		p.setLocation(p.getX() + v.getX() - b.getX() + c.getX(), p.getY() + v.getY() - b.getY() + c.getY());
		return m.getLinkType(p);
	}
	public void setLink(Object obj) {
		VisualMember m = (VisualMember)getChildAt(0);
		m.setLink(obj);
	}
	public void setLinkType(String obj) {
		VisualMember m = (VisualMember)getChildAt(0);
		m.setLinkType(obj);
	}

	/**
	 * Locks the child and the pane together, so the two flags agree after this call.
	 */
	public void setLocked(boolean locked) {
		VisualMember m = (VisualMember)getChildAt(0);
		if (m != null)
			m.setLocked(locked);
		super.setLocked(locked);
	}
	/**
	 * With a child, the child's lock state is reported and the pane's own flag is ignored.
	 */
	public boolean isLocked() {
		VisualMember m = (VisualMember)getChildAt(0);
		if (m != null)
			return m.isLocked();
		return super.isLocked();
	}

	/**
	 * Rendering hint read by paintMember and paintMemberChildren. When it is ON, updateScrollBars
	 * is skipped, and paintMember reuses lastUsedTransform so the bars keep the geometry they had
	 * when last laid out.
	 */
	public static final RenderingHints.Key KEY_LOCKED_CONTROLS = new MyRenderingHintsKey("lock controls");
	public static final Boolean VALUE_LOCKED_CONTROLS_ON = Boolean.TRUE;
	public static final Boolean VALUE_LOCKED_CONTROLS_OFF = Boolean.FALSE;

	/**
	 * Keys for values kept through setValue and getValue. Each getter supplies a default when its
	 * key is unset, and trimProperties removes values that match those defaults.
	 */
	public static final String CORNER_COLOR_KEY = "corner_color";
	public static final String CORNER_SHADOW_COLOR_KEY = "corner_shadow_color";
	public static final String HORIZONTAL_SCROLLBAR_VISIBLE_KEY = "horizontal_scrollbar_visible";
	public static final String VERTICAL_SCROLLBAR_VISIBLE_KEY = "vertical_scrollbar_visible";
	public static final String SCROLLBAR_SCALING_KEY = "scrollbar_scaling";
	public static final String SCROLL_POSITION_KEY = "scroll_position";
	public static final String BOUNDS_KEY = "bounds";
	public static final String INSETS_KEY = "insets";
	public static final String BACKGROUND_KEY = "background";
	public static final String BACKGROUND_ACTIVE_KEY = "background_active";

	public void setBackgroundFill(Color c) {
		setValue(BACKGROUND_KEY, c);
	}
	/**
	 * An unset background reads as white.
	 */
	public Color getBackgroundFill() {
		Color c = (Color)getValue(BACKGROUND_KEY);
		if (c == null)
			return Color.white;
		return c;
	}
	/**
	 * Clears stored values that equal what the getters return when unset, so reading them back
	 * gives the same result. The defaults are a white background, an inactive fill, the default
	 * corner colors, both bars visible and insets of 3 on every side.
	 */
	public void trimProperties() {
		super.trimProperties();
		if (getBackgroundFill().equals(Color.white))
			setValue(BACKGROUND_KEY, null, true);
		if (! isBackgroundFillActive())
			setValue(BACKGROUND_ACTIVE_KEY, null, true);
		if (getCornerColor().equals(defaultCornerColor))
			setValue(CORNER_COLOR_KEY, null, true);
		if (getCornerShadowColor().equals(defaultCornerShadowColor))
			setValue(CORNER_SHADOW_COLOR_KEY, null, true);
		if (isVerticalScrollBarVisible())
			setValue(VERTICAL_SCROLLBAR_VISIBLE_KEY, null, true);
		if (isHorizontalScrollBarVisible())
			setValue(HORIZONTAL_SCROLLBAR_VISIBLE_KEY, null, true);
		if (getInsets().equals(defaultInsets))
			setValue(INSETS_KEY, null, true);
	}
	/**
	 * An unset flag reads as false, so the background is not filled until it is explicitly turned
	 * on.
	 */
	public boolean isBackgroundFillActive() {
		Boolean b = (Boolean)getValue(BACKGROUND_ACTIVE_KEY);
		if (b == null)
			return false;
		return b.booleanValue();
	}
	public void setBackgroundFillActive(boolean b) {
		setValue(BACKGROUND_ACTIVE_KEY, new Boolean(b));
	}
	/**
	 * Null is stored as zero insets, which differs from the default of 3 on each side that
	 * getInsets returns when nothing is stored.
	 */
	public void setInsets(Insets i) {
		if (i == null)
			i = new Insets(0, 0, 0, 0);
		setValue(INSETS_KEY, i);
	}
	private static final Insets defaultInsets = new Insets(3, 3, 3, 3);
	/**
	 * A stored value is returned as a clone, so callers can change the result without changing the
	 * pane.
	 */
	public Insets getInsets() {
		Insets i = (Insets)getValue(INSETS_KEY);
		if (i == null)
			return defaultInsets;
		return (Insets)i.clone();
	}

	/**
	 * One hidden window shared by every pane; initScrollbars uses it only to give new bars a first
	 * layout.
	 */
	private static JWindow window = new JWindow();

	/**
	 * The bars are transient, so initialize recreates them on construction and on deserialization.
	 */
	transient UnprotectedScrollBar hScroll;
	transient UnprotectedScrollBar vScroll;
	/**
	 * Created once per pane in initScrollbars and registered on both bars; it tells them apart by
	 * the event source.
	 */
	transient AdjustmentListener adjustmentListener;

	/** A scroll bar whose processEvent is reachable, so mouse events can be forwarded to it. */
	static class UnprotectedScrollBar extends JScrollBar {
		/**
		 * The owning pane, kept for code that reaches the pane from a bar.
		 */
		final VisualScrollPane scrollPane;
		public UnprotectedScrollBar(VisualScrollPane scrollPane, int orientation) {
			// Each bar starts at value 0, extent 5 and range 0 to 100; the position mappings in
			// setPosition and the listener work within this range.
			super(orientation, 0, 5, 0, 100);
			this.scrollPane = scrollPane;
		}
		protected void processEvent(AWTEvent e) {
			super.processEvent(e);
		}
	}
	/**
	 * Bars are transient, so they are rebuilt and wired before the superclass data is read.
	 * Afterwards updateScrollBars derives the viewport and bar extents from the loaded bounds.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		initialize();
		initScrollbars();
		super.readObjectData(in);
		updateScrollBars(null, true);
	}
	/**
	 * Only superclass data is written; the bars, the listener and the viewport rectangles are
	 * rebuilt on read.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		super.writeObjectData(out);
	}
	/**
	 * Copy constructor: builds fresh bars, copies state through assign, then re-applies the copied
	 * position so the bars show it.
	 */
	public VisualScrollPane(VisualScrollPane t) {
		initialize();
		initScrollbars();
		assign(t);
		setPosition(getPosition());
		if (VisualGroup.HIDE_CHILDREN_OF_GROUPS)
			setHidingChildren(true);
	}
	/**
	 * Builds the child from the tag named "child" (compared case-insensitively) and counts such
	 * tags. The pane starts with the vertical bar on and the horizontal bar off, then loadKeys
	 * overrides stored values. Position and bounds are re-applied afterwards so the viewport and
	 * bars match the loaded values.
	 */
	public static VisualScrollPane read(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		VisualMember m = null;
		int ctr = 0;
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag t = tag.getTag(i);
			if (t.getName().toLowerCase().equals("child")) {
				ctr++;
				m = VisualMember.createVisualMember(t, resources, pm);
			}
		}
		// Zero child tags or two or more child tags throw, with the count in the message; for
		// example, two tags give "...appeared to have 2 children."
		if (ctr != 1)
			throw new RuntimeException(new StringBuffer("A scroll pane must have 1 child.  This one appeared to have ").append(ctr).append(" children.").toString());
		VisualScrollPane vsp = create(m, false, true, pm);
		vsp.loadKeys(tag, resources);
		vsp.setPosition(vsp.getPosition());
		vsp.setBounds(vsp.getBounds(false, false));
		// Cancellation through the monitor is checked only after the whole pane is built.
		if (pm != null && pm.isCancelled())
			throw new UserCancelledException();
		return vsp;
	}
	/**
	 * Makes both bars visible and sizes them to their preferred sizes, so that bar widths and
	 * heights are nonzero before updateScrollBars subtracts them from the viewport.
	 */
	private void initScrollbars() {
		hScroll.setVisible(true);
		vScroll.setVisible(true);
		hScroll.setSize(hScroll.getPreferredSize());
		vScroll.setSize(vScroll.getPreferredSize());
		// All panes share one hidden window. Adding the bars to it for a moment gives them a size
		// and a first layout; they are taken out again so the window keeps no pane reachable, and
		// later layouts are done on the bars themselves.
		window.getContentPane().add(hScroll);
		window.getContentPane().add(vScroll);
		window.pack();
		window.getContentPane().remove(hScroll);
		window.getContentPane().remove(vScroll);
		// The listener is created only when absent, and the same instance is added to both bars.
		if (adjustmentListener == null) {
			adjustmentListener = new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent e) {
					// Ignores value changes caused by setPosition's own setValue calls; otherwise
					// the stored position would be recomputed from rounded bar values.
					if (adjustingControls > 0)
						return;
					Object src = e.getSource();
					VisualMember m = (VisualMember)getChildAt(0);
					if (m != null) {
						Rectangle2D r2 = m.getBounds();
						Point2D p = getPosition();
						Insets i = getInsets();
						// The scrollable content size counts the insets on both sides of the
						// child.
						r2.setFrame(r2.getX(), r2.getY(), r2.getWidth() + i.left + i.right, r2.getHeight() + i.top + i.bottom);
						if (src == hScroll) {
							// Maps the bar value to a fraction of its usable range, then to a
							// position. Example: min 0, max 100, visible 20 and value 40 give f =
							// 0.5; with content 600 wide and a viewport 200 wide, x becomes 200.
							float f = ((float)hScroll.getValue() - hScroll.getMinimum()) /
							((float)hScroll.getMaximum() - hScroll.getMinimum() - hScroll.getVisibleAmount());
							p.setLocation(f*(r2.getWidth() - viewport.getWidth()), p.getY());
						}
						if (src == vScroll) {
							float f = (float)(vScroll.getValue() - vScroll.getMinimum()) /
							(vScroll.getMaximum() - vScroll.getMinimum() - vScroll.getVisibleAmount());
							p.setLocation(p.getX(), f*(r2.getHeight() - viewport.getHeight()));
						}
						// Passes false so the position is stored without being written back into
						// the bars.
						setPosition(p, false);
					}
				}
			};
		}
		hScroll.addAdjustmentListener(adjustmentListener);
		vScroll.addAdjustmentListener(adjustmentListener);
	}
	/**
	 * Text boxes get the VisualScrollPaneTextBox subclass; every other child gets a plain pane.
	 */
	public static VisualScrollPane create(VisualMember child, boolean showHorizontal, boolean showVertical, Cancellable cancellable) {
		if (child instanceof VisualTextBox)
			return new VisualScrollPaneTextBox((VisualTextBox)child, showHorizontal, showVertical, cancellable);
		return new VisualScrollPane(child, showHorizontal, showVertical, cancellable);
	}
	private void initialize() {
		hScroll = new UnprotectedScrollBar(this, JScrollBar.HORIZONTAL);
		vScroll = new UnprotectedScrollBar(this, JScrollBar.VERTICAL);
	}
	/**
	 * Order matters here: the bars must exist before add and setBounds, because updateScrollBars
	 * reads bar sizes. The pane starts at 200 by 200. Hiding the vertical bar also resets the
	 * position to the origin.
	 */
	protected VisualScrollPane(VisualMember child, boolean showHorizontal, boolean showVertical, Cancellable cancellable) {
		initialize();
		initScrollbars();
		add(child);
		setBounds(new Rectangle(0, 0, 200, 200));
		updateScrollBars(null, true);
		setVerticalScrollBarVisible(showVertical);
		setHorizontalScrollBarVisible(showHorizontal);
		setPosition(getPosition());
		if (VisualGroup.HIDE_CHILDREN_OF_GROUPS)
			setHidingChildren(true);
	}
	/**
	 * Storing new bounds always recomputes the viewport, the child's layout and the bar extents.
	 */
	public void setBounds(Rectangle2D r) {
		setValue(BOUNDS_KEY, r);
		updateScrollBars(null, true);
	}
	private static AffineTransform identity_transform = new AffineTransform();
	/**
	 * The viewport is the bounds less the visible bar thickness, and viewportInsets is the
	 * viewport less the insets. The child is resized to viewportInsets and shifted by the scroll
	 * position, then bar extents follow from how far the child overflows. With visible false, bar
	 * thickness counts as zero.
	 */
	private void updateScrollBars(AffineTransform at, boolean visible) {
		boolean updateScrollbars = true;
		// Off the event thread, with a bar visible, the geometry is still recomputed but the bars
		// are not touched; a note is logged only while debugging.
		if (! SwingUtilities.isEventDispatchThread() && (isVerticalScrollBarVisible() || isHorizontalScrollBarVisible())) {
			updateScrollbars = false;
			if (Debugger.isDebugging()) {
				ErrorManager.println(new DebuggerException("ScrollPane scrollbars cannot be updated outside the event thread. If this doesn't matter, then ignore this, otherwise figure out what you need to do to make it better."));
			}
		}
		Rectangle2D r = getBounds(false, true);
		AffineTransform t = at;
		if (t == null)
			t = identity_transform;
		// Bar thickness is in pixels. When bars do not scale with the drawing, it is divided by
		// the transform scale to get member units; for example, a bar 15 wide at scale 2 takes 7.5
		// units.
		float scrollW = getVisibleVerticalScrollBarWidth();
		if (! isScrollBarScaling())
			scrollW = (float) (scrollW/t.getScaleX());
		float scrollH = getVisibleHorizontalScrollBarHeight();
		if (! isScrollBarScaling())
			scrollH = (float) (scrollH/t.getScaleY());

		if (! visible) {
			scrollW = 0;
			scrollH = 0;
		}
		Insets i = getInsets();
		viewport = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth() - scrollW, r.getHeight() - scrollH);
		viewportInsets = new Rectangle2D.Double(viewport.getX() + i.left, viewport.getY() + i.top, viewport.getWidth() - i.left - i.right, viewport.getHeight() - i.top - i.bottom);

		if (getRealChildCount() > 0) {
			VisualMember m = (VisualMember)getChildAt(0);
			// The child is unlocked for the resize and translate, and its earlier lock state is
			// restored afterwards.
			boolean wasLocked = m.isLocked();
			m.setLocked(false);
			Rectangle2D m3 = m.getBounds();
			Point2D p = getPosition();
			// Target origin for the child: the inset top-left of the viewport moved back by the
			// scroll position, so scrolling down 40 places the child 40 units above the inset top.
			m3.setFrame(viewportInsets.getX() - p.getX(), viewportInsets.getY() - p.getY(), m3.getWidth(), m3.getHeight());
			m.resizeToScrollingPane(new Rectangle2D.Double(m3.getX(), m3.getY(), viewportInsets.getWidth(), viewportInsets.getHeight()));
			Rectangle2D m2 = m.getBounds();
			// resizeToScrollingPane may move the child, so it is translated back until its
			// top-left sits exactly at the target origin.
			m.translate(m3.getX() - m2.getX(), m3.getY() - m2.getY());
			m.setLocked(wasLocked);
			if (updateScrollbars && isVerticalScrollBarVisible()) {
				// The bar is enabled only when the child is taller than the viewport. The extent
				// is the bar maximum less the overflow; for example, max 100, viewport 200 and
				// child 260 give an extent of 40.
				boolean b = (viewport.getHeight() < m.getHeight());
				vScroll.setEnabled(b);
				if (b) {
					int extent = (int) (vScroll.getMaximum() - (m.getHeight() - viewport.getHeight()));
					vScroll.setVisibleAmount(extent);
				} else {
					vScroll.setVisibleAmount(vScroll.getMaximum());
				}
			}
			if (updateScrollbars && isHorizontalScrollBarVisible()) {
				// Same rule horizontally: enabled only when the child is wider than the viewport,
				// and the extent shrinks by the overflow.
				boolean b = (viewport.getWidth() < m.getWidth());
				hScroll.setEnabled(b);
				if (b) {
					int extent = (int) (hScroll.getMaximum() - (m.getWidth() - viewport.getWidth()));
					hScroll.setVisibleAmount(extent);
				} else {
					hScroll.setVisibleAmount(hScroll.getMaximum());
				}
			}
		}
		// After the extents change, the visible bars are laid out again so their thumbs match.
		if (updateScrollbars && isHorizontalScrollBarVisible())
			hScroll.doLayout();
		if (updateScrollbars && isVerticalScrollBarVisible())
			vScroll.doLayout();
	}
	/**
	 * Returns a copy. A stored point with any negative coordinate, like an unset one, reads as
	 * (0,0).
	 */
	public Point2D getPosition() {
		Point2D p = (Point2D)getValue(SCROLL_POSITION_KEY);
		if (p == null)
			return new Point2D.Double(0, 0);
		if (p.getX() >= 0 && p.getY() >= 0)
			return (Point2D)p.clone();
		return new Point2D.Double(0, 0);
	}
	/**
	 * Greater than zero while setPosition is changing bar values; the adjustment listener ignores
	 * events during that time.
	 */
	private int adjustingControls = 0;

	/**
	 * The bar that got the last press. mouseEvent keeps forwarding events to it until release,
	 * even when the pointer leaves its strip, so drags continue.
	 */
	private JScrollBar lastPressedScrollBar;
	public void setPosition(Point2D p) {
		setPosition(p, true);
	}

	/**
	 * Off the event thread the bars are never touched. With a bar visible, only x is clamped to
	 * the horizontal overflow before storing; with no bar visible, nothing is stored. On the event
	 * thread the position is stored only while the vertical bar is visible.
	 */
	protected void setPosition(Point2D p, boolean updateScrollbars) {
		if (! SwingUtilities.isEventDispatchThread()) {
			if (isVerticalScrollBarVisible() || isHorizontalScrollBarVisible()) {
				if (SCROLL_LOCK)
					return;
				boolean wasLocked = isLocked();
				setLocked(false);
				if (updateScrollbars) {
					VisualMember m = (VisualMember)getChildAt(0);
					Rectangle2D r = m.getBounds();
					adjustingControls++;
					Insets i = getInsets();
					r.setFrame(r.getX(), r.getY(), r.getWidth() + i.left + i.right, r.getHeight() + i.top + i.bottom);
					// Horizontal overflow: the content width including insets, less the viewport
					// width.
					float w = (float) (r.getWidth() - viewport.getWidth());
					if (p.getX() > w)
						p.setLocation(w, p.getY());
					adjustingControls--;
				}
				setValue(SCROLL_POSITION_KEY, p);
				setLocked(wasLocked);
				if (Debugger.isDebugging()) {
					ErrorManager.println(new DebuggerException("ScrollPane scrollbars cannot be setPositioned outside the event thread. If this doesn't matter, then ignore this, otherwise figure out what you need to do to make it better."));
				}
			}
			return;
		}
		if (SCROLL_LOCK)
			return;

		boolean wasLocked = isLocked();
		setLocked(false);

		if (! isVerticalScrollBarVisible()) {
			setLocked(wasLocked);
			return;
		}
		if (updateScrollbars) {
			VisualMember m = (VisualMember)getChildAt(0);
			Rectangle2D r = m.getBounds();
			adjustingControls++;
			Insets i = getInsets();
			r.setFrame(r.getX(), r.getY(), r.getWidth() + i.left + i.right, r.getHeight() + i.top + i.bottom);
			// Vertical overflow: with none, the bar is disabled and y is stored as given.
			float h = (float) (r.getHeight() - viewport.getHeight());
			if (h <= 0.0) {
				vScroll.setEnabled(false);
			} else {
				vScroll.setEnabled(true);
				float percent = (float) (p.getY() / h);
				// Capping at 1 maps positions past the end to the last bar value.
				if (percent > 1.0)
					percent = 1.0f;
				// The fraction is applied across min..max less the visible amount and rounded, as
				// in the inverse mapping in the adjustment listener. With min 0, max 100, visible
				// 20 and 0.25 the value is 20.
				int v = vScroll.getMinimum() + (int)((vScroll.getMaximum() - vScroll.getMinimum() - vScroll.getVisibleAmount())*percent + 0.5);
				if (v > vScroll.getMaximum())
					v = vScroll.getMaximum();
				vScroll.setValue(v);
			}
			float w = (float) (r.getWidth() - viewport.getWidth());
			// x is clamped to the horizontal overflow and never below zero. Example: content 300
			// and viewport 200 give w = 100, so x = 150 becomes 100.
			if (p.getX() > w)
				p.setLocation(Math.max(w, 0.0f), p.getY());
			if (w <= 0.0f) {
				hScroll.setEnabled(false);
			} else {
				hScroll.setEnabled(true);
				float percent = (float) (p.getX() / w);
				int v = hScroll.getMinimum() + (int)((hScroll.getMaximum() - hScroll.getMinimum() - hScroll.getVisibleAmount())*percent + 0.5);
				if (v > hScroll.getMaximum())
					v = hScroll.getMaximum();
				hScroll.setValue(v);
			}
			adjustingControls--;
		}
		// Stored after the bars are set; the listener skipped their events because
		// adjustingControls was above zero.
		setValue(SCROLL_POSITION_KEY, p);
		setLocked(wasLocked);
	}
	public double getPositionX() {
		return getPosition().getX();
	}
	public double getPositionY() {
		return getPosition().getY();
	}

	/**
	 * Zero when the bar is hidden, otherwise the bar's current pixel width.
	 */
	private int getVisibleVerticalScrollBarWidth() {
		if (! isVerticalScrollBarVisible())
			return 0;
		return vScroll.getWidth();
	}
	/**
	 * Both rectangles are set by updateScrollBars and copied by assign. The child is laid out
	 * inside viewportInsets, while painting clips to viewport.
	 */
	private Rectangle2D viewport;
	private Rectangle2D viewportInsets;
	/**
	 * Both bars count as visible unless explicitly turned off.
	 */
	public boolean isHorizontalScrollBarVisible() {
		Boolean b = (Boolean) getValue(HORIZONTAL_SCROLLBAR_VISIBLE_KEY);
		if (b != null)
			return b.booleanValue();
		return true;
	}
	public boolean isVerticalScrollBarVisible() {
		Boolean b = (Boolean) getValue(VERTICAL_SCROLLBAR_VISIBLE_KEY);
		if (b != null)
			return b.booleanValue();
		return true;
	}
	/**
	 * Showing a bar recomputes the layout; hiding one leaves the geometry until the next update.
	 */
	public void setHorizontalScrollBarVisible(boolean b) {
		setValue(HORIZONTAL_SCROLLBAR_VISIBLE_KEY, new Boolean(b));
		if (b) {
			updateScrollBars(null, true);
		}
	}
	/**
	 * The position is reset while the bar is still marked visible, because setPosition on the
	 * event thread stores nothing once the vertical bar is hidden.
	 */
	public void setVerticalScrollBarVisible(boolean b) {
		if (! b)
			setPosition(new Point2D.Double(0, 0));
		setValue(VERTICAL_SCROLLBAR_VISIBLE_KEY, new Boolean(b));
		if (b) {
			updateScrollBars(null, true);
		}
	}
	private int getVisibleHorizontalScrollBarHeight() {
		if (! isHorizontalScrollBarVisible())
			return 0;
		return hScroll.getHeight();
	}
	public boolean getAllowsChildren() {
		return true;
	}
	/**
	 * Accepts a child only while it has none, which keeps the single-child rule that every
	 * getChildAt(0) call relies on.
	 */
	public boolean canAcceptChild(TreeNode obj) {
		if (getRealChildCount() == 0)
			return true;
		return false;
	}
	/**
	 * Shifts the point by the scroll position only; unlike getCursor, it does not adjust for the
	 * pane and child origins.
	 */
	public boolean setMouse(Point2D p, int id, boolean useRectangularBounds) {
		p = (Point2D)p.clone();
		Point2D v = getPosition();
		p.setLocation(p.getX() + v.getX(), p.getY() + v.getY());
		VisualMember m = (VisualMember)getChildAt(0);
		return m.setMouse(p, id, useRectangularBounds);
	}
	/**
	 * Does nothing when locked. Null throws NullPointerException and any other type throws
	 * IllegalArgumentException. The pane keeps its own ID across assignMember, clones the source's
	 * viewport rectangles, and assigns its existing child from the source's child while keeping
	 * that child's ID.
	 */
	public void assign(Object obj) {
		if (isLocked())
			return;
		if (!(obj instanceof VisualScrollPane)) {
			if (obj == null)
				throw new NullPointerException("No object was provided.");
			throw new IllegalArgumentException(new StringBuffer("Illegal attempt to assign a ")
			.append(getClass().getName()).append(" from a ").append(obj.getClass().getName()).toString());
		}
		VisualScrollPane vsp = (VisualScrollPane)obj;
		long l = getID();
		assignMember(vsp, true);
		viewport = (Rectangle2D) vsp.viewport.clone();
		viewportInsets = (Rectangle2D) vsp.viewportInsets.clone();
		requestID(l);
		VisualMember oldChild = (VisualMember)getChildAt(0);
		l = oldChild.getID();
		oldChild.assign(vsp.getChildAt(0));
		oldChild.requestID(l);
		notPaintedYet = vsp.notPaintedYet;
	}
	/**
	 * Stored bounds may be any Shape; they are replaced by their bounding rectangle, stored back,
	 * and returned as a copy.
	 */
	public Shape getMemberOutline(boolean includeStroke) {
		Object obj = getValue(BOUNDS_KEY);
		if (! (obj instanceof Rectangle2D)) {
			obj = MiscAWT.getBounds((Shape)obj, null, null);
			setValue(BOUNDS_KEY, obj);
		}
		return (Rectangle2D) ((Rectangle2D)obj).clone();
	}
	/**
	 * Fills dest with the bounds rectangle. A reused path is reset and switched to even-odd
	 * winding, and null gets a new path.
	 */
	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null)
			dest = new GeneralPath();
		else {
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		Object obj = getValue(BOUNDS_KEY);
		if (! (obj instanceof Rectangle2D)) {
			obj = MiscAWT.getBounds((Shape)obj, null, null);
			setValue(BOUNDS_KEY, obj);
		}
		dest.append((Rectangle2D) obj, true);
		return dest;
	}
	/**
	 * Each scroll method moves its bar by one block increment, clamped to the bar range. The
	 * adjustment listener then moves the content.
	 */
	public void scrollLeft() {
		hScroll.setValue(Math.max(hScroll.getMinimum(), hScroll.getValue() - hScroll.getBlockIncrement()));
	}
	public void scrollRight() {
		hScroll.setValue(Math.min(hScroll.getMaximum(), hScroll.getValue() + hScroll.getBlockIncrement()));
	}
	public void scrollUp() {
		vScroll.setValue(Math.max(vScroll.getMinimum(), vScroll.getValue() - vScroll.getBlockIncrement()));
	}
	/**
	 * Scrolls only vertically. The shape's bounds get a width of at least 1 and are compared with
	 * the viewport in pane coordinates; nothing happens when already inside. Example: viewport y 0
	 * to 200 and shape y 230 with height 20 give dy = 50.
	 */
	public void scrollTo(Shape shape) {
		Insets i = getInsets();
		i = new Insets(0, 0, 0, 0);
		Rectangle2D b = ((VisualMember)getChildAt(0)).getBounds();
		Rectangle2D b2 = getBounds();
		Rectangle2D r = shape.getBounds();
		Rectangle2D v = (Rectangle2D) viewport.clone();
		r.setFrame(r.getX(), r.getY(), Math.max(1, r.getWidth()), r.getHeight());
		if (v.contains(r))
			return;
		double dy = 0;
		if (r.getY() + r.getHeight() > v.getY() + v.getHeight()) {
			dy = r.getY() + r.getHeight() - (v.getY() + v.getHeight());
		} else if (r.getY() < v.getY()) {
			dy = r.getY() - v.getY();
		}
		Point2D p = getPosition();
		p.setLocation(p.getX(), p.getY() + dy);
		setPosition(p);
	}
	public void scrollDown() {
		vScroll.setValue(Math.min(vScroll.getMaximum(), vScroll.getValue() + vScroll.getBlockIncrement()));
	}
	/**
	 * Returns an untransformed copy of the outline, or its bounding box under the member
	 * transform.
	 */
	public Rectangle2D getBounds(boolean transform, boolean considerClipping) {
		Rectangle2D r = (Rectangle2D) getMemberOutline(false);
		if (! transform)
			return (Rectangle2D) r.clone();
		return MiscAWT.getBounds(r, getTransform(), null);
	}
	/**
	 * The bottom strip in member units. Example: outline (0,0,200,200), bars 15 pixels and scale 1
	 * give (0,185,185,15).
	 */
	public Rectangle2D getHorizontalScrollBarBounds(double scaleX, double scaleY) {
		Rectangle2D r = (Rectangle2D) getMemberOutline(false);
		float h = (float) (getVisibleHorizontalScrollBarHeight()/scaleY);
		float w = (float) (getVisibleVerticalScrollBarWidth()/scaleX);
		r.setFrame(r.getX(), r.getY() + r.getHeight() - h, r.getWidth() - w, h);
		return r;
	}
	/**
	 * The right strip; the same example gives (185,0,15,185).
	 */
	public Rectangle2D getVerticalScrollBarBounds(double scaleX, double scaleY) {
		Rectangle2D r = (Rectangle2D) getMemberOutline(false);
		float h = (float) (getVisibleHorizontalScrollBarHeight()/scaleY);
		float w = (float) (getVisibleVerticalScrollBarWidth()/scaleX);
		r.setFrame(r.getX() + r.getWidth() - w, r.getY(), w, r.getHeight() - h);
		return r;
	}

	/**
	 * Replaces each node with the outermost scroll pane in the unbroken chain of panes above it. A
	 * child in a pane in a pane becomes the outer pane; a node whose parent is not a pane stays as
	 * it is.
	 */
	public static VectorSelectableNode[] adjustSelection(VectorSelectableNode[] nodes) {
		VectorSelectableNode result[] = new VectorSelectableNode[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			result[i] = nodes[i];
			while (result[i].getParent() instanceof VisualScrollPane)
				result[i] = (VisualScrollPane) result[i].getParent();
		}
		return result;
	}


	/**
	 * Maps the point through the inverse member transform, leaving it as is when that cannot be
	 * inverted. The horizontal strip is tested before the vertical one. The point's fraction
	 * across the strip is turned into bar pixel coordinates and sent to the bar as a new event.
	 * Returns true when a bar took the event, including a disabled bar.
	 */
	public boolean mouseEvent(MouseEvent e, Point2D p, double scaleX, double scaleY) {
		p = (Point2D)p.clone();
		try {
			AffineTransform inverse = getTransform().createInverse();
			inverse.transform(p, p);
		} catch (NoninvertibleTransformException e1) { }
		Rectangle2D r = getHorizontalScrollBarBounds(scaleX, scaleY);
		if (r.contains(p) || lastPressedScrollBar == hScroll) {
			if (! hScroll.isEnabled())
				return true;
			// Example: a strip 185 units wide and a point at 92.5 give 0.5, which on a bar 370
			// pixels wide gives scrollX 185.
			double percent = (p.getX() - r.getX()) / r.getWidth();
			int scrollX = (int) (hScroll.getWidth()*percent);
			percent = (p.getY() - r.getY()) / r.getHeight();
			int scrollY = (int) (hScroll.getHeight()*percent);
			e = new MouseEvent(hScroll, e.getID(), e.getWhen(), e.getModifiers(), scrollX, scrollY, e.getClickCount(), e.isPopupTrigger());
			hScroll.processEvent(e);
			if (e.getID() == MouseEvent.MOUSE_RELEASED)
				lastPressedScrollBar = null;
			else if (e.getID() == MouseEvent.MOUSE_PRESSED)
				lastPressedScrollBar = hScroll;
			return true;
		}
		r = getVerticalScrollBarBounds(scaleX, scaleY);
		if (r.contains(p) || lastPressedScrollBar == vScroll) {
			if (! vScroll.isEnabled())
				return true;
			double percent = (p.getX() - r.getX()) / r.getWidth();
			int scrollX = (int) (vScroll.getWidth()*percent);
			percent = (p.getY() - r.getY()) / r.getHeight();
			int scrollY = (int) (vScroll.getHeight()*percent);
			e = new MouseEvent(vScroll, e.getID(), e.getWhen(), e.getModifiers(), scrollX, scrollY, e.getClickCount(), e.isPopupTrigger());
			vScroll.processEvent(e);
			if (e.getID() == MouseEvent.MOUSE_RELEASED)
				lastPressedScrollBar = null;
			else if (e.getID() == MouseEvent.MOUSE_PRESSED)
				lastPressedScrollBar = vScroll;
			return true;
		}
		return false;
	}


	private static final Color defaultCornerColor = SystemColor.control;
	/**
	 * Chosen in the static block from the os.name system property.
	 */
	private static Color defaultCornerShadowColor;
	/**
	 * Sizes only grow, so every pane checks out the scratch image at the largest size requested so
	 * far.
	 */
	private static int scratchMaxWidth = -1;
	private static int scratchMaxHeight = -1;
	public Color getCornerColor() {
		Color c = (Color) getValue(CORNER_COLOR_KEY);
		if (c == null)
			return defaultCornerColor;
		return c;
	}
	public Color getCornerShadowColor() {
		Color c = (Color) getValue(CORNER_SHADOW_COLOR_KEY);
		if (c == null)
			return defaultCornerShadowColor;
		return c;
	}
	/**
	 * Zero sizes become 1. Each checkout is paired with ImageUtilities.checkinImage after the bar
	 * is drawn.
	 */
	private static BufferedImage getScratchImage(int maxWidth, int maxHeight) {
		if (maxWidth == 0)
			maxWidth = 1;
		if (maxHeight == 0)
			maxHeight = 1;
		if (maxWidth > scratchMaxWidth)
			scratchMaxWidth = maxWidth;
		if (maxHeight > scratchMaxHeight)
			scratchMaxHeight = maxHeight;
		return ImageUtilities.checkoutImage(scratchMaxWidth, scratchMaxHeight, BufferedImage.TYPE_INT_ARGB, true);
	}
	static {
		if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1) {
			defaultCornerShadowColor = SystemColor.controlShadow;
		} else {
			defaultCornerShadowColor = SystemColor.scrollbar;
		}
	}
	/**
	 * The first paintMember applies the identity transform once and resets the bounds from the
	 * outline.
	 */
	boolean notPaintedYet = true;
	/**
	 * The transform of the last unlocked paint that drew bars; while the locked-controls hint is
	 * ON, it stands in for the real one.
	 */
	AffineTransform lastUsedTransform;
	/**
	 * Bar drawing depends on the graphics transform and hints, so painting is never cached.
	 */
	public boolean isPaintCacheable(boolean previewMode) {
		return false;
	}
	/**
	 * Fills in any missing hints, then decides whether to draw bars. Bars are drawn when the
	 * controls hint is true, in quality resolution, or in playback mode, but never when width or
	 * height is below 50. Each visible bar is painted into a scratch ARGB image and copied to the
	 * pane's right or bottom edge.
	 */
	public void paintMember(Graphics2D g, boolean destOver) {
		AffineTransform originalTransform = g.getTransform();
		if (g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS) == null)
			g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_FALSE);
		if (g.getRenderingHint(VisualComponent.KEY_PLAYBACK_MODE) == null)
			g.setRenderingHint(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_FALSE);
		if (g.getRenderingHint(VisualComponent.KEY_RESOLUTION) == null)
			g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_SPEED);
		boolean paintingScrollbars = g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
		if (g.getRenderingHint(VisualComponent.KEY_RESOLUTION).equals(VisualComponent.VALUE_RESOLUTION_QUALITY) ||
				g.getRenderingHint(VisualComponent.KEY_PLAYBACK_MODE).equals(VisualComponent.VALUE_PLAYBACK_MODE_TRUE)) {
			paintingScrollbars = true;
		}
		if (g.getRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS) == null)
			g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS, VisualComponent.VALUE_RENDER_SCALED_CONTROLS_FALSE);
		boolean paintingScaledScrollbars = g.getRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS).equals(VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
		// The scaling flag is rewritten on every paint from the hint, so the stored value follows
		// the last paint.
		setScrollBarScaling(paintingScaledScrollbars);
		if (paintingScrollbars && (getWidth(true) < 50 || getHeight(true) < 50))
			paintingScrollbars = false;
		boolean isLocked = false;
		if (g.getRenderingHint(KEY_LOCKED_CONTROLS) == null)
			g.setRenderingHint(KEY_LOCKED_CONTROLS, VALUE_LOCKED_CONTROLS_OFF);
		if (g.getRenderingHint(KEY_LOCKED_CONTROLS) == VALUE_LOCKED_CONTROLS_ON)
			isLocked = true;
		// Under the locked hint the bars keep the layout of their last update.
		if (! isLocked && paintingScrollbars)
			updateScrollBars(originalTransform, paintingScrollbars);
		// identity_transform is shared by every pane, and t2 refers to it.
		if (notPaintedYet) {
			AffineTransform t2 = identity_transform;
			t2.scale(1, 1);
			transform(t2);
			setBounds((Rectangle2D) getMemberOutline(false));
			notPaintedYet = false;
		}
		AffineTransform pretendOriginal = originalTransform;
		if (isLocked && lastUsedTransform != null)
			pretendOriginal = lastUsedTransform;
		else if (paintingScrollbars) {
			lastUsedTransform = originalTransform;
		}
		Rectangle2D r = (Rectangle2D) getMemberOutline(false);
		int w = getVisibleVerticalScrollBarWidth();
		int h = getVisibleHorizontalScrollBarHeight();
		int offset = 0;
		// Moves bars one unit inward when the os.name system property contains "mac".
		if (usingMac) {
			offset = 1;
		}
		if (isVerticalScrollBarVisible() && paintingScrollbars) {
			double dx;
			double dy;
			// Without scaling, the bar width is divided by the scale so the bar sits inside the
			// right edge at pixel size. Example: right edge 200, bar 15 and scale 2 give dx =
			// 192.5.
			if (! isScrollBarScaling()) {
				dx = (r.getX() + r.getWidth() - w/pretendOriginal.getScaleX());
				dy = r.getY() + offset;
			} else {
				dx = (r.getX() + r.getWidth() - w);
				dy = r.getY() + offset;
			}
			g.translate(dx, dy);
			// Keeping only the translation draws the bar at pixel size whatever the zoom. When an
			// older transform stands in, its scale is undone explicitly.
			if (! isScrollBarScaling()) {
				AffineTransform currentTransform = g.getTransform();
				AffineTransform translate = new AffineTransform();
				translate.translate(currentTransform.getTranslateX(), currentTransform.getTranslateY());
				g.setTransform(translate);
				if (pretendOriginal != originalTransform)
					g.scale(1/pretendOriginal.getScaleX(), 1/pretendOriginal.getScaleY());
			}
			vScroll.setVisible(true);
			// Bar height in pixels: pane height times scale, less the horizontal bar height.
			// Example: 200 × 2 − 15 = 385.
			int desiredHeight = (int) (r.getHeight()*pretendOriginal.getScaleY()) - getVisibleHorizontalScrollBarHeight();
			vScroll.setPreferredSize(new Dimension(vScroll.getWidth(), desiredHeight));
			vScroll.setSize(new Dimension(vScroll.getWidth(), desiredHeight));
			vScroll.doLayout();
			int w2 = vScroll.getWidth();
			int h2 = vScroll.getHeight();
			BufferedImage bi = getScratchImage(w2, h2);
			Graphics2D g2 = bi.createGraphics();
			// The scratch image is shared and may hold earlier pixels, so it is cleared to
			// transparent before the bar is drawn over it.
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g2.setComposite(AlphaComposite.SrcOver);
			// Offsets by the bar's location so its own origin lands at the image origin.
			g2.translate(-vScroll.getLocation().x, -vScroll.getLocation().y);
			vScroll.paint(g2);
			g2.dispose();
			// Copies only the bar-sized corner, since the scratch image may be larger.
			g.drawImage(bi, 0, 0, w2, h2, 0, 0, w2, h2, null);
			ImageUtilities.checkinImage(bi);
			g.setTransform(originalTransform);
		}
		if (isHorizontalScrollBarVisible() && paintingScrollbars) {
			double dx;
			double dy;
			if (! isScrollBarScaling()) {
				dx = r.getX() + offset;
				dy = r.getY() + r.getHeight() - h/originalTransform.getScaleY();
			} else {
				dx = r.getX() + offset;
				dy = r.getY() + r.getHeight() - h;
			}
			g.translate(dx, dy);
			if (! isScrollBarScaling()) {
				AffineTransform currentTransform = g.getTransform();
				AffineTransform translate = new AffineTransform();
				translate.translate(currentTransform.getTranslateX(), currentTransform.getTranslateY());
				g.setTransform(translate);
				if (pretendOriginal != originalTransform)
					g.scale(1/pretendOriginal.getScaleX(), 1/pretendOriginal.getScaleY());
			}
			// Bar width in pixels: pane width times scale, less the vertical bar width.
			hScroll.setSize((int) (r.getWidth()*originalTransform.getScaleX()) - getVisibleVerticalScrollBarWidth(), hScroll.getHeight());
			int w2 = hScroll.getWidth();
			int h2 = hScroll.getHeight();
			BufferedImage bi = getScratchImage(w2, h2);
			Graphics g2 = bi.createGraphics();
			g2.translate(-hScroll.getLocation().x, -hScroll.getLocation().y);
			hScroll.paint(g2);
			g2.dispose();
			g.drawImage(bi, 0, 0, w2, h2, 0, 0, w2, h2, null);
			ImageUtilities.checkinImage(bi);
			g.setTransform(originalTransform);
		}
	}
	/**
	 * True when the child is taller than the pane bounds; the method below applies the same test
	 * to width.
	 */
	public boolean isVerticalScrollBarCapable() {
		Rectangle2D r = ((VisualMember)getChildAt(0)).getBounds();
		Rectangle2D b = getBounds();
		return r.getHeight() > b.getHeight();
	}
	public boolean isHorizontalScrollBarCapable() {
		Rectangle2D r = ((VisualMember)getChildAt(0)).getBounds();
		Rectangle2D b = getBounds();
		if (r.getWidth() > b.getWidth())
			return true;
		return false;
	}
	/**
	 * Unset reads as false; paintMember overwrites this on every paint.
	 */
	public boolean isScrollBarScaling() {
		Boolean b = (Boolean) getValue(SCROLLBAR_SCALING_KEY);
		if (b == null)
			return false;
		return b.booleanValue();
	}
	public void setScrollBarScaling(boolean b) {
		setValue(SCROLLBAR_SCALING_KEY, new Boolean(b));
	}
	/**
	 * Updates the bars under the same conditions as paintMember, except playback mode. It fills
	 * the viewport background, paints the child clipped to the viewport, then draws the border.
	 * Under destination-over compositing, the order is reversed so layering comes out the same.
	 */
	protected void paintMemberChildren(java.awt.Graphics g1, boolean previewMode) {
		Graphics2D g2 = (Graphics2D)g1;
		boolean isLocked = false;
		if (g2.getRenderingHint(KEY_LOCKED_CONTROLS) == VALUE_LOCKED_CONTROLS_ON)
			isLocked = true;
		if (g2.getRenderingHint(VisualComponent.KEY_RESOLUTION) == null)
			g2.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_SPEED);
		boolean paintingScrollbars = g2.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
		if (g2.getRenderingHint(VisualComponent.KEY_RESOLUTION).equals(VisualComponent.VALUE_RESOLUTION_QUALITY))
			paintingScrollbars = true;
		if (paintingScrollbars && (getWidth() < 50 || getHeight() < 50)) {
			paintingScrollbars = false;
		}
		if (! isLocked && paintingScrollbars)
			updateScrollBars(g2.getTransform(), paintingScrollbars);
		Rectangle2D myBounds = getBounds();
		Rectangle2D viewportBounds;
		// Falls back to the pane bounds when no update has set the viewport yet.
		if (viewport != null)
			viewportBounds = (Rectangle2D) viewport.clone();
		else
			viewportBounds = (Rectangle2D) myBounds.clone();
		boolean destOver = isUsingDestOverComposite(g2);
		// With normal compositing, later drawing lands on top, so the background goes first; with
		// destination-over, earlier drawing stays on top, so the border goes first.
		if (! destOver) {
			fillBackground(g2, viewport);
			viewportBounds.setFrame(viewportBounds.getX() + 1, viewportBounds.getY() + 1, viewportBounds.getWidth() - 2, viewportBounds.getHeight() - 2);
			Shape lastClip = g2.getClip();
			g2.clip(viewport);
			super.paintMemberChildren(g2, destOver);
			g2.setClip(lastClip);
			paintPaneBorder(g2);
		} else {
			paintPaneBorder(g2);
			viewportBounds.setFrame(viewportBounds.getX() + 1, viewportBounds.getY() + 1, viewportBounds.getWidth() - 2, viewportBounds.getHeight() - 2);
			Shape lastClip = g2.getClip();
			g2.clip(viewport);
			super.paintMemberChildren(g2, destOver);
			g2.setClip(lastClip);
			viewportBounds.setFrame(viewportBounds.getX() - 1, viewportBounds.getY() - 1, viewportBounds.getWidth() + 2, viewportBounds.getHeight() + 2);
			fillBackground(g2, viewport);
		}
	}

	/**
	 * Drawn only when a bar is visible. Shadow lines run along the top and left, the corner square
	 * where both bars meet is filled, and shadow lines run along the inner edges. When controls
	 * are not included, the corner has zero size and the lines follow the pane's right and bottom.
	 */
	private void paintPaneBorder(Graphics2D g2) {
		boolean paintingBorder = isVerticalScrollBarVisible() || isHorizontalScrollBarVisible();
		boolean paintingScrollbars = g2.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
		if (paintingBorder) {
			Rectangle2D r = (Rectangle2D) getMemberOutline(false);
			g2.setColor(getCornerShadowColor());
			Line2D l = new Line2D.Double(r.getX(), r.getY(), r.getX() + r.getWidth() - 1, r.getY());
			g2.draw(l);
			l.setLine(r.getX(), r.getY(), r.getX(), r.getY() + r.getHeight() - 1);
			g2.draw(l);
			int w = getVisibleVerticalScrollBarWidth();
			int h = getVisibleHorizontalScrollBarHeight();
			// Turns pixel bar sizes into member units as updateScrollBars does, truncated to whole
			// units.
			if (! isScrollBarScaling()) {
				AffineTransform t = g2.getTransform();
				w = (int)(getVisibleVerticalScrollBarWidth()/t.getScaleX());
				h = (int)(getVisibleHorizontalScrollBarHeight()/t.getScaleY());
			}
			if (! paintingScrollbars) {
				w = 0;
				h = 0;
			}
			boolean visibleV = false;
			boolean visibleH = false;
			if (isVerticalScrollBarVisible())
				visibleV = true;
			if (isHorizontalScrollBarVisible())
				visibleH = true;
			double leftEdge = r.getX();
			double topEdge = r.getY();
			r.setFrame(r.getX() + r.getWidth() - w, r.getY() + r.getHeight() - h, w, h);
			g2.setColor(getCornerColor());
			if (usingMac) {
				r.setFrame(r.getX()+1, r.getY()+1, r.getWidth()-2, r.getHeight()-2);
			}
			if (visibleH && visibleV)
				g2.fill(r);
			g2.setColor(getCornerShadowColor());
			// Moves the corner up and left by one so the inner shadow lines sit just beside the
			// bars.
			r.setFrame(r.getX() - 1, r.getY() - 1, r.getWidth(), r.getHeight());
			l = new Line2D.Double(r.getX()+r.getWidth()+1, topEdge, r.getX()+r.getWidth()+1, r.getY()+r.getHeight()+1);
			g2.draw(l);
			l.setLine(leftEdge, r.getY()+r.getHeight()+1, r.getX()+r.getWidth(), r.getY()+r.getHeight()+1);
			g2.draw(l);
		}
	}
	/**
	 * Fills only when the fill is active and a color is present.
	 */
	private void fillBackground(Graphics2D g2, Rectangle2D viewport) {
		if (isBackgroundFillActive()) {
			Color c = getBackgroundFill();
			if (c != null) {
				g2.setColor(c);
				g2.fill(viewport);
			}
		}
	}
	public static final boolean usingMac = (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1);


	/**
	 * After the superclass transform, three corners of the bounds are mapped through the member
	 * transform. The pane stays an axis-aligned rectangle of at least 50 by 50 outside groups. A
	 * transform is then built from that rectangle onto the mapped corners and stored with the new
	 * bounds, and the position is re-applied so the bars follow.
	 */
	public synchronized void transform(AffineTransform t) {
		super.transform(t);
		Rectangle2D bounds = (Rectangle2D) getMemberOutline(false);
		t = getTransform();
		Point2D oldP1 = new Point2D.Double(bounds.getX(), bounds.getY());
		Point2D oldP2 = new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY());
		Point2D oldP3 = new Point2D.Double(bounds.getX(), bounds.getY() + bounds.getHeight());
		Point2D newP1, newP2, newP3;
		// With a negative scale and flipping disabled, mirrored corners are chosen. For scaleX −1,
		// newP1 comes from the top-right corner, which ends up leftmost, so the pane is not
		// flipped.
		if (t.getScaleX() < -0.001 && ! isFlippingEnabled()) {
			if (t.getScaleY() < -0.001) {
				newP1 = t.transform(new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY() + bounds.getHeight()), null);
				newP2 = t.transform(new Point2D.Double(bounds.getX(), bounds.getY() + bounds.getHeight()), null);
				newP3 = t.transform(new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY()), null);
			} else {
				newP1 = t.transform(new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY()), null);
				newP2 = t.transform(new Point2D.Double(bounds.getX(), bounds.getY()), null);
				newP3 = t.transform(new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY() + bounds.getHeight()), null);
			}
		} else if (t.getScaleY() < -0.001 && ! isFlippingEnabled()) {
			newP1 = t.transform(new Point2D.Double(bounds.getX(), bounds.getY() + bounds.getHeight()), null);
			newP2 = t.transform(new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY() + bounds.getHeight()), null);
			newP3 = t.transform(new Point2D.Double(bounds.getX(), bounds.getY()), null);
		} else {
			newP1 = t.transform(oldP1, null);
			newP2 = t.transform(oldP2, null);
			newP3 = t.transform(oldP3, null);
		}
		double newWidth = newP1.distance(newP2);
		double newHeight = newP1.distance(newP3);
		// The shadow is invalidated on any negative scale, any side under 50, or a size change
		// above 0.001.
		boolean invalidate = t.getScaleX() < -0.001 || t.getScaleY() < -0.001 ||
				newWidth < 50 || newHeight < 50;
		// Outside a group, each side is at least 50; for example, a width of 30 becomes 50.
		if (Math.abs(newWidth) < 50 && ! isInGroup())
			newWidth = 50;
		if (Math.abs(newHeight) < 50 && ! isInGroup())
			newHeight = 50;
		int sign = (int)(Math.abs(newHeight)/newHeight);
		// Moves P3 and P2 along their lines from P1 so their distances match the clamped height
		// and width.
		newP3 = LinearFunction.extrapolate(newP1, newP3, newHeight*sign);
		sign = (int)(Math.abs(newWidth)/newWidth);
		newP2 = LinearFunction.extrapolate(newP1, newP2, newWidth*sign);
		invalidate = invalidate || Math.abs(bounds.getWidth() - newWidth) > 0.001  ||
		Math.abs(bounds.getHeight() - newHeight) > 0.001;
		if (invalidate)
			invalidateShadow();
		Rectangle2D newBounds = new Rectangle2D.Double(newP1.getX(), newP1.getY(), newWidth, newHeight);
		// Children follow the bounds change only when shouldTransformChildren allows it, using the
		// transform from the old bounds onto the new ones.
		if (shouldTransformChildren() && ! newBounds.equals(bounds)) {
			AffineTransform boundsTransform = AffineTransformUtils.createTransform(bounds, newBounds);
			for (int i = 0; i < getRealChildCount(); i++) {
				VisualMember child = (VisualMember)getChildAt(i);
				child.transform(boundsTransform);
			}
		}
		try {
			oldP1.setLocation(newBounds.getX(), newBounds.getY());
			oldP2.setLocation(newBounds.getMaxX(), newBounds.getY());
			oldP3.setLocation(newBounds.getX(), newBounds.getMaxY());
			AffineTransform t2 = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
			setTransform(t2);
			setBounds(newBounds);
		} catch (RuntimeException e) {
			System.err.println(newBounds);
			e.printStackTrace();
		}
		setPosition(getPosition());
	}
	/**
	 * Walks up from the pane itself. A canvas or netcast met first gives false; a group or table
	 * met first gives true. Example: a pane in a group in a canvas gives true.
	 */
	private boolean isInGroup() {
		for (VectorSelectableNode n = this; n != null; n = (VectorSelectableNode)n.getParent()) {
			if (n instanceof VisualCanvas)
				return false;
			if (n instanceof VisualNetcast)
				return false;
			if (n instanceof VisualGroup)
				return true;
			if (n instanceof VisualTable)
				return true;
		}
		return false;
	}

	/**
	 * True only inside a group and when some ancestor group is a button or cannot be ungrouped;
	 * shouldTransformChildren applies the same rule.
	 */
	public boolean isFlippingEnabled() {
		if (! isInGroup())
			return false;
		VectorSelectableNode parent = (VectorSelectableNode) getParent();
		while (parent != null) {
			if (parent instanceof VisualGroup) {
				VisualGroup g = (VisualGroup)parent;
				if (g.isButton() || ! g.isUngroupable())
					return true;
			}
			parent = (VectorSelectableNode) parent.getParent();
		}
		return false;
	}
	protected boolean shouldTransformChildren() {
		if (! isInGroup())
			return false;
		VectorSelectableNode parent = (VectorSelectableNode) getParent();
		while (parent != null) {
			if (parent instanceof VisualGroup) {
				VisualGroup g = (VisualGroup)parent;
				if (g.isButton() || ! g.isUngroupable())
					return true;
			}
			parent = (VectorSelectableNode) parent.getParent();
		}
		return false;
	}
	protected void translateFill(double dx, double dy) {
	}
	protected void translateStroke(double dx, double dy) {
	}
	/**
	 * The translation is passed through the linear part of the current transform. Example: with a
	 * scale of 2, dx = 5 moves the pane by 10.
	 */
	public void translateMember(double dx, double dy) {
		AffineTransform requested = AffineTransform.getTranslateInstance(dx, dy);
		AffineTransform mine = getTransform();
		requested.preConcatenate(mine);
		transform(AffineTransform.getTranslateInstance(requested.getTranslateX()-mine.getTranslateX(), requested.getTranslateY()-mine.getTranslateY()));
	}
	/**
	 * Cloning goes through the copy constructor, so the clone gets its own bars and listener.
	 */
	public Object clone() {
		return new VisualScrollPane(this);
	}
	public String getXMLObjectType() {
		return "scroll";
	}


	/**
	 * Flips are passed to the child; the pane's own bounds are left unchanged here.
	 */
	public void flipHorizontal(Rectangle2D r) {
		for (int i = 0; i < getRealChildCount(); i++) {
			((VisualMember)getChildAt(0)).flipHorizontal(r);
		}
	}

	public void flipVertical(Rectangle2D r) {
		for (int i = 0; i < getRealChildCount(); i++) {
			((VisualMember)getChildAt(0)).flipVertical(r);
		}
	}

}
