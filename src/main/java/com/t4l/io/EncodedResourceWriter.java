package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A resource that is encoded on demand (for example an image written as a
 * PNG). When caching is active the encoded bytes are kept in a temp file,
 * so that comparing and writing the resource encode it only once; that file
 * is then passed to fileFinished().
 */
public abstract class EncodedResourceWriter implements ResourceWriter {
	private transient File cache;

	/** Encodes the resource into out. */
	public abstract void encodeResource(OutputStream out) throws IOException;

	public void outputResource(OutputStream out) throws IOException {
		// Without caching, the resource is encoded again on every write.
		if (!isCachingActive()) {
			encodeResource(out);
			return;
		}
		File f = getCachedFile();
		MiscIO.writeFileToOutputStream(f, out);
	}

	/**
	 * Encodes the resource into its cache file, if that has not happened yet,
	 * and returns that file.
	 */
	public synchronized File getCachedFile() throws IOException {
		// The cached file is reused only while it still exists. Once it is deleted, the next call
		// encodes again.
		if (cache != null && cache.exists())
			return cache;
		String name = ResourceManager.cleanName(getName());
		String suffix = getSuffix();
		// The suffix is added unless the name already ends with it, ignoring case. "logo" becomes
		// "logo.png", while "LOGO.PNG" stays as it is.
		if (suffix != null && suffix.length() > 0 && !name.toLowerCase().endsWith("." + suffix.toLowerCase()))
			name = name + "." + suffix;
		// The unique temp file is replaced by a folder of the same name. The cache file can then
		// keep the resource's own name without clashing.
		File dir = FileManager.createTempFile(null, "res", "dir", true);
		if (dir == null)
			throw new IOException("Unable to create a temp file for \"" + name + "\"");
		dir.delete();
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		try {
			encodeResource(out);
		} finally {
			// The file is closed even if encoding throws. The cache then stays unset, so the next
			// call encodes again.
			out.close();
		}
		// The cache is set before fileFinished is called, so that method sees it as finished.
		cache = f;
		fileFinished(f);
		return f;
	}

	/** Whether the encoded bytes are kept in a temp file; false by default. */
	public boolean isCachingActive() {
		return false;
	}

	/** The suffix (without the dot) of the encoded data, or null if unknown. */
	public String getSuffix() {
		return null;
	}

	/** A name for the resource, or null. */
	public String getName() {
		return null;
	}

	/** Called once the encoded resource has been written to file. */
	public void fileFinished(File file) {
	}

	public boolean isComparable() {
		return false;
	}
}
