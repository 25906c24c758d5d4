package com.t4l.action;

/**
 * Run by an Action each time it is done or undone, with that action.
 */
public interface ActionHook {

	/**
	 * Called both when the action is done and when it is undone.
	 */
	public void run(Action action);
}
