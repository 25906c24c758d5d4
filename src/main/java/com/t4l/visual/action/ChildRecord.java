package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;

import java.io.File;

/**
 * Where a node sat in its parent, kept by ID with a saved copy of the node, so that an action can
 * take the node out and put it back (with its own ID) on undo or redo.
 * This must be made while the node is still in its parent.
 */
class ChildRecord {
	final Action action;
	final long parentID;
	long childID;
	int index;
	File file;

	ChildRecord(Action action, VectorSelectableNode child) {
		this.action = action;
		VectorSelectableNode parent = (VectorSelectableNode)child.getParent();
		parentID = parent.getID();
		childID = child.getID();
		index = parent.getIndex(child);
	}

	private VectorSelectableNode getParent() {
		VectorSelectableNode root = action.getDocumentRoot();
		VectorSelectableNode parent = root.getObjectID(parentID);
		// If the parent is gone, the node goes back into the root instead.
		if (parent == null) parent = root;
		return parent;
	}

	/** Takes the node out of its parent; the first time, a copy of it is saved. */
	void remove() {
		VectorSelectableNode child = action.getDocumentRoot().getObjectID(childID);
		// A node no longer in the document is left as it is.
		if (child == null) return;
		VectorSelectableNode parent = (VectorSelectableNode)child.getParent();
		int i = parent.getIndex(child);
		// The index is refreshed from where the node sits now; -1 keeps the last known index.
		if (i != -1) index = i;
		// Later removals do not rewrite the file, so reinsert always reads the first copy.
		if (file == null) file = action.writeObject(child);
		child.removeFromParent();
	}

	/** Puts the saved copy back at its index. */
	VectorSelectableNode reinsert() {
		VectorSelectableNode parent = getParent();
		// file is set only by remove(), so reinsert must follow a remove.
		VectorSelectableNode child = (VectorSelectableNode)Action.readObject(file);
		insert(parent, child, index);
		child.requestID(childID);
		// Whatever ID the node ends up with is kept, so the next remove() finds this node.
		childID = child.getID();
		return child;
	}

	static void insert(VectorSelectableNode parent, VectorSelectableNode child, int index) {
		if (parent instanceof VisualCanvas)
			((VisualCanvas)parent).insert(child, index, false);
		else
			parent.insert(child, index);
	}
}
