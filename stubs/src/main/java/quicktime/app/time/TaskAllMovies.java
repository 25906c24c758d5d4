package quicktime.app.time;

/**
 * Stand-in for QuickTime for Java's quicktime.app.time.TaskAllMovies. Real QuickTime needs a thread
 * that tasks its movies; the stand-in's movies play on Java Sound's own threads, so there is
 * nothing to start.
 */
public class TaskAllMovies {
	public static void addMovieAndStart() {
	}
}
