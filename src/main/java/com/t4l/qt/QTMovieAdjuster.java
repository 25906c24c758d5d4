package com.t4l.qt;

import java.util.List;

import javax.swing.JFrame;

import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;

/**
 * Changes a movie before each of its frames is grabbed, for movies whose picture depends on more
 * than the time (e.g. QuickTime VR panoramas).
 */
public interface QTMovieAdjuster {
	/** The times (in the time scale ts) at which frames should be grabbed from a movie of this duration. */
	public List getInterestingTimes(int ts, int duration);

	/** Sets the movie up for the frame at curTimeValue out of maxTimeValue. */
	public void adjustMovie(MovieController ctlr, Movie m, int curTimeValue, int maxTimeValue, int timeScale) throws Exception;

	/** Asks the user for this adjuster's settings. */
	public void doDialog(JFrame frame);

	/** The lowest alpha the grabbed frames can have; 255 for opaque frames. */
	public int getMinimumAlpha();
}
