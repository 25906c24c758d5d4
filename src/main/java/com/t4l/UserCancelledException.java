package com.t4l;

/**
 * Thrown when the user cancels an operation. The error managers never report it.
 */
public class UserCancelledException extends RuntimeException {

	/**
	 * The no-argument form leaves the message null.
	 */
	public UserCancelledException() {
		super();
	}

	public UserCancelledException(String message) {
		super(message);
	}
}
