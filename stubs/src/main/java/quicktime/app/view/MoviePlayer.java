package quicktime.app.view;

import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;

/**
 * Stand-in for QuickTime for Java's quicktime.app.view.MoviePlayer: plays a Movie, with times in
 * the movie's time scale.
 */
public class MoviePlayer {
	Movie movie;

	public MoviePlayer(Movie m) {
		movie = m;
	}

	public Movie getMovie() {
		return movie;
	}

	public int getTime() throws StdQTException {
		return movie.getTime();
	}

	public void setTime(int time) throws StdQTException {
		movie.setTimeValue(time);
	}

	public void setRate(float rate) throws StdQTException {
		movie.setRate(rate);
	}

	public int getDuration() throws StdQTException {
		return movie.getDuration();
	}
}
