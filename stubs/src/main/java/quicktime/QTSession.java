package quicktime;

/**
 * Stand-in for QuickTime for Java's quicktime.QTSession. There is no QuickTime here: the stand-in
 * classes hand their work on to the JDK (Java Sound for sound, ImageIO for pictures), so opening
 * a session only checks that Java Sound is there. Open and close calls are counted like the real
 * session's.
 */
public class QTSession {
	private static int openCount = 0;

	public static synchronized void open() throws QTException {
		try {
			Class.forName("javax.sound.sampled.AudioSystem");
			Class.forName("javax.imageio.ImageIO");
		} catch (Throwable t) {
			throw new QTException("Java Sound or ImageIO is missing: " + t, -2093);
		}
		openCount++;
	}

	public static synchronized void close() {
		if (openCount > 0) openCount--;
	}

	public static synchronized boolean isInitialized() {
		return openCount > 0;
	}
}
