/*
 * Keeps the animation members of the selection and sets all three flags on each through one
 * helper, which undo also uses. On the first run each member's current flags are saved as a row of
 * three. Undo feeds those rows back into the same helper. An empty filtered list is not rejected,
 * and then the action changes nothing.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.animation.VisualAnimationMember;

import java.util.Vector;

/**
 * Undoable change of the looping, controls and autoplay settings of the selected animations.
 */
public class SetAnimationOptionsAction extends Action {

	boolean loop, showControls, autoplay;
	/**
	 * One row of three flags per member, in the order loop, showControls, autoplay, which matches
	 * the arguments of set.
	 */
	boolean[][] oldValues;

	public SetAnimationOptionsAction(DocumentEditor docEditor, boolean loop, boolean showControls, boolean autoplay) throws LockedException {
		super(docEditor, isolateAnimations(docEditor.getSelectionModel().getSelection()));
		this.loop = loop;
		this.showControls = showControls;
		this.autoplay = autoplay;
	}

	private static Object[] isolateAnimations(Object[] obj) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualAnimationMember) v.add(obj[i]);
		return v.toArray();
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		// The rows are saved only on the first run, so a redo still restores the flags from before
		// the change.
		if (oldValues == null) {
			oldValues = new boolean[obj.length][];
			for (int i = 0; i < obj.length; i++) {
				VisualAnimationMember m = (VisualAnimationMember)obj[i];
				oldValues[i] = new boolean[] {m.isLooping(), m.isShowingControls(), m.isAutoplay()};
			}
		}
		for (int i = 0; i < obj.length; i++)
			set((VisualAnimationMember)obj[i], loop, showControls, autoplay);
	}

	protected void undoWork() {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			set((VisualAnimationMember)obj[i], oldValues[i][0], oldValues[i][1], oldValues[i][2]);
	}

	/**
	 * All three flags are written each time, so doing and undoing always set the whole group
	 * together.
	 */
	private static void set(VisualAnimationMember m, boolean loop, boolean showControls, boolean autoplay) {
		m.setLooping(loop);
		m.setShowingControls(showControls);
		m.setAutoplay(autoplay);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
