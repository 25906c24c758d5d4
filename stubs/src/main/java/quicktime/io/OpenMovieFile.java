package quicktime.io;

import quicktime.QTException;

/**
 * Stand-in for QuickTime for Java's quicktime.io.OpenMovieFile: a file opened for reading a movie
 * from it.
 */
public class OpenMovieFile {
	QTFile file;

	OpenMovieFile(QTFile file) {
		this.file = file;
	}

	/** Opens the file for reading; a missing or unreadable file gives fnfErr (-43). */
	public static OpenMovieFile asRead(QTFile f) throws QTException {
		if (f == null || !f.isFile() || !f.canRead())
			throw new QTException("Cannot open " + f + " for reading", -43);
		return new OpenMovieFile(f);
	}

	public QTFile getFile() {
		return file;
	}
}
