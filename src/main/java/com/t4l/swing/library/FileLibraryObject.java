/*
 * Presents a filesystem file or directory as a library entry. Directories, except .app and .nib
 * bundles outside Windows, act as containers whose visible, readable, supported children become
 * new entries with this one as parent. Display names and weights come from an index.properties
 * file in the entry's parent directory, loaded lazily at most once and shared between formatText
 * and getWeight through the strings and stringsLoaded fields. Searches walk directories, match the
 * query against file names or index.properties terms, and either stream hits into a
 * SortedListModel through the panel or return them as an array.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.FileLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.ExternalResourceBundle;
import com.t4l.util.StringSearch;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class FileLibraryObject implements LibraryObject {
	File file;
	LibraryObject parent;
	Strings strings;
	BufferedImage thumbnail;
	LibraryPanel library;

	public FileLibraryObject(LibraryPanel library, File file) {
		this(library, file, null, null);
	}

	public FileLibraryObject(final LibraryPanel library, File file,
			Strings strings) {
		this(library, file, strings, null);
	}

	public FileLibraryObject(final LibraryPanel library, File file,
			Strings strings, LibraryObject parent) {
		this.file = file;
		this.strings = strings;
		this.library = library;
		this.parent = parent;
	}

	/**
	 * Two entries are equal only when they share the same panel instance and either both files are
	 * null or the files are equal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof FileLibraryObject)) return false;
		FileLibraryObject that = (FileLibraryObject) o;
		if (this.library != that.library) return false;
		if ((this.file == null && that.file == null)
				|| (this.file != null && this.file.equals(that.file))) return true;
		return false;
	}

	public boolean isContainer() {
		// Bundle directories count as leaves, so they are shown as single items and never opened.
		if (file.isDirectory() && !isBundle(file)) return true;
		return false;
	}

	public LibraryObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
		Vector children = new Vector();
		// listFiles returns null when the directory cannot be read, and an empty listing is used
		// then.
		File[] list = file.listFiles();
		if (list == null) list = new File[0];
		Vector ignorableNames = new Vector();
		for (int i = 0; i < list.length; i++) {
			// Cancelling mid-listing returns null and drops the collected children, but entries
			// already added to the model stay there.
			if (cancellable.isCancelled()) return null;
			File f = list[i];
			String name = f.getName();
			if (!f.isHidden() && !name.equals(FileLabel.INDEX_ICON)
					&& !isBundle(f) && f.canRead()
					&& (f.isDirectory() || ImageUtilities.accepts(f) || library
							.getSupportedFilenameFilter().accept(
									f.getParentFile(), f.getName()))) {
				LibraryObject lo = new FileLibraryObject(this.library, f, null,
						this);
				// With a model, hits go straight into it and are left out of the returned array,
				// which then holds only media-server children.
				if (lm != null && !cancellable.isCancelled())
					this.library.addToList(lm, lo, null);
				else
					children.add(lo);
				// Lower-cased names of the entries accepted here are passed to
				// MediaServer.listChildren as ignorableNames.
				ignorableNames.add(name.toLowerCase());
			}
		}
		if (cancellable.isCancelled()) return null;
		if (this.library.allowMediaServer()) {
			LibraryObject[] mlo = MediaServer.listChildren(this.library,
					file, this, lm, cancellable, ignorableNames);
			if (mlo != null) {
				for (int i = 0; i < mlo.length; i++) {
					children.add(mlo[i]);
				}
			}
		}
		return (LibraryObject[]) children
				.toArray(new LibraryObject[children.size()]);
	}

	private boolean isBundle(File f) {
		// On Windows nothing is a bundle, so folders ending in .app or .nib are browsable there.
		if (OSTricks.usingWindows) return false;
		if (f.getName().endsWith(".app") || f.getName().endsWith(".nib"))
			return true;
		return false;
	}

	/**
	 * Returns -1 for non-containers. Otherwise it counts with the listChildren filter, minus the
	 * readability test and without media-server entries.
	 */
	public int getChildCount() {
		if (!isContainer()) {
			return -1;
		}
		int children = 0;
		File[] list = file.listFiles();
		if (list == null) list = new File[0];
		for (int i = 0; i < list.length; i++) {
			File f = list[i];
			String name = f.getName();
			if (!f.isHidden()
					&& !name.equals(FileLabel.INDEX_ICON)
					&& ((f.isDirectory() && !isBundle(f))
							|| ImageUtilities.accepts(f) || library
							.getSupportedFilenameFilter().accept(
									f.getParentFile(), f.getName()))) {
				children++;
			}
		}
		return children;
	}

	public String getName() {
		return formatText(file.getName(), file.getAbsolutePath());
	}

	boolean stringsLoaded = false;

	/**
	 * Lookup order: the index.properties entry keyed by the full file name, then
	 * MiscIO.getLocalizedName, then the name without its suffix. When that stripped name is null
	 * or empty, def, the absolute path, is used.
	 */
	private String formatText(String name, String def) {
		if (strings == null && file != null && !stringsLoaded) {
			// The flag is set before the attempt, so a missing or unreadable properties file is
			// not retried on every call.
			stringsLoaded = true;
			File test = new File(file.getParentFile(), "index.properties");
			if (test.exists() && test.canRead()) {
				try {
					strings = Strings.getStrings(test);
				} catch (Exception e) {
					System.err.println("Unable to create Strings from " + test
							+ " for file " + file.getAbsolutePath());
					e.printStackTrace(System.err);
				}
			}
		}
		if (strings != null) {
			String localized = strings.get(name);
			if (localized != null) return localized;
		}
		String mtest = MiscIO.getLocalizedName(name);
		if (mtest != null) return mtest;
		String text = MiscIO.getFileNameWithoutSuffix(name);
		if (text == null || text.length() <= 0) text = def;
		return text;
	}

	public File getFile() {
		return file;
	}

	public Object getObject() {
		// Directories are wrapped so that code listing them through the returned File never sees
		// the index icon files.
		if (file != null && file.isDirectory() && !isBundle(file)) {
			return new TrimmedDirectory(this, file);
		}
		return file;
	}

	/**
	 * Addresses the same path as the wrapped directory, always reports itself as a directory, and
	 * filters index_icon.png and index_icon.hng, ignoring case, out of every listFiles variant.
	 */
	static class TrimmedDirectory extends File {
		File file;
		final FileLibraryObject owner;

		public TrimmedDirectory(FileLibraryObject object, File file) {
			super(file.getParentFile(), file.getName());
			owner = object;
			this.file = file;
		}

		public boolean isDirectory() {
			return true;
		}

		public File[] listFiles() {
			return trimFiles(file.listFiles());
		}

		public File[] listFiles(FileFilter filter) {
			return trimFiles(file.listFiles(filter));
		}

		public File[] listFiles(FilenameFilter filter) {
			return trimFiles(file.listFiles(filter));
		}

		public File[] trimFiles(File[] list) {
			Vector v = new Vector();
			for (int i = 0; i < list.length; i++) {
				File f = list[i];
				String name = f.getName();
				if (name.equalsIgnoreCase("index_icon.png")
						|| name.equalsIgnoreCase("index_icon.hng")) continue;
				v.add(f);
			}
			return (File[]) v.toArray(new File[v.size()]);
		}
	}

	public LibraryObject getParent() {
		if (parent != null) return parent;
		if (file == null) return null;
		// The parent is built lazily from the parent directory and cached. It gets no strings, so
		// its own names load from its parent's index.properties.
		parent = new FileLibraryObject(library, file.getParentFile());
		return parent;
	}

	public LibraryFileLabel getLibraryFileLabel() {
		return new FileLibraryFileLabel(this, this);
	}

	static class FileLibraryFileLabel extends LibraryFileLabel {
		final FileLibraryObject owner;

		public FileLibraryFileLabel(FileLibraryObject object, FileLibraryObject lo) {
			super(lo);
			owner = object;
			initialize(lo.getFile(), null);
		}

	}

	/**
	 * Holds the caller's Cancellable only while searchChildren runs, so the recursive
	 * weightedFileFind calls can check it without another parameter.
	 */
	Cancellable cancellable = null;

	public LibraryObject[] searchChildren(String query, SortedListModel lm,
			boolean recursive, Cancellable cancellable) {
		Vector children = new Vector();
		this.cancellable = cancellable;
		weightedFileFind(children, this.getFile(), query, lm, recursive,
				new Vector());
		this.cancellable = null;
		return (LibraryObject[]) children
				.toArray(new LibraryObject[children.size()]);
	}

	/**
	 * Tests base itself and each direct entry of base. fileList holds the absolute paths already
	 * reported and is shared across the whole recursion.
	 */
	protected void weightedFileFind(final Vector foundFiles, File base,
			String query, SortedListModel lm, boolean recursive,
			Vector fileList) {
		if (base == null) return;
		if (!base.exists()) return;
		if (query == null) return;
		if (foundFiles == null) return;
		if (cancellable != null && cancellable.isCancelled()) return;
		ResourceBundle res = null;
		Vector fv = new Vector();
		fv.add(base);
		// Base is part of fv, so a matching directory reports itself. The later f.equals(base)
		// test keeps it from recursing into itself.
		if (base.isDirectory() && !isBundle(base)) {
			try {
				fv.addAll(Arrays.asList(base.listFiles()));
			} catch (Throwable e) {
				// File.listFiles can return null
			}
			File rf = new File(base, "index.properties");
			if (rf.exists() && rf.canRead())
				res = ExternalResourceBundle
						.getBundle(rf, Strings.preferenceLocale);
		}
		for (int i = 0; i < fv.size(); i++) {
			File f = (File) fv.get(i);
			// A file is searched only if the panel's supported filter accepts it, it is not
			// hidden, does not start with a dot, and is readable.
			boolean shouldSearch = !fileList.contains(f.getAbsolutePath())
					&& library.getSupportedFilenameFilter().accept(
							f.getParentFile(), f.getName()) && !f.isHidden()
					&& !f.getName().startsWith(".") && f.canRead();
			if (shouldSearch) {
				String filename = f.getName();
				String name = MiscIO.getFileNameWithoutSuffix(filename);
				Vector searchWords = new Vector();
				boolean addedFilename = false;
				// When index.properties has an entry for this file name, the search words are only
				// the file name plus any terms from its .keys entry. The name-splitting below is
				// then skipped.
				if (res != null) {
					try {
						if (res.containsKey(filename)) {
							searchWords.add(filename);
							addedFilename = true;
						}
						// For example, "photo.png.keys=sunset, beach" adds "sunset" and "beach",
						// each trimmed.
						if (res.containsKey(filename + ".keys")) {
							String keys = res.getString(filename + ".keys");
							StringTokenizer st = new StringTokenizer(keys, ",");
							while (st.hasMoreTokens()) {
								searchWords.add(st.nextToken().trim());
							}
						}
					} catch (Throwable e) {
					}
				}
				// For example, if the stripped name is "red_car blue", the words are the full file
				// name, "red_car blue", "red_car", "blue", "red" and "car blue".
				if (!addedFilename) {
					searchWords.add(filename);
					searchWords.add(name);
					if (name.indexOf(" ") != -1) {
						StringTokenizer st = new StringTokenizer(name, " ");
						while (st.hasMoreTokens()) {
							searchWords.add(st.nextToken().trim());
						}
					}
					if (name.indexOf("_") != -1) {
						StringTokenizer st = new StringTokenizer(name, "_");
						while (st.hasMoreTokens()) {
							searchWords.add(st.nextToken().trim());
						}
					}
				}
				int weight = StringSearch
						.weightedSearch(query, searchWords, true);
				// A negative weight means no match. A non-negative weight is stored on the new
				// entry through setWeight, which also stops getWeight from replacing it.
				if (weight >= 0) {
					LibraryObject lo = new FileLibraryObject(library, f);
					lo.setWeight(weight);
					if (lm != null && library != null) {
						library.addToList(lm, lo, null);
					} else {
						foundFiles.add(lo);
					}
					// The path is recorded only on a match, so a matched file reached again later
					// is not reported twice.
					fileList.add(f.getAbsolutePath());
				}
				// Recursion enters only real subdirectories other than base and never bundles, and
				// only when recursive is true.
				if (!f.equals(base) && f.isDirectory() && !isBundle(f)
						&& recursive) {
					weightedFileFind(foundFiles, f, query, lm, recursive,
							fileList);
				}
			}
		}
	}

	/**
	 * Matches the query against raw file names. It also tests every non-empty value of each
	 * index.properties it meets and reports the file named by the value's key.
	 */
	protected void simpleFileFind(final Vector foundFiles, File base,
			String query, SortedListModel lm, boolean recursive, Vector fileList) {
		if (base == null) return;
		if (!base.exists()) return;
		if (query == null) return;
		if (foundFiles == null) return;
		if (cancellable != null && cancellable.isCancelled()) return;
		Vector fv = new Vector();
		fv.add(base);
		if (base.isDirectory() && !isBundle(base)) {
			fv.addAll(Arrays.asList(base.listFiles()));
		}
		for (int i = 0; i < fv.size(); i++) {
			File f = (File) fv.get(i);
			if (!fileList.contains(f.getAbsolutePath())) {
				boolean find = StringSearch.search(query, f.getName(), true);
				if (find) {
					LibraryObject lo = new FileLibraryObject(library, f);
					if (lm != null && library != null) {
						library.addToList(lm, lo, null);
					} else {
						foundFiles.add(lo);
					}
					fileList.add(f.getAbsolutePath());
				}
			}
			if (cancellable != null && cancellable.isCancelled()) return;
			if (f.getName().equals("index.properties")) {
				ResourceBundle res = ExternalResourceBundle.getBundle(f,
						Strings.preferenceLocale);
				Enumeration keys = res.getKeys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					String value = res.getString(key);
					if (value != null && value.length() > 0) {
						boolean find = StringSearch
								.search(query, value, ",", true);
						if (find) {
							// A hit on a key such as "photo.png.keys" is mapped to the file
							// "photo.png" by cutting the last five characters.
							if (key.indexOf(".keys") != -1) {
								key = key.substring(0, key.length() - 5);
							}
							File keyFile = new File(f.getParentFile(), key);
							if (!fileList.contains(keyFile.getAbsolutePath())) {
								LibraryObject lo = new FileLibraryObject(
										library, keyFile);
								if (lm != null && library != null) {
									library.addToList(lm, lo, null);
								} else {
									foundFiles.add(lo);
								}
								fileList.add(keyFile.getAbsolutePath());
							}
						}
					}
				}
			}
			if (!f.equals(base) && f.isDirectory() && !isBundle(f) && recursive) {
				simpleFileFind(foundFiles, f, query, lm, recursive, fileList);
			}
		}
	}

	/**
	 * The comparator is created on first request and then reused by this entry.
	 */
	public Comparator getPreferredComparator() {
		if (defaultComparator == null) defaultComparator = new LibraryFileLabelComparator();
		return defaultComparator;
	}

	public boolean isMissing() {
		return !file.exists();
	}

	Comparator defaultComparator;

	/**
	 * Until weightChecked is set, -1 means the weight has not been resolved yet.
	 */
	int weight = -1;
	boolean weightChecked = false;

	public int getWeight() {
		if (!weightChecked) {
			if (strings == null && file != null && !stringsLoaded) {
				stringsLoaded = true;
				File test = new File(file.getParentFile(), "index.properties");
				if (test.exists() && test.canRead()) {
					try {
						strings = Strings.getStrings(test);
					} catch (Exception e) {
						System.err
								.println("Unable to create Strings from "
										+ test + " for file "
										+ file.getAbsolutePath());
						e.printStackTrace(System.err);
					}
				}
			}
			if (strings != null) {
				String w = strings.get(file.getName() + ".weight");
				if (w != null) {
					int i = -1;
					try {
						i = Integer.parseInt(w);
					} catch (Exception e) {
					}
					setWeight(i);
				}
			}
		}
		return weight;
	}

	/**
	 * Marks the weight as resolved, so a weight set by a search is not overwritten from
	 * index.properties.
	 */
	public void setWeight(int weight) {
		this.weight = weight;
		this.weightChecked = true;
	}

}
