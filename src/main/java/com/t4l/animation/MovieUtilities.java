package com.t4l.animation;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

/**
 * Keeps the MovieToolkits that work here (DirectShow's, QuickTime's) and finds the one for a file
 * type.
 */
public class MovieUtilities {
	/**
	 * Tried in this order, so for a type both write, getWritingToolkit gives the first listed.
	 */
	static final String[] TOOLKIT_CLASSES = { "com.t4l.ds.DSMovieToolkit", "com.t4l.qt.QTMovieToolkit" };

	private static Vector toolkits;

	/** Builds each toolkit once; one that cannot be built here (its library missing) is left out. */
	public static synchronized void initialize() {
		// Runs once; later calls return at once even if no toolkit could be built.
		if (toolkits != null) return;
		toolkits = new Vector();
		for (int i = 0; i < TOOLKIT_CLASSES.length; i++) {
			try {
				// Throwable is caught because a missing native library shows up as an Error, not
				// an Exception.
				toolkits.add(Class.forName(TOOLKIT_CLASSES[i]).newInstance());
			} catch (Throwable t) {
				System.out.println("MovieUtilities: " + TOOLKIT_CLASSES[i] + " is not available: " + t);
			}
		}
	}

	static boolean lists(String[] types, String type) {
		if (types == null) return false;
		for (int i = 0; i < types.length; i++) {
			// Case is ignored: "MOV" matches a toolkit's "mov".
			if (types[i].equalsIgnoreCase(type)) return true;
		}
		return false;
	}

	/** The first toolkit that writes this type (a suffix such as "mov"), or null. */
	public static MovieToolkit getWritingToolkit(String type) {
		initialize();
		for (int i = 0; i < toolkits.size(); i++) {
			MovieToolkit tk = (MovieToolkit)toolkits.get(i);
			if (lists(tk.getWriteableFileTypes(), type)) return tk;
		}
		return null;
	}

	/** Whether movies of this type can be written. */
	public static boolean isAvailable(String type) {
		return getWritingToolkit(type) != null;
	}

	/** Accepts the movie files some toolkit reads. */
	public static FilenameFilter getFilenameFilter() {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Called here too, so the filter works before initialize has run anywhere else.
				initialize();
				// A name without a dot is taken whole, as lastIndexOf gives -1.
				String suffix = name.substring(name.lastIndexOf('.') + 1);
				for (int i = 0; i < toolkits.size(); i++) {
					if (lists(((MovieToolkit)toolkits.get(i)).getReadableFileTypes(), suffix)) return true;
				}
				return false;
			}
		};
	}
}
