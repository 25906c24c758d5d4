/*
 * Saves the closed flag of each path of the one shape the first time the action runs, then sets
 * every path to the same flag. Undo writes the saved flags back by path index.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualShape;

/**
 * Undoable closing (or opening) of the paths of a shape.
 */
public class CloseShapeAction extends Action {

	boolean closed;
	/**
	 * One saved flag per path of the shape, in path order. It stays null until the first run.
	 */
	boolean[] oldValues;

	public CloseShapeAction(DocumentEditor docEditor, VisualShape shape, boolean closed) throws LockedException {
		super(docEditor, new Object[] {shape});
		this.closed = closed;
	}

	protected boolean isConsideringTree() {
		return false;
	}

	protected void doWork() {
		VisualShape shape = (VisualShape)getChangedObjects()[0];
		// The flags are filled only on the first run, so a redo still keeps the flags from before
		// any change.
		if (oldValues == null) {
			oldValues = new boolean[shape.getPathCount()];
			for (int i = 0; i < oldValues.length; i++)
				oldValues[i] = shape.isPathClosed(i);
		}
		for (int i = 0; i < shape.getPathCount(); i++)
			shape.setPathClosed(i, closed);
	}

	protected void undoWork() {
		VisualShape shape = (VisualShape)getChangedObjects()[0];
		// Both counts bound this loop, so undo restores only the paths that exist both in the
		// saved flags and in the shape now.
		for (int i = 0; i < oldValues.length && i < shape.getPathCount(); i++)
			shape.setPathClosed(i, oldValues[i]);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
