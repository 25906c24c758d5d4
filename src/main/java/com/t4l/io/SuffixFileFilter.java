package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts files by their suffixes ("gif", "jpg"...), ignoring case. The
 * suffix "*" accepts every file. Folders are accepted, so that a file
 * chooser using the filter can browse them.
 */
public class SuffixFileFilter extends FileFilter implements FilenameFilter {
	String[] suffixes;
	String description;

	public SuffixFileFilter(String suffix) {
		this(new String[] { suffix });
	}

	public SuffixFileFilter(String[] suffixes) {
		this(suffixes, null);
	}

	/** @param description the text a file chooser shows for the filter, or null for a list of the suffixes */
	public SuffixFileFilter(String[] suffixes, String description) {
		this.suffixes = new String[suffixes.length];
		for (int i = 0; i < suffixes.length; i++) {
			String s = suffixes[i];
			if (s.startsWith("."))
				s = s.substring(1);
			this.suffixes[i] = s.toLowerCase();
		}
		this.description = description;
	}

	/** Whether files with the given suffix (without the dot) are accepted. */
	public boolean acceptsExtension(String suffix) {
		if (suffix == null)
			return false;
		if (suffix.startsWith("."))
			suffix = suffix.substring(1);
		suffix = suffix.toLowerCase();
		for (int i = 0; i < suffixes.length; i++) {
			if (suffixes[i].equals("*") || suffixes[i].equals(suffix))
				return true;
		}
		return false;
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		return acceptName(f.getName());
	}

	public boolean accept(File dir, String name) {
		if (dir != null && new File(dir, name).isDirectory())
			return true;
		return acceptName(name);
	}

	private boolean acceptName(String name) {
		int i = name.lastIndexOf('.');
		for (int a = 0; a < suffixes.length; a++) {
			if (suffixes[a].equals("*"))
				return true;
		}
		if (i == -1)
			return false;
		return acceptsExtension(name.substring(i + 1));
	}

	public String getDescription() {
		if (description != null)
			return description;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < suffixes.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append("*.").append(suffixes[i]);
		}
		return sb.toString();
	}

	/**
	 * The suffixes a filter accepts: those of a SuffixFileFilter, or of the
	 * SuffixFileFilters a combined filter is made of; none for other filters.
	 */
	public static String[] getSuffixes(Object filter) {
		Vector v = new Vector();
		addSuffixes(filter, v);
		return (String[]) v.toArray(new String[v.size()]);
	}

	private static void addSuffixes(Object filter, Vector v) {
		Object[] parts = null;
		if (filter instanceof SuffixFileFilter) {
			String[] s = ((SuffixFileFilter) filter).suffixes;
			for (int i = 0; i < s.length; i++)
				if (!v.contains(s[i]))
					v.add(s[i]);
		} else if (filter instanceof CombinedFileFilter) {
			parts = ((CombinedFileFilter) filter).array;
		} else if (filter instanceof CombinedFilenameFilter) {
			parts = ((CombinedFilenameFilter) filter).array;
		} else if (filter instanceof SimpleFileFilter) {
			addSuffixes(((SimpleFileFilter) filter).filter, v);
		}
		if (parts != null) {
			for (int i = 0; i < parts.length; i++)
				addSuffixes(parts[i], v);
		}
	}
}
