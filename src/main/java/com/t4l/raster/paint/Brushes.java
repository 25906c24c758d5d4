package com.t4l.raster.paint;

import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * The brush tips the paint tools offer, by name.
 */
public class Brushes {

	public static final String DEFAULT_BRUSH = "Round";

	/** The softness a brush starts with, 0..1. */
	public static final float DEFAULT_SOFTNESS = 0.25f;

	/**
	 * Built on first use by getBrushes; synchronized so only one table is made.
	 */
	static Hashtable brushes;

	/** A tip made from one of BrushMaker's shapes. */
	static class TipBrush extends AbstractBrush {
		int type;

		TipBrush(String name, int type, boolean hasSoftness, boolean has3D, double spacing) {
			super(name, hasSoftness, has3D, spacing);
			this.type = type;
		}

		protected Shape[] getShapes(float size) {
			return BrushMaker.getShape(type, size);
		}
	}

	/**
	 * The shared brushes, keyed by name. They are shared, so a tool sets a brush's softness and 3D
	 * before asking it for an image.
	 */
	public static synchronized Hashtable getBrushes() {
		if (brushes == null) {
			brushes = new Hashtable();
			// The arguments are: softness allowed, 3D allowed, spacing.
			add(new TipBrush(DEFAULT_BRUSH, BrushMaker.ROUND, true, true, 0.1));
			add(new TipBrush("Square", BrushMaker.SQUARE, true, true, 0.1));
			add(new TipBrush("Diamond", BrushMaker.DIAMOND, true, true, 0.1));
			add(new TipBrush("Star", BrushMaker.STAR, false, true, 0.25));
			add(new TipBrush("Calligraphy", BrushMaker.CALLIGRAPHY, false, false, 0.05));
			add(new TipBrush("Spray", BrushMaker.SPRAY, false, false, 0.5));
		}
		return brushes;
	}

	static void add(AbstractBrush b) {
		// Keyed by name; a brush with the same name replaces the earlier one.
		brushes.put(b.getName(), b);
	}

	/**
	 * A mask of the brush image: black pixels with the brush's alpha, for use with
	 * AlphaComposite.DstIn.
	 */
	public static BufferedImage makeMask(BufferedImage brush) {
		int w = brush.getWidth(), h = brush.getHeight();
		int[] p = brush.getRGB(0, 0, w, h, null, 0, w);
		for (int i = 0; i < p.length; i++)
			p[i] = p[i] & 0xff000000;
		BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		mask.setRGB(0, 0, w, h, p, 0, w);
		return mask;
	}
}
