package com.t4l.image;

import com.sun.jimi.core.util.ProgressListener;

/**
 * A toolkit that reports how far a write has come.
 */
public interface HasProgressListener {

	/**
	 * The listener l is given the progress of this toolkit's writes.
	 */
	public void setProgressListener(ProgressListener l);
}
