package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * A ResourceManager that writes each resource to a temp file as soon as it
 * is added. getTable() maps the resource names to the URLs of those files, in
 * the form that XMLUtils.decode() reads resources from, so a value encoded
 * as XML with this manager can be decoded again later in this session. It is
 * serializable, so it can travel with the XML text it belongs to.
 */
public class TempFileResourceManager extends ResourceManager implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Resource name -> URL of its temp file. */
	Hashtable table = new Hashtable();

	File dir;

	public TempFileResourceManager() {
	}

	public Hashtable getTable() {
		return table;
	}

	protected void resourceAdded(String name, ResourceWriter writer) {
		if (writer == null)
			return;
		try {
			File f;
			if (writer instanceof EncodedResourceWriter && ((EncodedResourceWriter) writer).isCachingActive()) {
				f = ((EncodedResourceWriter) writer).getCachedFile();
			} else {
				if (dir == null) {
					dir = FileManager.createTempFile(null, "res", "dir", true);
					if (dir == null)
						throw new IOException("Unable to create a temp folder");
					dir.delete();
					dir.mkdirs();
				}
				f = new File(dir, name);
				FileOutputStream out = new FileOutputStream(f);
				try {
					writer.outputResource(out);
				} finally {
					out.close();
				}
			}
			table.put(name, f.toURI().toURL());
		} catch (IOException e) {
			throw new RuntimeException("Unable to write the resource \"" + name + "\": " + e.getMessage());
		}
	}
}
