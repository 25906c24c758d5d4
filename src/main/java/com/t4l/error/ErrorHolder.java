package com.t4l.error;

/**
 * A throwable waiting for the error dialog, with its three lines of text: the message, the
 * fatal warning (or "") and the throwable's description (or "").
 */
class ErrorHolder {
	Throwable t;
	String[] msg;

	/**
	 * The array is kept as given, not copied, so later changes to it show here.
	 */
	ErrorHolder(Throwable t, String[] msg) {
		this.t = t;
		this.msg = msg;
	}
}
