/*
 * Takes the visual components of the selection and saves each one's lock flag on the first run. It
 * then sets them all to the one value, and undo restores the saved flags by position.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;

/**
 * Undoable locking or unlocking of the selected components.  Locked components are not left out,
 * since unlocking them is the point.
 */
public class SetLockAction extends Action {

	boolean locked;
	boolean[] oldValues;

	public SetLockAction(DocumentEditor docEditor, boolean locked) throws LockedException {
		super(docEditor, SetValueAction.isolateVisualComponentObjects(docEditor.getSelectionModel().getSelection()));
		this.locked = locked;
	}

	/**
	 * Returning false keeps a locked selection from stopping this action.
	 */
	public boolean abortIfLocked() {
		return false;
	}

	protected boolean isConsideringTree() {
		return false;
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		// The flags are saved only on the first run, so a redo keeps the flags from before the
		// change.
		if (oldValues == null) {
			oldValues = new boolean[obj.length];
			for (int i = 0; i < obj.length; i++)
				oldValues[i] = ((VisualComponent)obj[i]).isLocked();
		}
		for (int i = 0; i < obj.length; i++)
			((VisualComponent)obj[i]).setLocked(locked);
	}

	protected void undoWork() {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			((VisualComponent)obj[i]).setLocked(oldValues[i]);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
