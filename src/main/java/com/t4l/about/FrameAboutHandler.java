package com.t4l.about;

import javax.swing.JFrame;

/**
 * An about handler tied to a frame: it answers a request only when its frame is the active one,
 * unless it was made global, in which case it always answers.
 */
public class FrameAboutHandler implements AboutDialogHandler {

	JFrame frame;
	AboutDialogHandler handler;
	boolean global;

	public FrameAboutHandler(JFrame frame, AboutDialogHandler handler, boolean global) {
		this.frame = frame;
		this.handler = handler;
		this.global = global;
	}

	/** Whether this handler should answer an about request now. */
	public boolean isForemost() {
		// Without a frame this is true only when global is set.
		return global || (frame != null && frame.isActive());
	}

	public void aboutDialogRequested() {
		// Forwards without checking isForemost.
		handler.aboutDialogRequested();
	}
}
