package com.t4l.job;

/**
 * A piece of work for a JobManager. Higher priorities run first.
 */
public interface Job extends Runnable {

	/**
	 * Compared among waiting jobs; a larger value is run before a smaller one.
	 */
	public int getPriority();
}
