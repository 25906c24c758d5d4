package quicktime.util;

/**
 * Stand-in for QuickTime for Java's quicktime.util.QTUtils.
 */
public class QTUtils {
	/** Frees memory no longer in use: here, the Java heap's garbage. */
	public static void reclaimMemory() {
		System.gc();
	}
}
