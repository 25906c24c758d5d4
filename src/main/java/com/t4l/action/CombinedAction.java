/*
 * Groups several actions into one, running them in order and undoing them in reverse so they act
 * as a single step. Construction checks that every action edits the same document and merges their
 * changed objects into one list without duplicates.
 */
package com.t4l.action;

import com.t4l.doc.DocumentEditor;

import java.util.Vector;

public class CombinedAction extends Action {
	
	Action[] actions;
	
	public CombinedAction(Action first, Action second) throws LockedException {
		this(new Action[] { first, second });
	}
	
	public CombinedAction(Action first, Action second, Action third) throws LockedException {
		this(new Action[] { first, second, third });
	}
	
	/**
	Isolates Actions from the contents of the array and combines them into
	a CombinedAction.
	*/
	public CombinedAction(Object[] actions) throws LockedException {
		this(isolateActions(actions));
	}
	
	public void setSelectionBeforeAction(Object[] newObjects) {
		super.setSelectionBeforeAction(newObjects);
	}
	
	public Action[] getActions() {
		return actions;
	}
	
	/**
	 * Counts the matches first to size the array, then fills it in the same order; entries that
	 * aren't Actions are dropped.
	 */
	private static Action[] isolateActions(Object[] objects) {
		int ctr = 0;
		for (int i=0; i<objects.length; i++) {
			if (objects[i] instanceof Action) {
				ctr++;
			}
		}
		Action[] result = new Action[ctr];
		ctr = 0;
		for (int i=0; i<objects.length; i++) {
			if (objects[i] instanceof Action) {
				result[ctr++] = (Action)objects[i];
			}
		}
		return result;
	}
	
	public CombinedAction(Action[] actions) throws LockedException {
		this(combineEditors(actions), combineObjects(actions), actions);
	}
	
	private static DocumentEditor combineEditors(Action[] actions) {
		// Uses the first action's editor as the reference, so an empty array fails here; any
		// action with a different editor throws.
		DocumentEditor editor = actions[0].getDocumentEditor();
		for (int i=1; i<actions.length; i++) {
			if (actions[i].getDocumentEditor()!=editor) {
				throw new IllegalArgumentException("Two actions cannot be combined if they map to different documents.");
			}
		}
		return editor;
	}
	
	private static Object[] combineObjects(Action[] actions) {
		Vector result = new Vector();
		for (int i=0; i<actions.length; i++) {
			Object[] changed = actions[i].getChangedObjects(false);
			for (int j=0; j<changed.length; j++) {
				// contains compares with equals, so an object changed by several actions appears
				// once, at its first position.
				if (!result.contains(changed[j])) {
					result.add(changed[j]);
				}
			}
		}
		return result.toArray();
	}
	
	public CombinedAction(DocumentEditor docEditor, Object[] objects, Action[] actions)
			throws LockedException {
		super(docEditor, objects);
		this.actions = actions;
	}
	
	/**
	 * Matches case-insensitively against any part of each action's fully qualified class name; for
	 * example, "remove" matches com.t4l.action.RemoveAction.
	 */
	public boolean containsAction(String actionClassName) {
		actionClassName = actionClassName.toLowerCase();
		for (int i=0; i<actions.length; i++) {
			if (actions[i].getClass().getName().toLowerCase().indexOf(actionClassName) != -1) {
				return true;
			}
		}
		return false;
	}
	
	protected void doWork() throws Exception {
		for (int i=0; i<actions.length; i++) {
			boolean success = false;
			// There is no catch: a failing action's exception propagates after its index and class
			// are printed, and the remaining actions don't run.
			try {
				actions[i].doAction();
				success = true;
			} finally {
				if (!success) {
					System.err.println(new StringBuffer("i = ").append(i).append("\n" ).append(
						"actions[i].getClass().getName() = ").append(actions[i].getClass().getName()).toString());
				}
			}
		}
	}
	
	protected void undoWork() throws Exception {
		// Reverse order, so each action is undone in the document state that it left behind.
		for (int i=actions.length-1; i>=0; i--) {
			actions[i].undoAction();
		}
	}
	
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
