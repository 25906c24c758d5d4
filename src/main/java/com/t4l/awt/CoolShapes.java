package com.t4l.awt;

import com.t4l.OSTricks;
import com.t4l.io.MiscIO;
import com.t4l.util.win32.registry.Registry;

import java.io.File;
import java.util.Vector;

/**
 * The "Cool Shapes" folder of ready-made shapes, and the list of shape files in it.
 */
public class CoolShapes {

	/** The list the application shares. */
	public static final CoolShapes global = new CoolShapes();

	Vector files = new Vector();

	/**
	 * The shapes folder, or null. On Windows the media folder named in the registry is tried
	 * first, then a search for a folder called "Cool Shapes".
	 */
	public static File findDefaultDirectory() {
		if (OSTricks.usingWindows) {
			// On Windows the registry's media folder wins, but only if it is a readable directory.
			File f = new File(Registry.getT4LMediaFolder() + File.separator + "Cool Shapes");
			if (f.exists() && f.canRead() && f.isDirectory())
				return f;
		}
		File folder = MiscIO.findFile("Cool Shapes", null);
		// The search result only has to exist to be used.
		if (folder != null && folder.exists())
			return folder;
		return null;
	}

	/** Lists the folder again, after a shape was saved into it. */
	public synchronized void updateFiles() {
		// Cleared first, so a missing or unreadable folder leaves the list empty rather than
		// stale.
		files.clear();
		File dir = findDefaultDirectory();
		if (dir == null)
			return;
		File[] list = dir.listFiles();
		// listFiles gives null when the path is not a directory or cannot be read.
		if (list == null)
			return;
		for (int i = 0; i < list.length; i++) {
			if (list[i].isFile() && !list[i].isHidden())
				files.add(list[i]);
		}
	}
}
