package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;

/**
 * A combined action that changes the floating selection of an image; once it is performed the
 * MarqueeListener puts the canvas panel back into marquee mode.
 */
public class MarqueeCombinedAction extends CombinedAction {
	/**
	 * Adds nothing to CombinedAction except its type.
	 */
	public MarqueeCombinedAction(Action[] actions) throws LockedException {
		super(actions);
	}
}
