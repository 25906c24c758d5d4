package quicktime.std;

import quicktime.QTException;

/**
 * Stand-in for QuickTime for Java's quicktime.std.StdQTException: an error from a standard
 * QuickTime call (movies, importers, exporters, the sequence grabber).
 */
public class StdQTException extends QTException {
	public StdQTException(String msg, int errorCode) {
		super(msg, errorCode);
	}
}
