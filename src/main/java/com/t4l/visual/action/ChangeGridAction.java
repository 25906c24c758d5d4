package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualTable;

import java.awt.Color;
import java.util.Vector;

/**
 * Undoable change of the grid of the selected tables: whether it shows, and its color (a null
 * color keeps each table's own).  It does not change any shape.
 */
public class ChangeGridAction extends Action {

	boolean active;
	Color color;
	boolean[] oldActive;
	Color[] oldColors;

	public ChangeGridAction(DocumentEditor docEditor, Object[] selection, boolean active, Color color) throws LockedException {
		super(docEditor, isolateTables(selection));
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("There are no tables selected.");
		this.active = active;
		this.color = color;
	}

	private static Object[] isolateTables(Object[] obj) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualTable) v.add(obj[i]);
		return v.toArray();
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		if (oldColors == null) {
			oldActive = new boolean[obj.length];
			oldColors = new Color[obj.length];
			for (int i = 0; i < obj.length; i++) {
				oldActive[i] = ((VisualTable)obj[i]).isGridActive();
				oldColors[i] = ((VisualTable)obj[i]).getGridColor();
			}
		}
		for (int i = 0; i < obj.length; i++) {
			VisualTable t = (VisualTable)obj[i];
			t.setGridActive(active);
			if (color != null) t.setGridColor(color);
		}
	}

	protected void undoWork() {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			VisualTable t = (VisualTable)obj[i];
			t.setGridActive(oldActive[i]);
			t.setGridColor(oldColors[i]);
		}
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
