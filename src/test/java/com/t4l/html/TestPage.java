/*
 * A page fixture for the publish tests. Its text, picture flag and extra resource are changed
 * between publishes to change its output.
 */
package com.t4l.html;

import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** A page to publish: some text, a picture and, optionally, an extra resource (one that fails, say). */
class TestPage implements HTMLExporter {
	/**
	 * Written through HTMLUtils.encode inside a paragraph.
	 */
	String text = "Hello";
	boolean picture = true;
	ResourceWriter extra;

	public String getName() {
		return "My Page";
	}

	public void exportHTML(BufferedWriter w, String offset, ResourceManager rm, StyleSheetManager style, Dimension d) throws IOException {
		w.write("<p>" + HTMLUtils.encode(text) + "</p>");
		if (picture) {
			// addUniqueResource returns the path the page must link to; the tests expect
			// "media/picture.png".
			String name = rm.addUniqueResource("picture.png", new EncodedResourceWriter() {
				public void encodeResource(OutputStream out) throws IOException {
					// A 4 by 3 image with one red pixel; the folder test checks the width of 4.
					BufferedImage bi = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
					bi.setRGB(1, 1, Color.red.getRGB());
					ImageIO.write(bi, "png", out);
				}

				// True here, while both resource writers below return false.
				public boolean isComparable() {
					return true;
				}
			});
			w.write("<img src=\"" + name + "\">");
		}
		// The returned path is not linked from the page; only the written file matters to the
		// tests.
		if (extra != null)
			rm.addUniqueResource("broken.png", extra);
	}

	/** A resource whose data cannot be read. */
	static ResourceWriter broken() {
		return new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				// Always fails, so the writer has an error to report.
				throw new IOException("missing data");
			}

			public boolean isComparable() {
				return false;
			}
		};
	}

	/** A resource of n bytes c. */
	static ResourceWriter filled(final int n, final char c) {
		return new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				// write(int) keeps the low byte of c, so exactly n bytes of that character are
				// written.
				for (int i = 0; i < n; i++)
					out.write(c);
			}

			public boolean isComparable() {
				return false;
			}
		};
	}
}
