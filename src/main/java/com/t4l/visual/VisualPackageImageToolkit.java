package com.t4l.visual;

import com.t4l.Closet;
import com.t4l.Tech4Learning;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageToolkit;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JFrame;

//--------------------------------------------------------------------------------
/**
 * An Image toolkit for turning a Book_eXpress package into an image.
 */
public class VisualPackageImageToolkit implements ImageToolkit
{
	VectorSelectableNode documentRoot;
	
	//--------------------------------------------------------------------------------
	/**
	 * Returns true if this toolkit can handle the specified file type, false otherwise
	 */
	public static boolean accepts(File file) {
		// Decides by the graphic file filter on parent directory and name, without reading the
		// file.
		return Tech4Learning.getGraphicFileFilter().accept(file.getParentFile(), file.getName());
	}

	//--------------------------------------------------------------------------------
	/**
	 * @see ImageToolkit#createImage(String, String)
	 */
	public Image createImage(String filename, String expectedFileType) {
		File file = new File(filename);
		// An existing local path is tried first; anything else is treated as a URL string. If it
		// is neither, null is returned after a message is printed.
		if (file.exists()) {
			return createImage(file, expectedFileType);
		} else {
			try {
				URL url = new URL(filename);
				return getBufferedImage(url);
			} catch (MalformedURLException e) {
	
			} catch (IOException e) {
	
			}
		}
		System.err.println("Couldn't identify \"" + filename + "\" as a URL or a valid file."); //$NON-NLS-1$ //$NON-NLS-2$
		return null;
	}
	
	//================================================================================
	class URLKey
	{
		/** The string used for  hashing and returning values equal to this object */
		String data;

		//--------------------------------------------------------------------------------
		/**
		 * Initializes the URLKey
		 */
		public URLKey(URL url) {
			// Keys compare by the URL's string form, not URL.equals, which can resolve host names.
			// Two URLs are therefore equal only if they are spelled the same.
			data = url.toString();
		}
	
		//--------------------------------------------------------------------------------
		/**
		 * Returns true if the specified key equivalent to this one
		 */
		public boolean equals(Object obj) {
			if (obj instanceof URLKey) {
				return ((URLKey) obj).data.equals(data);
			} else
				return false;
		}

		//--------------------------------------------------------------------------------
		/** Returns the hashCode for this object */
		public int hashCode() {
			super.hashCode();
			return data.hashCode();
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * Returns a BufferedImage to the specified URL if its imageURL points to a resource
	 * that is a bufferedImage.
	 * @param url The URL to an image
	 * @return The image, or null if no image could be created
	 */
	public BufferedImage getBufferedImage(URL url) {
		URLKey key = new URLKey(url);
		// On a hit, the image is stored again under the same key before being returned.
		BufferedImage bi = (BufferedImage) Closet.get(key);
		if (bi != null) {
			Closet.put(key, bi);
			return bi;
		}

		InputStream in = null;
		try {
			in = url.openStream();
			bi = createBufferedImage(in, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
	
			}
		}
	
		// The result is cached even when it is null, so a failed load is stored under this key as
		// well.
		Closet.put(key, bi, 20000, true);
		return bi;
	}

	//--------------------------------------------------------------------------------
	/**
	 * @see ImageToolkit#createBufferedImage(InputStream, FeedbackMonitor)
	 */
	public BufferedImage createBufferedImage(InputStream in, FeedbackMonitor pm) {
		BufferedImage bi = null;

		try {
			// Wrapped so that mark() is supported on any stream that is passed in.
			if (!(in instanceof BufferedInputStream)) {
				in = new BufferedInputStream(in);
			}
			XMLTag tag = null;
			in.mark(1024);
			Hashtable resources = null;
			try {
				// Only the two preview image entries are named here. Any failure while reading as
				// a zip leaves tag null, and the plain XML parse is tried next. The reader closes
				// its stream, so it gets one that leaves in open for that parse.
				XMLZipReader reader = new XMLZipReader(new FilterInputStream(in) {
					public void close() {}
				}, -1, null, new String [] {
					"large_preview.png", "preview.png"
				}, null); //$NON-NLS-1$ //$NON-NLS-2$

				reader.read();
				tag = reader.getMainTag();
				resources = reader.resourceMap;
			} catch (Exception e) {
		
			}

			if (tag == null) {
				try {
					// Fallback for a document stored as bare XML rather than a zip package. In
					// that case resources stays null.
					in.reset();
					tag = new XMLParser(in).getTags();
				} catch (Exception e) {

				}
			}

			if (tag == null) {
				return null;
			} else {
				// The root must contain a "document" tag with a "type" child. Otherwise the
				// exception below is caught and null is returned.
				XMLTag document = tag.getTag("document"); //$NON-NLS-1$
				XMLTag type = document.getTag("type"); //$NON-NLS-1$

				// used for image creation
				documentRoot = null;

				// The type is matched case-insensitively. Canvases are checked before the general
				// member types.
				if (type.getValue().equalsIgnoreCase("chapter")) { //$NON-NLS-1$
					documentRoot = new VisualCanvasGroup(document, resources, null, false, pm, null);
				} else if (type.getValue().equalsIgnoreCase("canvas")) { //$NON-NLS-1$
					// Handle Canvas specially since a lot of our images are canvases and not
					// canvas groups.
					documentRoot = new VisualCanvas(document, resources, false, pm, null);
				} else if (VisualMember.supportsXMLType(type.getValue())) {
					documentRoot = VisualMember.createVisualMember(document, resources, pm);
				} else {
					throw new RuntimeException("Unsupported object of type: \"" + type.getValue() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				// The documentRoot may (often) be a canvasGroup, in which case we need to
				// move to the child canvas before continuing
				if (documentRoot instanceof VisualCanvasGroup) {
					// A chapter is rendered from its first canvas, matching what
					// VisualDocumentRenderer does.
					documentRoot = ((VisualCanvasGroup)documentRoot).getCanvas(0);
				}
				
				if (!(documentRoot instanceof Paintable)) {
					throw new RuntimeException("The document was not a paintable document type: " + documentRoot.getClass().getName()); //$NON-NLS-1$
				}

				Paintable p = (Paintable) documentRoot;
				// The image is sized from the paintable's integer width and height, one pixel per
				// unit, with no scaling.
				bi = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2 = bi.createGraphics();
				g2.setRenderingHints(VisualComponent.qualityHints);
				p.paint(g2, true);
				g2.dispose();
			}
		} catch (Exception e) {
			// Any parsing or painting error is reported here, and the method returns the image
			// variable, which may still be null.
			ErrorManager.println(e);
		}
		
		return bi;
	}

	//--------------------------------------------------------------------------------
	/**
	 * Returns the last document root used for image creation
	 * @return The last document root, or null if none
	 */
	public VectorSelectableNode getLastDocumentRoot() {
		return documentRoot;
	}
	
	//--------------------------------------------------------------------------------
	/** 
	 * @see ImageToolkit#createImage(File, String)
	 */
	public Image createImage(File f, String expectedFileType) {
		try {
			// Goes through the URL path so file loads share the same cache as URL loads.
			return getBufferedImage(f.toURI().toURL());
		} catch (Exception e) {
			return null;
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * @see ImageToolkit#createImage(byte[], int, int, String)
	 */
	public Image createImage(byte[] array, int offset, int length, String expectedFileType) {
		// A negative length means the whole array, counted from offset. ByteArrayInputStream
		// limits reads to the end of the array.
		if (length < 0) {
			length = array.length;
		}

		ByteArrayInputStream in = new ByteArrayInputStream(array, offset, length);
		BufferedImage bi = createBufferedImage(in, null);

		try {
			in.close();
		} catch (IOException e) {

		}

		return bi;
	}

	//--------------------------------------------------------------------------------
	/**
	 * Creates an image from the specified byte array
	 * @return An image from the data or null if none could be created.
	 */
	public Image createImage(byte[] array, String expectedFileType) {
		return createImage(array, 0, array.length, expectedFileType);
	}

	//--------------------------------------------------------------------------------
	/**
	 * @see ImageToolkit#getReadableFileTypes()
	 */
	public String[] getReadableFileTypes() {
		return Tech4Learning.GRAPHIC_SUFFIXES;
	}

	//--------------------------------------------------------------------------------
	/**
	 * @see ImageToolkit#getWriteableFileTypes()
	 */
	public String[] getWriteableFileTypes() {
		// An empty list means this toolkit writes no formats. The write methods below only return
		// a message.
		return new String[0];
	}

	//--------------------------------------------------------------------------------
	/**
	 * @see ImageToolkit#isEditable(String)
	 */
	public boolean isEditable(String string) {
		return false;
	}

	//--------------------------------------------------------------------------------
	/**
	 * @see ImageToolkit#editFileType(String, String, JFrame)
	 */
	public void editFileType(String string, String string1, JFrame jFrame) {

	}

	//--------------------------------------------------------------------------------
	/**
	 * Unsupported, use another toolkit
	 */
	public String writeImage(Paintable paintable, OutputStream out, String fileType, Object fileData) {
		return "This toolkit does not write images."; //$NON-NLS-1$
	}

	//--------------------------------------------------------------------------------
	/**
	 * Unsupported, use another toolkit
	 */
	public String writeImage(Paintable paintable, File out, String fileType, Object fileData) {
		return "This toolkit does not write images."; //$NON-NLS-1$
	}

	//--------------------------------------------------------------------------------
	/**
	 * @see ImageToolkit#getEditor()
	 */
	public ImageToolkitEditor getEditor() {
		return null;
	}
}
