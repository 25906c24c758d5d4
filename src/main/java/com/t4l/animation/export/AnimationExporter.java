package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;

import javax.swing.JFrame;

/**
 * Writes animations as files of one or more movie types.
 */
public interface AnimationExporter {
	/** The types written, e.g. "GIF", "MOV". */
	public String[] getMovieTypes();

	/**
	 * Writes the animation to dest.
	 * @param preset a named set of settings ("podcast", "web", "presentation", "fullQuality",
	 * "factory"), or null for the settings kept in prefs
	 * @return the file written
	 */
	public File exportMovie(Animation animation, String preset, FeedbackMonitor monitor, File dest, PreferenceManager prefs);

	/**
	 * Describes the settings used for the type: the video settings, the audio settings (both to be
	 * shown as text) and the size frames must have (a Dimension), or null if any size will do.
	 */
	public Object[] getMovieTypeDescription(String type, PreferenceManager prefs) throws Exception;

	/** Lets the user change the settings for the type; they are kept in prefs. */
	public void editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs);
}
