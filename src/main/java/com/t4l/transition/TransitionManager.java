package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Random;

/**
 * Finds transitions by name and paints them. A transition that is prepared for a size keeps its
 * scratch images until it is finished, so the frames of one transition share them.
 */
public class TransitionManager {

	static Strings strings;

	/** Scratch data of the prepared transitions, keyed by name, options and size. */
	static Hashtable prepared = new Hashtable();

	/** The names of the transitions; localized, the names shown to the user. */
	public static String[] getNames(boolean localized) {
		// The clone keeps callers from changing the shared name list.
		String[] names = (String[]) BasicTransitions.NAMES.clone();
		if (localized) {
			// Missing or unreadable translations leave the plain names.
			try {
				if (strings == null)
					strings = Strings.getStrings("com/t4l/transition/resources/transitions");
				for (int i = 0; i < names.length; i++) {
					String s = strings.get(names[i]);
					if (s != null)
						names[i] = s;
				}
			} catch (RuntimeException e) {
				// no translations: the names stay as they are
			}
		}
		return names;
	}

	/** The options (such as a direction) the transition takes; empty if none. */
	public static String[] getOptions(String name) {
		return BasicTransitions.getOptions(name);
	}

	static String key(String name, String options, Dimension d) {
		// For example, "Wipe|left|640x480". Null options become "null" in the key.
		return name + "|" + options + "|" + d.width + "x" + d.height;
	}

	/** Makes the scratch images for frames of this transition at this size. */
	public static void prepareTransition(String name, String options, Dimension d) {
		String key = key(name, options, d);
		// A second prepare reuses the existing data and does not reset it.
		if (prepared.get(key) != null)
			return;
		Object[] data = new Object[3];
		// BufferedImage rejects zero sizes, so a zero dimension gets a 1-pixel image.
		data[0] = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_ARGB);
		data[1] = new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_ARGB);
		if (BasicTransitions.DISSOLVE.equals(name)) {
			// The seed depends only on the size, so every frame of a dissolve at that size uses
			// the same thresholds and changed pixels never change back. For example, 640x480 gives
			// seed 20320.
			Random random = new Random(d.width * 31 + d.height);
			int[] noise = new int[d.width * d.height];
			for (int i = 0; i < noise.length; i++)
				noise[i] = random.nextInt(256);
			data[2] = noise;
		}
		prepared.put(key, data);
	}

	/** Lets go of what prepareTransition made. */
	public static void finishedTransition(String name, String options, Dimension d) {
		Object[] data = (Object[]) prepared.remove(key(name, options, d));
		// Once removed, the next paintTransition for this key prepares new data.
		if (data != null) {
			((BufferedImage) data[0]).flush();
			((BufferedImage) data[1]).flush();
		}
	}

	/**
	 * Paints the frame of the transition from p1 to p2 at progress (0..1), at p1's size. An
	 * unknown name cross-fades.
	 */
	public static void paintTransition(Graphics2D g, Paintable p1, Paintable p2, String name, String options,
			float progress, boolean highQuality) {
		// Both pictures are rendered at p1's size.
		Dimension d = new Dimension(p1.getWidth(), p1.getHeight());
		Object[] data = (Object[]) prepared.get(key(name, options, d));
		boolean temporary = data == null;
		// An unprepared transition gets its data for this one frame only, and the data is released
		// again at the end.
		if (temporary) {
			prepareTransition(name, options, d);
			data = (Object[]) prepared.get(key(name, options, d));
		}
		BufferedImage from = (BufferedImage) data[0];
		BufferedImage to = (BufferedImage) data[1];
		render(p1, from, highQuality);
		render(p2, to, highQuality);
		// Only DISSOLVE has noise; for other transitions data[2] is null.
		BasicTransitions.paint(g, from, to, name, options, progress, (int[]) data[2]);
		if (temporary)
			finishedTransition(name, options, d);
	}

	static void render(Paintable p, BufferedImage bi, boolean highQuality) {
		Graphics2D g = bi.createGraphics();
		// Clearing to transparent keeps the previous frame from showing through transparent parts
		// of the new one.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		if (highQuality) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		p.paint(g, true);
		g.dispose();
	}
}
