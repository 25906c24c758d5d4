package com.t4l.image;

import com.t4l.qt.MiscQT;

import java.io.File;
import java.io.IOException;

import quicktime.QTException;
import quicktime.io.QTFile;

/**
 * Reads images where QuickTime is present; on this platform the decoding behind it is
 * javax.imageio's. It offers no type to write (QTTiffImageToolkit writes TIFF through QuickTime).
 */
public class QTImageToolkit extends ImageUtilities.IOToolkit {

	public QTImageToolkit() {
		// Both spellings of the TIFF and JPEG suffixes are listed, so a file name in either form
		// counts as one of these types.
		super("QuickTime", new String[] { "tif", "tiff", "png", "jpg", "jpeg", "gif", "bmp" }, true);
	}

	/**
	 * The QuickTime file for a Java file; with create, an empty file is made first if none is
	 * there.
	 */
	public static QTFile getQTFile(File file, boolean create) throws QTException, IOException {
		// Only passes the call on; making the empty file is left to MiscQT.
		return MiscQT.getQTFile(file, create);
	}
}
