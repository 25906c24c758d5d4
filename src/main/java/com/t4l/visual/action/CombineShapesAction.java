package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.io.File;

import javax.swing.tree.TreeNode;

/**
 * 
 * An Action to flattern a number of VisualMembers into a single shape. The flatterned shape takes on the following properties:
 * <ul>
 * <li>It takes the stroke and fill of the first objects in the sorted array that have them. This implies that order is important.</li>
 * <li>All the combined objects are removed from the hierarchy.</li>
 * </ul>
 * 
 * @see com.t4l.visual.VisualCanvas
 * @see com.t4l.visual.VisualMember
 * @see com.t4l.visual.VisualShape
 * @see com.t4l.visual.VisualGroup
 * 
 * @see com.t4l.action.Action
 */
public class CombineShapesAction extends Action {

	VisualCanvas oldParent;
	VisualCanvas newParent;
	VisualCanvas parent;
	ImageFilter filter;

	public CombineShapesAction(DocumentEditor docEditor, Object[] members) throws LockedException {
		this(docEditor, isolateVisualMembers(members));
	}

	public CombineShapesAction(DocumentEditor docEditor, VisualMember member) throws LockedException {
		this(docEditor, new VisualMember[] { member });
	}

	public CombineShapesAction(DocumentEditor docEditor, VisualMember[] members) throws LockedException {
		super(docEditor, members);

		// Zero members would leave nothing to combine and no parent to insert into.
		if (members.length == 0)
			throw new IllegalArgumentException("Illegal attempt to flattern zero members.");
	}

	// Keeps only the VisualMembers of the array.
	public static VisualMember[] isolateVisualMembers(Object[] members) {

		int ctr = 0;
		for (int i = 0; i < members.length; i++) {
			if (members[i] instanceof VisualMember)
				ctr++;
		}

		VisualMember[] members2 = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0; i < members.length; i++) {
			if (members[i] instanceof VisualMember)
				members2[ctr++] = (VisualMember) members[i];
		}

		return (members2);
	}

	/**
	 * Set the image modifying filter.
	 */
	public void setImageFilter(ImageFilter filter) {
		this.filter = filter;
	}

	public boolean concatenateAfter(Action a) {
		// cannot concatenate
		return (false);
	}

	/**
	 * -1 until the first run; a redo asks the new shape for the same ID so later actions still
	 * find it.
	 */
	long newGuyID = -1;

	protected void doWork() throws Exception {
		Object[] members = getChangedObjects();
		// IDs are recorded before anything is removed so that parents can be found again on undo.
		originals = new ChildData[members.length];

		// get Group/ Canvas info.
		for (int i = 0; i < members.length; i++) {

			if (members[i] == null)
				throw new NullPointerException("There was no object");
			if (((VisualMember) members[i]).getParent() == null)
				throw new NullPointerException("There was no parent");

			originals[i] = new ChildData((VisualMember) members[i]);
		}

		// Members will come out in order. This is because the numbers of the
		// shapes as they were in the original parent component/ group must
		// be returned to that group in the same order.
		VisualComponent parent = (VisualComponent) ((VisualMember) members[0]).getParent();
		// Children are sorted into parent order so the outlines and inherited properties follow
		// stacking order.
		members = parent.sortChildren(members);

		// The index the last member will have once the members before it are removed; for example
		// members at 2, 5 and 7 give 7 - 2 = 5.
		int highestIndex = parent.getIndex((VisualMember) members[members.length - 1]) - (members.length - 1);

		// Removal runs from last to first.
		for (int i = originals.length - 1; i >= 0; i--) {
			originals[i].remove();
		}

		// append the old ones.
		GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		for (int i = 0; i < members.length; i++) {
			// append the outlines of shapes, and of the shapes inside groups.

			if (members[i] instanceof VisualShape) {
				appendVisualShape(path, (VisualShape) members[i]);
			} else if (members[i] instanceof VisualGroup) {
				TreeNode[] children = ((VisualGroup) members[i]).getChildArray();

				for (int j = 0; j < children.length; j++) {
					if (children[j] instanceof VisualShape) {
						appendVisualShape(path, (VisualShape) children[j]);
					}
				}
			}
		}

		// Create the combined shape.
		VisualShape newShape = new VisualShape(path, false);

		// inherit the properties of the first HasStroke / Fillable that are
		// hit.
		boolean strokeset = false, fillset = false;
		// Only top-level members count; shapes inside a group give outlines but not properties.
		for (int i = 0; i < members.length; i++) {
			if (strokeset == false && members[i] instanceof HasStroke) {
				newShape.setStroke((((HasStroke) members[i]).getStroke()));

				strokeset = true;
			}
			if (fillset == false && members[i] instanceof Fillable) {
				newShape.setFill((((Fillable) members[i]).getFill()));

				fillset = true;
			}
		}

		// and insert it.
		if (parent instanceof VisualCanvas) {
			((VisualCanvas) parent).insert(newShape, highestIndex, false);
		} else {
			parent.insert(newShape, highestIndex);
		}

		// The ID from the first run is kept so redo recreates the same object identity.
		if (newGuyID == -1) {
			newGuyID = newShape.getID();
		} else {
			// This is a redo.
			newShape.requestID(newGuyID);
		}

		setSelectionAfterAction(new Object[] { newShape });
	}

	private void appendVisualShape(GeneralPath path, VisualShape s) {
		Shape s2 = s.getOutline(false);

		path.append(s2, false);
	}

	class ChildData {

		long parentID;
		long childID;

		File childFile;
		int index;

		public ChildData(SelectableTreeNode node) {
			VectorSelectableNode parent = (VectorSelectableNode) node.getParent();
			parentID = parent.getID();

			childID = ((VectorSelectableNode) node).getID();
		}

		public void remove() {
			// Save out the to-be-removed node...

			VectorSelectableNode node = getDocumentRoot().getObjectID(childID);
			VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);

			// If the parent is not found, fall back to the document root.
			if (parent == null)
				parent = getDocumentRoot();

			// save out info
			int i = parent.getIndex(node);
			// A node not found under the parent keeps its previously stored index.
			if (i != -1)
				this.index = i;

			// remove it from parent
			node.removeFromParent();

			// if the file exists, don't bother serializing again.
			if (childFile == null)
				childFile = writeObject(node);

		}

		public SelectableTreeNode reinsert() {
			VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);

			// If the parent is not found, fall back to the document root.
			if (parent == null) {
				parent = getDocumentRoot();
			}

			// read in the new one!
			VectorSelectableNode centralNode = (VectorSelectableNode) readObject(childFile);

			// insert it
			if (parent instanceof VisualCanvas) {
				((VisualCanvas) parent).insert(centralNode, index, false);
			} else {
				parent.insert(centralNode, index);
			}

			// request the ID
			centralNode.requestID(childID);

			// set the new/ old ID
			childID = centralNode.getID();

			return (centralNode);
		}

	}

	ChildData[] originals;

	protected void undoWork() throws Exception {
		Object[] theGroup = getSelectionAfterAction();

		VisualCanvas vc = ((VisualMember) theGroup[0]).getCanvas();

		// remove the combined shape.
		vc.remove((VisualMember) theGroup[0]);

		// re add the children.
		Object[] newSelection = new Object[originals.length];
		for (int i = 0; i < originals.length; i++) {
			Object o = originals[i].reinsert();
			newSelection[i] = o;
		}

		// reset the selection.
		setSelectionBeforeAction(newSelection);

		// doWork builds the array again, so it is dropped here.
		originals = null;
	}

}
