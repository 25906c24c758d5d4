package com.t4l.visual.action;

/**
 * Thrown when a key typed in a text box has nothing to act on (a delete at the end of the text,
 * a backspace at its start, escape), so no key action is made.
 */
public class InvalidKeyActionException extends Exception {
	/**
	 * Carries a message saying why the key was rejected.
	 */
	public InvalidKeyActionException(String message) {
		super(message);
	}
}
