/*
 * Inserts one or more nodes under a parent at a child index as an undoable action, and keeps the
 * added nodes in a form that survives undo and redo. The parent is remembered by its tree position
 * and looked up again each time doWork or undoWork runs, while the added nodes are tracked by ID
 * in addedObjectIDs. Between runs, each slot of child holds a File written by writeObject, and
 * doWork reads it back with readObject before inserting. undoWork refreshes those files and
 * removes the nodes it finds by ID, so a redo rebuilds them with the same IDs.
 */
package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
Adds an object to the document.  A getType() method that indicates if the operation was a paste or normal addition.
*/
public class AddAction extends Action {
	
	/**
	 * Each type has its own value, so getType() can tell a clone from a drag.
	 */
	public static final int TYPE_NORMAL = 0,
							TYPE_PASTED = 1,
							TYPE_CLONED = 2,
							TYPE_DRAGGED = 3,
							TYPE_CAPTURE = 4;
	
	public boolean isTransparent() {
		return super.isTransparent();
	}
	
	public boolean abortIfLocked() {
		return false;
	}
	
	/**
	 * When true and the parent is a VisualCanvas, doWork centers each added member on it.
	 */
	boolean center = true;
	
	int type;
	VectorSelectableNode parentObject;
	/**
	 * Tree position of the parent, used to find the parent again after parentObject has been
	 * cleared.
	 */
	int[] parentPosition;
	// if a File object, then this is the file that should be read in to be added
	Object[] child;
	int index;
	
	public AddAction(DocumentEditor docEditor, VectorSelectableNode parent, SelectableTreeNode[] child, int index, boolean center, int type)
			throws LockedException {
		super(docEditor, cloneArray(child), docEditor.getSelectionModel().getSelection(), cloneArray(child));
		parentPosition = parent.getTreePosition();
		parentObject = parent;
		setDocumentRoot((VectorSelectableNode)parent.getRoot());
		// Copied into an Object array so each slot can later switch between a node and the File it
		// was saved to.
		this.child = new Object[child.length];
		System.arraycopy(child,0,this.child,0,child.length);
		this.center = center;
		this.index = index;
		this.type = type;
	}
	
	public AddAction(DocumentEditor docEditor, VectorSelectableNode parent, SelectableTreeNode[] child, boolean center, int type)
			throws LockedException {
		// Leaving out the index appends the nodes after the parent's existing real children.
		this(docEditor, parent, child, parent.getRealChildCount(), center, type);
	}
	
	public AddAction(DocumentEditor docEditor, VectorSelectableNode parent, SelectableTreeNode child, int index, boolean center, int type)
			throws LockedException {
		this(docEditor, parent, new SelectableTreeNode[] { child }, index, center, type);
	}
	
	public AddAction(DocumentEditor docEditor, VectorSelectableNode parent, SelectableTreeNode child, boolean center, int type)
			throws LockedException {
		this(docEditor, parent, new SelectableTreeNode[] { child }, parent.getRealChildCount(), center, type);
	}
	
	public AddAction(DocumentEditor docEditor, TreePosition p, SelectableTreeNode[] child, boolean center, int type)
			throws LockedException {
		// Inserts directly after the position's sibling; for example, a sibling at index 2 gives
		// index 3.
		this(docEditor, (VectorSelectableNode)p.parent, child, p.parent.getIndex(p.sibling) + 1, center, type);
	}
	
	public int getType() {
		return type;
	}
	
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
	
	public void doWork() {
		
		VectorSelectableNode root = getDocumentRoot();
		// The cached reference may be stale or null after an earlier run, so the parent is looked
		// up again by its stored position.
		parentObject = root.getObjectAtPosition(parentPosition);
		
		// -1 marks a parent that couldn't be found; this value becomes the first entry of
		// objectIDs.
		long parentID = -1;
		if (parentObject!=null) {
			parentID = parentObject.getID();
		}
			
		// Remembers which slots came from files, so the same file can be put back without writing
		// it again.
		File[] files = new File[child.length];
		for (int i=0; i<child.length; i++) {
			if (child[i] instanceof File) {
				files[i] = (File)child[i];
				child[i] = readObject((File)child[i]);
			}
		}
		DefaultTreeModel model = getTreeModel();
		
		TreePosition p = TreePosition.forChildIndex(parentObject, index);
		MutableTreeNode[] tm = new MutableTreeNode[child.length];
		for (int i=0; i<tm.length; i++) {
			tm[i] = (MutableTreeNode)child[i];
		}
		p.insertNode(tm, model, false);
		
		for (int i=child.length-1; i>=0; i--) {
			if (parentObject instanceof VisualCanvas && center) {
				((VisualCanvas)parentObject).center((VisualMember)child[i]);
			}
		}
		
		if (!selectionAfterActionDefined) {
			setSelectionAfterAction(getPath(child));
			// Clearing the flag again means only a selection set by a caller survives; the default
			// selection is recomputed from the fresh nodes on every redo.
			selectionAfterActionDefined = false;
		}
		
		// Store the added objects as files so the action can be redone later
		for (;root.getParent()!=null;root=(VectorSelectableNode)root.getParent()) ;
		
		// IDs are recorded only when the parent has an ID or is itself the top-level root.
		if ((root!=null) && ((parentObject.getID()!=-1) || (root==parentObject))) {
			parentObject = null;
			boolean idsWereDefined = true;
			// On the first run the IDs the nodes were given are recorded; on each redo, requestID
			// asks for those same IDs so that other actions referring to them still resolve.
			if (addedObjectIDs==null) {
				idsWereDefined = false;
				addedObjectIDs = new long[child.length];
			}
			
			for (int i=0; i<child.length; i++) {
				if (!idsWereDefined) {
					addedObjectIDs[i] = ((VectorSelectableNode)child[i]).getID();
				} else {
					((VectorSelectableNode)child[i]).requestID(addedObjectIDs[i]);
				}
				
				// Files read at the start of this run are reused as they are; other nodes are
				// written out now.
				if (files[i]!=null) {
					child[i] = files[i];
				} else {
					child[i] = writeObject(child[i]);
				}
			}
		}
		
		// objectIDs lists the parent first, then each added node; for example, parent 7 with
		// children 12 and 13 gives {7, 12, 13}.
		objectIDs = new long[addedObjectIDs.length+1];
		objectIDs[0] = parentID;
		System.arraycopy(addedObjectIDs,0,objectIDs,1,addedObjectIDs.length);
	}
	
	/**
	 * Returns null unless the editor's root frame is an ApplicationFrame.
	 */
	public DefaultTreeModel getTreeModel() {
		JFrame frame = docEditor.getRootFrame();
		if (frame instanceof ApplicationFrame) {
			return ((ApplicationFrame)frame).getTreeModel();
		} else {
			return null;
		}
	}
	
	/**
	 * Set whenever a selection is given through setSelectionAfterAction, which stops doWork from
	 * choosing the added nodes as the selection.
	 */
	boolean selectionAfterActionDefined = false;
	public void setSelectionAfterAction(Object[] selection) {
		selectionAfterActionDefined = true;
		super.setSelectionAfterAction(selection);
	}
	
	/**
	 * Rewrites every stored file from the current node with the recorded ID, so a later undo and
	 * redo restore the nodes' latest state. Only allowed in state 1, the finished state.
	 */
	public void recommit() {
		if (getState() != 1) {
			throw new RuntimeException("This method can only be called on an action in the finished state.");
		}
		
		VectorSelectableNode root = getDocumentRoot();
		
		for (int i=0; i<child.length; i++) {
			child[i] = writeObject(root.getObjectID(addedObjectIDs[i]));
		}
	}
	
	/**
	 * IDs of the added nodes, in the same order as child; null until the first doWork records
	 * them.
	 */
	long[] addedObjectIDs = null;
	
	public void undoWork() {
		VectorSelectableNode root = getDocumentRoot();
		
		while (root.getParent()!=null) {
			root = (VectorSelectableNode)root.getParent();
		}
		
		getTreeModel();
		
		parentObject = root.getObjectAtPosition(parentPosition);
		
		// Walks backwards and leaves each slot holding a File: a live node is written out, an
		// existing file is kept, and anything else is looked up by its recorded ID and written.
		for (int i=child.length-1; i>=0; i--) {
			File file = null;
			if (child[i] instanceof VectorSelectableNode) {
				file = writeObject(child[i]);
			} else if (child[i] instanceof File) {
				file = (File)child[i];
			}
			
			VectorSelectableNode obj = null;
			if (!(child[i] instanceof VectorSelectableNode)) {
				obj = root.getObjectID(addedObjectIDs[i]);
			}
			
			if (file!=null) {
				child[i] = file;
			} else {
				child[i] = writeObject(obj);
			}
		}
		// The nodes to remove are found by ID rather than taken from child, because child now
		// holds only files.
		VectorSelectableNode[] addedNodes = new VectorSelectableNode[addedObjectIDs.length];
		for (int i=0; i<addedObjectIDs.length; i++) {
			addedNodes[i] = root.getObjectID(addedObjectIDs[i]);
		}
		parentObject.removeAll(Arrays.asList(addedNodes));
		// After an undo, only the parent's ID is reported as changed.
		objectIDs = new long[] { parentObject.getID() };
		parentObject = null;
	}
}
