/*
 * Builds an 11 by 10 image with four opaque colours in known counts and reduces its palette to
 * different sizes. With room for every colour, each is kept exactly. With fewer slots, near
 * colours merge into count-weighted averages, and a transparent entry is appended last when asked
 * for. A counted ColorTree can be handed to a second reducer.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The palette reduction that GIF export uses.
 */
public class ColorReducerTest {

	/** 60 red, 30 blue, 6 dark red and 4 dark blue pixels, plus transparent ones. */
	static BufferedImage image() {
		// Pixels are placed with k % 10, so column 10 is never set and stays fully transparent;
		// the 100 set pixels fill columns 0 to 9 of all ten rows.
		BufferedImage bi = new BufferedImage(11, 10, BufferedImage.TYPE_INT_ARGB);
		// Full red, full blue, then red and blue at 0xe0 (224).
		int[] colors = { 0xffff0000, 0xff0000ff, 0xffe00000, 0xff0000e0 };
		int[] counts = { 60, 30, 6, 4 };
		int k = 0;
		for (int c = 0; c < colors.length; c++) {
			// k carries on across colours, so the reds take pixels 0 to 59 (rows 0 to 5) and each
			// later colour starts where the last one ended.
			for (int i = 0; i < counts[c]; i++, k++)
				bi.setRGB(k % 10, k / 10, colors[c]);
		}
		return bi;
	}

	/**
	 * Collects each palette entry's RGB with alpha masked off, leaving out the transparent index
	 * when asked.
	 */
	static Set rgbs(IndexColorModel m, boolean skipTransparent) {
		Set s = new HashSet();
		for (int i = 0; i < m.getMapSize(); i++) {
			if (skipTransparent && i == m.getTransparentPixel())
				continue;
			s.add(new Integer(m.getRGB(i) & 0xffffff));
		}
		return s;
	}

	@Test
	public void enoughRoomKeepsEveryColourExactly() {
		ColorReducer r = new ColorReducer(image());
		r.reduceTo(8);
		IndexColorModel m = r.getIndexColorModel(false);
		// Four colours fit into eight slots, and passing false adds no transparent entry, so the
		// map has exactly four entries.
		assertEquals(4, m.getMapSize());
		Set s = rgbs(m, false);
		assertTrue(s.contains(new Integer(0xff0000)));
		assertTrue(s.contains(new Integer(0x0000e0)));
	}

	@Test
	public void nearColoursMergeIntoTheirWeightedAverage() {
		ColorTree tree = new ColorTree();
		// The tree is passed in so that it can be given to the second reducer below.
		ColorReducer r = new ColorReducer(image(), tree);
		r.reduceTo(2);
		IndexColorModel m = r.getIndexColorModel(true);
		// two colours and the transparent entry, which is last and clear
		assertEquals(3, m.getMapSize());
		assertEquals(2, m.getTransparentPixel());
		assertEquals(0, m.getAlpha(2));
		Set s = rgbs(m, true);
		// reds: (60*255 + 6*224) / 66 = 252, blues: (30*255 + 4*224) / 34 = 251
		assertTrue(s.toString(), s.contains(new Integer(252 << 16)));
		assertTrue(s.toString(), s.contains(new Integer(251)));
		// the counted tree is reused untouched for another reduction
		ColorReducer again = new ColorReducer(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), tree);
		again.reduceTo(8);
		assertEquals(4, again.getIndexColorModel(false).getMapSize());
	}

	@Test
	public void oneColourLeft() {
		ColorReducer r = new ColorReducer(image());
		r.reduceTo(1);
		IndexColorModel m = r.getIndexColorModel(false);
		assertEquals(1, m.getMapSize());
		Color c = new Color(m.getRGB(0));
		// (66 reds and 34 blues) averaged
		assertEquals((60 * 255 + 6 * 224 + 50) / 100, c.getRed());
		assertEquals((30 * 255 + 4 * 224 + 50) / 100, c.getBlue());
	}
}
