/*
 * Shows or hides one scroll bar on the scroll panes behind a selection, as one undoable step. The
 * selection is reduced to distinct panes, the first run records each pane's old visibility, and
 * undo restores those values in the same order.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.util.Vector;

/**
 * Undoable showing or hiding of a scroll bar of the selected scroll panes; a selected text box
 * stands for the scroll pane around it.
 */
public class ChangeScrollPaneAction extends Action {

	/** The scroll bar changed: 0 is the vertical bar, 1 the horizontal one. */
	private static final int VERTICAL = 0;

	/**
	 * Only compared with VERTICAL, so any other value picks the horizontal bar.
	 */
	int scrollBar;
	boolean visible;
	boolean[] oldValues;

	public ChangeScrollPaneAction(DocumentEditor docEditor, Object[] selection, int scrollBar, boolean visible) throws LockedException {
		super(docEditor, isolateScrollPanes(selection));
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("There are no scroll panes selected.");
		this.scrollBar = scrollBar;
		this.visible = visible;
	}

	private static Object[] isolateScrollPanes(Object[] obj) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++) {
			Object t = obj[i];
			// A text box stands for its parent, and the contains check keeps a pane reached both
			// directly and through its box from being listed twice.
			if (t instanceof VisualTextBox)
				t = ((VisualTextBox)t).getParent();
			if (t instanceof VisualScrollPane && !v.contains(t))
				v.add(t);
		}
		return v.toArray();
	}

	private boolean get(VisualScrollPane p) {
		if (scrollBar == VERTICAL) return p.isVerticalScrollBarVisible();
		return p.isHorizontalScrollBarVisible();
	}

	private void set(VisualScrollPane p, boolean b) {
		if (scrollBar == VERTICAL) p.setVerticalScrollBarVisible(b);
		else p.setHorizontalScrollBarVisible(b);
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		// Recorded only on the first run, so a redo after undo keeps the values from before the
		// first change.
		if (oldValues == null) {
			oldValues = new boolean[obj.length];
			for (int i = 0; i < obj.length; i++)
				oldValues[i] = get((VisualScrollPane)obj[i]);
		}
		for (int i = 0; i < obj.length; i++)
			set((VisualScrollPane)obj[i], visible);
	}

	protected void undoWork() {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			set((VisualScrollPane)obj[i], oldValues[i]);
	}

	/**
	 * Each change stays its own undo step.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
