package com.t4l.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that counts the bytes read (and skipped) through it, so
 * that a reader can report its progress.
 */
public class MeasuredInputStream extends FilterInputStream {
	long read = 0;

	public MeasuredInputStream(InputStream in) {
		super(in);
	}

	/** The number of bytes read or skipped so far. */
	public long getBytesRead() {
		return read;
	}

	public int read() throws IOException {
		int i = super.read();
		if (i != -1)
			read++;
		return i;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int i = super.read(b, off, len);
		if (i > 0)
			read += i;
		return i;
	}

	public long skip(long n) throws IOException {
		long i = super.skip(n);
		if (i > 0)
			read += i;
		return i;
	}
}
