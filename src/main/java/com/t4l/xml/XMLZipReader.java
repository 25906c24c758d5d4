package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.io.FileLockedException;
import com.t4l.io.FileManager;
import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a document written by XMLZipWriter: the XML entry is parsed into a
 * tag tree (getMainTag()), and every other entry is copied to a temp folder
 * and listed in resourceMap, its entry name mapped to the URL of its copy.
 */
public class XMLZipReader {
	/** Entry names mapped to the URLs of the extracted resources. */
	public Hashtable resourceMap = new Hashtable();

	XMLTag mainTag;

	File file;
	URL url;
	InputStream in;
	long size;
	File dir;
	String[] skip;
	boolean checkLock;
	boolean deleteOnExit = true;
	FeedbackMonitor pm;

	/**
	 * @param in the document data
	 * @param size the number of bytes, for the progress, or -1 if unknown
	 * @param dir the folder to extract resources into, or null for a new temp folder
	 * @param skip entries whose names start with one of these (ignoring case) are not read
	 * @param pm a progress monitor, or null
	 */
	public XMLZipReader(InputStream in, long size, File dir, String[] skip, FeedbackMonitor pm) {
		this.in = in;
		this.size = size;
		this.dir = dir;
		this.skip = skip;
		this.pm = pm;
	}

	public XMLZipReader(URL url, long size, File dir, String[] skip, FeedbackMonitor pm) {
		this((InputStream) null, size, dir, skip, pm);
		this.url = url;
	}

	/**
	 * @param checkLock if true, read() throws a FileLockedException when
	 * another program (or another window) holds a lock on the file
	 * @param deleteOnExit whether the extracted resources are removed when the
	 * program exits
	 */
	public XMLZipReader(File file, File dir, boolean checkLock, String[] skip, boolean deleteOnExit, FeedbackMonitor pm) {
		this((InputStream) null, file.length(), dir, skip, pm);
		this.file = file;
		this.checkLock = checkLock;
		this.deleteOnExit = deleteOnExit;
	}

	public XMLZipReader(File file, File dir, String[] skip, boolean deleteOnExit, FeedbackMonitor pm) {
		this(file, dir, false, skip, deleteOnExit, pm);
	}

	/** The root of the parsed XML (its "document" tag holds the document); null before read(). */
	public XMLTag getMainTag() {
		return mainTag;
	}

	/** Reads the document. */
	public void read() throws IOException {
		// Only a file that can be written is checked for a lock; a read-only file is opened
		// without the check.
		if (file != null && checkLock && file.canWrite() && MiscIO.isFileLocked(file, false))
			throw new FileLockedException(file);

		// The given stream comes first, then the file, then the URL; each constructor sets just
		// one of them.
		InputStream raw = in;
		if (raw == null && file != null)
			raw = new FileInputStream(file);
		if (raw == null)
			raw = url.openStream();

		// Bytes are counted under the zip stream, so progress follows the compressed bytes used,
		// the same measure as size.
		MeasuredInputStream measured = new MeasuredInputStream(new BufferedInputStream(raw));
		// Progress runs from 0 to 1000, and only when size is known; with -1 or 0 the monitor is
		// left alone, which also avoids dividing by zero.
		if (pm != null && size > 0) {
			pm.setIndeterminate(false);
			pm.setMaximum(1000);
			pm.setProgress(0);
		}
		ZipInputStream zin = new ZipInputStream(measured);
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				if (pm != null && pm.isCancelled())
					throw new UserCancelledException();
				String name = entry.getName();
				if (!entry.isDirectory()) {
					// Only the first entry with this name (any case) is parsed; a later one with
					// the same name is treated as a resource.
					if (mainTag == null && name.equalsIgnoreCase(XMLZipWriter.DOCUMENT_ENTRY)) {
						mainTag = parse(zin);
					} else if (!isSkipped(name)) {
						resourceMap.put(name, extract(name, zin).toURI().toURL());
					}
				}
				zin.closeEntry();
				if (pm != null && size > 0)
					pm.setProgress((int) Math.min(1000, 1000 * measured.getBytesRead() / size));
			}
		} finally {
			zin.close();
		}
		// Resources have already been extracted by the time a missing XML entry is reported.
		if (mainTag == null)
			throw new IOException("The document has no XML entry.");
		if (pm != null) {
			// The monitor is then reset to count the parsed tags for the step that follows.
			pm.setMaximum(mainTag.getSize());
			pm.setProgress(0);
		}
	}

	private boolean isSkipped(String name) {
		for (int a = 0; a < skip.length; a++) {
			// A case-insensitive prefix match: "Thumb" skips "thumbnails/a.png".
			if (name.toLowerCase().startsWith(skip[a].toLowerCase()))
				return true;
		}
		return false;
	}

	/**
	 * The XML is always decoded as UTF-8, the encoding the writer uses, whatever the parser would
	 * otherwise choose.
	 */
	private static XMLTag parse(InputStream in) throws IOException {
		// the parser reads to the end, and must not close the zip stream
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int k;
		while ((k = in.read(b)) != -1)
			bytes.write(b, 0, k);
		XMLParser parser = new XMLParser(new ByteArrayInputStream(bytes.toByteArray())) {
			protected InputStreamReader getInputStreamReader(InputStream i) {
				return new InputStreamReader(i, Charset.forName("UTF-8"));
			}
		};
		return parser.getTags();
	}

	private File extract(String name, InputStream data) throws IOException {
		// The folder is only made once the first resource arrives. The temp file is deleted so
		// that mkdirs can make a folder at its path.
		if (dir == null) {
			dir = FileManager.createTempFile(null, "doc", "dir", deleteOnExit);
			if (dir == null)
				throw new IOException("Unable to create a temp folder for the resources.");
			dir.delete();
		}
		dir.mkdirs();
		File f = new File(dir, name);
		// Names that resolve outside the folder, such as "../x", are rejected. The added separator
		// stops a sibling like "docdir2" from passing as inside "docdir".
		if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
			throw new IOException("The entry \"" + name + "\" lies outside the resource folder.");
		// Names with folders, such as "images/a.png", need their parent folders made.
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try {
			byte[] b = new byte[8192];
			int k;
			while ((k = data.read(b)) != -1)
				out.write(b, 0, k);
		} finally {
			out.close();
		}
		if (deleteOnExit)
			f.deleteOnExit();
		return f;
	}
}
