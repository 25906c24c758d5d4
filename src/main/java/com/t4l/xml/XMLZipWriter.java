package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Saves an XMLSerializable object as a document: a ZIP file whose first
 * entry, "document.xml", holds the XML (UTF-8) and whose other entries hold
 * the resources that the XML refers to by name. XMLZipReader reads it back.
 */
public class XMLZipWriter {
	/** The name of the entry that holds the XML text. */
	public static final String DOCUMENT_ENTRY = "document.xml";

	/** The file written. */
	public File file;

	XMLSerializable obj;
	boolean safeSave;
	FeedbackMonitor feedbackMonitor;

	public XMLZipWriter(File file, XMLSerializable obj) {
		this(file, obj, true);
	}

	/**
	 * @param safeSave if true the document is first written to a temp file
	 * beside the destination, which then replaces the destination, so a save
	 * that fails or is cancelled leaves an existing file as it was; if false
	 * the destination is written directly.
	 */
	public XMLZipWriter(File file, XMLSerializable obj, boolean safeSave) {
		this.file = file;
		this.obj = obj;
		this.safeSave = safeSave;
	}

	public void setFeedbackMonitor(FeedbackMonitor m) {
		feedbackMonitor = m;
	}

	/**
	 * Writes the document.
	 * @throws UserCancelledException if the feedback monitor was cancelled.
	 */
	public void run() throws IOException {
		ResourceManager rm = new ResourceManager() {
		};

		// The XML is written fully to memory before the target is opened, so a failure here never
		// touches the destination.
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(xml, false, "UTF-8");
		obj.outputXML(ps, "", rm);
		ps.flush();
		// PrintStream swallows its IOExceptions; checkError is the only way to see them.
		if (ps.checkError())
			throw new IOException("Unable to write the XML text of \"" + file.getName() + "\"");

		Hashtable table = rm.getResourceTable();
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(table.size() + 1);
			feedbackMonitor.setProgress(0);
		}

		File target = file;
		if (safeSave)
			target = File.createTempFile("save", ".tmp", file.getAbsoluteFile().getParentFile());

		boolean done = false;
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target));
		try {
			zos.putNextEntry(new ZipEntry(DOCUMENT_ENTRY));
			xml.writeTo(zos);
			zos.closeEntry();

			// writers may close the stream they are given
			OutputStream entryOut = new FilterOutputStream(zos) {
				// Passes the whole array through; FilterOutputStream would otherwise write it byte
				// by byte.
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				// Only flushes, so a writer closing its stream leaves the zip open for the entries
				// that follow.
				public void close() throws IOException {
					flush();
				}
			};
			int i = 0;
			for (Enumeration e = table.keys(); e.hasMoreElements();) {
				checkCancelled();
				String name = (String) e.nextElement();
				Object value = table.get(name);
				// Table values that are not ResourceWriters get no entry.
				if (!(value instanceof ResourceWriter))
					continue;
				int level = rm.getLevel(name);
				// A negative level means the default compression.
				zos.setLevel(level < 0 ? Deflater.DEFAULT_COMPRESSION : level);
				zos.putNextEntry(new ZipEntry(name));
				((ResourceWriter) value).outputResource(entryOut);
				zos.closeEntry();
				if (feedbackMonitor != null)
					feedbackMonitor.setProgress(++i);
			}
			// A cancel after the last resource still throws away the save.
			checkCancelled();
			zos.finish();
			done = true;
		} finally {
			zos.close();
			// On failure or cancel the temp file is removed, leaving the destination as it was.
			if (!done && target != file)
				target.delete();
		}

		if (target != file) {
			file.delete();
			if (!target.renameTo(file))
				throw new IOException("Unable to write \"" + file.getAbsolutePath() + "\"");
		}
	}

	private void checkCancelled() {
		if (feedbackMonitor != null && feedbackMonitor.isCancelled())
			throw new UserCancelledException();
	}
}
