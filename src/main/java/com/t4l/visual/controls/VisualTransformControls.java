package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Transform;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.media.jai.PerspectiveTransform;

/**
 * The handles around the selection that scale, rotate and skew it, and in
 * perspective and warping mode distort it (the images and shapes are redrawn
 * when the mouse is released).  In image mode they also move, flip and turn
 * the selection.  They register in the document editor under
 * "visualTransformControls".
 */
public class VisualTransformControls extends VisualComponentControls {

	/** If true, a clipped member also shows the outline of the part of it the clipping hides. */
	public static boolean SHOW_UNCLIPPED_SPACE = true;

	/** If true, handles are white with a black border, otherwise black with a white border. */
	public static boolean useWhiteHandles = false;

	/** The property of a floating selection holding the distortion being dragged (a Transform). */
	public static final String UNCOMMITTED_TRANSFORM = "uncommitted transform";

	/** The transient value of a floating selection: the top left corner of where it shows, in the canvas. */
	public static final String UNCOMMITTED_TRANSFORM_OFFSET = "uncommitted transform offset";

	public static final int MODE_SCALING = 0;
	public static final int MODE_ROTATING = 1;
	public static final int MODE_SHEARING = 2;
	public static final int MODE_PERSPECTIVE = 3;
	public static final int MODE_WARPING = 4;

	/** The box handles, in order: top left, top, top right, right, bottom right, bottom, bottom left, left. */
	static final int TOP_LEFT = 0, TOP = 1, TOP_RIGHT = 2, RIGHT = 3, BOTTOM_RIGHT = 4, BOTTOM = 5, BOTTOM_LEFT = 6, LEFT = 7;

	/** Rows (and columns) of handles in warping mode. */
	static final int WARP_SIZE = 3;

	VisualCanvasPanel vcp;
	DocumentEditor docEditor;

	int mode = MODE_SCALING;
	boolean visible = true;
	boolean imageMode = false;
	boolean usingSquares = false;

	/** The handles, in the canvas's space; null entries are handles the mode does not have. */
	Point2D[] handles = new Point2D[0];
	/** The bounds of the selection, in the canvas's space. */
	Rectangle2D box;
	int indicated = -1;

	/** The drag in progress: the handle, where it started, the members and copies of them. */
	int dragHandle = -1;
	Point2D dragStart;
	/**
	 * drag() builds new arrays for handles and never writes into this one, so it keeps the
	 * positions from the press.
	 */
	Point2D[] startHandles;
	Rectangle2D startBox;
	/**
	 * originals are the targets cloned at the press. Affine drags set each target from its clone,
	 * never from its last step.
	 */
	VisualMember[] targets, originals;
	Object eventKey;
	/** The distortion shown while a perspective or warp handle is dragged. */
	PerspectiveTransform preview;
	/** The transform of the affine drag in progress, in the canvas's space. */
	AffineTransform dragTransform;

	/** The translation in progress through translate(). */
	Object translateKey;
	VisualMember[] translateTargets, translateOriginals;
	double totalDX, totalDY;
	Action lastTranslation;

	public VisualTransformControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
		docEditor.set("visualTransformControls", this);
	}

	//SETTINGS

	public int getMode() {
		return mode;
	}

	/** @return true if the mode changed. */
	public boolean setMode(int mode) {
		if (this.mode == mode) return false;
		// Handle numbers mean different things in different modes, so a running drag is dropped
		// before switching.
		cancelDrag();
		this.mode = mode;
		calculateHandleShapes(true);
		return true;
	}

	public void setVisible(boolean b) {
		if (visible == b) return;
		cancelDrag();
		visible = b;
		vcp.repaint();
	}

	/** Whether the handles are shown (and used). */
	public boolean isActive() {
		return visible;
	}

	public boolean isImageMode() {
		return imageMode;
	}

	public void setImageMode(boolean b) {
		imageMode = b;
	}

	/** Square handles instead of round ones. */
	public void setUsingSquares(boolean b) {
		usingSquares = b;
		vcp.repaint();
	}

	/**
	 * The distortion being dragged (from the selection's bounds to the handles), or the identity.
	 */
	public Transform getTransform() {
		// A clone, so a caller cannot change the preview.
		if (preview != null) return new Transform((PerspectiveTransform)preview.clone());
		return new Transform(new AffineTransform());
	}

	//HANDLES

	/** Places the handles on the selection again; while a drag runs, only if forced. */
	public void calculateHandleShapes(boolean force) {
		// Without force, a running drag keeps the handles where the mouse put them.
		if (dragHandle != -1 && !force) return;
		if (force) cancelDrag();
		VisualMember[] m = getTargets();
		box = getBounds(m);
		handles = (box == null) ? new Point2D[0] : createHandles(box, mode);
		vcp.repaint();
	}

	/** Drops any drag in progress and places the handles on the selection again. */
	public void resetHandles() {
		calculateHandleShapes(true);
	}

	/** Puts the distortion handles back on the selection's bounds. */
	public void resetWarpHandles() {
		if (mode == MODE_PERSPECTIVE || mode == MODE_WARPING)
			calculateHandleShapes(true);
	}

	private void cancelDrag() {
		// The uncommitted transform was set only if a drag ran; targets are those of the last
		// press.
		if (dragHandle != -1) setUncommittedTransform(targets, null);
		dragHandle = -1;
		preview = null;
		indicated = -1;
	}

	/** The handles a mode has on a box; unused box handles are null. */
	static Point2D[] createHandles(Rectangle2D r, int mode) {
		if (mode == MODE_PERSPECTIVE)
			return createGrid(r, 2);
		if (mode == MODE_WARPING)
			return createGrid(r, WARP_SIZE);
		Point2D[] p = createBoxHandles(r);
		for (int i = 0; i < p.length; i++) {
			// Even indices are corners. Rotating keeps only the corners, shearing only the edges.
			boolean corner = (i % 2) == 0;
			if (mode == MODE_ROTATING && !corner) p[i] = null;
			if (mode == MODE_SHEARING && corner) p[i] = null;
		}
		return p;
	}

	static Point2D[] createBoxHandles(Rectangle2D r) {
		double x1 = r.getMinX(), x2 = r.getCenterX(), x3 = r.getMaxX();
		double y1 = r.getMinY(), y2 = r.getCenterY(), y3 = r.getMaxY();
		return new Point2D[] {
			new Point2D.Double(x1, y1), new Point2D.Double(x2, y1), new Point2D.Double(x3, y1), new Point2D.Double(x3, y2),
			new Point2D.Double(x3, y3), new Point2D.Double(x2, y3), new Point2D.Double(x1, y3), new Point2D.Double(x1, y2)
		};
	}

	/** An n by n grid over the box, row by row from the top left. */
	static Point2D[] createGrid(Rectangle2D r, int n) {
		// n must be at least 2. The grid's corners are at 0, n-1, n*(n-1) and n*n-1. With n = 3 on
		// a box at (0,0) sized 100 by 50, point 4 is the centre (50,25).
		Point2D[] p = new Point2D[n * n];
		for (int row = 0; row < n; row++) {
			for (int col = 0; col < n; col++) {
				p[row * n + col] = new Point2D.Double(r.getX() + r.getWidth() * col / (n - 1), r.getY() + r.getHeight() * row / (n - 1));
			}
		}
		return p;
	}

	/** The unlocked members the handles act on: the selection's topmost members. */
	VisualMember[] getTargets() {
		Object[] obj = VectorSelectableNode.filterRootObjects(docEditor.getSelectionModel().getSelection());
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember && !((VisualMember)obj[i]).isLocked() && ((VisualMember)obj[i]).getParent() != null)
				v.add(obj[i]);
		}
		return (VisualMember[])v.toArray(new VisualMember[v.size()]);
	}

	/** Maps a member's parent's space to the canvas's space. */
	static AffineTransform getParentTransform(VisualMember m) {
		AffineTransform t = new AffineTransform();
		Object p = m.getParent();
		// Walks up until a parent that is not a member. Each ancestor is preConcatenated, so it
		// applies after the ones inside it.
		while (p instanceof VisualMember) {
			t.preConcatenate(((VisualMember)p).getTransform());
			p = ((VisualMember)p).getParent();
		}
		return t;
	}

	/** The bounds of the members in the canvas's space, or null. */
	static Rectangle2D getBounds(VisualMember[] m) {
		Rectangle2D r = null;
		for (int i = 0; i < m.length; i++) {
			Rectangle2D b = MiscAWT.getBounds(m[i].getBounds(true, false), getParentTransform(m[i]), null);
			if (r == null) r = b;
			else r.add(b);
		}
		// A box with no width or height gives null, so no handles show.
		if (r != null && (r.getWidth() <= 0 || r.getHeight() <= 0)) return null;
		return r;
	}

	/** The index of the handle under p (in the canvas's space), or -1. */
	private int getHandleAt(Point2D p) {
		if (!visible || p == null) return -1;
		// Handles are placed again only when no drag runs, so dragged handles stay where they were
		// moved.
		if (dragHandle == -1) calculateHandlesQuietly();
		Point2D screen = vcp.transformToScreen(p);
		float w = VisualShapeControls.pointWidth + 1;
		// Searched from the last handle to the first, so on a small box the later handles win
		// where they overlap.
		for (int i = handles.length - 1; i >= 0; i--) {
			if (handles[i] == null) continue;
			Point2D q = vcp.transformToScreen(handles[i]);
			if (Math.abs(q.getX() - screen.getX()) <= w && Math.abs(q.getY() - screen.getY()) <= w)
				return i;
		}
		return -1;
	}

	private void calculateHandlesQuietly() {
		box = getBounds(getTargets());
		handles = (box == null) ? new Point2D[0] : createHandles(box, mode);
	}

	//TRANSFORM RULES

	/**
	 * Scaling by dragging a box handle by (dx,dy): the opposite handle stays put.  Edge handles
	 * scale one way only.  Proportional scaling by a corner uses the larger of the two factors
	 * for both.
	 * Returns null if the box would lose its width or height.
	 */
	static AffineTransform getScaleTransform(Rectangle2D r, int handle, double dx, double dy, boolean proportional) {
		Point2D[] p = createBoxHandles(r);
		// The opposite handle is 4 steps around the box. Box (0,0) sized 100 by 50, handle RIGHT
		// dragged dx 50: the anchor is (0,25), and sx = 150 / 100 = 1.5.
		Point2D anchor = p[(handle + 4) % 8];
		Point2D h = p[handle];
		double sx = 1, sy = 1;
		// Edge handles skip the factor of the axis they cannot move. That also avoids dividing by
		// their zero offset on that axis.
		if (handle != TOP && handle != BOTTOM)
			sx = (h.getX() + dx - anchor.getX()) / (h.getX() - anchor.getX());
		if (handle != LEFT && handle != RIGHT)
			sy = (h.getY() + dy - anchor.getY()) / (h.getY() - anchor.getY());
		boolean corner = (handle % 2) == 0;
		if (proportional && corner) {
			// Corner with factors 1.5 and -0.8: both become magnitude 1.5 and keep their signs, so
			// a flip stays a flip.
			double s = Math.max(Math.abs(sx), Math.abs(sy));
			sx = (sx < 0) ? -s : s;
			sy = (sy < 0) ? -s : s;
		}
		// Null when the scaled box would be under 1e-6 wide or high. The drag then keeps its last
		// step.
		if (Math.abs(sx * r.getWidth()) < 1e-6 || Math.abs(sy * r.getHeight()) < 1e-6)
			return null;
		AffineTransform t = AffineTransform.getTranslateInstance(anchor.getX(), anchor.getY());
		t.scale(sx, sy);
		t.translate(-anchor.getX(), -anchor.getY());
		return t;
	}

	/** Rotation about the center by the angle the mouse turned around it; snap steps 15 degrees. */
	static AffineTransform getRotateTransform(Point2D center, Point2D start, Point2D now, boolean snap) {
		double a1 = Math.atan2(start.getY() - center.getY(), start.getX() - center.getX());
		double a2 = Math.atan2(now.getY() - center.getY(), now.getX() - center.getX());
		double theta = a2 - a1;
		if (snap) {
			double step = Math.PI / 12;
			// A 50 degree turn snaps to 45 degrees.
			theta = step * Math.round(theta / step);
		}
		return AffineTransform.getRotateInstance(theta, center.getX(), center.getY());
	}

	/**
	 * Shearing by dragging an edge handle by (dx,dy): the top and bottom handles slide their edge
	 * sideways, the left and right handles up and down; the opposite edge stays put.
	 * Returns null for a corner handle.
	 */
	static AffineTransform getShearTransform(Rectangle2D r, int handle, double dx, double dy) {
		AffineTransform t;
		if (handle == TOP || handle == BOTTOM) {
			double anchorY = (handle == TOP) ? r.getMaxY() : r.getMinY();
			double handleY = (handle == TOP) ? r.getMinY() : r.getMaxY();
			t = AffineTransform.getTranslateInstance(0, anchorY);
			// Box 50 high, TOP dragged dx 10: the factor is 10 / -50 = -0.2. A point on the top
			// edge moves (-0.2) * (-50) = +10, and the bottom edge stays put.
			t.shear(dx / (handleY - anchorY), 0);
			t.translate(0, -anchorY);
		} else if (handle == LEFT || handle == RIGHT) {
			double anchorX = (handle == LEFT) ? r.getMaxX() : r.getMinX();
			double handleX = (handle == LEFT) ? r.getMinX() : r.getMaxX();
			t = AffineTransform.getTranslateInstance(anchorX, 0);
			t.shear(0, dy / (handleX - anchorX));
			t.translate(-anchorX, 0);
		} else {
			return null;
		}
		return t;
	}

	/** The perspective that maps one cell of the grid over the box onto the same cell of the moved grid. */
	static PerspectiveTransform getCellTransform(Point2D[] from, Point2D[] to, int n, int col, int row) {
		// The cell's corners run clockwise: top left, top right, bottom right, bottom left. With n
		// = 3, col 1, row 0: 1, 2, 5, 4.
		int a = row * n + col, b = a + 1, c = a + n + 1, d = a + n;
		return PerspectiveTransform.getQuadToQuad(
			from[a].getX(), from[a].getY(), from[b].getX(), from[b].getY(),
			from[c].getX(), from[c].getY(), from[d].getX(), from[d].getY(),
			to[a].getX(), to[a].getY(), to[b].getX(), to[b].getY(),
			to[c].getX(), to[c].getY(), to[d].getX(), to[d].getY());
	}

	/**
	 * Where a point of the box goes when the n by n grid over the box is moved to the grid given:
	 * each cell of the box maps onto its moved cell by a perspective.  Points outside the box use
	 * the nearest cell.
	 */
	static Point2D mapPoint(Rectangle2D r, Point2D[] grid, int n, Point2D p) {
		int cells = n - 1;
		int col = (int)Math.floor((p.getX() - r.getX()) / r.getWidth() * cells);
		int row = (int)Math.floor((p.getY() - r.getY()) / r.getHeight() * cells);
		// n = 3 on a box 100 wide: x 75 gives floor(1.5) = 1. x 100 gives 2, which is clamped to
		// the last cell, 1.
		col = Math.max(0, Math.min(cells - 1, col));
		row = Math.max(0, Math.min(cells - 1, row));
		return getCellTransform(createGrid(r, n), grid, n, col, row).transform(p, null);
	}

	/** The outline of a shape after the distortion of mapPoint (lines and curves keep their kind). */
	static GeneralPath mapShape(Rectangle2D r, Point2D[] grid, int n, Shape s) {
		GeneralPath path = new GeneralPath();
		PathIterator i = s.getPathIterator(null);
		path.setWindingRule(i.getWindingRule());
		double[] c = new double[6];
		Point2D p = new Point2D.Double();
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			// The number of coordinate pairs in the segment; a close has none.
			int count = (type == PathIterator.SEG_QUADTO) ? 2 : (type == PathIterator.SEG_CUBICTO) ? 3 : (type == PathIterator.SEG_CLOSE) ? 0 : 1;
			float[] f = new float[6];
			for (int k = 0; k < count; k++) {
				p.setLocation(c[2 * k], c[2 * k + 1]);
				// Only end and control points are mapped. A segment crossing cells therefore does
				// not bend at cell borders.
				Point2D q = mapPoint(r, grid, n, p);
				f[2 * k] = (float)q.getX();
				f[2 * k + 1] = (float)q.getY();
			}
			if (type == PathIterator.SEG_MOVETO) path.moveTo(f[0], f[1]);
			else if (type == PathIterator.SEG_LINETO) path.lineTo(f[0], f[1]);
			else if (type == PathIterator.SEG_QUADTO) path.quadTo(f[0], f[1], f[2], f[3]);
			else if (type == PathIterator.SEG_CUBICTO) path.curveTo(f[0], f[1], f[2], f[3], f[4], f[5]);
			else path.closePath();
			i.next();
		}
		return path;
	}

	/** The bounds of the points given. */
	static Rectangle2D getBounds(Point2D[] p) {
		// p must hold at least one point, and no entry may be null.
		Rectangle2D r = new Rectangle2D.Double(p[0].getX(), p[0].getY(), 0, 0);
		for (int i = 1; i < p.length; i++)
			r.add(p[i]);
		return r;
	}

	/**
	 * Redraws the pixels of an image after the distortion of mapPoint.
	 * @param src the pixels, which show (in the canvas) at toCanvas applied to srcBounds.
	 * @param dest the bounds the result covers in the canvas; its pixels have the size of the
	 * source pixels in the image's own space.
	 */
	static BufferedImage distort(BufferedImage src, Rectangle2D srcBounds, AffineTransform toCanvas,
			Rectangle2D r, Point2D[] grid, int n, Rectangle2D dest) throws NoninvertibleTransformException {
		// Source pixels per unit. 200 pixels over bounds 100 wide gives 2, and a dest 120 wide
		// then gives 240 pixels.
		double sx = src.getWidth() / srcBounds.getWidth();
		double sy = src.getHeight() / srcBounds.getHeight();
		int w = Math.max(1, (int)Math.ceil(dest.getWidth() * sx));
		int h = Math.max(1, (int)Math.ceil(dest.getHeight() * sy));
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int cells = n - 1;
		Point2D[] from = createGrid(r, n);
		PerspectiveTransform[] back = new PerspectiveTransform[cells * cells];
		Rectangle2D[] cellBounds = new Rectangle2D[cells * cells];
		for (int row = 0; row < cells; row++) {
			for (int col = 0; col < cells; col++) {
				try {
					// A cell that cannot be inverted throws out of distort; the caller then
					// changes nothing.
					back[row * cells + col] = getCellTransform(from, grid, n, col, row).createInverse();
				} catch (CloneNotSupportedException e) {
					throw new RuntimeException(e.getMessage());
				}
				cellBounds[row * cells + col] = new Rectangle2D.Double(from[row * n + col].getX(), from[row * n + col].getY(),
						r.getWidth() / cells, r.getHeight() / cells);
			}
		}
		AffineTransform toPixels = toCanvas.createInverse();
		// Canvas to the image's own space first, then to pixels: (u - srcBounds.x) * sx.
		toPixels.preConcatenate(new AffineTransform(sx, 0, 0, sy, -srcBounds.getX() * sx, -srcBounds.getY() * sy));
		double eps = 1e-6;
		Point2D q = new Point2D.Double(), q0 = new Point2D.Double(), s = new Point2D.Double();
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				q.setLocation(dest.getX() + (x + 0.5) * dest.getWidth() / w, dest.getY() + (y + 0.5) * dest.getHeight() / h);
				int argb = 0;
				// Each pixel centre is mapped back through each cell's inverse until one lands
				// inside its own cell, allowing eps at the borders. A pixel that lands in no cell,
				// or outside the source, stays transparent.
				for (int k = 0; k < back.length; k++) {
					back[k].transform(q, q0);
					Rectangle2D cb = cellBounds[k];
					if (q0.getX() < cb.getMinX() - eps || q0.getX() > cb.getMaxX() + eps
							|| q0.getY() < cb.getMinY() - eps || q0.getY() > cb.getMaxY() + eps) continue;
					toPixels.transform(q0, s);
					// Nearest pixel, with no smoothing.
					int px = (int)Math.floor(s.getX()), py = (int)Math.floor(s.getY());
					if (px >= 0 && py >= 0 && px < src.getWidth() && py < src.getHeight())
						argb = src.getRGB(px, py);
					break;
				}
				row[x] = argb;
			}
			result.setRGB(0, y, w, 1, row, 0, w);
		}
		return result;
	}

	//EVENTS

	public boolean contains(VisualComponent c, Point2D p) {
		if (!visible || p == null) return false;
		if (getHandleAt(p) != -1) return true;
		if (c instanceof ImageSelection) {
			ImageSelection is = (ImageSelection)c;
			if (is.getShape() == null) return false;
			AffineTransform t = getParentTransform(is);
			t.concatenate(is.getTransform());
			return t.createTransformedShape(is.getShape()).contains(p);
		} else if (c instanceof VisualMember) {
			VisualMember m = (VisualMember)c;
			return getParentTransform(m).createTransformedShape(m.getOutline(false)).contains(p);
		}
		return false;
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		// While dragging, the cursor follows the dragged handle even after the mouse leaves it.
		int h = (dragHandle != -1) ? dragHandle : getHandleAt(p);
		if (h == -1) return null;
		if (mode == MODE_SCALING) {
			int[] cursors = {Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR, Cursor.E_RESIZE_CURSOR,
				Cursor.SE_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR};
			return Cursor.getPredefinedCursor(cursors[h]);
		} else if (mode == MODE_SHEARING) {
			return Cursor.getPredefinedCursor((h == TOP || h == BOTTOM) ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR);
		} else if (mode == MODE_ROTATING) {
			return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		}
		return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (m != null || !(e instanceof MouseEvent) || p == null) return false;
		MouseEvent me = (MouseEvent)e;
		int id = me.getID();
		if (id == MouseEvent.MOUSE_PRESSED) {
			int h = getHandleAt(p);
			if (h == -1) return false;
			VisualMember[] t = getTargets();
			if (t.length == 0) return false;
			targets = t;
			dragHandle = h;
			dragStart = (Point2D)p.clone();
			startHandles = handles;
			startBox = box;
			eventKey = new Long(me.getWhen());
			dragTransform = null;
			// Distortion modes redraw on release and set no transforms, so they need no clones.
			originals = (mode == MODE_PERSPECTIVE || mode == MODE_WARPING) ? null : SetTransformAction.cloneVisualMembers(targets);
			return true;
		} else if (id == MouseEvent.MOUSE_DRAGGED) {
			if (dragHandle == -1) return false;
			drag(p, me.isShiftDown());
			return true;
		} else if (id == MouseEvent.MOUSE_RELEASED) {
			if (dragHandle == -1) return false;
			// preview is null if the handle was pressed but never moved. The members are then left
			// alone.
			if ((mode == MODE_PERSPECTIVE || mode == MODE_WARPING) && preview != null)
				distort(targets, startBox, handles, (mode == MODE_WARPING) ? WARP_SIZE : 2);
			// The uncommitted transform is cleared after distort, so the floating selection shows
			// the preview until the redraw.
			setUncommittedTransform(targets, null);
			dragHandle = -1;
			preview = null;
			calculateHandleShapes(false);
			return true;
		} else if (id == MouseEvent.MOUSE_MOVED) {
			int h = getHandleAt(p);
			if (h != indicated) {
				indicated = h;
				vcp.repaint();
			}
			return h != -1;
		}
		return false;
	}

	private void drag(Point2D p, boolean shift) {
		double dx = p.getX() - dragStart.getX();
		double dy = p.getY() - dragStart.getY();
		if (mode == MODE_PERSPECTIVE || mode == MODE_WARPING) {
			Point2D[] moved = new Point2D[startHandles.length];
			for (int i = 0; i < moved.length; i++)
				moved[i] = (Point2D)startHandles[i].clone();
			moved[dragHandle].setLocation(startHandles[dragHandle].getX() + dx, startHandles[dragHandle].getY() + dy);
			handles = moved;
			// The floating selection shows the distortion of the corners while it is dragged.
			Point2D[] corners = createGrid(startBox, 2);
			int n = (mode == MODE_WARPING) ? WARP_SIZE : 2;
			// The grid's four outer corners: top left, top right, bottom right, bottom left. The
			// preview uses only these, so in warping mode it ignores the inner handles; the
			// release uses all of them.
			Point2D[] movedCorners = {moved[0], moved[n - 1], moved[n * n - 1], moved[n * (n - 1)]};
			// createGrid(startBox, 2) runs top left, top right, bottom left, bottom right, hence
			// the order 0, 1, 3, 2.
			preview = PerspectiveTransform.getQuadToQuad(
				corners[0].getX(), corners[0].getY(), corners[1].getX(), corners[1].getY(),
				corners[3].getX(), corners[3].getY(), corners[2].getX(), corners[2].getY(),
				movedCorners[0].getX(), movedCorners[0].getY(), movedCorners[1].getX(), movedCorners[1].getY(),
				movedCorners[2].getX(), movedCorners[2].getY(), movedCorners[3].getX(), movedCorners[3].getY());
			setUncommittedTransform(targets, getTransform());
			vcp.repaint();
			return;
		}
		AffineTransform t = null;
		if (mode == MODE_SCALING) {
			// Members that scale proportionally do so unless shift is held; shift makes the others
			// scale proportionally.
			boolean proportional = true;
			for (int i = 0; i < targets.length; i++)
				if (!targets[i].scalesProportionally()) proportional = false;
			if (shift) proportional = !proportional;
			t = getScaleTransform(startBox, dragHandle, dx, dy, proportional);
		} else if (mode == MODE_ROTATING) {
			t = getRotateTransform(new Point2D.Double(startBox.getCenterX(), startBox.getCenterY()), dragStart, p, shift);
		} else if (mode == MODE_SHEARING) {
			t = getShearTransform(startBox, dragHandle, dx, dy);
		}
		if (t == null) return;
		dragTransform = t;
		// The whole transform since the press applies to the originals, so steps never compound.
		transform(targets, originals, t, eventKey);
		Point2D[] moved = new Point2D[startHandles.length];
		for (int i = 0; i < moved.length; i++)
			moved[i] = (startHandles[i] == null) ? null : t.transform(startHandles[i], null);
		handles = moved;
		vcp.repaint();
	}

	/** Marks the floating selections among the members with the distortion being dragged, or none. */
	private static void setUncommittedTransform(VisualMember[] m, Transform t) {
		if (m == null) return;
		for (int i = 0; i < m.length; i++) {
			if (m[i] instanceof ImageSelection)
				m[i].setTransientValue(UNCOMMITTED_TRANSFORM, t, true);
		}
	}

	/**
	 * Sets each member to its original transformed by t (in the canvas's space), as one undoable
	 * step with the other steps of the same key.
	 */
	private void transform(VisualMember[] m, VisualMember[] orig, AffineTransform t, Object key) {
		AffineTransform[] each = new AffineTransform[m.length];
		try {
			for (int i = 0; i < m.length; i++) {
				// The change is made in the member's parent's space.
				AffineTransform p = getParentTransform(m[i]);
				// Each member gets P^-1 · t · P. That maps from its parent's space to the canvas,
				// applies t, and maps back.
				each[i] = p.createInverse();
				each[i].concatenate(t);
				each[i].concatenate(p);
			}
			SetTransformAction action = new SetTransformAction(docEditor, m, orig, each, false, key);
			action.addActionHook(offsetHook);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		} catch (NoninvertibleTransformException e) {
		}
	}

	/** Keeps the offset of the floating selections up to date whenever a change is done or undone. */
	private static final ActionHook offsetHook = new ActionHook() {
		public void run(Action action) {
			Object[] obj = action.getChangedObjects(false);
			for (int i = 0; i < obj.length; i++) {
				if (obj[i] instanceof ImageSelection && ((ImageSelection)obj[i]).getShape() != null) {
					ImageSelection is = (ImageSelection)obj[i];
					AffineTransform t = getParentTransform(is);
					t.concatenate(is.getTransform());
					Rectangle2D r = t.createTransformedShape(is.getShape()).getBounds2D();
					is.setTransientValue(UNCOMMITTED_TRANSFORM_OFFSET, new Point2D.Double(r.getX(), r.getY()), true);
				}
			}
		}
	};

	/** Redraws the images and shapes among the members to fit the moved grid, as one undoable step. */
	private void distort(VisualMember[] m, Rectangle2D r, Point2D[] grid, int n) {
		Vector v = new Vector();
		boolean floating = false;
		for (int i = 0; i < m.length; i++) {
			// Only images and shapes are redrawn; other members are left as they are.
			if (m[i] instanceof VisualImage || m[i] instanceof VisualShape) {
				v.add(m[i]);
				if (m[i] instanceof ImageSelection) floating = true;
			}
		}
		if (v.size() == 0) return;
		try {
			ChangeObjectsAction change = new ChangeObjectsAction(docEditor, v.toArray());
			for (int i = 0; i < v.size(); i++) {
				VisualMember t = (VisualMember)v.get(i);
				AffineTransform p = getParentTransform(t);
				if (t instanceof VisualImage) {
					VisualImage vi = (VisualImage)t;
					AffineTransform toCanvas = new AffineTransform(p);
					toCanvas.concatenate(vi.getTransform());
					Rectangle2D b = vi.getBounds(false, false);
					// Each image gets the bounds of the moved handles, not its own bounds.
					Rectangle2D dest = getBounds(grid);
					BufferedImage bi = distort(vi.getBufferedImage(), b, toCanvas, r, grid, n, dest);
					// The area and toCanvas are read before the image's bounds and transform
					// change, as both depend on them.
					Shape area = (vi instanceof ImageSelection) ? ((ImageSelection)vi).getShape() : null;
					vi.setBufferedImage(bi);
					vi.setBounds(dest);
					// The pixels are laid out in canvas space, so the member's own transform is
					// set to cancel its parents'.
					vi.setTransform(p.createInverse());
					if (area != null)
						((ImageSelection)vi).setShape(mapShape(r, grid, n, toCanvas.createTransformedShape(area)));
				} else {
					VisualShape s = (VisualShape)t;
					Shape outline = p.createTransformedShape(s.getOutline(false));
					s.setShape(p.createInverse().createTransformedShape(mapShape(r, grid, n, outline)), false);
				}
			}
			Action action = change;
			if (floating) action = new MarqueeCombinedAction(new Action[] {change});
			action.addActionHook(offsetHook);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
		} catch (NoninvertibleTransformException e) {
		}
	}

	public void eventWasConsumed(AWTEvent e) {
		if (e instanceof MouseEvent && e.getID() == MouseEvent.MOUSE_RELEASED && dragHandle != -1) {
			// A release taken by other controls drops the drag without redrawing anything.
			cancelDrag();
			calculateHandleShapes(false);
		}
	}

	/**
	 * In image mode the controls move the selection themselves, so the move and the handles stay
	 * together; moves sharing a key are one undoable step.
	 */
	public boolean translate(double dx, double dy, Object key) {
		if (!imageMode || !visible) return false;
		VisualMember[] m = getTargets();
		if (m.length == 0) return false;
		// A fresh step starts on a null or new key, or when the latest action is no longer this
		// translation because something else was done or undone. It also starts when the targets
		// differ.
		if (key == null || !key.equals(translateKey) || lastTranslation == null
				|| docEditor.getActionManager().peek() != lastTranslation || !sameMembers(m, translateTargets)) {
			translateKey = key;
			translateTargets = m;
			translateOriginals = SetTransformAction.cloneVisualMembers(m);
			totalDX = 0;
			totalDY = 0;
		}
		// The total is kept and applied to the originals, so rounding acts on the sum. Three moves
		// of 0.4 give 1.2, rounded to 1, rather than 0 + 0 + 0.
		totalDX += dx;
		totalDY += dy;
		double tx = totalDX, ty = totalDY;
		boolean images = false;
		for (int i = 0; i < m.length; i++)
			if (m[i] instanceof VisualImage) images = true;
		// Images move by whole units, as TranslateAction moves them.
		if (TranslateAction.ROUND_IMAGE_TRANSLATIONS && images) {
			tx = Math.round(tx);
			ty = Math.round(ty);
		}
		transform(translateTargets, translateOriginals, AffineTransform.getTranslateInstance(tx, ty), translateKey);
		// If the move was refused, this is some other action, and the next call starts a fresh
		// step.
		lastTranslation = docEditor.getActionManager().peek();
		calculateHandleShapes(false);
		return true;
	}

	private static boolean sameMembers(VisualMember[] a, VisualMember[] b) {
		if (b == null || a.length != b.length) return false;
		for (int i = 0; i < a.length; i++)
			if (a[i].getID() != b[i].getID()) return false;
		return true;
	}

	/** Flips, and quarter turns, in image mode. Returns false if the controls leave them to others. */
	private boolean transformOnce(AffineTransform t) {
		if (!imageMode || !visible) return false;
		VisualMember[] m = getTargets();
		Rectangle2D r = getBounds(m);
		if (r == null) return false;
		// The flip or turn is about the centre of the selection's bounds, so it stays in place.
		AffineTransform about = AffineTransform.getTranslateInstance(r.getCenterX(), r.getCenterY());
		about.concatenate(t);
		about.translate(-r.getCenterX(), -r.getCenterY());
		boolean floating = false;
		for (int i = 0; i < m.length; i++)
			if (m[i] instanceof ImageSelection) floating = true;
		AffineTransform[] each = new AffineTransform[m.length];
		try {
			for (int i = 0; i < m.length; i++) {
				AffineTransform p = getParentTransform(m[i]);
				each[i] = p.createInverse();
				each[i].concatenate(about);
				each[i].concatenate(p);
			}
			// A null key makes each flip or turn its own undoable step.
			Action action = new SetTransformAction(docEditor, m, SetTransformAction.cloneVisualMembers(m), each, false, null);
			if (floating) action = new MarqueeCombinedAction(new Action[] {action});
			action.addActionHook(offsetHook);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			return false;
		} catch (NoninvertibleTransformException e) {
			return false;
		}
		calculateHandleShapes(true);
		return true;
	}

	public boolean flipHorizontal() {
		return transformOnce(AffineTransform.getScaleInstance(-1, 1));
	}

	public boolean flipVertical() {
		return transformOnce(AffineTransform.getScaleInstance(1, -1));
	}

	public boolean rotateClockwise() {
		// With y pointing down, a positive quadrant turn is clockwise on screen.
		return transformOnce(AffineTransform.getQuadrantRotateInstance(1));
	}

	public boolean rotateCounterClockwise() {
		return transformOnce(AffineTransform.getQuadrantRotateInstance(-1));
	}

	//PAINTING

	static final Stroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {3, 3}, 0);

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (c != null || !visible) return false;
		// Quietly, because calculateHandleShapes asks for a repaint, and asking from inside paint
		// would ask for another paint.
		if (dragHandle == -1) calculateHandlesQuietly();
		// No handles means the selection has no usable bounds; nothing is drawn.
		if (handles.length == 0) return false;
		g.setTransform(screenTransform);
		g.setStroke(new BasicStroke(1));

		if (SHOW_UNCLIPPED_SPACE && dragHandle == -1) {
			VisualMember[] m = getTargets();
			g.setStroke(dashedStroke);
			g.setColor(Color.gray);
			for (int i = 0; i < m.length; i++) {
				if (m[i].getClipping() == null) continue;
				AffineTransform t = getParentTransform(m[i]);
				t.concatenate(m[i].getTransform());
				g.draw(vcp.transformToScreen(t.createTransformedShape(m[i].getBounds(false, false))));
			}
			g.setStroke(new BasicStroke(1));
		}

		// the frame the handles sit on
		g.setColor(useWhiteHandles ? Color.black : Color.gray);
		if (mode == MODE_PERSPECTIVE || mode == MODE_WARPING) {
			int n = (mode == MODE_WARPING) ? WARP_SIZE : 2;
			for (int row = 0; row < n; row++) {
				for (int col = 0; col < n; col++) {
					Point2D p = vcp.transformToScreen(handles[row * n + col]);
					// Lines join each grid handle to its right and lower neighbours.
					if (col < n - 1) g.draw(new Line2D.Double(p, vcp.transformToScreen(handles[row * n + col + 1])));
					if (row < n - 1) g.draw(new Line2D.Double(p, vcp.transformToScreen(handles[(row + 1) * n + col])));
				}
			}
		} else {
			// While a drag runs, the frame is the start box moved like the handles.
			Point2D[] corners = (dragHandle == -1 || dragTransform == null) ? createBoxHandles(box) : createBoxHandles(startBox);
			GeneralPath frame = new GeneralPath();
			for (int i = 0; i < 4; i++) {
				// Indices 0, 2, 4 and 6 are the corners, in order around the box.
				Point2D p = corners[2 * i];
				if (dragHandle != -1 && dragTransform != null) p = dragTransform.transform(p, null);
				p = vcp.transformToScreen(p);
				if (i == 0) frame.moveTo((float)p.getX(), (float)p.getY());
				else frame.lineTo((float)p.getX(), (float)p.getY());
			}
			frame.closePath();
			g.draw(frame);
		}

		float w = VisualShapeControls.pointWidth;
		for (int i = 0; i < handles.length; i++) {
			if (handles[i] == null) continue;
			Point2D p = vcp.transformToScreen(handles[i]);
			Shape s;
			if (usingSquares) s = new Rectangle2D.Double(p.getX() - w, p.getY() - w, 2 * w, 2 * w);
			else s = new Ellipse2D.Double(p.getX() - w, p.getY() - w, 2 * w, 2 * w);
			// The handle under the mouse and the one being dragged are drawn in the lit colour.
			boolean lit = (i == indicated || i == dragHandle);
			g.setColor(useWhiteHandles ? (lit ? Color.lightGray : Color.white) : (lit ? Color.darkGray : Color.black));
			g.fill(s);
			g.setColor(useWhiteHandles ? Color.black : Color.white);
			g.draw(s);
		}
		return false;
	}

}
