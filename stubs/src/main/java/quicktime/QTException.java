package quicktime;

/**
 * Stand-in for QuickTime for Java's quicktime.QTException (QuickTime for Java is not served
 * anywhere): a checked exception carrying a QuickTime error code.
 */
public class QTException extends Exception {
	int errorCode;

	public QTException(String msg) {
		this(msg, -1);
	}

	public QTException(String msg, int errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}

	/** The QuickTime error code, e.g. -9405 when no sound input device is there. */
	public int errorCode() {
		return errorCode;
	}
}
