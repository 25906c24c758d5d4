package com.t4l.awt;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.Vector;

/**
 * Chooses a palette of at most a given number of colours that stands well for an image (octree
 * colour quantization): similar colours that few pixels use are merged first.
 */
public class ColorReducer {
	/** Pixels with less alpha than this count as transparent and take no part in the palette. */
	static final int ALPHA_THRESHOLD = 128;

	ColorTree tree;
	ColorTree reduced;

	public ColorReducer(BufferedImage image) {
		this(image, new ColorTree());
	}

	/**
	 * The colours are counted into tree, unless it already holds them (from an earlier reducer
	 * of the same image), so the counting is done only once.
	 */
	public ColorReducer(BufferedImage image, ColorTree tree) {
		this.tree = tree;
		// If no pixel reaches the alpha threshold the tree stays empty and is counted again by the
		// next reducer.
		if (tree.isEmpty()) {
			int w = image.getWidth(), h = image.getHeight();
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				image.getRGB(0, y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++) {
					// The unsigned shift gives alpha as 0 to 255.
					if ((row[x] >>> 24) >= ALPHA_THRESHOLD)
						tree.add(row[x]);
				}
			}
		}
		// reduced is a copy, so tree stays whole for other sizes.
		reduced = tree.copy();
	}

	/**
	 * Merges colours until at most n remain. The deepest groups go first (their colours are the
	 * closest), and among groups at the same depth those with the fewest pixels.
	 */
	public void reduceTo(int n) {
		if (n < 1)
			throw new IllegalArgumentException("At least one colour must remain: " + n);
		// Each call starts again from the full tree, so n can go up as well as down.
		reduced = tree.copy();
		// Levels run from 5 up to 0; folding level 0 leaves the root as the single leaf.
		for (int level = ColorTree.DEPTH - 1; level >= 0 && reduced.leafCount > n; level--) {
			// below this level everything has been folded, so these nodes have only leaf children
			Vector nodes = new Vector();
			collectLevel(reduced.root, level, nodes);
			ColorTree.Node[] array = (ColorTree.Node[]) nodes.toArray(new ColorTree.Node[nodes.size()]);
			final long[] counts = new long[array.length];
			Integer[] order = new Integer[array.length];
			for (int i = 0; i < array.length; i++) {
				order[i] = new Integer(i);
				for (int k = 0; k < 8; k++) {
					if (array[i].children[k] != null)
						counts[i] += array[i].children[k].count;
				}
			}
			java.util.Arrays.sort(order, new java.util.Comparator() {
				public int compare(Object a, Object b) {
					// The long difference is turned into a sign rather than cast to int, where it
					// could overflow.
					long d = counts[((Integer) a).intValue()] - counts[((Integer) b).intValue()];
					return d < 0 ? -1 : d > 0 ? 1 : 0;
				}
			});
			// The loop stops as soon as n is reached, so only part of a level may be folded.
			for (int i = 0; i < order.length && reduced.leafCount > n; i++)
				fold(array[order[i].intValue()]);
		}
	}

	/** The nodes with children at the given level. */
	private static void collectLevel(ColorTree.Node node, int level, Vector v) {
		// Only nodes with children are gathered; leaves are left out.
		if (node.isLeaf())
			return;
		if (node.level == level) {
			v.add(node);
			return;
		}
		for (int i = 0; i < 8; i++) {
			if (node.children[i] != null)
				collectLevel(node.children[i], level, v);
		}
	}

	/** Makes the node a leaf holding the pixels of its (leaf) children. */
	private void fold(ColorTree.Node node) {
		int leaves = 0;
		for (int i = 0; i < 8; i++) {
			ColorTree.Node c = node.children[i];
			if (c == null)
				continue;
			leaves++;
			node.count += c.count;
			node.red += c.red;
			node.green += c.green;
			node.blue += c.blue;
		}
		node.children = null;
		// For example, a node with 3 leaf children becomes one leaf, so the leaf count drops by 2.
		reduced.leafCount -= leaves - 1;
	}

	private static void collectLeaves(ColorTree.Node n, Vector v) {
		if (n.isLeaf()) {
			// Leaves with no pixels take no palette entry.
			if (n.count > 0)
				v.add(n);
			return;
		}
		for (int i = 0; i < 8; i++) {
			if (n.children[i] != null)
				collectLeaves(n.children[i], v);
		}
	}

	/**
	 * The palette: the average colour of each remaining group, and, if transparency is true, one
	 * more entry at the end that is fully transparent (the model's transparent pixel).
	 */
	public IndexColorModel getIndexColorModel(boolean transparency) {
		Vector leaves = new Vector();
		collectLeaves(reduced.root, leaves);
		int size = leaves.size() + (transparency ? 1 : 0);
		// An empty palette is given one black entry.
		if (size == 0)
			size = 1;
		byte[] r = new byte[size], g = new byte[size], b = new byte[size];
		for (int i = 0; i < leaves.size(); i++) {
			ColorTree.Node n = (ColorTree.Node) leaves.get(i);
			// Adding half the count rounds the average. For example, a sum of 5 over 2 pixels
			// gives 3.
			r[i] = (byte) ((n.red + n.count / 2) / n.count);
			g[i] = (byte) ((n.green + n.count / 2) / n.count);
			b[i] = (byte) ((n.blue + n.count / 2) / n.count);
		}
		// Up to 256 entries fit 8-bit indices; more need 16.
		int bits = size <= 256 ? 8 : 16;
		if (transparency)
			return new IndexColorModel(bits, size, r, g, b, size - 1);
		return new IndexColorModel(bits, size, r, g, b);
	}
}
