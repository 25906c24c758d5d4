package com.t4l.error;

/**
 * One of the handlers the ErrorManager asks, newest first, about a throwable.
 */
public interface ErrorHandler {

	/** Returns true when this handler dealt with t, so no other handler is asked. */
	public boolean handleThrowable(Throwable t);
}
