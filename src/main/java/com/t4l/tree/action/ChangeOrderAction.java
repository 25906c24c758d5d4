/*
 * Reorders nodes among their siblings as an undoable action. doWork groups the moved nodes by
 * parent, records each parent's ID and its children's IDs, then computes a new order with newOrder
 * and applies it through setOrder. undoWork finds the same nodes again by ID in the document root
 * and restores the recorded order. setOrder empties and refills the parent while its list events
 * are suspended, then tells the frame's tree model that the structure changed.
 */
package com.t4l.tree.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.VectorSelectableNode;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Undoable change of the order of nodes among their siblings (the order
 * in which members are painted, the first at the bottom).
 */
public class ChangeOrderAction extends Action {
	/** One step towards the front (a higher index). */
	public static final int MOVE_UP = 0;
	/** One step towards the back. */
	public static final int MOVE_DOWN = 1;
	public static final int MOVE_TO_FRONT = 2;
	public static final int MOVE_TO_BACK = 3;
	/** To the index given, counted among the siblings that do not move. */
	public static final int MOVE_TO_INDEX = 4;

	ApplicationFrame frame;
	int type;
	int index;

	/** The IDs of the parents, and of each parent's children before the change. */
	long[] parentIDs;
	/**
	 * Nodes are kept as IDs rather than references, so undo looks them up again through
	 * getObjectID in the current document.
	 */
	long[][] originalOrder;

	/** Moves the selected nodes of the frame's document. */
	public ChangeOrderAction(ApplicationFrame frame, int type) throws LockedException {
		this(frame, type, frame.getSelectionModel().getSelection(), -1);
	}

	public ChangeOrderAction(ApplicationFrame frame, int type, int index) throws LockedException {
		this(frame, type, frame.getSelectionModel().getSelection(), index);
	}

	public ChangeOrderAction(ApplicationFrame frame, int type, Object[] obj, int index) throws LockedException {
		// Only the topmost of the given nodes are kept, so a node whose ancestor is also given is
		// not moved a second time within its own parent.
		super(frame.getDocumentEditor(), VectorSelectableNode.filterRootObjects(obj));
		this.frame = frame;
		this.type = type;
		this.index = index;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	public boolean isVCPCacheDirty() {
		return true;
	}

	protected void doWork() throws Exception {
		Object[] moved = getChangedObjects();
		VectorSelectableNode[] parents = VectorSelectableNode.getParents(moved);
		parentIDs = new long[parents.length];
		originalOrder = new long[parents.length][];
		for (int i = 0; i < parents.length; i++) {
			VectorSelectableNode p = parents[i];
			TreeNode[] children = p.getChildArray();
			parentIDs[i] = p.getID();
			originalOrder[i] = new long[children.length];
			for (int j = 0; j < children.length; j++)
				originalOrder[i][j] = ((VectorSelectableNode)children[j]).getID();
			setOrder(p, newOrder(children, moved));
		}
	}

	protected void undoWork() throws Exception {
		VectorSelectableNode root = getDocumentRoot();
		for (int i = 0; i < parentIDs.length; i++) {
			VectorSelectableNode p = root.getObjectID(parentIDs[i]);
			// A parent that can no longer be found by its ID is skipped.
			if (p == null) continue;
			Vector v = new Vector();
			for (int j = 0; j < originalOrder[i].length; j++) {
				VectorSelectableNode n = root.getObjectID(originalOrder[i][j]);
				// Nodes that were deleted or moved to another parent since the change are left out
				// of the restored order.
				if (n != null && n.getParent() == p) v.add(n);
			}
			//children added since keep their place at the end
			TreeNode[] now = p.getChildArray();
			for (int j = 0; j < now.length; j++) {
				if (!v.contains(now[j])) v.add(now[j]);
			}
			setOrder(p, v.toArray());
		}
	}

	private static boolean contains(Object[] array, Object obj) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == obj) return true;
		}
		return false;
	}

	/** The children in their new order. */
	private Object[] newOrder(TreeNode[] children, Object[] moved) {
		Object[] order = new Object[children.length];
		System.arraycopy(children, 0, order, 0, children.length);
		if (type == MOVE_UP) {
			// Walking from the top down moves each node at most one step. With [A,B,C] and A
			// moved, i=1 leaves B alone and i=0 gives [B,A,C]. Walking upward would then also swap
			// A past C.
			for (int i = order.length - 2; i >= 0; i--) {
				if (contains(moved, order[i]) && !contains(moved, order[i + 1])) {
					Object t = order[i];
					order[i] = order[i + 1];
					order[i + 1] = t;
				}
			}
			return order;
		} else if (type == MOVE_DOWN) {
			for (int i = 1; i < order.length; i++) {
				if (contains(moved, order[i]) && !contains(moved, order[i - 1])) {
					Object t = order[i];
					order[i] = order[i - 1];
					order[i - 1] = t;
				}
			}
			return order;
		}
		Vector stay = new Vector();
		Vector move = new Vector();
		for (int i = 0; i < order.length; i++) {
			if (contains(moved, order[i])) move.add(order[i]);
			else stay.add(order[i]);
		}
		int k;
		if (type == MOVE_TO_FRONT) k = stay.size();
		else if (type == MOVE_TO_BACK) k = 0;
		else k = Math.max(0, Math.min(index, stay.size()));
		stay.addAll(k, move);
		return stay.toArray();
	}

	private void setOrder(VectorSelectableNode parent, Object[] order) {
		// While events are suspended, the removals and insertions become a single contents-changed
		// event on resume. The finally block keeps the suspension count from staying raised if
		// either call throws.
		parent.suspendListDataEvents();
		try {
			// removeAll clears each child's parent, so the following addAll inserts the children
			// without first taking them from an old parent.
			parent.removeAll(Arrays.asList(parent.getChildArray()));
			parent.addAll(0, Arrays.asList(order));
		} finally {
			parent.resumeListDataEvents();
		}
		DefaultTreeModel model = frame.getTreeModel();
		if (model != null) model.nodeStructureChanged(parent);
	}
}
