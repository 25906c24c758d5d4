/*
 * Removes a set of document nodes as an undoable action, saving each node to a file so undo can
 * rebuild it. The constructor filters the input down to unlocked, top-most nodes and builds one
 * ChildData per node, holding its parent ID, its own ID, its saved index and its file. doWork
 * removes the nodes through each ChildData. undoWork reinserts them from their files and replaces
 * each ChildData with one built from the rebuilt node.
 */
package com.t4l.action;

import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;

import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class RemoveAction extends Action {
	
	/**
	 * One entry per removed node, in the order returned by getChangedObjects().
	 */
	ChildData[] data;
	boolean cutAction;  // whether the RemoveAction corresponds to a cut (as opposed to a deletion)
	
	/**
	 * Tracks nodes by ID rather than by reference, because undo and redo replace the node objects.
	 */
	class ChildData {
		long parentID;
		long childID;
		File childFile;
		int index;
		
		public ChildData(SelectableTreeNode child) {
			this.parentID = ((VectorSelectableNode)((SelectableTreeNode)child.getParent())).getID();
			this.childID = ((VectorSelectableNode)child).getID();
		}
		
		public void remove() {
			VectorSelectableNode child = getDocumentRoot().getObjectID(childID);
			// A missing child is an error, but a missing parent falls back to the document root.
			if (child==null) {
				throw new NullPointerException(new StringBuffer("The root contained no object with the ID ").append(childID).toString());
			}
			VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);
			if (parent==null) {
				parent=getDocumentRoot();
			}
			// The index is refreshed only when the child is actually found under that parent;
			// otherwise the last known index is kept.
			int i = parent.getIndex(child);
			if (i!=-1) {
				index = i;
			}
			TreePosition.removeNodeFromParent(
				getTreeModel(),
				new VectorSelectableNode[] { child });
			
			// The file is written once per ChildData and reused on later redos.
			if (childFile==null) {
				childFile = writeObject(child);
			}
		}
		
		public SelectableTreeNode reinsert() {
			VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);
			if (parent==null) {
				parent = getDocumentRoot();
			}
			// temporarily unlock the parent so the child can be inserted
			boolean lockedSet = false;
			boolean origLocked = false;
			if (parent instanceof VisualComponent) {
				lockedSet = true;
				origLocked = ((VisualComponent)parent).isLocked();
				((VisualComponent)parent).setLocked(false);
			}
			VectorSelectableNode child = (VectorSelectableNode)readObject(childFile);
			TreePosition p = TreePosition.forChildIndex(parent, index);
			p.insertNode(child, getTreeModel(), false);
			if (lockedSet) {
				((VisualComponent)parent).setLocked(origLocked);
			}
			// Asks for the old ID, then stores whatever ID the node ended up with, which is the ID
			// the next remove() looks up.
			child.requestID(childID);
			childID = child.getID();
			return child;
		}
	}
	
	public RemoveAction(DocumentEditor docEditor, Object[] children) throws LockedException {
		this(docEditor, children, false);
	}
	
	public RemoveAction(DocumentEditor docEditor, SelectableTreeNode[] children) throws LockedException {
		this(docEditor, children, false);
	}
	
	public DefaultTreeModel getTreeModel() {
		JFrame frame = docEditor.getRootFrame();
		if (frame instanceof ApplicationFrame) {
			return ((ApplicationFrame)frame).getTreeModel();
		} else {
			return null;
		}
	}
	
	/*
	Returns all objects that can be removed from the document
	*/
	public static Object[] isolateUnlockedObjects(Object[] obj) {
		int ctr = 0;
		for (int i=0; i<obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				if (!((VisualComponent)obj[i]).isLocked()) {
					ctr++;
				}
			} else if (obj[i] instanceof AudioEntry || obj[i] instanceof VisualCanvasGroup) {
				ctr++;
			}
		}
		Object[] result = new Object[ctr];
		
		ctr = 0;
		for (int i=0; i<obj.length; i++) {
			if (obj[i] instanceof VisualComponent) {
				if (!((VisualComponent)obj[i]).isLocked()) {
					result[ctr++] = obj[i];
				}
			} else if (obj[i] instanceof AudioEntry || obj[i] instanceof VisualCanvasGroup) {
				result[ctr++] = obj[i];
			}
		}
		
		return result;
	}
	
	/*
	Converts an array from selected nodes to root nodes (remove nodes whose ancestor is also listed)
	*/
	public static Object[] resolveParents(Object[] obj) {
		Object[] list = isolateUnlockedObjects(obj);
		// A list of zero or one entries can't contain an ancestor pair.
		if (list.length <= 1) {
			return list;
		}
		
		Vector result = new Vector();
		
		for (int i=0; i<list.length; i++) {
			if (list[i] instanceof TreeNode) {
				// A node is dropped when any of its ancestors is also listed, since removing the
				// ancestor takes it along; objects that aren't tree nodes are kept.
				if (!isParentInList((TreeNode)list[i], list)) {
					result.add(list[i]);
				}
			} else {
				result.add(list[i]);
			}
		}
		return result.toArray();
	}
	
	private static boolean isParentInList(TreeNode child, Object[] list) {
		TreeNode parent = child.getParent();
		if (parent==null) {
			return false;
		}
		for (int i=0; i<list.length; i++) {
			// Compares each list entry with equals, then recurses to the next ancestor until it
			// reaches the top.
			if (list[i].equals(parent)) {
				return true;
			}
		}
		return isParentInList(parent, list);
	}
	
	public RemoveAction(DocumentEditor docEditor, Object[] children, boolean cutAction)
			throws LockedException {
		super(docEditor,
					resolveParents(children),
				isolateUnlockedObjects(children),
				null);
		// From here on the filtered list is used, not the raw input.
		children = getChangedObjects();
		data = new ChildData[children.length];
		this.cutAction = cutAction;
		for (int i=0; i<children.length; i++) {
			// Identity check: if the last index of this object isn't i, the object appears again
			// later in the array.
			if (i != getLastIndex(children, children[i])) {
				throw new IllegalArgumentException("At least one object was listed more than once.");
			} else {
				data[i] = new ChildData((SelectableTreeNode)children[i]);
			}
		}
		// An empty result, for example when every input is locked, throws with a localized
		// message.
		if (children.length == 0) {
			throw new IllegalArgumentException(ActionManager.strings.get("RemoveAction.NoObjectsError"));
		}
	}
	
	public static int getLastIndex(Object[] array, Object k) {
		for (int i=array.length-1; i>=0; i--) {
			if (array[i] == k) {
				return i;
			}
		}
		
		return -1;
	}
	
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
	
	public void doWork() {
		// Removes in reverse order so that undo can reinsert in forward order and each saved index
		// matches the tree it was taken from. Removing A and C from A,B,C takes C at index 2, then
		// A at index 0; undo puts A back at 0, then C at 2.
		for (int i=data.length-1; i>=0; i--) {
			data[i].remove();
		}
		
		boolean selcheck = true;
		
		Object[] obj = getSelectionAfterAction();
		for (int i=0; i<obj.length; i++) {
			// If any selected object is null after the removal, the selection is cleared.
			if (obj[i] == null) {
				selcheck = false;
			}
		}
		
		if (!selcheck) {
			setSelectionAfterAction(new Object[0]);
		}
	}
	
	public void undoWork() {
		Object[] nodes = new Object[data.length];
		for (int i=0; i<data.length; i++) {
			SelectableTreeNode node = data[i].reinsert();
			// A fresh ChildData records the rebuilt node's parent and ID for the next redo.
			data[i] = new ChildData(node);
			nodes[i] = node;
		}
		// The reinserted nodes become the selection before the action.
		setSelectionBeforeAction(getPath(nodes));
	}
}
