package com.t4l.datatransfer;

import com.t4l.io.MimeTypes;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A transferable for a file: a file list (with this one file) and the
 * file's contents as an InputStream of its MIME type.
 */
public class FileTransferable implements Transferable, ClipboardOwner {
	File file;
	String mimeType;
	boolean deleteWhenFinished;
	DataFlavor listFlavor = DataFlavor.javaFileListFlavor;
	DataFlavor inputStreamFlavor;

	public FileTransferable(File file) {
		this(file, null, false);
	}

	/**
	 * @param mimeType the MIME type of the contents, or null to guess it from the name
	 * @param deleteWhenFinished whether the file is deleted when the clipboard loses it
	 */
	public FileTransferable(File file, String mimeType, boolean deleteWhenFinished) {
		this.file = file;
		this.mimeType = mimeType == null ? MimeTypes.getMimeType(file) : mimeType;
		this.deleteWhenFinished = deleteWhenFinished;
		// A directory gets no stream flavor, so only the file list is offered for it.
		if (!file.isDirectory()) {
			try {
				inputStreamFlavor = new DataFlavor(this.mimeType + "; class=java.io.InputStream");
			} catch (Exception e) {
				// If DataFlavor cannot parse the MIME type, the file list stays the only flavor.
				inputStreamFlavor = null;
			}
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		if (inputStreamFlavor == null)
			return new DataFlavor[] { listFlavor };
		return new DataFlavor[] { listFlavor, inputStreamFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return listFlavor.equals(flavor) || (inputStreamFlavor != null && inputStreamFlavor.equals(flavor));
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (listFlavor.equals(flavor)) {
			// The file list flavor carries a java.util.List, which Vector is.
			Vector v = new Vector();
			v.add(file);
			return v;
		}
		// Each call opens a new stream, and the receiver must close it.
		if (inputStreamFlavor != null && inputStreamFlavor.equals(flavor))
			return new FileInputStream(file);
		throw new UnsupportedFlavorException(flavor);
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// Runs when another owner takes the clipboard, and deletes the file only if that was asked
		// for at construction.
		if (deleteWhenFinished)
			file.delete();
	}
}
