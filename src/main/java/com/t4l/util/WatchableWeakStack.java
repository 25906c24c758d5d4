package com.t4l.util;

import java.lang.ref.WeakReference;
import java.util.Vector;


/**
 * A stack that holds its elements weakly, so it keeps nothing alive. An element that was
 * collected stays in its place and reads as null.
 */
public class WatchableWeakStack {

	/**
	 * Each element is held in a WeakReference. Collected elements keep their place and still count
	 * in size.
	 */
	private Vector refs = new Vector();

	public synchronized int size() {
		return refs.size();
	}

	/** The element at index, or null if it was collected. */
	public synchronized Object get(int index) {
		return ((WeakReference) refs.get(index)).get();
	}

	/** The top element, or null when the stack is empty or it was collected. */
	public synchronized Object peek() {
		if (refs.size() == 0)
			return null;
		return get(refs.size() - 1);
	}

	public synchronized boolean contains(Object o) {
		for (int i = 0; i < refs.size(); i++) {
			// Elements are compared by identity, so contains(null) is true once any element has
			// been collected.
			if (get(i) == o)
				return true;
		}
		return false;
	}

	public synchronized void add(Object o) {
		refs.add(new WeakReference(o));
	}

	public synchronized Object remove(int index) {
		// Returns null when the removed element was collected.
		return ((WeakReference) refs.remove(index)).get();
	}

	public synchronized void clear() {
		refs.clear();
	}
}
