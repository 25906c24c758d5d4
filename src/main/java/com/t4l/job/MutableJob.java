package com.t4l.job;

/**
 * A job whose priority can change while it waits; every JobManager holding it moves it to its
 * new place in the queue.
 */
public abstract class MutableJob implements Job {

	/**
	 * Starts at 0 until setPriority is called.
	 */
	private int priority;

	public int getPriority() {
		return priority;
	}

	public void setPriority(int newPriority) {
		// Read before the assignment, since the field holds the new value by the time managers are
		// told.
		int oldPriority = priority;
		priority = newPriority;
		JobManager.priorityChangedGlobal(this, oldPriority, newPriority);
	}
}
