package quicktime.std.movies;

/**
 * Stand-in for QuickTime for Java's quicktime.std.movies.MovieController. Its callers only pass it
 * on; none of its members are called.
 */
public class MovieController {
}
