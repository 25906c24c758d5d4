package com.t4l.error;

import com.t4l.UserCancelledException;

/**
 * Claims throwables that need no dialog: a cancellation wrapped in another throwable, and the
 * drag-and-drop failures the JDK raises when a drag is abandoned. They are only printed.
 */
class IgnorableErrorHandler implements ErrorHandler {

	static String[] ignoredTraces = {
		"java.awt.dnd.InvalidDnDOperationException"
	};

	public boolean handleThrowable(Throwable t) {
		// The search starts at the cause, so an unwrapped UserCancelledException is not claimed
		// here. It stops at a cause that is its own cause.
		for (Throwable c = t.getCause(); c != null && c != t; c = c.getCause()) {
			if (c instanceof UserCancelledException)
				return true;
			if (c == c.getCause())
				break;
		}
		String trace = ErrorManager.getStackTrace(t);
		for (int i = 0; i < ignoredTraces.length; i++) {
			// Matches the name anywhere in the printed trace, including causes and messages.
			if (trace.indexOf(ignoredTraces[i]) != -1) {
				System.err.println("IgnorableErrorHandler: ignoring:\n" + trace);
				return true;
			}
		}
		return false;
	}
}
