package com.t4l.image.editors;

import com.t4l.image.ImageToolkit;

/**
 * The TIFF settings for the QuickTime TIFF writer: the same print size and resolution, kept under
 * the same "tiffimagetoolkit." preferences, as TiffImageToolkitEditor.
 */
public class QTTiffImageToolkitEditor extends TiffImageToolkitEditor {

	public QTTiffImageToolkitEditor(ImageToolkit toolkit) {
		super(toolkit);
	}

	public Object clone() throws CloneNotSupportedException {
		// Makes a fresh editor for the same toolkit; it does not copy this one's state.
		return new QTTiffImageToolkitEditor(toolkit);
	}
}
