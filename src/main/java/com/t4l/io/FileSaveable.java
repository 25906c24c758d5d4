package com.t4l.io;

import java.io.File;

/**
 * A document that is saved to a file.
 */
public interface FileSaveable {
	/** Saves the document to its file; returns false if it was not saved. */
	public boolean save();

	/** The file the document was last saved to or opened from, or null. */
	public File getSavedFile();

	public void setSavedFile(File file);
}
