package com.t4l.doc;

import com.t4l.tree.VectorSelectableNode;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The selection of one document. Selected objects that are Selectable are told when they are
 * selected and unselected. Pre-change listeners run before a change, change listeners after it.
 */
public class SimpleSelectionModel implements SelectionModel {

	protected Vector selection = new Vector();
	protected Object leadingSelection = null;

	Vector listeners = new Vector();
	Vector preListeners = new Vector();

	public SimpleSelectionModel() {
	}

	public void addChangeListener(ChangeListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	public void addPreChangeListener(ChangeListener l) {
		if (!preListeners.contains(l))
			preListeners.add(l);
	}

	public void removePreChangeListener(ChangeListener l) {
		preListeners.remove(l);
	}

	/** A throwing listener is printed so the others still run. */
	protected void fire(Vector v) {
		ChangeListener[] l = (ChangeListener[]) v.toArray(new ChangeListener[v.size()]);
		for (int i = 0; i < l.length; i++) {
			try {
				l[i].stateChanged(new ChangeEvent(this));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public synchronized int getSelectionSize() {
		return selection.size();
	}

	public synchronized boolean contains(Object[] objects) {
		if (objects == null)
			return false;
		for (int i = 0; i < objects.length; i++) {
			if (!selection.contains(objects[i]))
				return false;
		}
		return true;
	}

	public synchronized Object[] getSelection() {
		return selection.toArray();
	}

	public synchronized Object getLeadingSelection() {
		return leadingSelection;
	}

	/**
	 * Nulls and repeats are dropped. The leading selection stays if it is still selected;
	 * otherwise the first object leads.
	 */
	public boolean setSelection(Object[] objects) {
		Vector v = new Vector();
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				// Nulls are dropped here, so the selection never holds null.
				if (objects[i] != null && !v.contains(objects[i]))
					v.add(objects[i]);
			}
		}
		Object lead = leadingSelection;
		// If the old lead is not in the new selection, the first object leads, or null when the
		// selection is empty.
		if (!v.contains(lead))
			lead = v.size() > 0 ? v.get(0) : null;
		// Vector.equals compares order, so the same objects in a new order count as a change.
		if (v.equals(selection) && lead == leadingSelection)
			return false;
		change(v, lead);
		return true;
	}

	/** The objects not yet selected are added; the last of them leads. */
	public void addObjects(Object[] objects) {
		if (objects == null)
			return;
		// Works on a copy, so the current selection stays intact for change() to compare against.
		Vector v = new Vector(selection);
		Object lead = leadingSelection;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && !v.contains(objects[i])) {
				v.add(objects[i]);
				lead = objects[i];
			}
		}
		// If nothing new was added, no listener runs and the lead does not move.
		if (v.size() == selection.size())
			return;
		change(v, lead);
	}

	/** If the leading selection is removed, the last remaining object leads. */
	public void removeObjects(Object[] objects) {
		if (objects == null)
			return;
		Vector v = new Vector(selection);
		for (int i = 0; i < objects.length; i++)
			v.remove(objects[i]);
		// If nothing was removed, no listener runs.
		if (v.size() == selection.size())
			return;
		Object lead = leadingSelection;
		if (!v.contains(lead))
			lead = v.size() > 0 ? v.get(v.size() - 1) : null;
		change(v, lead);
	}

	/** An object that is not selected becomes the whole selection. */
	public boolean setLeadingSelection(Object object) {
		if (object == leadingSelection)
			return false;
		// Passing null while a selection exists keeps the objects selected but leaves no lead.
		if (object != null && !selection.contains(object))
			return setSelection(new Object[] { object });
		Vector v = new Vector(selection);
		change(v, object);
		return true;
	}

	public VectorSelectableNode[] getLeafObjects() {
		Vector v = new Vector();
		Object[] obj = getSelection();
		for (int i = 0; i < obj.length; i++) {
			addLeaves(obj[i], v);
		}
		return (VectorSelectableNode[]) v.toArray(new VectorSelectableNode[v.size()]);
	}

	private static void addLeaves(Object obj, Vector v) {
		if (!(obj instanceof VectorSelectableNode))
			return;
		VectorSelectableNode n = (VectorSelectableNode) obj;
		// Real children decide what a leaf is. A leaf reached twice is added only once.
		int count = n.getRealChildCount();
		if (count == 0) {
			if (!v.contains(n))
				v.add(n);
			return;
		}
		for (int i = 0; i < count; i++) {
			addLeaves(n.getChildAt(i), v);
		}
	}

	private void change(Vector newSelection, Object newLead) {
		// Pre-change listeners run before the swap and still see the old selection.
		fire(preListeners);
		Object[] old;
		// The selection and the lead change together under the lock, so synchronized readers never
		// see one without the other.
		synchronized (this) {
			old = selection.toArray();
			selection = newSelection;
			leadingSelection = newLead;
		}
		for (int i = 0; i < old.length; i++) {
			if (old[i] instanceof Selectable && !newSelection.contains(old[i]))
				((Selectable) old[i]).setSelected(false);
		}
		// Every object in the new selection is told, including ones that were already selected.
		for (int i = 0; i < newSelection.size(); i++) {
			Object obj = newSelection.get(i);
			if (obj instanceof Selectable)
				((Selectable) obj).setSelected(true);
		}
		fire(listeners);
	}
}
