package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Undoable conversion of the selected members into one image: they are painted (with their
 * shadows) into a new image that takes the place of the topmost of them.  Only members that share
 * the first member's parent are flattened.
 */
public class FlattenToImageAction extends Action {

	ChildRecord[] originals;
	ChildRecord image;

	public FlattenToImageAction(DocumentEditor docEditor, Object[] obj) throws LockedException {
		super(docEditor, isolateSiblings(obj));
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("There are no members to flatten.");
	}

	/**
	 * Keeps only visual members with no selected ancestor, then only those whose parent is the
	 * parent of the first one that has a parent; members with no parent are dropped.
	 */
	private static Object[] isolateSiblings(Object[] obj) {
		obj = VectorSelectableNode.filterRootObjects(SetTransformAction.isolateVisualMembers(obj));
		Vector v = new Vector();
		TreeNode parent = null;
		for (int i = 0; i < obj.length; i++) {
			TreeNode p = ((VisualMember)obj[i]).getParent();
			if (p == null) continue;
			if (parent == null) parent = p;
			if (p == parent) v.add(obj[i]);
		}
		return v.toArray();
	}

	protected boolean isConsideringTree() {
		return false;
	}

	public boolean isVCPCacheDirty() {
		return true;
	}

	protected void doWork() {
		// Once the image exists, doWork is a redo, and the records made on the first run are used
		// again.
		if (image != null) {
			// redo
			for (int i = originals.length - 1; i >= 0; i--)
				originals[i].remove();
			image.reinsert();
			return;
		}
		Object[] changed = getChangedObjects();
		VectorSelectableNode parent = (VectorSelectableNode)((VisualMember)changed[0]).getParent();
		TreeNode[] obj = parent.sortChildren(changed);

		BufferedImage bi = MiscAWT.paint(obj, null, false, false, true);
		// The painted image covers these bounds, as MiscAWT.paint rounds them.
		Rectangle2D r = MiscAWT.getBounds(obj, null, true, true);
		VisualImage vi = new VisualImage(bi);
		// With no bounds the image keeps the bounds it was created with.
		if (r != null) {
			Rectangle b = r.getBounds();
			vi.setBounds(new Rectangle2D.Double(b.x, b.y, bi.getWidth(), bi.getHeight()));
		}
		// A single member passes its name on to the image.
		if (obj.length == 1)
			vi.setName(((VisualMember)obj[0]).getName());

		// The image goes where the topmost member was, once the others are gone from below it.
		int index = parent.getIndex(obj[obj.length - 1]) - (obj.length - 1);
		originals = new ChildRecord[obj.length];
		for (int i = 0; i < obj.length; i++)
			originals[i] = new ChildRecord(this, (VectorSelectableNode)obj[i]);
		// Removed from the top down; undo puts them back from the bottom up, the reverse order.
		for (int i = originals.length - 1; i >= 0; i--)
			originals[i].remove();

		ChildRecord.insert(parent, vi, index);
		image = new ChildRecord(this, vi);
		setSelectionAfterAction(new Object[] {vi});
	}

	protected void undoWork() {
		// The image leaves first, so the originals go back into the child list as it was before
		// the flatten.
		image.remove();
		for (int i = 0; i < originals.length; i++)
			originals[i].reinsert();
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
