package com.t4l.swing;

import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * A list model that keeps its elements in order. With no comparator the elements are compared as
 * Comparable. Equal elements keep the order in which they were added.
 */
public class SortedListModel extends AbstractListModel {
	protected Vector elements = new Vector();
	protected Comparator comparator;

	public int getSize() {
		return elements.size();
	}

	public Object getElementAt(int index) {
		// An index out of range gives null instead of throwing.
		if (index < 0 || index >= elements.size()) {
			return null;
		}
		return elements.get(index);
	}

	/**
	 * Changing the comparator sorts the current elements again.
	 */
	public void setComparator(Comparator c) {
		comparator = c;
		int size = elements.size();
		if (size > 1) {
			Object[] array = elements.toArray();
			// Arrays.sort on objects is stable, so equal elements keep their order here as well.
			java.util.Arrays.sort(array, getOrder());
			elements.clear();
			for (int a = 0; a < array.length; a++) {
				elements.add(array[a]);
			}
			fireContentsChanged(this, 0, size - 1);
		}
	}

	private Comparator getOrder() {
		if (comparator != null) {
			return comparator;
		}
		// Without a comparator every element must be Comparable, or adding one throws
		// ClassCastException.
		return new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Comparable) o1).compareTo(o2);
			}
		};
	}

	/** Index after the last element that sorts before or equal to obj. */
	private int insertionPoint(Object obj) {
		Comparator c = getOrder();
		int low = 0, high = elements.size();
		while (low < high) {
			int mid = (low + high) / 2;
			// Using <= places obj after the elements equal to it. For example, adding 2 to [1, 2,
			// 2, 3] inserts it at index 3.
			if (c.compare(elements.get(mid), obj) <= 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	public void add(Object obj) {
		int i = insertionPoint(obj);
		elements.insertElementAt(obj, i);
		fireIntervalAdded(this, i, i);
	}

	public void addAll(Object[] obj) {
		if (obj == null) {
			return;
		}
		for (int a = 0; a < obj.length; a++) {
			add(obj[a]);
		}
	}

	public boolean removeElement(Object obj) {
		// Removal finds the element by equals, not by the sort order.
		int i = elements.indexOf(obj);
		if (i < 0) {
			return false;
		}
		elements.remove(i);
		fireIntervalRemoved(this, i, i);
		return true;
	}

	public void removeAllElements() {
		int size = elements.size();
		if (size > 0) {
			elements.clear();
			fireIntervalRemoved(this, 0, size - 1);
		}
	}

	public int indexOf(Object obj) {
		return elements.indexOf(obj);
	}
}
