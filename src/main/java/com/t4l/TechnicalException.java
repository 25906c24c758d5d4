package com.t4l;

/**
 * An exception whose message is meant for developers; error dialogs do not show its text.
 */
public class TechnicalException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public TechnicalException(String message) {
		super(message);
	}
}
