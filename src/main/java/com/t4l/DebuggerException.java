package com.t4l;

/**
 * A warning meant for developers. It is logged only while debugging and never reported.
 */
public class DebuggerException extends RuntimeException {

	/**
	 * Unchecked, so it can be thrown without a throws clause.
	 */
	public DebuggerException(String message) {
		super(message);
	}
}
