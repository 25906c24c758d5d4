/*
 * Gathers the text boxes named by the selection, with the first child of a scroll pane taken in
 * its place. On the first run it saves each box's alignment, then sets every box to the one
 * alignment. Undo writes the saved values back by position.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.util.Vector;

/**
 * Undoable change of the (horizontal) alignment of the selected text boxes; a selected scroll
 * pane stands for the text box it holds.
 */
public class SetAlignmentAction extends Action {

	int alignment;
	int[] oldValues;

	public SetAlignmentAction(DocumentEditor docEditor, int alignment) throws LockedException {
		super(docEditor, isolateTextBoxes(docEditor.getSelectionModel().getSelection()));
		// An empty result is rejected before the alignment is stored.
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("There are no text boxes to align.");
		this.alignment = alignment;
	}

	static Object[] isolateTextBoxes(Object[] obj) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++) {
			Object t = obj[i];
			// A scroll pane with no children stands for nothing and is dropped; otherwise only its
			// first child is checked.
			if (t instanceof VisualScrollPane && ((VisualScrollPane)t).getRealChildCount() > 0)
				t = ((VisualScrollPane)t).getChildAt(0);
			// The contains check lists a text box once, even when it is selected both itself and
			// through its scroll pane.
			if (t instanceof VisualTextBox && !v.contains(t))
				v.add(t);
		}
		return v.toArray();
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		// The values are saved only on the first run, so a redo keeps the alignments from before
		// the change.
		if (oldValues == null) {
			oldValues = new int[obj.length];
			for (int i = 0; i < obj.length; i++)
				oldValues[i] = ((VisualTextBox)obj[i]).getAlignment();
		}
		for (int i = 0; i < obj.length; i++)
			((VisualTextBox)obj[i]).setAlignment(alignment);
	}

	protected void undoWork() {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			((VisualTextBox)obj[i]).setAlignment(oldValues[i]);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
