package com.t4l.awt;

/**
 * An octree that counts the colours of an image: each level splits the colour cube in eight by
 * the next bit of red, green and blue, and each leaf holds how many pixels fell in it and the sum
 * of their colours. Once filled it can be reused to reduce the same image to any number of
 * colours (see ColorReducer).
 */
public class ColorTree {
	/** The depth of the leaves: 6 bits of each component tell colours apart. */
	static final int DEPTH = 6;

	static class Node {
		Node[] children;
		long count, red, green, blue;
		int level;

		Node(int level) {
			this.level = level;
		}

		boolean isLeaf() {
			return children == null;
		}

		Node copy() {
			Node n = new Node(level);
			n.count = count;
			n.red = red;
			n.green = green;
			n.blue = blue;
			if (children != null) {
				n.children = new Node[8];
				for (int i = 0; i < 8; i++) {
					if (children[i] != null)
						n.children[i] = children[i].copy();
				}
			}
			return n;
		}
	}

	Node root = new Node(0);
	/**
	 * Only leaves at full depth are counted; ColorReducer lowers this count on copies as it folds.
	 */
	int leafCount = 0;

	/** True if no colour has been added yet. */
	public boolean isEmpty() {
		return leafCount == 0;
	}

	/** Counts one pixel of the colour rgb (alpha ignored). */
	public void add(int rgb) {
		// Alpha is dropped here; the caller decides which pixels count.
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		Node n = root;
		for (int level = 0; level < DEPTH; level++) {
			// Only the top 6 bits pick the leaf; the lower 2 bits affect only the sums.
			int shift = 7 - level;
			// For example, r=200, g=50, b=255 have top bits 1, 0, 1 at level 0, giving index 5.
			int index = (((r >> shift) & 1) << 2) | (((g >> shift) & 1) << 1) | ((b >> shift) & 1);
			if (n.children == null)
				n.children = new Node[8];
			Node child = n.children[index];
			if (child == null) {
				child = new Node(level + 1);
				n.children[index] = child;
				if (level + 1 == DEPTH)
					leafCount++;
			}
			n = child;
		}
		// The sums are longs, so large images do not overflow them.
		n.count++;
		n.red += r;
		n.green += g;
		n.blue += b;
	}

	/** A deep copy, which can be reduced without changing this tree. */
	ColorTree copy() {
		ColorTree t = new ColorTree();
		t.root = root.copy();
		t.leafCount = leafCount;
		return t;
	}
}
