package com.t4l.io;

import com.t4l.UserFriendlyException;

/**
 * Thrown when a file (or other data) cannot be read because its type is not
 * supported or its contents are not understood. The message is written for
 * the user.
 */
public class UnsupportedFileException extends UserFriendlyException {
	public UnsupportedFileException(String message) {
		super(message);
	}

	/** @param fileName the name of the file that could not be read (the message names it) */
	public UnsupportedFileException(String message, String fileName) {
		super(message);
	}
}
