package com.t4l.html;

import com.t4l.io.ResourceManager;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * An object that can be published as (part of) a web page.
 */
public interface HTMLExporter {
	/** The name of the object; a page takes its file name and title from it. */
	public String getName();

	/**
	 * Writes the object as HTML.
	 * @param writer where the HTML goes
	 * @param offset the indentation put before each line
	 * @param rm the manager that stores the images and files the HTML refers to
	 * @param style the style sheet the page collects its styles in
	 * @param d the size the object is published at, or null for its own size
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d) throws IOException;
}
