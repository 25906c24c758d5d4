package com.t4l.action;

/**
 * Thrown when an action is made for objects that are locked against change.
 */
public class LockedException extends RuntimeException {

	/**
	 * Always the same fixed message; there is no other constructor.
	 */
	public LockedException() {
		super("The objects are locked.");
	}
}
