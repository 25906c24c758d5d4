package com.t4l;

/**
 * An exception whose message is written for the user and can be shown as it is.
 */
public class UserFriendlyException extends RuntimeException {

	/**
	 * The no-argument form gives a null message, leaving nothing to show.
	 */
	public UserFriendlyException() {
		super();
	}

	public UserFriendlyException(String message) {
		super(message);
	}
}
