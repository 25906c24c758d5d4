package com.t4l.awt.action;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.BetterTexturePaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * An undoable change to the fill of a set of Fillable objects: a new paint, or one property of
 * the current paint (a colour, its opacity, the number of colours, the kind of gradient, cycling,
 * one of its handle points) or whether the fill is shown. Actions with the same kind of change
 * and an equal, non-null event key merge into one undo step.
 */
public class SetFillAction extends Action {
	/** The first int (or boolean) argument of the constructors says which property changes. */
	public static final int TYPE_CIRCULAR = 0;
	public static final int TYPE_CYCLIC = 1;
	public static final int TYPE_FILL_TYPE = 2;
	/**
	 * The boolean constructor takes TYPE_ACTIVE, TYPE_CYCLIC or TYPE_CIRCULAR. The int constructor
	 * takes TYPE_COLOR_COUNT or TYPE_FILL_TYPE.
	 */
	public static final int TYPE_ACTIVE = 4;
	public static final int TYPE_COLOR_COUNT = 5;
	public static final int TYPE_PAINT = 6;
	public static final int TYPE_COLOR = 7;
	public static final int TYPE_OPACITY = 8;
	public static final int TYPE_POINT = 9;

	/** The kinds of fill for TYPE_FILL_TYPE. */
	public static final int FILL_COLOR = 0;
	public static final int FILL_LINEAR = 1;
	public static final int FILL_CIRCULAR = 2;
	public static final int FILL_RADIAL = 3;
	public static final int FILL_ANGULAR = 4;

	/** The most colours a gradient may have. */
	public static final int MAX_COLORS = 10;

	int type;
	Object eventKey;
	Paint newPaint;
	boolean booleanValue;
	int intValue;
	float floatValue;
	Color color;
	Point2D point;
	Paint leadingPaint;
	Object leading;
	/**
	 * Maps keyOf(object) to {fill Paint, Boolean fill-active}. An entry is null where the object
	 * lacks that property.
	 */
	Hashtable originals;

	/** Sets the paint of every Fillable among the objects. */
	public SetFillAction(DocumentEditor docEditor, Object[] objects, Paint paint, Object eventKey)
			throws LockedException {
		super(docEditor, objects);
		type = TYPE_PAINT;
		newPaint = paint;
		this.eventKey = eventKey;
	}

	/**
	 * TYPE_COLOR_COUNT sets the number of colours of the gradients; TYPE_FILL_TYPE turns the
	 * fills into the kind of fill value (FILL_COLOR, FILL_LINEAR, ...).
	 */
	public SetFillAction(DocumentEditor docEditor, Object[] objects, int type, int value, Object eventKey)
			throws LockedException {
		super(docEditor, objects);
		this.type = type;
		intValue = value;
		this.eventKey = eventKey;
	}

	/** Sets colour number index of the fills (the colour of a plain colour fill). */
	public SetFillAction(DocumentEditor docEditor, Object[] objects, int index, Color c, Object eventKey)
			throws LockedException {
		super(docEditor, objects);
		type = TYPE_COLOR;
		intValue = index;
		color = c;
		this.eventKey = eventKey;
	}

	/** Sets the opacity (0 to 1) of colour number index of the fills, or of all colours if index is negative. */
	public SetFillAction(DocumentEditor docEditor, Object[] objects, int index, float opacity, Object eventKey)
			throws LockedException {
		super(docEditor, objects);
		type = TYPE_OPACITY;
		intValue = index;
		// The opacity is clamped here, so 1.4 becomes 1 and -0.2 becomes 0.
		floatValue = Math.max(0, Math.min(1, opacity));
		this.eventKey = eventKey;
	}

	/**
	 * TYPE_ACTIVE shows or hides optional fills; TYPE_CYCLIC makes gradients repeat or not;
	 * TYPE_CIRCULAR turns two-point gradients round or straight.
	 */
	public SetFillAction(DocumentEditor docEditor, Object[] objects, int type, boolean value)
			throws LockedException {
		super(docEditor, objects);
		this.type = type;
		// This constructor sets no event key, so these actions never merge with others.
		booleanValue = value;
	}

	/**
	 * Moves handle point pointId of the fills (see getPoint). point is in the leading object's own
	 * coordinates and paint is its fill; the other objects' points move by the same amount. A null
	 * point changes nothing.
	 */
	public SetFillAction(DocumentEditor docEditor, Object[] objects, int pointId, Point2D point, Paint paint,
			Object leadingSelection, Object eventKey) throws LockedException {
		super(docEditor, objects);
		type = TYPE_POINT;
		intValue = pointId;
		// The point is copied, so later changes to the caller's point do not alter a redo.
		this.point = point == null ? null : (Point2D) point.clone();
		leadingPaint = paint;
		leading = leadingSelection;
		this.eventKey = eventKey;
	}

	protected boolean concatenateAfter(Action action) {
		SetFillAction a = (SetFillAction) action;
		// Merging needs the same type and intValue: the same colour index or handle for those
		// types, and the same value for a count or fill-type change.
		if (a.type != type || a.intValue != intValue)
			return false;
		if (a.eventKey == null || eventKey == null || !a.eventKey.equals(eventKey))
			return false;
		// The earlier action's saved states are taken over, so undoing the merged step restores
		// the fills from before the first of the actions.
		originals = a.originals;
		return true;
	}

	/** The key an object's original state is kept under: its node ID, or else its index. */
	static Object keyOf(Object obj, int index) {
		// Nodes are keyed by ID, so a saved state stays with its node. Other objects are keyed by
		// their position in the changed objects.
		if (obj instanceof VectorSelectableNode)
			return new Long(((VectorSelectableNode) obj).getID());
		return new Integer(index);
	}

	protected void doWork() {
		Object[] objects = getChangedObjects();
		// the states from before the first run are kept, so a redo does not overwrite them
		if (originals == null) {
			originals = new Hashtable();
			for (int i = 0; i < objects.length; i++) {
				Object[] state = new Object[2];
				// Captured before anything changes, so undo restores the fill and the fill-active
				// flag exactly as they were.
				if (objects[i] instanceof Fillable)
					state[0] = ((Fillable) objects[i]).getFill();
				if (objects[i] instanceof HasOptionalFill)
					state[1] = new Boolean(((HasOptionalFill) objects[i]).isFillActive());
				originals.put(keyOf(objects[i], i), state);
			}
		}
		Point2D delta = null;
		// The move is measured on the leading paint, and every other fill's handle moves by the
		// same amount in its own coordinates. For example, if the leading point goes from (10,10)
		// to (15,8), a handle at (40,0) goes to (45,-2).
		if (type == TYPE_POINT && point != null) {
			Point2D old = getLocalPoint(intValue, leadingPaint);
			// If the leading paint has no such handle, nothing moves.
			if (old != null)
				delta = new Point2D.Double(point.getX() - old.getX(), point.getY() - old.getY());
		}
		for (int i = 0; i < objects.length; i++) {
			// Showing or hiding a fill needs only HasOptionalFill, not Fillable.
			if (type == TYPE_ACTIVE) {
				if (objects[i] instanceof HasOptionalFill)
					((HasOptionalFill) objects[i]).setFillActive(booleanValue);
				continue;
			}
			if (!(objects[i] instanceof Fillable))
				continue;
			Fillable f = (Fillable) objects[i];
			Paint p = f.getFill();
			Paint q = p;
			switch (type) {
			case TYPE_PAINT:
				q = newPaint;
				break;
			case TYPE_COLOR:
				q = setColor(p, intValue, color);
				break;
			case TYPE_OPACITY:
				q = setOpacity(p, intValue, floatValue);
				break;
			case TYPE_COLOR_COUNT:
				q = setColorCount(p, intValue);
				break;
			case TYPE_FILL_TYPE:
				q = setFillType(p, intValue, getLocalBounds(objects[i]));
				break;
			case TYPE_CYCLIC:
				q = setCyclic(p, booleanValue);
				break;
			case TYPE_CIRCULAR:
				q = setCircular(p, booleanValue);
				break;
			case TYPE_POINT:
				if (delta != null) {
					Point2D own = getLocalPoint(intValue, p);
					if (own != null) {
						// The leading object gets the exact point rather than the old point plus
						// the delta.
						Point2D target = objects[i] == leading ? point
								: new Point2D.Double(own.getX() + delta.getX(), own.getY() + delta.getY());
						q = setLocalPoint(p, intValue, target);
					}
				}
				break;
			}
			// The helpers return the same paint when nothing changes, so setFill is called only
			// for a real change.
			if (q != p)
				f.setFill(q);
		}
	}

	protected void undoWork() {
		Object[] objects = getChangedObjects();
		for (int i = 0; i < objects.length; i++) {
			Object[] state = (Object[]) originals.get(keyOf(objects[i], i));
			// An object with no saved state is left as it is, as is any property whose saved value
			// is null.
			if (state == null)
				continue;
			if (objects[i] instanceof Fillable && state[0] != null)
				((Fillable) objects[i]).setFill((Paint) state[0]);
			if (objects[i] instanceof HasOptionalFill && state[1] != null)
				((HasOptionalFill) objects[i]).setFillActive(((Boolean) state[1]).booleanValue());
		}
	}

	// ------------------------------------------------------------------ handle points

	/**
	 * The number of handle points the paint has: 2 for straight, circular and angular gradients
	 * (start and end, or centre and direction), 5 for radial gradients and textures (four around
	 * the edge, then the centre), 0 for anything else.
	 */
	public static int getPointCount(Paint p) {
		// GradientPaintExt here also takes circular gradients, which have 2 points.
		if (p instanceof GradientPaintExt || p instanceof AngularGradientPaint)
			return 2;
		if (p instanceof RadialGradientPaintExt || p instanceof BetterTexturePaint)
			return 5;
		return 0;
	}

	/**
	 * Handle point index of the paint, which fills the given object, in the coordinates of the
	 * object's parent (the object's transform applied if it is a visual member). Null if the
	 * paint has no such point.
	 */
	public static Point2D getPoint(int index, Object fillable, Paint p) {
		Point2D local = getLocalPoint(index, p);
		if (local == null)
			return null;
		if (fillable instanceof VisualMember)
			return ((VisualMember) fillable).getTransform().transform(local, null);
		return local;
	}

	/** Handle point index of the paint, in the paint's own coordinates, or null. */
	static Point2D getLocalPoint(int index, Paint p) {
		if (index < 0 || index >= getPointCount(p))
			return null;
		if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			return index == 0 ? g.getStart() : g.getEnd();
		}
		if (p instanceof AngularGradientPaint) {
			AngularGradientPaint a = (AngularGradientPaint) p;
			return index == 0 ? a.getCenter() : a.getDirection();
		}
		if (p instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt r = (RadialGradientPaintExt) p;
			Point2D c = r.getCenter();
			Point2D u = r.getXRadius();
			Point2D v = r.getYRadius();
			switch (index) {
			case 0:
				return u;
			case 1:
				return v;
			case 2:
				// Points 2 and 3 mirror the radius points through the centre. With the centre at
				// (50,50) and the x radius at (80,50), point 2 is at (20,50).
				return new Point2D.Double(2 * c.getX() - u.getX(), 2 * c.getY() - u.getY());
			case 3:
				return new Point2D.Double(2 * c.getX() - v.getX(), 2 * c.getY() - v.getY());
			default:
				return c;
			}
		}
		// The count check leaves only textures at this point.
		BetterTexturePaint t = (BetterTexturePaint) p;
		double w = t.getImageWidth(), h = t.getImageHeight();
		// The image corners go top-left, top-right, bottom-right, bottom-left, then the centre,
		// and are mapped by the texture's transform.
		double[][] corners = { { 0, 0 }, { w, 0 }, { w, h }, { 0, h }, { w / 2, h / 2 } };
		return t.getTransform().transform(new Point2D.Double(corners[index][0], corners[index][1]), null);
	}

	/**
	 * The paint with handle point index moved to p (in the paint's coordinates). Moving a centre
	 * moves the whole paint; moving a radial point changes that radius; moving a texture corner
	 * turns and scales the texture about its centre.
	 */
	static Paint setLocalPoint(Paint paint, int index, Point2D p) {
		Point2D old = getLocalPoint(index, paint);
		if (old == null)
			return paint;
		double dx = p.getX() - old.getX(), dy = p.getY() - old.getY();
		// CircularGradientPaintExt is tested before GradientPaintExt, which also matches it, so a
		// circular gradient stays circular.
		if (paint instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt c = (CircularGradientPaintExt) paint;
			return new CircularGradientPaintExt(index == 0 ? p : c.getStart(), c.getColor1(),
					index == 1 ? p : c.getEnd(), c.getColor2(), c.isCyclic());
		}
		if (paint instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) paint;
			return new GradientPaintExt(index == 0 ? p : g.getStart(), index == 1 ? p : g.getEnd(),
					g.getFractions(), g.getColors(), g.isCyclic());
		}
		if (paint instanceof AngularGradientPaint) {
			AngularGradientPaint a = (AngularGradientPaint) paint;
			// Moving the centre moves the whole paint. Moving the direction point changes only the
			// direction.
			if (index == 0)
				return MiscAWT.translate(paint, dx, dy);
			return new AngularGradientPaint(a.getCenter(), p, a.getColors());
		}
		if (paint instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt r = (RadialGradientPaintExt) paint;
			Point2D c = r.getCenter();
			switch (index) {
			case 0:
				return new RadialGradientPaintExt(c, p, r.getYRadius(), r.getFractions(), r.getColors());
			case 1:
				return new RadialGradientPaintExt(c, r.getXRadius(), p, r.getFractions(), r.getColors());
			case 2:
				// Dragging a mirrored point sets the real radius point to its mirror through the
				// centre.
				return new RadialGradientPaintExt(c, new Point2D.Double(2 * c.getX() - p.getX(), 2 * c.getY() - p.getY()),
						r.getYRadius(), r.getFractions(), r.getColors());
			case 3:
				return new RadialGradientPaintExt(c, r.getXRadius(),
						new Point2D.Double(2 * c.getX() - p.getX(), 2 * c.getY() - p.getY()), r.getFractions(), r.getColors());
			default:
				return MiscAWT.translate(paint, dx, dy);
			}
		}
		// a texture
		if (index == 4)
			return MiscAWT.translate(paint, dx, dy);
		Point2D c = getLocalPoint(4, paint);
		double ax = old.getX() - c.getX(), ay = old.getY() - c.getY();
		double bx = p.getX() - c.getX(), by = p.getY() - c.getY();
		double a2 = ax * ax + ay * ay;
		// If the corner lies on the centre, or is dragged onto it, no turn or scale can be
		// derived, and the paint is kept.
		if (a2 == 0 || (bx == 0 && by == 0))
			return paint;
		// the turn and scale that takes a onto b, as the complex number b / a
		double re = (bx * ax + by * ay) / a2;
		double im = (by * ax - bx * ay) / a2;
		AffineTransform t = new AffineTransform();
		t.translate(c.getX(), c.getY());
		// The matrix (re, im, -im, re) is multiplication by the complex number re + i·im.
		t.concatenate(new AffineTransform(re, im, -im, re, 0, 0));
		t.translate(-c.getX(), -c.getY());
		return MiscAWT.transform(paint, t, null);
	}

	// ------------------------------------------------------------------ paint properties

	/** The colours of the paint, in order (one for a plain colour or a texture). */
	static Color[] getColors(Paint p) {
		if (p instanceof Color)
			return new Color[] { (Color) p };
		if (p instanceof GradientPaintExt)
			return ((GradientPaintExt) p).getColors();
		if (p instanceof RadialGradientPaintExt)
			return ((RadialGradientPaintExt) p).getColors();
		if (p instanceof AngularGradientPaint)
			return ((AngularGradientPaint) p).getColors();
		// Textures and other paints give a single colour from MiscAWT.paintToColor.
		return new Color[] { MiscAWT.paintToColor(p) };
	}

	/** The same kind of paint in the same place with other colours (evenly spread). */
	static Paint withColors(Paint p, Color[] c) {
		// The fractions are spread evenly again (3 colours give 0, 0.5, 1), so a gradient's own
		// stop positions are lost.
		float[] f = evenFractions(c.length);
		if (p instanceof Color)
			return c[0];
		if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) p;
			// A circular gradient keeps only the first and last colours.
			return new CircularGradientPaintExt(g.getStart(), c[0], g.getEnd(), c[c.length - 1], g.isCyclic());
		}
		if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			return new GradientPaintExt(g.getStart(), g.getEnd(), f, c, g.isCyclic());
		}
		if (p instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt r = (RadialGradientPaintExt) p;
			return new RadialGradientPaintExt(r.getCenter(), r.getXRadius(), r.getYRadius(), f, c);
		}
		if (p instanceof AngularGradientPaint) {
			AngularGradientPaint a = (AngularGradientPaint) p;
			return new AngularGradientPaint(a.getCenter(), a.getDirection(), c);
		}
		return p;
	}

	static float[] evenFractions(int n) {
		float[] f = new float[n];
		for (int i = 0; i < n; i++)
			f[i] = n == 1 ? 0 : ((float) i) / (n - 1);
		return f;
	}

	static Paint setColor(Paint p, int index, Color c) {
		Color[] colors = getColors(p);
		// A circular gradient has two colours, so any positive index means its second one.
		if (p instanceof CircularGradientPaintExt && index > 0)
			index = colors.length - 1;
		// Only plain colours and paints with two or more colours change, so textures are left as
		// they are.
		if (index < 0 || index >= colors.length || !(p instanceof Color || colors.length > 1))
			return p;
		colors[index] = c;
		return withColors(p, colors);
	}

	static Paint setOpacity(Paint p, int index, float opacity) {
		Color[] colors = getColors(p);
		if (!(p instanceof Color) && colors.length < 2)
			return p;
		// Rounded, so an opacity of 0.5 gives an alpha of 128.
		int alpha = Math.round(opacity * 255);
		for (int i = 0; i < colors.length; i++) {
			if (index < 0 || i == index) {
				Color c = colors[i];
				colors[i] = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
			}
		}
		return withColors(p, colors);
	}

	/** The gradient resampled evenly to n colours (2 to MAX_COLORS); other paints as they are. */
	static Paint setColorCount(Paint p, int n) {
		// Circular gradients are excluded because they always have exactly two colours.
		if (!(p instanceof GradientPaintExt || p instanceof RadialGradientPaintExt || p instanceof AngularGradientPaint)
				|| p instanceof CircularGradientPaintExt)
			return p;
		n = Math.max(2, Math.min(MAX_COLORS, n));
		Color[] old = getColors(p);
		if (old.length == n)
			return p;
		Color[] c = new Color[n];
		for (int i = 0; i < n; i++) {
			// The new colours are sampled evenly along the old ones. Going from 3 colours to 5
			// gives positions 0, 0.5, 1, 1.5 and 2.
			double pos = ((double) i) / (n - 1) * (old.length - 1);
			int k = (int) Math.floor(pos);
			// This catches the last position, which falls exactly on the last old colour, so old[k
			// + 1] stays in range.
			if (k >= old.length - 1)
				c[i] = old[old.length - 1];
			else
				c[i] = MiscAWT.blendColors(old[k], old[k + 1], (float) (pos - k));
		}
		return withColors(p, c);
	}

	static Paint setCyclic(Paint p, boolean cyclic) {
		// Tested first, because the GradientPaintExt test below also matches it. Radial and
		// angular paints are never changed.
		if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt c = (CircularGradientPaintExt) p;
			if (c.isCyclic() == cyclic)
				return p;
			return new CircularGradientPaintExt(c.getStart(), c.getColor1(), c.getEnd(), c.getColor2(), cyclic);
		}
		if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			if (g.isCyclic() == cyclic)
				return p;
			return new GradientPaintExt(g.getStart(), g.getEnd(), g.getFractions(), g.getColors(), cyclic);
		}
		return p;
	}

	/** A straight gradient made round (between its first and last colours), or back. */
	static Paint setCircular(Paint p, boolean circular) {
		if (circular && p instanceof GradientPaintExt && !(p instanceof CircularGradientPaintExt)) {
			GradientPaintExt g = (GradientPaintExt) p;
			Color[] c = g.getColors();
			return new CircularGradientPaintExt(g.getStart(), c[0], g.getEnd(), c[c.length - 1], g.isCyclic());
		}
		if (!circular && p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt c = (CircularGradientPaintExt) p;
			return new GradientPaintExt(c.getStart(), c.getEnd(), new float[] { 0, 1 },
					new Color[] { c.getColor1(), c.getColor2() }, c.isCyclic());
		}
		return p;
	}

	/**
	 * The paint turned into the kind of fill, keeping its colours and laid out across the
	 * bounds: a straight gradient from left to right, a circular or radial one from the centre, an
	 * angular one around the centre.
	 */
	static Paint setFillType(Paint p, int fillType, Rectangle2D r) {
		Color[] c = getColors(p);
		if (fillType == FILL_COLOR)
			return p instanceof Color ? p : c[0];
		if (c.length < 2) {
			// A single colour gets a partner for the gradient: white, or black if the colour is
			// already white.
			Color other = Color.white.equals(c[0]) ? Color.black : Color.white;
			c = new Color[] { c[0], other };
		}
		Point2D center = new Point2D.Double(r.getCenterX(), r.getCenterY());
		switch (fillType) {
		case FILL_LINEAR:
			// A paint that is already of the wanted kind is kept as it is, with its layout.
			if (p instanceof GradientPaintExt && !(p instanceof CircularGradientPaintExt))
				return p;
			return new GradientPaintExt(new Point2D.Double(r.getMinX(), r.getCenterY()),
					new Point2D.Double(r.getMaxX(), r.getCenterY()), evenFractions(c.length), c, false);
		case FILL_CIRCULAR:
			if (p instanceof CircularGradientPaintExt)
				return p;
			return new CircularGradientPaintExt(center, c[0], new Point2D.Double(r.getMaxX(), r.getCenterY()),
					c[c.length - 1], false);
		case FILL_RADIAL:
			if (p instanceof RadialGradientPaintExt)
				return p;
			return new RadialGradientPaintExt(center, new Point2D.Double(r.getMaxX(), r.getCenterY()),
					new Point2D.Double(r.getCenterX(), r.getMaxY()), evenFractions(c.length), c);
		case FILL_ANGULAR:
			if (p instanceof AngularGradientPaint)
				return p;
			return new AngularGradientPaint(center, new Point2D.Double(r.getMaxX(), r.getCenterY()), c);
		default:
			// Reached by any other value; the exception leaves doWork.
			throw new IllegalArgumentException("Unknown fill type: " + fillType);
		}
	}

	/** The object's bounds in its own coordinates, where its fill is laid out. */
	static Rectangle2D getLocalBounds(Object obj) {
		if (obj instanceof VisualMember)
			return ((VisualMember) obj).getBounds(false, false);
		if (obj instanceof HasBounds)
			return ((HasBounds) obj).getBounds();
		// An object with no bounds gets a 100 by 100 box at the origin.
		return new Rectangle2D.Double(0, 0, 100, 100);
	}

	// ------------------------------------------------------------------ textures

	/**
	 * Lets the user choose an image file (if image is null) and makes a texture of it. If
	 * stretch is true one copy of the image fills the rectangle (the filled object's own bounds);
	 * otherwise the image is tiled at its own size from the rectangle's corner, or from where the
	 * old texture started. Null if the user cancelled or the image could not be read.
	 */
	public static Paint getTexturePaint(BufferedImage image, Paint oldPaint, Rectangle2D rect, JFrame frame,
			boolean stretch) {
		File file = null;
		if (image == null) {
			file = MiscIO.openFileDialog(null, frame, ImageUtilities.getFilenameFilter(), "Supported Images");
			if (file == null)
				return null;
			image = ImageUtilities.createBufferedImage(file);
			if (image == null)
				return null;
		}
		Rectangle2D anchor;
		// Stretching needs a rectangle of positive size; otherwise the image is tiled.
		if (stretch && rect != null && rect.getWidth() > 0 && rect.getHeight() > 0) {
			anchor = rect;
		} else {
			Point2D origin = new Point2D.Double(0, 0);
			if (rect != null)
				origin.setLocation(rect.getX(), rect.getY());
			// The old texture's start (its transformed top-left corner) is used only when no
			// rectangle is given.
			if (rect == null && oldPaint instanceof BetterTexturePaint)
				origin = getLocalPoint(0, oldPaint);
			anchor = new Rectangle2D.Double(origin.getX(), origin.getY(), image.getWidth(), image.getHeight());
		}
		// A texture read from a file is given the file as well as the image.
		if (file != null)
			return new CachingTexturePaint(file, image, anchor);
		return new CachingTexturePaint(image, anchor);
	}

	/** See getTexturePaint(BufferedImage, Paint, Rectangle2D, JFrame, boolean); the image is given. */
	public static Paint getTexturePaint(BufferedImage image, Paint oldPaint, Rectangle2D rect, boolean stretch) {
		// With no frame, the file dialog has no owner if the image is null.
		return getTexturePaint(image, oldPaint, rect, null, stretch);
	}
}
