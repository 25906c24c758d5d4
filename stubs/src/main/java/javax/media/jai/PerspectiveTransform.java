/*
 * Stand-in for javax.media.jai.PerspectiveTransform of Java Advanced Imaging, which no
 * registry serves. It holds the members that com.t4l.awt.Transform and the distort tools call:
 * a 3x3 projective matrix, the quad-to-quad factories, point transforms, the inverse and clone.
 */
package javax.media.jai;

import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

public class PerspectiveTransform implements Cloneable, java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private static final double EPSILON = 1e-10;

	/** Row-major matrix: x' = (m00 x + m01 y + m02) / w, y' = (m10 x + m11 y + m12) / w, w = m20 x + m21 y + m22. */
	double m00, m01, m02, m10, m11, m12, m20, m21, m22;

	public PerspectiveTransform(double m00, double m01, double m02,
			double m10, double m11, double m12,
			double m20, double m21, double m22) {
		this.m00 = m00;
		this.m01 = m01;
		this.m02 = m02;
		this.m10 = m10;
		this.m11 = m11;
		this.m12 = m12;
		this.m20 = m20;
		this.m21 = m21;
		this.m22 = m22;
	}

	/**
	 * The transform that maps the unit square (0,0), (1,0), (1,1), (0,1) onto the quad
	 * (x0,y0), (x1,y1), (x2,y2), (x3,y3).
	 */
	public static PerspectiveTransform getSquareToQuad(double x0, double y0, double x1, double y1,
			double x2, double y2, double x3, double y3) {
		double dx3 = x0 - x1 + x2 - x3;
		double dy3 = y0 - y1 + y2 - y3;
		if (Math.abs(dx3) < EPSILON && Math.abs(dy3) < EPSILON) {
			// parallelogram: an affine map is enough
			return new PerspectiveTransform(x1 - x0, x3 - x0, x0, y1 - y0, y3 - y0, y0, 0, 0, 1);
		}
		double dx1 = x1 - x2, dx2 = x3 - x2;
		double dy1 = y1 - y2, dy2 = y3 - y2;
		double det = dx1 * dy2 - dx2 * dy1;
		double a13 = (dx3 * dy2 - dx2 * dy3) / det;
		double a23 = (dx1 * dy3 - dx3 * dy1) / det;
		return new PerspectiveTransform(
				x1 - x0 + a13 * x1, x3 - x0 + a23 * x3, x0,
				y1 - y0 + a13 * y1, y3 - y0 + a23 * y3, y0,
				a13, a23, 1);
	}

	/** The transform that maps the quad onto the unit square; the inverse of getSquareToQuad. */
	public static PerspectiveTransform getQuadToSquare(double x0, double y0, double x1, double y1,
			double x2, double y2, double x3, double y3) {
		return getSquareToQuad(x0, y0, x1, y1, x2, y2, x3, y3).adjoint();
	}

	/** The transform that maps the first quad onto the second, corner by corner. */
	public static PerspectiveTransform getQuadToQuad(double x0, double y0, double x1, double y1,
			double x2, double y2, double x3, double y3,
			double x0p, double y0p, double x1p, double y1p,
			double x2p, double y2p, double x3p, double y3p) {
		PerspectiveTransform toSquare = getQuadToSquare(x0, y0, x1, y1, x2, y2, x3, y3);
		PerspectiveTransform fromSquare = getSquareToQuad(x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p);
		return fromSquare.times(toSquare);
	}

	/** this * t: t is applied first. */
	private PerspectiveTransform times(PerspectiveTransform t) {
		return new PerspectiveTransform(
				m00 * t.m00 + m01 * t.m10 + m02 * t.m20,
				m00 * t.m01 + m01 * t.m11 + m02 * t.m21,
				m00 * t.m02 + m01 * t.m12 + m02 * t.m22,
				m10 * t.m00 + m11 * t.m10 + m12 * t.m20,
				m10 * t.m01 + m11 * t.m11 + m12 * t.m21,
				m10 * t.m02 + m11 * t.m12 + m12 * t.m22,
				m20 * t.m00 + m21 * t.m10 + m22 * t.m20,
				m20 * t.m01 + m21 * t.m11 + m22 * t.m21,
				m20 * t.m02 + m21 * t.m12 + m22 * t.m22);
	}

	/** The adjoint matrix, which is the inverse up to scale (and scale does not matter here). */
	private PerspectiveTransform adjoint() {
		return new PerspectiveTransform(
				m11 * m22 - m12 * m21, m02 * m21 - m01 * m22, m01 * m12 - m02 * m11,
				m12 * m20 - m10 * m22, m00 * m22 - m02 * m20, m02 * m10 - m00 * m12,
				m10 * m21 - m11 * m20, m01 * m20 - m00 * m21, m00 * m11 - m01 * m10);
	}

	private double getDeterminant() {
		return m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20)
				+ m02 * (m10 * m21 - m11 * m20);
	}

	public PerspectiveTransform createInverse()
			throws NoninvertibleTransformException, CloneNotSupportedException {
		if (Math.abs(getDeterminant()) < EPSILON)
			throw new NoninvertibleTransformException("The perspective transform has no inverse.");
		PerspectiveTransform t = adjoint();
		// normalize so that m22 is 1 where possible
		if (Math.abs(t.m22) > EPSILON) {
			double s = 1 / t.m22;
			t.m00 *= s; t.m01 *= s; t.m02 *= s;
			t.m10 *= s; t.m11 *= s; t.m12 *= s;
			t.m20 *= s; t.m21 *= s; t.m22 = 1;
		}
		return t;
	}

	public boolean isIdentity() {
		if (Math.abs(m22) < EPSILON)
			return false;
		double s = 1 / m22;
		return Math.abs(m00 * s - 1) < EPSILON && Math.abs(m11 * s - 1) < EPSILON
				&& Math.abs(m01 * s) < EPSILON && Math.abs(m02 * s) < EPSILON
				&& Math.abs(m10 * s) < EPSILON && Math.abs(m12 * s) < EPSILON
				&& Math.abs(m20 * s) < EPSILON && Math.abs(m21 * s) < EPSILON;
	}

	public Point2D transform(Point2D src, Point2D dst) {
		double x = src.getX(), y = src.getY();
		double w = m20 * x + m21 * y + m22;
		if (dst == null)
			dst = (src instanceof Point2D.Double) ? (Point2D) new Point2D.Double() : new Point2D.Float();
		dst.setLocation((m00 * x + m01 * y + m02) / w, (m10 * x + m11 * y + m12) / w);
		return dst;
	}

	public void transform(double[] src, int srcOff, double[] dst, int dstOff, int numPts) {
		for (int i = 0; i < numPts; i++) {
			double x = src[srcOff + 2 * i], y = src[srcOff + 2 * i + 1];
			double w = m20 * x + m21 * y + m22;
			dst[dstOff + 2 * i] = (m00 * x + m01 * y + m02) / w;
			dst[dstOff + 2 * i + 1] = (m10 * x + m11 * y + m12) / w;
		}
	}

	public void transform(float[] src, int srcOff, float[] dst, int dstOff, int numPts) {
		for (int i = 0; i < numPts; i++) {
			double x = src[srcOff + 2 * i], y = src[srcOff + 2 * i + 1];
			double w = m20 * x + m21 * y + m22;
			dst[dstOff + 2 * i] = (float) ((m00 * x + m01 * y + m02) / w);
			dst[dstOff + 2 * i + 1] = (float) ((m10 * x + m11 * y + m12) / w);
		}
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.getMessage());
		}
	}
}
