package com.t4l.animation;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Frame;
import java.io.File;

/**
 * Reads and writes movie files through one media library.
 */
public interface MovieToolkit {
	/** Lets the user change the settings for writing this file type; false if nothing changed. */
	public boolean changeMovieSettings(String filetype, String extractedSettingsString, Frame host, Animation animation, PreferenceManager pref);

	/** Writes the animation as a movie of exportType; returns the file written, or null. */
	public File exportMovie(Animation animation, FeedbackMonitor progressMonitor, String exportType, String exportSpecificInformation,
			boolean showSettingsDialog, File toBecomeFile, PreferenceManager pref);

	/** A reader of the movie's frames, or null if it cannot be read. */
	public FrameImporter getFrameImporter(File file);

	/** Lower case suffixes, or null. */
	public String[] getReadableFileTypes();

	/** Lower case suffixes, or null. */
	public String[] getWriteableFileTypes();

	/**
	 * Lets go of what the toolkit holds once no more movies are read or written.
	 */
	public void shutdown();
}
