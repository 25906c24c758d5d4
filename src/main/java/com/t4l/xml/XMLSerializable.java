package com.t4l.xml;

import com.t4l.io.ResourceManager;

import java.io.PrintStream;

/**
 * An object that can write itself as XML. Data that does not belong in the
 * text (images, sounds...) is handed to the ResourceManager, and the XML
 * refers to it by the name the manager returns.
 */
public interface XMLSerializable {
	/**
	 * Writes this object as XML.
	 * @param out the stream to write to
	 * @param offset the indentation put before each line
	 * @param rm the manager that stores the resources this object refers to
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm);
}
