package quicktime.qd;

/**
 * Stand-in for QuickTime for Java's quicktime.qd.QDRect: the integer size of a rectangle at 0,0.
 */
public class QDRect {
	int width, height;

	public QDRect(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
