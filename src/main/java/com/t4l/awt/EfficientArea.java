package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * An Area that skips the costly curve arithmetic where the answer is plain from the bounds
 * (adding or intersecting with nothing, areas that do not meet, a clip that holds the whole area),
 * and that can be serialized.
 */
public class EfficientArea extends Area implements Serializable {
	private static final long serialVersionUID = 1L;

	public EfficientArea() {
		super();
	}

	public EfficientArea(Shape s) {
		super(s);
	}

	/**
	 * True if t keeps axis-aligned rectangles axis-aligned (it moves, scales or flips but does not
	 * turn or skew), so transforming an area by it in place is cheap and exact.
	 */
	public static boolean isEfficientTransform(AffineTransform t) {
		// Only the shear terms are checked; scale and translation may be anything.
		return t.getShearX() == 0 && t.getShearY() == 0;
	}

	public void add(Area rhs) {
		if (rhs.isEmpty())
			return;
		if (isEmpty()) {
			super.add(rhs);
			return;
		}
		Rectangle2D mine = getBounds2D();
		// A rectangle whose bounds already hold rhs covers it, so adding would change nothing.
		if (isRectangular() && mine.contains(rhs.getBounds2D()))
			return;
		super.add(rhs);
	}

	public void intersect(Area rhs) {
		if (isEmpty())
			return;
		Rectangle2D mine = getBounds2D();
		Rectangle2D theirs = rhs.getBounds2D();
		// Bounds that do not meet mean an empty result, found without curve arithmetic.
		if (rhs.isEmpty() || !mine.intersects(theirs)) {
			reset();
			return;
		}
		// A rectangle covering all of this area's bounds leaves the area as it is.
		if (rhs.isRectangular() && theirs.contains(mine))
			return;
		super.intersect(rhs);
	}

	public Object clone() {
		// Area.clone gives a plain Area; this keeps the subclass.
		return new EfficientArea(this);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The outline is written as a separate SerializableShape object after the default fields.
		out.writeObject(new SerializableShape(this));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		Shape s = (Shape) in.readObject();
		// Rebuilds the outline into the empty area created on reading.
		super.add(new Area(s));
	}

}
