/*
 * Checks the geometry helpers in MiscAWT and AffineTransformUtils. It covers a transform fixed by
 * three points and their horizontal mirror images, snapping a dragged point to allowed angles, and
 * bounds that follow a curve rather than its control points.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;

import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

/**
 * The geometry that flipping, constrained drawing and the canvas limits rest on.
 */
public class GeometryTest {

	@Test
	public void flipMapsTheBoundsOntoTheirMirrorImage() {
		Rectangle2D r = new Rectangle2D.Double(10, 20, 40, 30);
		Rectangle2D about = new Rectangle2D.Double(0, 0, 100, 100);
		Point2D a = new Point2D.Double(10, 20), b = new Point2D.Double(50, 20), c = new Point2D.Double(10, 50);
		// Three non-collinear points and their images fix an affine transform; the assertions show
		// the mirror line is x = 50, the centre of about, so x = 10 maps to 90.
		AffineTransform t = AffineTransformUtils.createTransform(a, b, c, MiscAWT.flipHorizontal(a, about),
				MiscAWT.flipHorizontal(b, about), MiscAWT.flipHorizontal(c, about));
		Point2D p = t.transform(new Point2D.Double(50, 50), null);
		assertEquals(50, p.getX(), 1e-9);
		assertEquals(50, p.getY(), 1e-9);
		assertEquals(new Rectangle2D.Double(50, 20, 40, 30), AffineTransformUtils.transform(t, r));
		// A determinant of -1 means a pure reflection with no change of area.
		assertEquals(-1, t.getDeterminant(), 1e-9);
	}

	@Test
	public void shiftDragSnapsToTheNearestAllowedAngle() {
		Point2D p = new Point2D.Double(100, 90);
		// Projecting (100, 90) onto the diagonal direction (1, 1) gives ((100 + 90) / 2, (100 +
		// 90) / 2) = (95, 95).
		MiscAWT.snapPoint(new Point2D.Double(0, 0), p, Math.PI / 2, Math.PI / 4);
		// a square: projected onto the diagonal
		assertEquals(95, p.getX(), 1e-9);
		assertEquals(95, p.getY(), 1e-9);
		Point2D q = new Point2D.Double(100, 10);
		// With angles every pi/4 allowed, (100, 10) is nearest the horizontal, and its projection
		// onto the x axis is (100, 0).
		MiscAWT.snapPoint(new Point2D.Double(0, 0), q, Math.PI / 4);
		assertEquals(100, q.getX(), 1e-9);
		assertEquals(0, q.getY(), 1e-9);
	}

	@Test
	public void boundsFollowTheCurveNotItsControlPoints() {
		CubicCurve2D curve = new CubicCurve2D.Double(0, 0, 0, 100, 100, 100, 100, 0);
		Rectangle2D b = MiscAWT.getBounds(curve, AffineTransform.getTranslateInstance(5, 0), null);
		// The curve's height is 300t(1 - t), which peaks at 75 when t = 0.5, below the control
		// points at 100; the translation moves x by 5.
		assertEquals(new Rectangle2D.Double(5, 0, 100, 75), b);
	}
}
