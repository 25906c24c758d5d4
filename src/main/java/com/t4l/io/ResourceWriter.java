package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes of one resource (an image, a sound, a script...) that a
 * document or a published site refers to by name. A ResourceManager keeps
 * these writers and calls them when the resources are actually stored.
 */
public interface ResourceWriter {

	/** Writes the whole resource to out. */
	public void outputResource(OutputStream out) throws IOException;

	/**
	 * Returns true if the bytes written are always the same, so that a
	 * ResourceManager may compare two resources by content and keep only one
	 * of two identical resources.
	 */
	public boolean isComparable();
}
