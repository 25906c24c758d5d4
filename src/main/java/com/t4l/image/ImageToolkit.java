package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.image.editors.ImageToolkitEditor;

import java.awt.Image;
import java.io.File;
import java.io.OutputStream;

import javax.swing.JFrame;

/**
 * Reads and/or writes one family of image file types.
 * The write methods return null on success, or a message telling what went wrong.
 */
public interface ImageToolkit {

	/**
	 * The ImageIO toolkit ignores expectedFileType and lets ImageIO judge the data itself.
	 */
	public Image createImage(String filename, String expectedFileType) throws Exception;

	public Image createImage(File f, String expectedFileType) throws Exception;

	/**
	 * offset and length pick out the part of array that holds the encoded image.
	 */
	public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception;

	public Image createImage(byte[] array, String expectedFileType) throws Exception;

	/** The lower-case suffixes this toolkit can decode; may be empty. */
	public String[] getReadableFileTypes();

	/** The lower-case suffixes this toolkit can encode; may be empty. */
	public String[] getWriteableFileTypes();

	/** Can the arg type be edited by the action of editFileType? */
	public boolean isEditable(String type);

	public void editFileType(String type, String settings, JFrame host);

	/**
	 * ImageUtilities passes the type lower-cased and without a leading dot; null means success.
	 */
	public String writeImage(Paintable image, OutputStream out, String type, Object settings);

	public String writeImage(Paintable image, File file, String type, Object settings);

	/** The editor of this toolkit's settings, or null if it has none. */
	public ImageToolkitEditor getEditor();
}
