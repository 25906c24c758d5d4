package com.t4l.event;

import javax.swing.event.ChangeEvent;

/**
 * Tells a ChangeListener how far something has got, from 0 to 1. Made without a progress, it
 * tells that the work is finished.
 */
public class ProgressEvent extends ChangeEvent {

	/**
	 * Not checked: values outside 0 to 1 are passed on as given.
	 */
	double progress;

	public ProgressEvent(Object source) {
		this(source, 1.0);
	}

	public ProgressEvent(Object source, double progress) {
		super(source);
		this.progress = progress;
	}

	public double getProgress() {
		return progress;
	}
}
