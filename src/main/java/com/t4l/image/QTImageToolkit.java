package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.image.editors.ImageToolkitEditor;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import quicktime.io.QTFile;

/**
 * Reads images where QuickTime is present; on this platform the decoding behind it is
 * javax.imageio's. It writes nothing (QTTiffImageToolkit writes TIFF through QuickTime).
 */
public class QTImageToolkit implements ImageToolkit {

	public static final String[] readable = new String[] { "tif", "tiff", "png", "jpg", "jpeg", "gif", "bmp" };

	/**
	 * The QuickTime file for a Java file; with create, an empty file is made first if none is
	 * there.
	 */
	public static QTFile getQTFile(File file, boolean create) throws IOException {
		if (create && !file.exists())
			file.createNewFile();
		return new QTFile(file);
	}

	public Image createImage(String filename, String expectedFileType) throws Exception {
		return createImage(new File(filename), expectedFileType);
	}

	public Image createImage(File f, String expectedFileType) throws Exception {
		return ImageIO.read(f);
	}

	public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception {
		if (length < 0)
			length = array.length - offset;
		return ImageIO.read(new ByteArrayInputStream(array, offset, length));
	}

	public Image createImage(byte[] array, String expectedFileType) throws Exception {
		return createImage(array, 0, array.length, expectedFileType);
	}

	public String[] getReadableFileTypes() {
		return readable;
	}

	public String[] getWriteableFileTypes() {
		return new String[0];
	}

	public boolean isEditable(String type) {
		return false;
	}

	public void editFileType(String type, String settings, JFrame host) {
	}

	public String writeImage(Paintable image, OutputStream out, String type, Object settings) {
		return "QTImageToolkit does not write images.";
	}

	public String writeImage(Paintable image, File file, String type, Object settings) {
		return "QTImageToolkit does not write images.";
	}

	public ImageToolkitEditor getEditor() {
		return null;
	}
}
