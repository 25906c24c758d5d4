package com.sun.jimi.core.util;

/**
 * Stand-in for Jimi's com.sun.jimi.core.util.ProgressListener (Jimi is not served anywhere): told
 * how far an image encoder has got.
 */
public interface ProgressListener {
	public void setStarted();

	/** @param progress a percentage, 0 to 100 */
	public void setProgressLevel(int progress);

	public void setFinished();

	public void setAbort();

	public void setAbort(String reason);
}
