package com.t4l.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for one file suffix; folders always pass so the user can browse.
 */
public class IBFileFilter extends FileFilter {
	String suffix;
	String description;

	public IBFileFilter(String suffix, String description) {
		this.suffix = suffix.toLowerCase();
		this.description = description;
	}

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		return f.getName().toLowerCase().endsWith("." + suffix);
	}

	public String getDescription() {
		return description + " (*." + suffix + ")";
	}
}
