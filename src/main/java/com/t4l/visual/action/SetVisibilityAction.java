/*
 * Sets each member of the selection, as narrowed by SetTransformAction.isolateVisualMembers, to
 * one visibility, and keeps each member's earlier visibility so undo can restore it.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

/**
 * Undoable showing or hiding of the selected members.
 */
public class SetVisibilityAction extends Action {

	boolean visible;
	/**
	 * The visibility each changed object had before the first doWork, by index; null until then.
	 */
	boolean[] oldValues;

	public SetVisibilityAction(DocumentEditor docEditor, boolean visible) throws LockedException {
		super(docEditor, SetTransformAction.isolateVisualMembers(docEditor.getSelectionModel().getSelection()));
		this.visible = visible;
	}

	protected boolean isConsideringTree() {
		return false;
	}

	public boolean isVCPCacheDirty() {
		return true;
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		// Saved only on the first run, so a redo keeps the values from before the action.
		if (oldValues == null) {
			oldValues = new boolean[obj.length];
			for (int i = 0; i < obj.length; i++)
				oldValues[i] = ((VisualMember)obj[i]).isVisible();
		}
		for (int i = 0; i < obj.length; i++)
			((VisualMember)obj[i]).setVisible(visible);
	}

	protected void undoWork() {
		Object[] obj = getChangedObjects();
		// oldValues[i] pairs with the i-th changed object, as filled in doWork.
		for (int i = 0; i < obj.length; i++)
			((VisualMember)obj[i]).setVisible(oldValues[i]);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
