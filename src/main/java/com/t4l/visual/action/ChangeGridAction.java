package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;

/**
 * An undoable change of the grid of tables; it changes no shape, so the
 * selection's outlines stay (see MarqueeListener).
 */
public abstract class ChangeGridAction extends Action {

	/**
	 * The tables given become this action's changed objects.
	 */
	protected ChangeGridAction(DocumentEditor docEditor, Object[] tables) throws LockedException {
		super(docEditor, tables);
	}
}
