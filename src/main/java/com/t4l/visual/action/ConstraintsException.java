package com.t4l.visual.action;

/**
 * Thrown when a change would make a member lie outside a canvas that constrains its children.
 * The action that throws it changes nothing, and the ActionManager only logs it.
 */
public class ConstraintsException extends RuntimeException {
	/**
	 * This is unchecked, so actions can throw it without declaring it.
	 */
	public ConstraintsException() {
		super();
	}

	public ConstraintsException(String message) {
		super(message);
	}
}
