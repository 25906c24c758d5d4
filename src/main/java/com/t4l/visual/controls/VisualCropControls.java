package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.awt.Polygon2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The crop frame of the selected image or group while the canvas panel is in cropping mode: its
 * handles move the edges of the frame, dragging inside it moves the whole frame, and each change
 * sets the member's clipping.  Enter or escape leaves cropping mode.
 */
public class VisualCropControls extends VisualComponentControls implements MouseListener, MouseMotionListener, KeyListener {

	/**
	 * The canvas panel supplies the mode, the selection and the screen and abstract mapping.
	 */
	VisualCanvasPanel vcp;

	/** The handle dragged (0 to 7, from the top left clockwise), 8 for the whole frame, or -1. */
	int dragHandle = -1;
	/**
	 * Where the drag started, in the dragged member's own space. It is null if the member's
	 * transform could not be inverted.
	 */
	Point2D dragStart;
	/**
	 * The frame at the press. Each drag step moves this frame, not the one from the last step.
	 */
	Rectangle2D startFrame;
	VisualMember dragged;
	/**
	 * One key per press, shared by every clip set during that drag.
	 */
	Object eventKey;

	public VisualCropControls(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	/** The member cropped: the leading selection, if it is an unlocked image or group. */
	private VisualMember getMember() {
		// Outside cropping mode nothing is cropped, so the handles neither show nor react.
		if (vcp.getMode() != VisualCanvasPanel.CROPPING_MODE) return null;
		DocumentEditor docEditor = vcp.getDocumentEditor();
		if (docEditor == null) return null;
		Object obj = docEditor.getSelectionModel().getLeadingSelection();
		if (!(obj instanceof VisualImage || obj instanceof VisualGroup)) return null;
		VisualMember m = (VisualMember)obj;
		// A member without a parent is never cropped.
		if (m.isLocked() || m.getParent() == null) return null;
		return m;
	}

	/** Maps the member's own space to the canvas's space. */
	private static AffineTransform getTransform(VisualMember m) {
		// getParentTransform builds a new transform, so concatenating here changes nothing shared.
		// The member's own transform applies first, then its parents'.
		AffineTransform t = VisualTransformControls.getParentTransform(m);
		t.concatenate(m.getTransform());
		return t;
	}

	/** The crop frame in the member's own space: the bounds of its clipping, or of the member. */
	static Rectangle2D getFrame(VisualMember m) {
		Shape clip = m.getClipping();
		Rectangle2D b = m.getBounds(false, false);
		if (clip == null) return b;
		Rectangle2D r = clip.getBounds2D();
		// A clipping that reaches past the member is cut to the member's bounds, so the frame
		// never shows outside the member.
		return r.createIntersection(b);
	}

	/**
	 * The frame after a handle (0 to 7, from the top left clockwise) or the whole frame (8) moved
	 * by (dx,dy) in the member's own space; it stays inside the member's bounds and at least one
	 * unit wide and high.
	 */
	static Rectangle2D moveFrame(Rectangle2D frame, Rectangle2D bounds, int handle, double dx, double dy) {
		double x1 = frame.getMinX(), y1 = frame.getMinY(), x2 = frame.getMaxX(), y2 = frame.getMaxY();
		// For the whole frame, (dx,dy) is clamped so the frame stays in bounds. Frame x 10..30,
		// bounds 0..100, dx -15: dx becomes max(-10, min(70, -15)) = -10, giving x 0..20.
		if (handle == 8) {
			dx = Math.max(bounds.getMinX() - x1, Math.min(bounds.getMaxX() - x2, dx));
			dy = Math.max(bounds.getMinY() - y1, Math.min(bounds.getMaxY() - y2, dy));
			return new Rectangle2D.Double(x1 + dx, y1 + dy, frame.getWidth(), frame.getHeight());
		}
		// Handles 0, 6 and 7 move the left edge, 2, 3 and 4 the right, 0, 1 and 2 the top, and 4,
		// 5 and 6 the bottom. Each edge stops at the bounds and one unit short of the opposite
		// edge. Left edge at 10, right at 30, dx +25: the left edge stops at 29.
		if (handle == 0 || handle == 6 || handle == 7) x1 = Math.max(bounds.getMinX(), Math.min(x2 - 1, x1 + dx));
		if (handle == 2 || handle == 3 || handle == 4) x2 = Math.min(bounds.getMaxX(), Math.max(x1 + 1, x2 + dx));
		if (handle == 0 || handle == 1 || handle == 2) y1 = Math.max(bounds.getMinY(), Math.min(y2 - 1, y1 + dy));
		if (handle == 4 || handle == 5 || handle == 6) y2 = Math.min(bounds.getMaxY(), Math.max(y1 + 1, y2 + dy));
		return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
	}

	/** The handle of the frame under the screen point, 8 inside the frame, or -1. */
	private int getHandleAt(VisualMember m, Point2D screen) {
		Rectangle2D frame = getFrame(m);
		AffineTransform t = getTransform(m);
		Point2D[] h = VisualTransformControls.createBoxHandles(frame);
		// One pixel more than the drawn handle, so its border also hits.
		float w = VisualShapeControls.pointWidth + 1;
		// Handles are tried before the inside, and in order 0 to 7, so the first hit wins.
		for (int i = 0; i < h.length; i++) {
			Point2D q = vcp.transformToScreen(t.transform(h[i], null));
			if (Math.abs(q.getX() - screen.getX()) <= w && Math.abs(q.getY() - screen.getY()) <= w)
				return i;
		}
		if (vcp.transformToScreen(t.createTransformedShape(frame)).contains(screen)) return 8;
		return -1;
	}

	private Point2D toMember(VisualMember m, Point2D screen) {
		try {
			return getTransform(m).inverseTransform(vcp.transformToAbstract(screen), null);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	public void mousePressed(MouseEvent e) {
		VisualMember m = getMember();
		if (m == null) return;
		int h = getHandleAt(m, e.getPoint());
		if (h == -1) return;
		dragHandle = h;
		dragged = m;
		// Null if the transform cannot be inverted; mouseDragged then ignores the drag.
		dragStart = toMember(m, e.getPoint());
		startFrame = getFrame(m);
		eventKey = new Long(e.getWhen());
	}

	public void mouseDragged(MouseEvent e) {
		// The drag stops taking effect if the selection changes or cropping mode ends while it
		// runs.
		if (dragHandle == -1 || dragged != getMember()) return;
		Point2D p = toMember(dragged, e.getPoint());
		if (p == null || dragStart == null) return;
		// The delta is measured from the press and applied to the start frame. Clamping therefore
		// never builds up: dragging back to the start restores the frame.
		Rectangle2D frame = moveFrame(startFrame, dragged.getBounds(false, false), dragHandle,
				p.getX() - dragStart.getX(), p.getY() - dragStart.getY());
		Polygon2D clip = new Polygon2D.Float();
		clip.append(frame);
		DocumentEditor docEditor = vcp.getDocumentEditor();
		try {
			// A locked document leaves the clip as it was.
			docEditor.getActionManager().perform(new SetClipAction(docEditor, dragged, clip, false, eventKey));
		} catch (LockedException ex) {
		}
		vcp.repaint();
	}

	public void mouseReleased(MouseEvent e) {
		dragHandle = -1;
		dragged = null;
	}

	public void mouseMoved(MouseEvent e) {
		VisualMember m = getMember();
		int h = (m == null) ? -1 : getHandleAt(m, e.getPoint());
		vcp.setContentCursor(getCursor(h));
	}

	private static Cursor getCursor(int h) {
		// Indexed by handle number, 0 to 7 from the top left clockwise, then 8 for the whole
		// frame.
		int[] cursors = {Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR, Cursor.E_RESIZE_CURSOR,
			Cursor.SE_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR, Cursor.MOVE_CURSOR};
		if (h == -1) return Cursor.getDefaultCursor();
		return Cursor.getPredefinedCursor(cursors[h]);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_ESCAPE)
			vcp.setMode(VisualCanvasPanel.NO_MODE);
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Events reach these controls through the listener methods above, so none is claimed here.
	 */
	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		return false;
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	/** Dims the part of the member outside the frame, and draws the frame with its handles. */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		// Draws only in the pass with no component, over everything else.
		if (c != null) return false;
		VisualMember m = getMember();
		if (m == null) return false;
		AffineTransform t = getTransform(m);
		Rectangle2D frame = getFrame(m);
		g.setTransform(screenTransform);
		Area outside = new Area(vcp.transformToScreen(t.createTransformedShape(m.getBounds(false, false))));
		Shape inside = vcp.transformToScreen(t.createTransformedShape(frame));
		// What is dimmed is the member's bounds minus the frame, both mapped to screen.
		outside.subtract(new Area(inside));
		Composite old = g.getComposite();
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		g.setColor(Color.black);
		g.fill(outside);
		// The composite is restored first, so the frame and the handles are drawn opaque.
		g.setComposite(old);
		g.setStroke(new BasicStroke(1));
		g.setColor(Color.white);
		g.draw(inside);
		Point2D[] h = VisualTransformControls.createBoxHandles(frame);
		for (int i = 0; i < h.length; i++)
			VisualShapeControls.paintHandle(g, vcp.transformToScreen(t.transform(h[i], null)), false);
		return false;
	}
}
