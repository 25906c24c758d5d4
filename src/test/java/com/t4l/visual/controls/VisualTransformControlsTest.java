package com.t4l.visual.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The rules by which the handles transform the selection: which point stays put, where the
 * dragged handle goes, and how the distortion handles move points and pixels.
 */
public class VisualTransformControlsTest {
	static final Rectangle2D BOX = new Rectangle2D.Double(0, 0, 100, 50);

	private static void assertPoint(double x, double y, Point2D p) {
		assertEquals(x, p.getX(), 1e-6);
		assertEquals(y, p.getY(), 1e-6);
	}

	private static Point2D map(AffineTransform t, double x, double y) {
		return t.transform(new Point2D.Double(x, y), null);
	}

	@Test
	public void scalingKeepsTheOppositeHandle() {
		//the bottom right corner follows the mouse, the top left stays
		AffineTransform t = VisualTransformControls.getScaleTransform(BOX, VisualTransformControls.BOTTOM_RIGHT, 10, 20, false);
		assertPoint(0, 0, map(t, 0, 0));
		assertPoint(110, 70, map(t, 100, 50));
		//proportional scaling takes the larger factor for both
		t = VisualTransformControls.getScaleTransform(BOX, VisualTransformControls.BOTTOM_RIGHT, 10, 20, true);
		assertPoint(140, 70, map(t, 100, 50));
		//an edge handle scales one way only, from the opposite edge
		t = VisualTransformControls.getScaleTransform(BOX, VisualTransformControls.LEFT, 50, 30, false);
		assertPoint(50, 0, map(t, 0, 0));
		assertPoint(100, 50, map(t, 100, 50));
		//a box squashed flat is refused
		assertNull(VisualTransformControls.getScaleTransform(BOX, VisualTransformControls.TOP, 0, 50, false));
	}

	@Test
	public void rotatingAndShearing() {
		Point2D center = new Point2D.Double(50, 25);
		AffineTransform t = VisualTransformControls.getRotateTransform(center, new Point2D.Double(100, 25), new Point2D.Double(50, 75), false);
		assertPoint(50, 25, map(t, 50, 25));
		assertPoint(50, 75, map(t, 100, 25));
		//shift snaps 20 degrees to 15
		Point2D to = new Point2D.Double(50 + Math.cos(Math.toRadians(20)), 25 + Math.sin(Math.toRadians(20)));
		t = VisualTransformControls.getRotateTransform(center, new Point2D.Double(51, 25), to, true);
		assertPoint(50 + 50 * Math.cos(Math.toRadians(15)), 25 + 50 * Math.sin(Math.toRadians(15)), map(t, 100, 25));

		//the top edge slides sideways, the bottom edge stays
		t = VisualTransformControls.getShearTransform(BOX, VisualTransformControls.TOP, 10, 5);
		assertPoint(10, 0, map(t, 0, 0));
		assertPoint(0, 50, map(t, 0, 50));
		//the right edge slides down, the left edge stays
		t = VisualTransformControls.getShearTransform(BOX, VisualTransformControls.RIGHT, 5, 10);
		assertPoint(100, 10, map(t, 100, 0));
		assertPoint(0, 0, map(t, 0, 0));
		assertNull(VisualTransformControls.getShearTransform(BOX, VisualTransformControls.TOP_LEFT, 5, 5));
	}

	@Test
	public void distortionMovesPointsAndPixelsWithTheHandles() throws Exception {
		//perspective: the corners go where the handles are
		Point2D[] grid = VisualTransformControls.createGrid(BOX, 2);
		grid[3] = new Point2D.Double(120, 80);
		assertPoint(120, 80, VisualTransformControls.mapPoint(BOX, grid, 2, new Point2D.Double(100, 50)));
		assertPoint(0, 0, VisualTransformControls.mapPoint(BOX, grid, 2, new Point2D.Double(0, 0)));
		assertPoint(100, 0, VisualTransformControls.mapPoint(BOX, grid, 2, new Point2D.Double(100, 0)));

		//warp: moving the middle handle moves the middle, the corners stay
		grid = VisualTransformControls.createGrid(BOX, 3);
		grid[4] = new Point2D.Double(60, 35);
		assertPoint(60, 35, VisualTransformControls.mapPoint(BOX, grid, 3, new Point2D.Double(50, 25)));
		assertPoint(100, 50, VisualTransformControls.mapPoint(BOX, grid, 3, new Point2D.Double(100, 50)));

		//pixels: an image whose left half is red, right half blue, with its right edge pulled out
		BufferedImage bi = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 4; x++)
				bi.setRGB(x, y, (x < 2 ? Color.red : Color.blue).getRGB());
		Rectangle2D r = new Rectangle(0, 0, 4, 2);
		grid = VisualTransformControls.createGrid(r, 2);
		grid[1] = new Point2D.Double(8, 0);
		grid[3] = new Point2D.Double(8, 2);
		Rectangle2D dest = VisualTransformControls.getBounds(grid);
		BufferedImage out = VisualTransformControls.distort(bi, r, new AffineTransform(), r, grid, 2, dest);
		assertEquals(8, out.getWidth());
		assertEquals(Color.red.getRGB(), out.getRGB(3, 1));
		assertEquals(Color.blue.getRGB(), out.getRGB(4, 0));
		assertEquals(Color.blue.getRGB(), out.getRGB(7, 1));
	}

	@Test
	public void cropFrameStaysInsideTheMember() {
		Rectangle2D bounds = new Rectangle2D.Double(0, 0, 100, 100);
		Rectangle2D frame = new Rectangle2D.Double(20, 20, 60, 60);
		//the top left handle moves only its own edges, and not past the member
		assertEquals(new Rectangle2D.Double(0, 30, 80, 50), VisualCropControls.moveFrame(frame, bounds, 0, -50, 10));
		//an edge cannot cross the opposite one
		assertEquals(new Rectangle2D.Double(20, 20, 1, 60), VisualCropControls.moveFrame(frame, bounds, 3, -100, 0));
		//the whole frame moves but stays inside
		assertEquals(new Rectangle2D.Double(40, 0, 60, 60), VisualCropControls.moveFrame(frame, bounds, 8, 50, -30));
	}
}
