package com.t4l.io;

/**
 * A document that is saved to a file.
 */
public interface FileSaveable {
}
