package com.t4l.raster.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** The engines behind the paint tools: flood fill, magic wand mask, brush tips and stroking. */
public class PaintEnginesTest {

	/** 10x10 white with a black vertical wall at x = 5. */
	static BufferedImage walled() {
		BufferedImage bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				bi.setRGB(x, y, x == 5 ? 0xff000000 : 0xffffffff);
		return bi;
	}

	@Test
	public void floodFillStopsAtDifferentColors() {
		BufferedImage bi = walled();
		bi.setRGB(1, 1, 0xfff0f0f0);
		FloodFiller f = new FloodFiller();
		// 0.1 is enough to take in 0xf0 next to 0xff.
		f.setTolerance(0.1f);
		f.setFillColor(Color.red);
		Rectangle r = f.fill(bi, 2, 2);
		// The returned rectangle bounds the changed pixels: x 0 to 4, full height.
		assertEquals(new Rectangle(0, 0, 5, 10), r);
		assertEquals(0xffff0000, bi.getRGB(0, 9));
		// near-white is within the tolerance, the wall and beyond are not
		assertEquals(0xffff0000, bi.getRGB(1, 1));
		assertEquals(0xff000000, bi.getRGB(5, 5));
		assertEquals(0xffffffff, bi.getRGB(7, 5));
		// with no tolerance the near-white pixel is left out
		bi = walled();
		bi.setRGB(1, 1, 0xfff0f0f0);
		f.setTolerance(0);
		f.fill(bi, 2, 2);
		assertEquals(0xfff0f0f0, bi.getRGB(1, 1));
		// A start point outside the image fills nothing and gives an empty rectangle.
		assertEquals(new Rectangle(), f.fill(bi, 20, 2));
		// a black stroke on a see-through picture (Pixie's canvas) stays at the default 0.5
		bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(5, 5, 0xff000000);
		f.setTolerance(0.5f);
		// On a clear canvas at 0.5, the opaque black pixel is left out of the fill.
		f.fill(bi, 0, 0);
		assertEquals(0xff000000, bi.getRGB(5, 5));
		assertEquals(0xffff0000, bi.getRGB(9, 9));
		// and a red stroke stays out of a green area (Pixie's gradient fill covered it)
		f.setFillColor(new Color(0x55d600));
		f.fill(bi, 0, 0);
		bi.setRGB(5, 5, 0xffd61000);
		f.setFillColor(Color.blue);
		// The third fill, from the green area, must not take the red pixel.
		f.fill(bi, 0, 0);
		assertEquals(0xffd61000, bi.getRGB(5, 5));
	}

	@Test
	public void gradientAndPatternFills() {
		BufferedImage bi = walled();
		FloodFiller f = new FloodFiller();
		// At angle 0 the gradient runs left to right across the filled area, and is the same down
		// each column.
		f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_LINEAR);
		f.setAngle(0);
		f.setFillColor(new Color[] { Color.black, Color.white });
		f.fill(bi, 0, 0);
		int left = bi.getRGB(0, 3) & 0xff, right = bi.getRGB(4, 3) & 0xff;
		assertTrue(left < 60 && right > 190);
		assertEquals(bi.getRGB(2, 0), bi.getRGB(2, 9));

		bi = walled();
		BufferedImage pattern = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		pattern.setRGB(0, 0, 0xff0000ff);
		pattern.setRGB(1, 0, 0xff00ff00);
		f.setFillType(FloodFiller.FILL_TYPE_PATTERN);
		f.setFillPattern(pattern);
		// The pattern tiles from the image's origin: x 6 takes pattern column 0, x 7 column 1. The
		// far side of the wall is untouched.
		f.fill(bi, 8, 8);
		assertEquals(0xff0000ff, bi.getRGB(6, 0));
		assertEquals(0xff00ff00, bi.getRGB(7, 0));
		assertEquals(0xffffffff, bi.getRGB(0, 0));
	}

	@Test
	public void wandMaskIsBlackInsideWhiteOutside() {
		// Only the seed's region is black; the wall and the far side are white.
		BufferedImage mask = new FloodFiller().makeMask(walled(), 8, 1, 0.5f);
		assertEquals(0xff000000, mask.getRGB(9, 9));
		assertEquals(0xffffffff, mask.getRGB(5, 1));
		assertEquals(0xffffffff, mask.getRGB(0, 0));
	}

	@Test
	public void brushTipImages() {
		AbstractBrush round = (AbstractBrush) Brushes.getBrushes().get(Brushes.DEFAULT_BRUSH);
		assertNotNull(round);
		// 3D and softness are set before each image because these tests change them on the brushes
		// taken from getBrushes().
		round.set3D(false);
		round.setSoftness(0);
		BufferedImage tip = new BufferedImage(21, 21, BufferedImage.TYPE_INT_ARGB);
		round.getImage(tip, Color.blue);
		assertEquals(0xff0000ff, tip.getRGB(10, 10));
		// Outside the disc the tip is clear.
		assertEquals(0, tip.getRGB(0, 0) >>> 24);
		// a soft tip fades before its edge; a square one fills its corners
		round.setSoftness(1);
		round.getImage(tip, Color.blue);
		assertTrue((tip.getRGB(10, 3) >>> 24) < 100);
		assertTrue((tip.getRGB(10, 10) >>> 24) > 150);
		AbstractBrush square = (AbstractBrush) Brushes.getBrushes().get("Square");
		square.setSoftness(0);
		square.set3D(false);
		square.getImage(tip, Color.red);
		assertEquals(0xffff0000, tip.getRGB(0, 0));
		// 3D lights the upper left and shades the lower right
		square.set3D(true);
		square.getImage(tip, Color.gray);
		assertTrue((tip.getRGB(2, 2) & 0xff) > (tip.getRGB(18, 18) & 0xff));
		assertEquals(0, Brushes.makeMask(tip).getRGB(0, 0) & 0xffffff);
		// the spray tip is a cloud of dots, covering under half of its disc (about 1320 pixels)
		AbstractBrush spray = (AbstractBrush) Brushes.getBrushes().get("Spray");
		tip = new BufferedImage(41, 41, BufferedImage.TYPE_INT_ARGB);
		spray.getImage(tip, Color.black);
		int covered = 0;
		for (int y = 0; y < 41; y++)
			for (int x = 0; x < 41; x++)
				if ((tip.getRGB(x, y) >>> 24) > 0)
					covered++;
		// 660 is half of the about 1320 disc pixels.
		assertTrue("spray tip covers " + covered + " pixels", covered < 660);
	}

	@Test
	public void strokesStampAlongTheSegment() {
		BufferedImage canvas = new BufferedImage(40, 10, BufferedImage.TYPE_INT_ARGB);
		BufferedImage dot = new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB);
		dot.setRGB(1, 1, 0xffffffff);
		Graphics2D g = canvas.createGraphics();
		// The 3-pixel tip is stamped every 3 pixels. The .5 coordinates put each stamp on whole
		// pixels.
		Rectangle2D r = PathPainter.drawSegment(g, dot, 5.5, 5.5, 35.5, 5.5, Color.red, 1.0);
		// a stamp every 3 pixels from pixel 5 to 35, in the given color, and nothing between
		assertEquals(0xffff0000, canvas.getRGB(5, 5));
		assertEquals(0xffff0000, canvas.getRGB(8, 5));
		assertEquals(0xffff0000, canvas.getRGB(35, 5));
		assertEquals(0, canvas.getRGB(6, 5));
		// From pixel 5 - 1 = 4 to 35 + 1 gives the bounds x 4, width 33.
		assertEquals(new Rectangle2D.Double(4, 4, 33, 3), r);
		// leaving out the first stamp, and stroking a path
		canvas = new BufferedImage(40, 10, BufferedImage.TYPE_INT_ARGB);
		g = canvas.createGraphics();
		// A null color keeps the tip's own white.
		PathPainter.drawSegment(g, dot, 5.5, 5.5, 35.5, 5.5, null, 1.0, false, false, false);
		assertEquals(0, canvas.getRGB(5, 5));
		assertEquals(0xffffffff, canvas.getRGB(8, 5));
		// A zero-length line still gets one stamp.
		PathPainter.paint(g, new Line2D.Double(10.5, 8.5, 10.5, 8.5), dot, null);
		assertEquals(0xffffffff, canvas.getRGB(10, 8));
	}
}
