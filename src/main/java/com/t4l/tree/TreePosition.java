package com.t4l.tree;

import java.io.PrintStream;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A place in a tree: under <code>parent</code>, right after <code>sibling</code>
 * (or first, when sibling is null).  Nodes are inserted and removed through
 * this class so that a tree model, when there is one, hears of it.
 */
public class TreePosition {
	public MutableTreeNode parent;
	public MutableTreeNode sibling;

	public TreePosition(MutableTreeNode parent, MutableTreeNode sibling) {
		this.parent = parent;
		this.sibling = sibling;
	}

	/**
	 * The position right after <code>sibling</code> in its parent.
	 */
	public static TreePosition forSibling(MutableTreeNode sibling) {
		// A sibling without a parent gives a position with a null parent, which canAcceptChild
		// refuses.
		return new TreePosition((MutableTreeNode)sibling.getParent(), sibling);
	}

	/**
	 * The position at which an inserted node gets the index given.  An index
	 * past the end means after the last child.
	 */
	public static TreePosition forChildIndex(VectorSelectableNode parent, int index) {
		// A nonpositive index, or a parent with no children, means first place, so there is no
		// sibling.
		if (index <= 0 || parent.getRealChildCount() == 0)
			return new TreePosition(parent, null);
		// For example, with 3 children, index 7 becomes 3, the position after child 2.
		if (index > parent.getRealChildCount())
			index = parent.getRealChildCount();
		// Inserting after the child at index-1 gives the new node the index asked for. This uses
		// real children, including hidden ones.
		return new TreePosition(parent, (MutableTreeNode)parent.getChildAt(index-1));
	}

	/**
	 * Inserts the children here, and returns where they went, or null if
	 * they could not be placed.  With adjustToFit, a parent that refuses
	 * them passes them up to the first ancestor that takes them.
	 */
	public TreePosition insertNode(MutableTreeNode[] child, DefaultTreeModel model, boolean adjustToFit) {
		NodeInserter inserter = new NodeInserter(model, child, this, adjustToFit);
		run(inserter, model);
		// run returns only after the inserter has run, so finalPosition is already set here.
		return inserter.finalPosition;
	}

	public TreePosition insertNode(MutableTreeNode child, DefaultTreeModel model, boolean adjustToFit) {
		return insertNode(new MutableTreeNode[] {child}, model, adjustToFit);
	}

	/**
	 * Detaches every node from its parent.  With a model, the model
	 * does it (on the event thread) so that its listeners are told.
	 */
	public static void removeNodeFromParent(DefaultTreeModel model, MutableTreeNode[] node) {
		run(new NodeRemover(model, node), model);
	}

	/**
	 * A tree model's listeners are Swing components, so changes made through
	 * a model run on the event thread.
	 */
	private static void run(Runnable r, DefaultTreeModel model) {
		// Without a model there are no listeners to protect. On the event thread the runnable runs
		// directly, because invokeAndWait throws an Error there.
		if (model == null || SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// An unchecked failure is rethrown as it was. A checked one is wrapped, keeping only
			// its message.
			Throwable t = e.getTargetException();
			if (t instanceof RuntimeException) throw (RuntimeException)t;
			if (t instanceof Error) throw (Error)t;
			throw new RuntimeException(t.getMessage());
		} catch (InterruptedException e) {
			// After an interrupt the change may still happen later on the event thread.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Whether the parent takes every one of the children.  With
	 * checkAllowsChildren, a parent that allows no children at all refuses.
	 */
	public static boolean canAcceptChild(MutableTreeNode parent, MutableTreeNode[] child, boolean checkAllowsChildren) {
		if (parent == null) return false;
		if (checkAllowsChildren && !parent.getAllowsChildren()) return false;
		if (parent instanceof VectorSelectableNode) {
			VectorSelectableNode p = (VectorSelectableNode)parent;
			for (int i = 0; i < child.length; i++) {
				// Null children are skipped. Parents that are not VectorSelectableNodes are not
				// asked about each child.
				if (child[i] != null && !p.canAcceptChild(child[i]))
					return false;
			}
		}
		return true;
	}

	/**
	 * True if <code>ancestor</code> is <code>node</code> or one of its ancestors.
	 */
	public static boolean parentContains(MutableTreeNode ancestor, MutableTreeNode node) {
		TreeNode n = node;
		while (n != null) {
			// A node counts as containing itself.
			if (n == ancestor) return true;
			n = n.getParent();
		}
		return false;
	}

	public static void println(TreeNode node) {
		println(node, System.out);
	}

	/**
	 * Prints the tree under <code>node</code>, one node a line, indented by depth.
	 */
	public static void println(TreeNode node, PrintStream out) {
		println(node, out, "");
	}

	private static void println(TreeNode node, PrintStream out, String offset) {
		if (node == null) {
			out.println(offset + "null");
			return;
		}
		// getID() gives a node without an ID a new one, so printing can assign IDs.
		String id = "";
		if (node instanceof VectorSelectableNode)
			id = " (" + ((VectorSelectableNode)node).getID() + ")";
		out.println(offset + node.getClass().getName() + id + " \"" + node + "\"");
		// Hidden children are printed too.
		int count = node.getChildCount();
		if (node instanceof VectorSelectableNode)
			count = ((VectorSelectableNode)node).getRealChildCount();
		for (int i = 0; i < count; i++)
			println(node.getChildAt(i), out, offset + "\t");
	}
}
