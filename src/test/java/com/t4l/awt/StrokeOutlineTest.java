package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

/**
 * The outlines the line tools draw: arrow heads, the calligraphy pen and the wave.
 */
public class StrokeOutlineTest {
	/**
	 * A horizontal line at y = 50. The points tested lie beside it or past its ends.
	 */
	static final Line2D LINE = new Line2D.Double(0, 50, 100, 50);

	@Test
	public void arrowHeadsOnlyWhereAsked() {
		// Width 2 covers y 49..51, so y = 52.5 is inside the outline only where an arrow head is.
		Shape none = new ArrowStroke(2, ArrowStroke.ARROW_NONE).createStrokedShape(LINE);
		Shape end = new ArrowStroke(2, ArrowStroke.ARROW_END).createStrokedShape(LINE);
		Shape both = new ArrowStroke(2, ArrowStroke.ARROW_BOTH).createStrokedShape(LINE);
		// beside the line near its end: only a head covers it
		assertFalse(none.contains(96, 52.5));
		assertTrue(end.contains(96, 52.5));
		// (101, 50) lies past the endpoint, so the end head reaches beyond the line's end.
		assertTrue(end.contains(101, 50));
		// the start has a head only with ARROW_BOTH
		assertFalse(end.contains(4, 52.5));
		assertTrue(both.contains(4, 52.5));
		// The head covers both sides of the line, not just one.
		assertTrue(both.contains(96, 47.5));
	}

	@Test
	public void calligraphyPenIsWideAcrossItsNibAndThinAlongIt() {
		CalligraphyStroke pen = new CalligraphyStroke(10, 90);
		// a vertical nib: a horizontal line is 10 high, a vertical one has no width
		Rectangle2D across = pen.createStrokedShape(LINE).getBounds2D();
		// Across the nib the outline is exactly the nib width of 10.
		assertEquals(10, across.getHeight(), 1e-3);
		assertTrue(pen.createStrokedShape(LINE).contains(50, 54));
		Shape along = pen.createStrokedShape(new Line2D.Double(50, 0, 50, 100));
		// Along the nib the pen sweeps no area, so not even the line itself is inside.
		assertFalse(along.contains(50, 50));
		assertFalse(along.contains(52, 50));
	}

	@Test
	public void waveSwingsByItsAmplitude() {
		WaveStroke wave = new WaveStroke(2, 20, .25f);
		// Amplitude is the fraction times the wavelength: 0.25 × 20 = 5.
		assertEquals(5, wave.getWaveAmplitude(), 1e-6);
		Shape s = wave.createStrokedShape(LINE);
		Rectangle2D b = s.getBounds2D();
		// 5 to each side of the line plus half the line width
		assertEquals(44, b.getMinY(), .2);
		assertEquals(56, b.getMaxY(), .2);
		// at a quarter wave it is at a crest, off the straight line
		assertTrue(s.contains(5, 55));
		assertFalse(s.contains(5, 50));
	}
}
