package com.t4l.visual.swing;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;

/**
 * An action that changes nothing itself: performing it selects and repaints the objects given
 * (for example a member just drawn), and marks the document as changed.
 */
public class NullAction extends Action {

	public NullAction(DocumentEditor docEditor, Object[] objects) throws LockedException {
		super(docEditor, objects);
	}

	/**
	 * Empty: selecting and repainting the objects is all this action does.
	 */
	protected void doWork() {
	}

	protected void undoWork() {
	}

	/**
	 * Returns false, so this action is never joined onto an earlier one.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
