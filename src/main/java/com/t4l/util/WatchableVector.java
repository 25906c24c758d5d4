/*
 * A Vector that calls fireChange after each mutating override, so listeners hear of a change only
 * once the elements already hold it. Single-element operations always notify, even when set stores
 * an equal value; bulk operations notify only when they report that something changed.
 */
package com.t4l.util;

import java.util.Collection;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Vector that tells its ChangeListeners whenever elements are added, removed or replaced.
 * (Vector's add(int, Object), remove(Object), removeElement and clear() go through
 * insertElementAt, removeElementAt and removeAllElements, which tell them.)
 */
public class WatchableVector extends Vector {

	/**
	 * Created on the first addChangeListener; being transient, a deserialized vector has no
	 * listeners.
	 */
	private transient Vector listeners;

	public synchronized void addChangeListener(ChangeListener l) {
		if (listeners == null)
			listeners = new Vector();
		// Adding a listener that is already registered does nothing, so it is told once per
		// change.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public synchronized void removeChangeListener(ChangeListener l) {
		if (listeners != null)
			listeners.remove(l);
	}

	protected void fireChange() {
		Object[] l;
		synchronized (this) {
			if (listeners == null || listeners.size() == 0)
				return;
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners or edit the vector without disturbing this loop.
			l = listeners.toArray();
		}
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < l.length; i++)
			((ChangeListener) l[i]).stateChanged(e);
	}

	public boolean add(Object o) {
		boolean b = super.add(o);
		fireChange();
		return b;
	}

	public void addElement(Object o) {
		super.addElement(o);
		fireChange();
	}

	public void insertElementAt(Object o, int index) {
		super.insertElementAt(o, index);
		fireChange();
	}

	public boolean addAll(Collection c) {
		boolean b = super.addAll(c);
		// An empty collection gives false here, and then no event is sent.
		if (b)
			fireChange();
		return b;
	}

	public boolean addAll(int index, Collection c) {
		boolean b = super.addAll(index, c);
		if (b)
			fireChange();
		return b;
	}

	public Object set(int index, Object o) {
		Object old = super.set(index, o);
		fireChange();
		return old;
	}

	public void setElementAt(Object o, int index) {
		super.setElementAt(o, index);
		fireChange();
	}

	public Object remove(int index) {
		Object old = super.remove(index);
		fireChange();
		return old;
	}

	public void removeElementAt(int index) {
		super.removeElementAt(index);
		fireChange();
	}

	public boolean removeAll(Collection c) {
		boolean b = super.removeAll(c);
		if (b)
			fireChange();
		return b;
	}

	public boolean retainAll(Collection c) {
		boolean b = super.retainAll(c);
		if (b)
			fireChange();
		return b;
	}

	public void removeAllElements() {
		super.removeAllElements();
		fireChange();
	}
}
