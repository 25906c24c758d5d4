package com.t4l.error;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Wraps System.out and System.err once, flushing at every line, so the ErrorManager can tell that
 * the console streams are already its own.
 */
class ErrorFilter extends PrintStream {

	ErrorFilter(OutputStream out) {
		// true turns on autoflush, so each println reaches the stream at once.
		super(out, true);
	}
}
