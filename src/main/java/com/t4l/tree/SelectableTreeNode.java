package com.t4l.tree;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A SelectableObject that is also a node of a tree.  Subclasses keep the
 * children; this class adds what any tree node can answer from its parents.
 */
public abstract class SelectableTreeNode extends SelectableObject implements MutableTreeNode {

	/**
	 * Returns the elements of the array that are SelectableTreeNodes, in order.
	 */
	public static SelectableTreeNode[] isolateSelectableTreeNodes(Object[] obj) {
		// The first pass counts the matches so the result array has exactly that length.
		int ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof SelectableTreeNode)
				ctr++;
		}
		SelectableTreeNode[] result = new SelectableTreeNode[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof SelectableTreeNode)
				result[ctr++] = (SelectableTreeNode)obj[i];
		}
		return result;
	}

	/**
	 * The topmost ancestor of this node, or this node if it has no parent.
	 */
	public TreeNode getRoot() {
		// The loop follows getParent(), so a node whose parent is null is its own root.
		TreeNode n = this;
		while (n.getParent() != null)
			n = n.getParent();
		return n;
	}

	/**
	 * Returns the objects given in the order they have in this node.
	 */
	public abstract TreeNode[] sortChildren(Object[] obj);
}
