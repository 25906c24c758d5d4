package quicktime.std;

/**
 * Stand-in for QuickTime for Java's quicktime.std.StdQTConstants. Its callers only implement it;
 * they name none of its constants.
 */
public interface StdQTConstants {
}
