/*
 * Keeps the SelectableObjects among the given objects and saves their names from the NAME_KEY
 * value on the first run. It then renames all of them through setName, and undo renames each one
 * back. When an earlier rename with an equal non-null key is merged, this action takes that
 * rename's saved names. Undoing the merged step therefore brings back the names from before the
 * first rename.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableObject;

/**
 * Undoable renaming of objects.  Renames sharing a non-null key merge into one step.
 */
public class SetNameAction extends Action {

	String name;
	String[] oldNames;
	Object eventKey;

	public SetNameAction(DocumentEditor docEditor, Object[] obj, String name, Object eventKey) throws LockedException {
		super(docEditor, isolateNamedObjects(obj));
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("There are no objects to rename.");
		this.name = name;
		this.eventKey = eventKey;
	}

	private static Object[] isolateNamedObjects(Object[] obj) {
		// Counts first, then fills an array of exactly that size. For example, three objects with
		// one not selectable leave an array of two, in the same order.
		int ctr = 0;
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof SelectableObject) ctr++;
		Object[] t = new Object[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof SelectableObject) t[ctr++] = obj[i];
		return t;
	}

	protected boolean isConsideringTree() {
		return false;
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		if (oldNames == null) {
			oldNames = new String[obj.length];
			for (int i = 0; i < obj.length; i++)
				oldNames[i] = (String)((SelectableObject)obj[i]).getValue(SelectableObject.NAME_KEY);
		}
		for (int i = 0; i < obj.length; i++)
			((SelectableObject)obj[i]).setName(name);
	}

	protected void undoWork() {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			((SelectableObject)obj[i]).setName(oldNames[i]);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		SetNameAction other = (SetNameAction)earlierAction;
		// Both keys must be non-null and equal; for example, a null key on either side keeps each
		// rename as its own step.
		if (eventKey == null || other.eventKey == null || !eventKey.equals(other.eventKey))
			return false;
		oldNames = other.oldNames;
		return true;
	}
}
