package com.t4l.tree;

import com.t4l.io.ResourceManager;
import com.t4l.util.WatchableVector;
import com.t4l.xml.XMLTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A tree node that keeps its children in a vector.  Every node of a tree
 * has an ID (the value "id") that is unique within its root; actions find
 * nodes again by these IDs, so they are saved with the node and restored
 * when a node is read back.
 * <br>
 * The "real" children are all the children; when a node hides its children
 * (see setHidingChildren) a tree view sees none, but getRealChildCount()
 * and getChildAt() still reach them.
 */
public abstract class VectorSelectableNode extends SelectableTreeNode {

	/** The key of the ID value. */
	public static final String ID_KEY = "id";

	/** The next ID to hand out; raised past every ID seen. */
	private static long nextID = 1;

	/**
	 * The transient fields are not written by default serialization. The children are written by
	 * writeObjectData, and the parent is set again by whichever node reads them.
	 */
	private transient WatchableVector children = new WatchableVector();
	private transient MutableTreeNode parent;
	private transient boolean hidingChildren = false;

	private transient Vector listDataListeners;
	private transient int suspendCount = 0;
	private transient boolean eventsMissed = false;

	//IDs

	private static synchronized long takeNextID() {
		// This is synchronized because one counter serves every tree, on any thread.
		return nextID++;
	}

	private static synchronized void sawID(long id) {
		// For example, with nextID 5, seeing 9 raises nextID to 10, so 9 is never handed out
		// again.
		if (id >= nextID) nextID = id + 1;
	}

	/** The ID stored in this node, or null if it has none yet. */
	private Long peekID() {
		Object obj = getValue(ID_KEY);
		// Any Number is taken, such as an Integer read back, and widened to long.
		if (obj instanceof Number) return new Long(((Number)obj).longValue());
		return null;
	}

	/**
	 * The ID of this node.  A node without one is given a new ID that no
	 * other node of its tree has.
	 */
	public long getID() {
		Long l = peekID();
		if (l != null) {
			// A stored ID is recorded, so fresh IDs go past it.
			sawID(l.longValue());
			return l.longValue();
		}
		// IDs in the tree that were never passed to sawID can lie above nextID, so the taken ones
		// are collected and skipped.
		Hashtable used = new Hashtable();
		collectIDs(getRoot(), used, null);
		long id = takeNextID();
		while (used.containsKey(new Long(id))) id = takeNextID();
		// Asking for an ID stores one, so getID changes the node's values.
		setValue(ID_KEY, new Long(id));
		return id;
	}

	/**
	 * Asks for this node to have the ID given.  The request is refused when
	 * another node of the same tree already has that ID; callers read getID()
	 * afterwards to learn which ID the node has.
	 */
	public void requestID(long id) {
		// The ID is recorded even when the request is refused, so no fresh ID will equal it.
		sawID(id);
		Long l = peekID();
		if (l != null && l.longValue() == id) return;
		VectorSelectableNode other = find(getRoot(), id);
		if (other != null && other != this) return;
		setValue(ID_KEY, new Long(id));
	}

	/**
	 * Finds the node with the ID given in the tree this node belongs to,
	 * or null if there is none.
	 */
	public VectorSelectableNode getObjectID(long id) {
		return find(getRoot(), id);
	}

	/**
	 * The search is depth-first through hidden children as well. The first node found with the ID
	 * is returned.
	 */
	private static VectorSelectableNode find(TreeNode node, long id) {
		if (node instanceof VectorSelectableNode) {
			VectorSelectableNode v = (VectorSelectableNode)node;
			Long l = v.peekID();
			if (l != null && l.longValue() == id) return v;
			for (int i = 0; i < v.getRealChildCount(); i++) {
				VectorSelectableNode t = find(v.getChildAt(i), id);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Puts the IDs of the tree under node into the table, skipping the subtrees in skip. */
	private static void collectIDs(TreeNode node, Hashtable used, Collection skip) {
		if (!(node instanceof VectorSelectableNode)) return;
		// The skipped subtrees are the nodes being added, so their own IDs do not count as taken
		// and they may keep them.
		if (skip != null && containsIdentical(skip, node)) return;
		VectorSelectableNode v = (VectorSelectableNode)node;
		Long l = v.peekID();
		// The first node found with an ID owns it in the table. A later node with the same ID must
		// take a new one.
		if (l != null && !used.containsKey(l)) used.put(l, v);
		for (int i = 0; i < v.getRealChildCount(); i++)
			collectIDs(v.getChildAt(i), used, skip);
	}

	/**
	 * Gives each node under the added nodes an ID that no other node of the
	 * tree has, keeping the IDs they already have when they are free.
	 */
	private void guaranteeUniqueIDs(Collection added) {
		Hashtable used = new Hashtable();
		// For example, if the tree holds IDs 1 to 3 and an added subtree carries 2 and 7, the node
		// with 2 gets a fresh ID and the one with 7 keeps it.
		collectIDs(getRoot(), used, added);
		Iterator i = added.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (obj instanceof VectorSelectableNode) ((VectorSelectableNode)obj).guaranteeUniqueIDs(used);
		}
	}

	private void guaranteeUniqueIDs(Hashtable used) {
		Long l = peekID();
		if (l == null || (used.containsKey(l) && used.get(l) != this)) {
			long id = takeNextID();
			while (used.containsKey(new Long(id))) id = takeNextID();
			l = new Long(id);
			setValue(ID_KEY, l);
		} else {
			sawID(l.longValue());
		}
		// Recording the ID stops later nodes of the same batch from taking it.
		used.put(l, this);
		for (int i = 0; i < getRealChildCount(); i++) {
			Object child = getChildAt(i);
			if (child instanceof VectorSelectableNode) ((VectorSelectableNode)child).guaranteeUniqueIDs(used);
		}
	}

	private static boolean containsIdentical(Collection c, Object obj) {
		Iterator i = c.iterator();
		while (i.hasNext()) {
			if (i.next() == obj) return true;
		}
		return false;
	}

	public void loadKeys(XMLTag tag, Hashtable resources) {
		super.loadKeys(tag, resources);
		Long l = peekID();
		// IDs loaded from XML raise nextID, so new nodes never reuse them.
		if (l != null) sawID(l.longValue());
	}

	/**
	 * Writes the values of this node, then each child in a "child" tag.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		super.outputXML(out, offset, rm);
		// Hidden children are written as well. Children that are not SelectableObjects are
		// skipped.
		TreeNode[] t = getChildArray();
		for (int i = 0; i < t.length; i++) {
			if (t[i] instanceof SelectableObject) {
				out.println(offset + "<child>");
				((SelectableObject)t[i]).outputXML(out, offset + "\t", rm);
				out.println(offset + "</child>");
			}
		}
	}

	//TREE POSITIONS

	/**
	 * The child indexes that lead from the root to this node; the root's
	 * position is an empty array.
	 */
	public int[] getTreePosition() {
		Vector v = new Vector();
		TreeNode n = this;
		while (n.getParent() != null) {
			// Inserting at 0 builds the path from the root down. For example, the first child of
			// the root's third child gives [2, 0].
			v.add(0, new Integer(n.getParent().getIndex(n)));
			n = n.getParent();
		}
		int[] p = new int[v.size()];
		for (int i = 0; i < p.length; i++) p[i] = ((Integer)v.get(i)).intValue();
		return p;
	}

	/**
	 * Follows the child indexes given from this node; null if one of them
	 * does not exist.
	 */
	public VectorSelectableNode getObjectAtPosition(int[] position) {
		TreeNode n = this;
		for (int i = 0; i < position.length; i++) {
			if (!(n instanceof VectorSelectableNode)) return null;
			// An index that does not exist, or a non-node on the way, gives null.
			n = ((VectorSelectableNode)n).getChildAt(position[i]);
			if (n == null) return null;
		}
		if (n instanceof VectorSelectableNode) return (VectorSelectableNode)n;
		return null;
	}

	/**
	 * True if one of the ancestors of this node is an instance of the class given.
	 */
	public boolean isChildOf(Class c) {
		TreeNode n = getParent();
		while (n != null) {
			if (c.isInstance(n)) return true;
			n = n.getParent();
		}
		return false;
	}

	/**
	 * True if the node given is one of the ancestors of this node (not this node itself).
	 */
	public boolean isDescendantOf(VectorSelectableNode node) {
		TreeNode n = getParent();
		while (n != null) {
			if (n == node) return true;
			n = n.getParent();
		}
		return false;
	}

	//ORDER

	/**
	 * Returns the objects given that are nodes under this node in the order
	 * they have in the tree (the order in which they are painted); other
	 * objects follow, in the order given.  The array given is put in the same
	 * order.
	 */
	public TreeNode[] sortChildren(Object[] obj) {
		Vector nodes = new Vector();
		Vector others = new Vector();
		for (int i = 0; i < obj.length; i++) {
			// A node counts when it is this node or lies under it.
			if (obj[i] instanceof TreeNode && isAncestorOrSelf(this, (TreeNode)obj[i])) nodes.add(obj[i]);
			else others.add(obj[i]);
		}
		Object[] sorted = sortByPosition(nodes.toArray());
		TreeNode[] result = new TreeNode[obj.length];
		int ctr = 0;
		for (int i = 0; i < sorted.length; i++) result[ctr++] = (TreeNode)sorted[i];
		for (int i = 0; i < others.size(); i++) {
			Object t = others.get(i);
			// Objects that are not TreeNodes become null entries in the result.
			result[ctr++] = (t instanceof TreeNode) ? (TreeNode)t : null;
		}
		// obj is reordered only when every object was a node under this node. Otherwise it is left
		// as given.
		if (others.size() == 0) {
			for (int i = 0; i < result.length; i++) obj[i] = result[i];
		}
		return result;
	}

	/**
	 * Returns the objects in the order they have in their tree.
	 */
	public static Object[] sort(Object[] obj) {
		return sortByPosition(obj);
	}

	private static boolean isAncestorOrSelf(TreeNode ancestor, TreeNode node) {
		while (node != null) {
			if (node == ancestor) return true;
			node = node.getParent();
		}
		return false;
	}

	private static Object[] sortByPosition(Object[] obj) {
		final Hashtable positions = new Hashtable();
		for (int i = 0; i < obj.length; i++) {
			// Positions are computed once per node rather than in each comparison, and kept by
			// identity.
			if (obj[i] instanceof VectorSelectableNode)
				positions.put(new Identity(obj[i]), ((VectorSelectableNode)obj[i]).getTreePosition());
		}
		Object[] result = new Object[obj.length];
		System.arraycopy(obj, 0, result, 0, obj.length);
		java.util.Arrays.sort(result, new java.util.Comparator() {
			public int compare(Object a, Object b) {
				int[] p1 = (int[])positions.get(new Identity(a));
				int[] p2 = (int[])positions.get(new Identity(b));
				// Objects without a position sort after the nodes. The sort is stable, so among
				// themselves they keep the order given.
				if (p1 == null || p2 == null) {
					if (p1 == p2) return 0;
					return (p1 == null) ? 1 : -1;
				}
				for (int i = 0; i < p1.length && i < p2.length; i++) {
					// This compares child indexes from the root down. For example, [0, 2] comes
					// before [1], and an ancestor such as [1] comes before its descendant [1, 0].
					if (p1[i] != p2[i]) return p1[i] - p2[i];
				}
				return p1.length - p2.length;
			}
		});
		return result;
	}

	/** Wraps an object so a Hashtable compares it by identity. */
	private static class Identity {
		Object obj;
		Identity(Object obj) { this.obj = obj; }
		public boolean equals(Object o) {
			return (o instanceof Identity) && ((Identity)o).obj == obj;
		}
		public int hashCode() {
			return System.identityHashCode(obj);
		}
	}

	/**
	 * The distinct parents of the objects given, in the order first met.
	 */
	public static VectorSelectableNode[] getParents(Object[] obj) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof TreeNode) {
				TreeNode p = ((TreeNode)obj[i]).getParent();
				// Parents are compared by identity, so each appears once.
				if (p instanceof VectorSelectableNode && !containsIdentical(v, p)) v.add(p);
			}
		}
		return (VectorSelectableNode[])v.toArray(new VectorSelectableNode[v.size()]);
	}

	/**
	 * Removes the objects that have an ancestor in the array, so only the
	 * topmost of the objects given are left.
	 */
	public static Object[] filterRootObjects(Object[] obj) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] == null) continue;
			boolean hasAncestor = false;
			if (obj[i] instanceof TreeNode) {
				TreeNode n = ((TreeNode)obj[i]).getParent();
				while (n != null && !hasAncestor) {
					for (int j = 0; j < obj.length; j++) {
						// Ancestors at any depth count, compared by identity. Nulls are dropped,
						// and a repeated object is kept once.
						if (obj[j] == n) hasAncestor = true;
					}
					n = n.getParent();
				}
			}
			if (!hasAncestor && !containsIdentical(v, obj[i])) v.add(obj[i]);
		}
		return v.toArray();
	}

	/**
	 * Drops the objects that are not in a document any more; these are null
	 * where an ID no longer resolves.
	 */
	public static Object[] isolateChildrenInDocument(Object[] obj) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] != null) v.add(obj[i]);
		}
		return v.toArray();
	}

	/**
	 * True if one of the objects given that is a child of this node has a
	 * child above it that is not among the objects, so it can move up.
	 */
	public boolean canMoveUp(Object[] obj) {
		boolean passedOther = false;
		// Above means a higher index: the last child is the topmost. For example, with children
		// [a, b, c], {a} can move up but {c} cannot.
		for (int i = getRealChildCount() - 1; i >= 0; i--) {
			boolean given = containsIdentical(java.util.Arrays.asList(obj), getChildAt(i));
			if (given && passedOther) return true;
			if (!given) passedOther = true;
		}
		return false;
	}

	/**
	 * True if one of the objects given that is a child of this node has a
	 * child below it that is not among the objects, so it can move down.
	 */
	public boolean canMoveDown(Object[] obj) {
		boolean passedOther = false;
		for (int i = 0; i < getRealChildCount(); i++) {
			boolean given = containsIdentical(java.util.Arrays.asList(obj), getChildAt(i));
			if (given && passedOther) return true;
			if (!given) passedOther = true;
		}
		return false;
	}

	//CHILDREN

	/** The vector holding the children; changing it changes the children. */
	public WatchableVector getChildVector() {
		return children;
	}

	public TreeNode[] getChildArray() {
		// Locking children keeps the size and the copy consistent with any code that also locks
		// the vector.
		synchronized (children) {
			return (TreeNode[])children.toArray(new TreeNode[children.size()]);
		}
	}

	/** The number of children, hidden or not. */
	public int getRealChildCount() {
		return children.size();
	}

	/** While children are hidden, getChildCount() is 0 so a tree view shows none. */
	public void setHidingChildren(boolean b) {
		hidingChildren = b;
	}

	public int getChildCount() {
		// Hiding affects only what a tree view sees. getChildAt and getRealChildCount still reach
		// the children.
		if (hidingChildren) return 0;
		return children.size();
	}

	/** Returns null for an index with no child. */
	public TreeNode getChildAt(int index) {
		synchronized (children) {
			if (index < 0 || index >= children.size()) return null;
			return (TreeNode)children.get(index);
		}
	}

	public int getIndex(TreeNode node) {
		synchronized (children) {
			for (int i = 0; i < children.size(); i++) {
				// Children are found by identity.
				if (children.get(i) == node) return i;
			}
		}
		return -1;
	}

	public Enumeration children() {
		// The enumeration runs over a copy, so later changes do not affect it.
		return new Vector(children).elements();
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(MutableTreeNode newParent) {
		// This does not touch either parent's child list. Callers keep both sides in step.
		parent = newParent;
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean isLeaf() {
		return getChildCount() == 0;
	}

	/** Whether the node given may become a child of this node. */
	public boolean canAcceptChild(TreeNode node) {
		return true;
	}

	/** A tree view renames a node through its user object. */
	public void setUserObject(Object object) {
		// A null object is ignored. Anything else renames the node by its toString().
		if (object != null) setName(object.toString());
	}

	public void removeFromParent() {
		if (parent != null) parent.remove(this);
	}

	/** Appends a child (a MutableTreeNode). */
	public void add(Object child) {
		insert((MutableTreeNode)child, -1);
	}

	/**
	 * Inserts a child at the index given (-1 or an index past the end
	 * appends it).  A child of this node is moved to the index; a child of
	 * another node is not taken out of that node (the caller does that, or
	 * empties the old parent afterwards).
	 */
	public void insert(MutableTreeNode child, int index) {
		if (child == null) throw new NullPointerException("Illegal attempt to add a null child.");
		// A child already here is taken out first. The index drops by one when its old place came
		// before it, so it lands before the node that was at index. For example, insert(a, 3) on
		// [a, b, c, d] gives [b, c, a, d].
		int k = getIndex(child);
		if (k != -1) {
			children.remove(k);
			fireListDataEvent(ListDataEvent.INTERVAL_REMOVED, k, k);
			if (k < index) index--;
		}
		// Both -1 and an index past the end append.
		if (index < 0 || index > children.size()) index = children.size();
		children.add(index, child);
		child.setParent(this);
		Vector v = new Vector();
		v.add(child);
		// IDs are checked after the child is attached, so getRoot() covers the whole tree.
		guaranteeUniqueIDs(v);
		fireListDataEvent(ListDataEvent.INTERVAL_ADDED, index, index);
	}

	/**
	 * Inserts the nodes at the index given (-1 appends them), taking each
	 * from its old parent first.  The index counts the children as they are
	 * before the nodes are taken out.
	 */
	public void addAll(int index, Collection c) {
		Vector nodes = new Vector(c);
		if (nodes.size() == 0) return;
		// The index is clamped against the children as they are before any node is taken out.
		if (index < 0 || index > children.size()) index = children.size();
		//take the nodes from their old parents
		for (int i = 0; i < nodes.size(); i++) {
			MutableTreeNode child = (MutableTreeNode)nodes.get(i);
			if (child == null) throw new NullPointerException("Illegal attempt to add a null child.");
			// Each own child before the index moves it down by one. For example, addAll(3, [a, b])
			// on [a, b, c, d] gives [c, a, b, d].
			if (child.getParent() == this) {
				int k = getIndex(child);
				if (k != -1 && k < index) index--;
			}
			// removeFromParent lets the old parent fire its own removal events, including this
			// node when it was the parent.
			if (child.getParent() != null) child.removeFromParent();
		}
		// The clamp keeps the index in range after the removals.
		if (index > children.size()) index = children.size();
		children.addAll(index, nodes);
		for (int i = 0; i < nodes.size(); i++) ((MutableTreeNode)nodes.get(i)).setParent(this);
		guaranteeUniqueIDs(nodes);
		// One event covers the whole inserted run.
		fireListDataEvent(ListDataEvent.INTERVAL_ADDED, index, index + nodes.size() - 1);
	}

	/** Removes the child at the index; it keeps a parent it was given since. */
	public void remove(int index) {
		MutableTreeNode child = (MutableTreeNode)children.remove(index);
		// A child that has since been given another parent keeps it.
		if (child.getParent() == this) child.setParent(null);
		fireListDataEvent(ListDataEvent.INTERVAL_REMOVED, index, index);
	}

	public void remove(MutableTreeNode node) {
		int i = getIndex(node);
		if (i != -1) remove(i);
	}

	/** Removes every node in the collection that is a child of this node. */
	public void removeAll(Collection c) {
		Iterator i = c.iterator();
		boolean changed = false;
		while (i.hasNext()) {
			Object obj = i.next();
			int k = getIndex((TreeNode)obj);
			if (k != -1) {
				// Every element must be a TreeNode, or the cast throws.
				children.remove(k);
				if (((TreeNode)obj).getParent() == this) ((MutableTreeNode)obj).setParent(null);
				changed = true;
			}
		}
		// A single event covers the whole batch. When nothing is left, index1 is -1.
		if (changed) fireListDataEvent(ListDataEvent.CONTENTS_CHANGED, 0, children.size() - 1);
	}

	/**
	 * Takes a copy of the other node's values and its children, cloned or,
	 * if cloneChildren is false, moved here (taken from the other).
	 */
	protected void assignNode(VectorSelectableNode other, boolean cloneChildren) {
		if (other == this) return;
		// Children are removed from the end, so the remaining indexes do not shift.
		assignValues(other);
		while (getRealChildCount() > 0) remove(getRealChildCount() - 1);
		TreeNode[] kids = other.getChildArray();
		Vector v = new Vector();
		for (int i = 0; i < kids.length; i++) {
			// addAll gives any clone whose ID is already used in this tree a new one.
			if (cloneChildren) v.add(((SelectableObject)kids[i]).clone());
			else v.add(kids[i]);
		}
		// When the children are not cloned, addAll takes each one out of other.
		addAll(-1, v);
	}

	/** Nodes are equal only to themselves. */
	public boolean equals(Object obj) {
		// Identity equality lets Hashtables and vectors tell apart nodes with equal values.
		return obj == this;
	}

	public int hashCode() {
		return System.identityHashCode(this);
	}

	/**
	 * Lets the nodes under this one move their large data (like images)
	 * out of memory; see uncache().
	 */
	public void cache() {
		for (int i = 0; i < getRealChildCount(); i++) {
			Object child = getChildAt(i);
			if (child instanceof VectorSelectableNode) ((VectorSelectableNode)child).cache();
		}
	}

	/** Brings the data cache() moved out of memory back for the nodes under this one. */
	public void uncache() {
		for (int i = 0; i < getRealChildCount(); i++) {
			Object child = getChildAt(i);
			if (child instanceof VectorSelectableNode) ((VectorSelectableNode)child).uncache();
		}
	}

	//LIST EVENTS

	public void addListDataListener(ListDataListener l) {
		if (listDataListeners == null) listDataListeners = new Vector();
		// A listener is registered only once.
		if (!listDataListeners.contains(l)) listDataListeners.add(l);
	}

	/**
	 * Holds back the events of changes to the children until
	 * resumeListDataEvents() is called as often as this was.
	 */
	public void suspendListDataEvents() {
		suspendCount++;
	}

	/**
	 * When the last suspension ends and the children changed meanwhile, one
	 * event tells the listeners the whole list changed.
	 */
	public void resumeListDataEvents() {
		// Extra resume calls do not drive the count below zero.
		if (suspendCount > 0) suspendCount--;
		if (suspendCount == 0 && eventsMissed) {
			eventsMissed = false;
			// When there are no children left, index1 is -1.
			fireListDataEvent(ListDataEvent.CONTENTS_CHANGED, 0, children.size() - 1);
		}
	}

	protected void fireListDataEvent(int type, int index0, int index1) {
		if (suspendCount > 0) {
			eventsMissed = true;
			return;
		}
		if (listDataListeners == null) return;
		ListDataEvent e = new ListDataEvent(this, type, index0, index1);
		// Listeners are called from a copy, so a listener added during dispatch does not disturb
		// the loop.
		Object[] l = listDataListeners.toArray();
		for (int i = 0; i < l.length; i++) {
			ListDataListener listener = (ListDataListener)l[i];
			if (type == ListDataEvent.INTERVAL_ADDED) listener.intervalAdded(e);
			else if (type == ListDataEvent.INTERVAL_REMOVED) listener.intervalRemoved(e);
			else listener.contentsChanged(e);
		}
	}

	//SERIALIZATION

	/**
	 * Writes the values of this node, then its children (not its parent).
	 */
	protected void writeObjectData(ObjectOutputStream out) throws IOException {
		// This makes table non-null before the superclass writes the values.
		if (table == null) table = new Hashtable();
		super.writeObjectData(out);
		out.writeBoolean(hidingChildren);
		// The order written here must match readObjectData: values, hidingChildren, then the child
		// array.
		out.writeObject(getChildArray());
	}

	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.readObjectData(in);
		hidingChildren = in.readBoolean();
		TreeNode[] t = (TreeNode[])in.readObject();
		// A node being read back may not have run its field initializers, so children can be null
		// here.
		if (children == null) children = new WatchableVector();
		children.clear();
		for (int i = 0; i < t.length; i++) {
			// Children are added directly, with no events and no ID check. Each child records its
			// own ID as it is read.
			children.add(t[i]);
			((MutableTreeNode)t[i]).setParent(this);
		}
		Long l = peekID();
		if (l != null) sawID(l.longValue());
	}
}
