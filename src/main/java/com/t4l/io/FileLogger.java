package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Writes lines of text to a log file, flushing each line. When the file grows
 * past its size limit it is renamed to "&lt;name&gt;.old" (replacing the
 * previous one) and a new file is begun.
 */
public class FileLogger {
	File file;
	long maxBytes;
	PrintStream out;

	/**
	 * @param file the log file
	 * @param append whether to add to the existing file rather than replace it
	 * @param maxMegabytes the size, in megabytes, at which the log starts over
	 */
	public FileLogger(File file, boolean append, int maxMegabytes) throws IOException {
		if (file == null)
			throw new IOException("No log file was given.");
		this.file = file;
		// The long cast keeps large limits from overflowing: 4096 MB is 2^32 bytes, which is more
		// than an int holds.
		this.maxBytes = ((long) maxMegabytes) * 1024 * 1024;
		out = new PrintStream(new FileOutputStream(file, append), true, "UTF-8");
	}

	public synchronized void println(String s) {
		out.println(s);
		// The size is checked only after each line is written, so the file may pass the limit by
		// one line.
		if (file.length() > maxBytes) {
			out.close();
			File old = new File(file.getParentFile(), file.getName() + ".old");
			// The previous .old file is removed first, since renameTo is not guaranteed to replace
			// an existing file.
			old.delete();
			file.renameTo(old);
			try {
				out = new PrintStream(new FileOutputStream(file), true, "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
