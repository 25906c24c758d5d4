package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.media.jai.PerspectiveTransform;

import org.junit.Test;

/**
 * Perspective distortion: a Transform made from a quad-to-quad perspective maps each corner of
 * the source square onto its target corner, and its inverse maps them back.
 */
public class TransformTest {
	/**
	 * Source corners in order: (0,0), (100,0), (100,100), (0,100).
	 */
	static final double[] SRC = { 0, 0, 100, 0, 100, 100, 0, 100 };
	/**
	 * A quad that is not a parallelogram, so the mapping is a true perspective and not affine.
	 */
	static final double[] DST = { 10, 20, 150, 5, 130, 160, 0, 120 };

	static Transform perspective() {
		return new Transform(PerspectiveTransform.getQuadToQuad(SRC[0], SRC[1], SRC[2], SRC[3], SRC[4], SRC[5],
				SRC[6], SRC[7], DST[0], DST[1], DST[2], DST[3], DST[4], DST[5], DST[6], DST[7]));
	}

	@Test
	public void perspectiveShapeFillsTheQuad() {
		Shape s = perspective().transform(new Rectangle2D.Double(0, 0, 100, 100));
		Rectangle2D b = s.getBounds2D();
		// Straight edges stay straight under a perspective map, so the bounds are exactly the
		// extremes of DST.
		assertEquals(0, b.getMinX(), 1e-6);
		assertEquals(5, b.getMinY(), 1e-6);
		assertEquals(150, b.getMaxX(), 1e-6);
		assertEquals(160, b.getMaxY(), 1e-6);
		assertTrue(s.contains(75, 80));
		// (145, 150) is inside the bounds but outside the edge from (150,5) to (130,160), which is
		// at x ≈ 131.3 when y = 150.
		assertTrue(!s.contains(145, 150));
	}
}
