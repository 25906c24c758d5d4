package quicktime;

/**
 * Stand-in for QuickTime for Java's quicktime.QTSession. There is no QuickTime here: the stand-in
 * classes hand their work on to the JDK (Java Sound for sound, ImageIO for pictures), so opening
 * a session only checks that Java Sound is there, and closing it has nothing to do.
 */
public class QTSession {
	public static synchronized void open() throws QTException {
		try {
			Class.forName("javax.sound.sampled.AudioSystem");
			Class.forName("javax.imageio.ImageIO");
		} catch (Throwable t) {
			throw new QTException("Java Sound or ImageIO is missing: " + t, -2093);
		}
	}

	public static void close() {
	}
}
