/*
 * Copies any Shape into a GeneralPath and passes every Shape query to that path. Java
 * serialization is done by hand: writeObject writes the winding rule, then each segment's type and
 * coordinates, then an end marker. readObject reads the same sequence and rebuilds the path.
 */
package com.t4l.awt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A copy of any Shape that can be serialized: its path is written as segment types and
 * coordinates.
 */
public class SerializableShape implements Shape, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so default serialization skips it. writeObject and readObject carry it instead.
	 */
	transient GeneralPath path;

	public SerializableShape(Shape s) {
		path = new GeneralPath(s);
	}

	public boolean contains(double x, double y) {
		return path.contains(x, y);
	}

	public boolean contains(double x, double y, double w, double h) {
		return path.contains(x, y, w, h);
	}

	public boolean contains(Point2D p) {
		return path.contains(p);
	}

	public boolean contains(Rectangle2D r) {
		return path.contains(r);
	}

	public Rectangle getBounds() {
		return path.getBounds();
	}

	public Rectangle2D getBounds2D() {
		return path.getBounds2D();
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return path.getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return path.getPathIterator(at, flatness);
	}

	public boolean intersects(double x, double y, double w, double h) {
		return path.intersects(x, y, w, h);
	}

	public boolean intersects(Rectangle2D r) {
		return path.intersects(r);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		PathIterator i = path.getPathIterator(null);
		// The winding rule is written before any segments because readObject needs it to construct
		// the path.
		out.writeInt(i.getWindingRule());
		double[] c = new double[6];
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			out.writeInt(type);
			// Sets the number of coordinates saved for each segment type: 0 for close, 4 for quad,
			// 6 for cubic, and 2 for move and line.
			int n = type == PathIterator.SEG_CLOSE ? 0 : type == PathIterator.SEG_QUADTO ? 4
					: type == PathIterator.SEG_CUBICTO ? 6 : 2;
			for (int k = 0; k < n; k++)
				out.writeDouble(c[k]);
			i.next();
		}
		// Segment types are never negative, so -1 ends the list.
		out.writeInt(-1);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Must read in exactly the order writeObject wrote: winding rule, then type and
		// coordinates, up to -1.
		path = new GeneralPath(in.readInt());
		int type;
		while ((type = in.readInt()) != -1) {
			switch (type) {
			case PathIterator.SEG_MOVETO:
				path.moveTo(in.readDouble(), in.readDouble());
				break;
			case PathIterator.SEG_LINETO:
				path.lineTo(in.readDouble(), in.readDouble());
				break;
			case PathIterator.SEG_QUADTO:
				path.quadTo(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
				break;
			case PathIterator.SEG_CUBICTO:
				path.curveTo(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble(),
						in.readDouble(), in.readDouble());
				break;
			// Handles SEG_CLOSE, which has no coordinates. Any other unlisted type also closes the
			// path.
			default:
				path.closePath();
			}
		}
	}
}
