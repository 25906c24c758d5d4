package com.t4l.prefs;

/**
 * Told when the user asks for the preferences from the system's application menu.
 */
public interface PreferenceHandler {

	/**
	 * Every added handler is called for each request, in the order they were added.
	 */
	public void preferencesRequested();
}
