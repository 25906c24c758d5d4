package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.AddPointAction;
import com.t4l.visual.action.SetPointAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The point handles of a selected shape: dragging a handle moves that point of the shape, and
 * (when adding points is enabled) a double-click on the outline adds a point there.
 * <P>
 * The size of all the handles of the canvas panel comes from the "controlSize" preference (0 to
 * 100, 10 by default) through pointWidth.
 */
public class VisualShapeControls extends VisualComponentControls {

	/** Half the width of a handle, in screen pixels. */
	public static float pointWidth = getPointWidth();

	/** Whether a double-click on a shape's outline adds a point. */
	static boolean addingPointsEnabled = true;

	private static float getPointWidth() {
		// Before the preferences are opened the default size is used.
		float size = (PreferenceManager.roaming == null) ? 10 : PreferenceManager.roaming.getFloat("controlSize", 10);
		// A stored value outside 0 to 100 is clamped, so a handle is always 2 to 22 pixels across
		// its half-width.
		size = Math.max(0, Math.min(100, size));
		// 0 gives 2 pixels, the default 10 gives 4, and 100 gives 22.
		return 2 + size / 5;
	}

	/** Reads the handle size again, after the "controlSize" preference changed. */
	public static void updateControlSize() {
		// pointWidth is static, so every canvas panel and all three kinds of controls pick up the
		// new size.
		pointWidth = getPointWidth();
	}

	public static void setAddingPointsEnabled(boolean b) {
		addingPointsEnabled = b;
	}

	VisualCanvasPanel vcp;
	DocumentEditor docEditor;
	boolean active = true;

	/** The point shown as indicated (under the mouse), or none. */
	VisualShape indicatedShape;
	int indicatedPoint = -1, indicatedPath = -1;

	/** The point being dragged, or none. */
	VisualShape draggedShape;
	int draggedPoint = -1, draggedPath = -1;
	Object eventKey;

	public VisualShapeControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
		docEditor.set("visual shape controls", this);
	}

	/** Inactive controls show no handles and take no events. */
	public void setActive(boolean b) {
		if (active == b) return;
		active = b;
		// Deactivating drops any drag in progress. The next drag event then finds no dragged
		// shape.
		if (!b) draggedShape = null;
		vcp.repaint();
	}

	/**
	 * Sets the point shown as indicated; a null shape shows none.
	 * @return true if this changed what is shown.
	 */
	public boolean setIndicatedPoint(VisualShape shape, int point, int path) {
		// A null shape always compares as (-1,-1), so clearing twice reports no change.
		if (shape == null) {
			point = -1;
			path = -1;
		}
		if (shape == indicatedShape && point == indicatedPoint && path == indicatedPath)
			return false;
		indicatedShape = shape;
		indicatedPoint = point;
		indicatedPath = path;
		return true;
	}

	/** The shape whose points are editable: the leading selection, if it is a finished, unlocked shape. */
	private VisualShape getShape() {
		if (!active) return null;
		Object obj = docEditor.getSelectionModel().getLeadingSelection();
		if (!(obj instanceof VisualShape)) return null;
		VisualShape s = (VisualShape)obj;
		// A shape still being drawn, a locked shape, or a shape without a parent has no point
		// handles.
		if (!s.isFinished() || s.isLocked() || s.getParent() == null) return null;
		return s;
	}

	/** {path, point} of the handle of the shape under p (abstract space), or null. */
	private int[] getPointAt(VisualShape s, Point2D p) {
		if (s == null || p == null) return null;
		Point2D screen = vcp.transformToScreen(p);
		Point2D q = new Point2D.Double();
		// The search goes path by path and point by point, and the first handle within pointWidth
		// screen pixels wins. The result is {path, point}, the reverse of the order
		// setIndicatedPoint takes.
		for (int path = 0; path < s.getPathCount(); path++) {
			for (int point = 0; point < s.getPointCount(path); point++) {
				q = vcp.transformToScreen(s.getPoint(point, path, q));
				if (Math.abs(q.getX() - screen.getX()) <= pointWidth && Math.abs(q.getY() - screen.getY()) <= pointWidth)
					return new int[] {path, point};
			}
		}
		return null;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		return getPointAt(getShape(), p) != null;
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		// While a drag runs, the crosshair stays even when the mouse leaves the handle.
		if (draggedShape != null || contains(null, p))
			return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		return null;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		// Only mouse events passed with no member are handled here.
		if (m != null || p == null || !(e instanceof MouseEvent)) return false;
		MouseEvent me = (MouseEvent)e;
		VisualShape s = getShape();
		if (s == null) {
			// If the shape stops being editable mid-drag, the drag ends.
			draggedShape = null;
			return false;
		}
		int id = me.getID();
		if (id == MouseEvent.MOUSE_PRESSED) {
			int[] hit = getPointAt(s, p);
			if (hit != null) {
				draggedShape = s;
				draggedPath = hit[0];
				draggedPoint = hit[1];
				// One key per press, shared by every point set during this drag.
				eventKey = new Long(me.getWhen());
				return true;
			}
			// A handle hit is tested first, so a double-click on a point starts a drag instead of
			// adding a point.
			if (addingPointsEnabled && me.getClickCount() == 2 && isNearOutline(s, p)) {
				try {
					docEditor.getActionManager().perform(new AddPointAction(docEditor, s, p, true, null));
				} catch (LockedException ex) {
				}
				return true;
			}
		} else if (id == MouseEvent.MOUSE_DRAGGED) {
			if (draggedShape == s) {
				// Copied because the guides adjust q in place, and p belongs to the caller. The
				// snap distance is pointWidth screen pixels in abstract units: 4 pixels at
				// magnification 2 is 2 units.
				Point2D q = (Point2D)p.clone();
				VisualCanvas vc = s.getCanvas();
				if (vc != null) vc.getGuides().adjustPoint(q, pointWidth / vcp.getMagnification());
				try {
					docEditor.getActionManager().perform(new SetPointAction(docEditor, s, draggedPoint, draggedPath, q, eventKey));
				} catch (LockedException ex) {
				}
				return true;
			}
		} else if (id == MouseEvent.MOUSE_RELEASED) {
			if (draggedShape != null) {
				draggedShape = null;
				return true;
			}
		} else if (id == MouseEvent.MOUSE_MOVED) {
			int[] hit = getPointAt(s, p);
			// hit holds {path, point}; setIndicatedPoint takes point, then path.
			boolean changed = (hit == null) ? setIndicatedPoint(null, -1, -1) : setIndicatedPoint(s, hit[1], hit[0]);
			if (changed) vcp.getRepaintable().repaint(s);
			// Moves over a handle are claimed, so other controls do not react to them.
			return hit != null;
		}
		return false;
	}

	private boolean isNearOutline(VisualShape s, Point2D p) {
		// The stroke is 2d wide, so the band reaches d on each side of the outline. That is
		// pointWidth screen pixels at any magnification.
		double d = pointWidth / vcp.getMagnification();
		Shape outline = new BasicStroke((float)(2 * d)).createStrokedShape(s.getOutline(false));
		return outline.contains(p);
	}

	public void eventWasConsumed(AWTEvent e) {
		// A release taken by other controls still ends the drag.
		if (e instanceof MouseEvent && e.getID() == MouseEvent.MOUSE_RELEASED)
			draggedShape = null;
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (c != null || !active) return false;
		VisualShape s = getShape();
		g.setTransform(screenTransform);
		Point2D q = new Point2D.Double();
		if (s != null) {
			for (int path = 0; path < s.getPathCount(); path++) {
				for (int point = 0; point < s.getPointCount(path); point++) {
					q = vcp.transformToScreen(s.getPoint(point, path, q));
					boolean indicated = s == indicatedShape && point == indicatedPoint && path == indicatedPath;
					paintHandle(g, q, indicated);
				}
			}
		}
		// The point indicated on a shape still being drawn shows even though it is not selected.
		if (indicatedShape != null && indicatedShape != s && indicatedShape.getParent() != null
				&& indicatedPath < indicatedShape.getPathCount() && indicatedPoint < indicatedShape.getPointCount(indicatedPath)) {
			q = vcp.transformToScreen(indicatedShape.getPoint(indicatedPoint, indicatedPath, q));
			paintHandle(g, q, true);
		}
		return false;
	}

	static void paintHandle(Graphics2D g, Point2D q, boolean indicated) {
		// A square 2 * pointWidth across, centred on q, in screen pixels. The default pointWidth
		// of 4 gives 8 pixels.
		Rectangle2D r = new Rectangle2D.Double(q.getX() - pointWidth, q.getY() - pointWidth, 2 * pointWidth, 2 * pointWidth);
		g.setColor(indicated ? Color.red : Color.white);
		g.fill(r);
		g.setStroke(new BasicStroke(1));
		g.setColor(Color.black);
		g.draw(r);
	}
}
