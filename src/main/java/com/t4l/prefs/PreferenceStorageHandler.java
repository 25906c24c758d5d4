package com.t4l.prefs;

import java.io.IOException;
import java.util.Properties;

/**
 * Where a PreferenceManager reads its values from and writes them back to.
 */
public interface PreferenceStorageHandler {

	/** Reads the stored values; never null. */
	public Properties load() throws IOException;

	/** Writes info back to the store. */
	public void save(Properties info) throws IOException;

	/**
	 * Whether the store can be read.
	 */
	public boolean canRead();

	/**
	 * PreferenceManager.canWrite asks this only when it has a handler.
	 */
	public boolean canWrite();
}
