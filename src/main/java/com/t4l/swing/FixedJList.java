package com.t4l.swing;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A JList whose locationToIndex gives -1 for points outside every cell, so a click in the empty
 * space below or beside the last cell does not select that cell.
 */
public class FixedJList extends JList {

	public FixedJList() {
		super();
	}

	public FixedJList(ListModel model) {
		super(model);
	}

	/**
	 * JList maps a point to the nearest cell. Here a point must lie inside that cell's bounds, or
	 * -1 is returned.
	 */
	public int locationToIndex(Point p) {
		int i = super.locationToIndex(p);
		if (i < 0) {
			return i;
		}
		Rectangle r = getCellBounds(i, i);
		// getCellBounds can give null, which also counts as outside.
		if (r == null || !r.contains(p)) {
			return -1;
		}
		return i;
	}
}
