package com.t4l;

/**
 * Something a long task can poll to learn that the user asked it to stop.
 */
public interface Cancellable {

	/**
	 * Polled by the long task between its steps; cancel asks it to stop.
	 */
	public boolean isCancelled();

	public void cancel();
}
