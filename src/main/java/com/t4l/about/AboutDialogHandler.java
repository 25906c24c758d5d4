package com.t4l.about;

/**
 * Shows the about dialog when the user asks for it.
 */
public interface AboutDialogHandler {

	/**
	 * Called each time the user asks for the about dialog.
	 */
	public void aboutDialogRequested();
}
