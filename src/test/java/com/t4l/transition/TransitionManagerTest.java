/*
 * Paints single frames of the built-in transitions from a solid red 10x10 picture to a solid blue
 * one, then samples pixels to check blend, wipe, push, iris and dissolve. Dissolve frames are
 * bracketed by prepareTransition and finishedTransition for the same name and size.
 */
package com.t4l.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.image.BufferedImagePaintable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

/** What a frame of each transition shows, between a red and a blue picture. */
public class TransitionManagerTest {

	static BufferedImagePaintable solid(int argb) {
		BufferedImage bi = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				bi.setRGB(x, y, argb);
		return new BufferedImagePaintable(bi);
	}

	/**
	 * Progress runs from red at 0 to blue at 1; each call makes a new output image and new source
	 * pictures.
	 */
	static BufferedImage frame(String name, String options, float progress) {
		BufferedImage out = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		TransitionManager.paintTransition(g, solid(0xffff0000), solid(0xff0000ff), name, options, progress, true);
		g.dispose();
		return out;
	}

	@Test
	public void framesOfEachTransition() {
		assertTrue(Arrays.asList(TransitionManager.getNames(false)).contains(BasicTransitions.BLEND));
		int mid = frame(BasicTransitions.BLEND, "", 0.5f).getRGB(5, 5);
		// Half way through, red and blue each sit near 0x80, half of 0xff, with a tolerance of one
		// for rounding.
		assertEquals(0x80, (mid >> 16) & 0xff, 1);
		assertEquals(0x80, mid & 0xff, 1);

		BufferedImage wipe = frame(BasicTransitions.WIPE, BasicTransitions.RIGHT, 0.3f);
		// At 0.3 of a rightward wipe, blue covers columns 7 to 9, three of the ten, and column 6
		// is still red.
		assertEquals(0xffff0000, wipe.getRGB(6, 5));
		assertEquals(0xff0000ff, wipe.getRGB(7, 5));
		BufferedImage push = frame(BasicTransitions.PUSH, BasicTransitions.DOWN, 0.5f);
		// Pushing down half way puts blue in rows 0 to 4 and red from row 5 on.
		assertEquals(0xff0000ff, push.getRGB(5, 4));
		assertEquals(0xffff0000, push.getRGB(5, 5));
		BufferedImage iris = frame(BasicTransitions.IRIS, BasicTransitions.OUT, 0.3f);
		// At 0.3 the iris has opened blue at the centre while the corner is still red.
		assertEquals(0xff0000ff, iris.getRGB(5, 5));
		assertEquals(0xffff0000, iris.getRGB(0, 0));
		assertTrue(TransitionManager.getOptions(BasicTransitions.IRIS).length == 2);

		Dimension d = new Dimension(10, 10);
		TransitionManager.prepareTransition(BasicTransitions.DISSOLVE, "", d);
		int blue = 0;
		BufferedImage dissolve = frame(BasicTransitions.DISSOLVE, "", 0.5f);
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 10; x++)
				if (dissolve.getRGB(x, y) == 0xff0000ff)
					blue++;
		// Called after sampling, to pair with the prepareTransition call above for the same name
		// and size.
		TransitionManager.finishedTransition(BasicTransitions.DISSOLVE, "", d);
		// About half of the 100 pixels are blue at 0.5, within 15 either way; at full progress the
		// sampled pixel is blue.
		assertEquals(50, blue, 15);
		assertEquals(0xff0000ff, frame(BasicTransitions.DISSOLVE, "", 1f).getRGB(3, 3));
	}
}
