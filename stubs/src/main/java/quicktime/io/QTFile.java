package quicktime.io;

import java.io.File;

/**
 * Stand-in for QuickTime for Java's quicktime.io.QTFile: like the real one, a java.io.File that
 * QuickTime calls accept.
 */
public class QTFile extends File {
	public QTFile(File f) {
		super(f.getAbsolutePath());
	}
}
