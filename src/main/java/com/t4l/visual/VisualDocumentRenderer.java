package com.t4l.visual;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JFrame;

//--------------------------------------------------------------------------------
/**
 * This is an object that, given a Book_eXpress document, can render that document 
 * to a graphic.
 */
public class VisualDocumentRenderer
{
	/** The document that this will render to a graphic */
	VectorSelectableNode doc;
	
	/** The URL to the preview resource */
	URL											preview;

	//--------------------------------------------------------------------------------
	/**
	 * @see VisualDocumentRenderer(InputStream, boolean, FeedbackMonitor)
	 */
	public VisualDocumentRenderer(InputStream in, FeedbackMonitor pm) throws IOException {
		this(in, false, pm);
	}

	//--------------------------------------------------------------------------------
	/**
	 * Initializes the visual document renderer by reading up the document.
	 * @param in The raw data for the Book_eXpress document
	 * @param loadMultiplePages Whether the renderer should use all of the pages (as a chapter) or just
	 * the first one (false)
	 * @param pm A progress monitor
	 */
	public VisualDocumentRenderer(InputStream in, boolean loadMultiplePages, FeedbackMonitor pm) throws IOException {
		// Reads the whole package; the empty name array asks for no particular entries, and the
		// loaded resources end up in reader.resourceMap, which later steps use.
		XMLZipReader reader = new XMLZipReader(in, -1, null, new String[0], null);
		reader.read();
		XMLTag tag = reader.getMainTag();
		
		// If the tag has a "document" subtag, work from that subtag instead.
		if (tag.getTag("document") != null) {
			tag = tag.getTag("document");
		}
			
		// Unless the caller wants the whole chapter, this goes down through nested chapters via
		// their "child" tag until it reaches a non-chapter, so only the first page is rendered.
		// Every level must have a "type" tag.
		while (tag.getTag("type").getValue().equalsIgnoreCase("chapter")) {
			if (loadMultiplePages) {
				break;
			} 
			tag = tag.getTag("child");
		}

		// Try creating a visual component; if that fails, only chapters are accepted.
		VisualComponent [] c = VisualComponent.createVisualComponent(tag, reader.resourceMap, false, pm);

		// A null result means the tag is not a plain visual component. The only other type
		// accepted is a chapter, which is possible only when loadMultiplePages stopped the
		// descent.
		if (c == null) {
			// The other type that works here are chapters, but treat those specially
			// since we don't know how many pages we should be displaying for the user
			String s = tag.getTag("type").getValue();
			
			if (s.equals("chapter")) {
				doc = new VisualCanvasGroup(tag, reader.resourceMap, null, false, pm, null);
			} else {
				throw new IllegalArgumentException("Successfully parsed the file, but unrecognized component type \"" + s + "\".");
			}
		} else {
			doc = c[0];
		}
			
		// Takes the first resource whose key starts with "preview" in any case and whose value is
		// a URL. Hashtable order is undefined, so if several match, the one chosen is arbitrary.
		// If none match, preview stays null.
		for (Enumeration e = reader.resourceMap.keys(); e.hasMoreElements();  ) {
			String s = e.nextElement().toString();
			if (s.toLowerCase().startsWith("preview")) {
				if (reader.resourceMap.get(s) instanceof URL) {
					preview = (URL) reader.resourceMap.get(s);
					break;
				}
			}
	
		}
	}

	//--------------------------------------------------------------------------------
	/**
	 * Returns a non-resized thumbnail of the component based on the one (if any)
	 * that is included in the original Book_eXpress document.
	 * @return A thumbnail image, or null if none could be created
	 */
	public BufferedImage createThumbnail() {
		// preview may be null when the package has no preview resource.
		return ImageUtilities.createBufferedImage(preview);
	}

	//--------------------------------------------------------------------------------
	/**
	 * Returns the preferred size of this object
	 * @return The preferred size (look at children only, no groups)
	 */
	public Dimension getPreferredSize() {
		VisualComponent c = getVisualComponent();
		return new Dimension(c.getWidth(), c.getHeight());
	}
	
	//--------------------------------------------------------------------------------
	/**
	 * Returns the preferred size ot this component (2D version, and possibly more accurate)
	 * @return The preferred size 
	 */
	public Dimension2D getPreferredSize2D() {
		VisualComponent c = getVisualComponent();
		Rectangle2D r = c.getBounds();
		return new MeasuredDimension2D(r.getWidth(), r.getHeight());
	}
	
	//--------------------------------------------------------------------------------
	/** 
	 * Returns a JComponent that can be added into a Swing scene graph
	 * @param includeThumbnail Whether the thumbnail should be drawn at the upper-left 
	 * corner of the graphic
	 * @return A JComponent that doesn't resize but renders at its size
	 */
	public JComponent createJComponent(boolean includeThumbnail) {
		return new VisualJComponent(this, includeThumbnail);
	}

	//--------------------------------------------------------------------------------
	/**
	 * Creates a scaled, accurate image of the specified Book_eXpress document.
	 * @param width The width of the image
	 * @param height The height of the image
	 * @return An image of the document at the given size
	 */
	public BufferedImage createImage(int width, int height) {
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		Dimension preferredSize = getPreferredSize();
		// Stretches the document's preferred size to the requested size, with separate axis
		// scales. For example, asking for 200x50 from a 100x100 document gives scale factors of
		// 2.0 and 0.5.
		float widthRatio = (float) width / (float) preferredSize.width;
		float heightRatio = (float) height / (float) preferredSize.height;
		g.scale(widthRatio, heightRatio);
		paint(g);
		g.dispose();

		return bi;
	}

	//--------------------------------------------------------------------------------
	/**
	 * Paints the interior of the document in question. This would be the same as the bounds.
	 * @param g The Graphics2D object to paint with
	 */
	public void paint(Graphics2D g) {
		// This MUST uncache the document before painting or else
		// if this document is unstyled, it won't be updated correctly.
		doc.uncache();

		VisualComponent c = getVisualComponent();
		
		c.paint(g, true);

		// Paint calls generally do this, but in this case, we need to
		// recache this object again since we passed "true" above.
		doc.cache();
	}

	//--------------------------------------------------------------------------------
	public VisualComponent getVisualComponent() {
		// A chapter is represented by its first canvas only, so the size and painting of a
		// multi-page document come from page 0.
		if (doc instanceof VisualComponent) {
			return (VisualComponent) doc;
		} else if (doc instanceof VisualCanvasGroup) {
			return ((VisualCanvasGroup)doc).getCanvas(0);
		}
		
		throw new RuntimeException("Unrecognized document type: " + doc.getClass().getName()); //$NON-NLS-1$
	}
	
	public VectorSelectableNode getDocument() {
		return doc;
	}
	
	//--------------------------------------------------------------------------------
	/**
	 * Creates a VisualDocumentRenderer. (For testing only)
	 */
	public static void main(String [] args) {
		// This is a test method.
		JFrame frame = new JFrame ("Test"); //$NON-NLS-1$
		// A file chooser used only for manual testing; the frame closes the program when it is
		// closed.
		FileDialog fd = new FileDialog(frame);
		fd.show();
		String s = fd.getFile();
		File f = new File(fd.getDirectory() + s);

		VisualDocumentRenderer t = null;
		try {
			FileInputStream in = new FileInputStream(f);
			t = new VisualDocumentRenderer (in, null);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (t == null) {
			System.exit(1);
		}

		frame.getContentPane().add(t.createJComponent(true));
		frame.pack();
		frame.show();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});

	}

	//================================================================================
	/**
	 * This is a component that knows how to render Book_eXpress files.
	 */
	static class VisualJComponent extends JComponent  {
		/** The dimension you get after resizing this component */
		Dimension	preferredSize;

		/** Whether the thumbnail included in the document is drawn on top */
		boolean includeThumbnail;
		
		/** The renderer that is backing this JComponent */
		final VisualDocumentRenderer renderer;
	
		/**
		 * The preferred size is fixed at construction and later used as the base for scaling in
		 * paintComponent.
		 */
		public VisualJComponent(VisualDocumentRenderer renderer, boolean includeThumbnail) {
			this.renderer = renderer;
			this.includeThumbnail = true;
			this.includeThumbnail = includeThumbnail;
			preferredSize = renderer.getPreferredSize();
			setPreferredSize(preferredSize);
		}

		/**
		 * @see VisualJComponent(VisualDocumentRenderer, boolean)
		 */
		public VisualJComponent(VisualDocumentRenderer renderer) {
			this(renderer, false);
		}

		/**
		 * Paints the JComponent, resizing and drawing the document
		 */
		protected void paintComponent(Graphics g) {
			// Scales the document from its preferred size to the component's current size, so it
			// fills the component even when the aspect ratio differs.
			float widthRatio = (float) getWidth() / (float) preferredSize.width;
			float heightRatio = (float) getHeight() / (float) preferredSize.height;
	
			Graphics2D g2 = (Graphics2D) g;
	
			// Save this transform, we might need it later.
			AffineTransform oldTransform = g2.getTransform();
	
			// Scale the interior
			g2.scale(widthRatio, heightRatio);
			renderer.paint(g2);
	
			if (includeThumbnail) {
				// Paint the thumbnail at its normal size
				BufferedImage bi = renderer.createThumbnail();
				// Restores the unscaled transform so the thumbnail is drawn at its own pixel size
				// in the corner, whatever the document scale is.
				g2.setTransform(oldTransform);
				g.drawImage(bi, 0, 0, null);
	
				// Release the image's resources
				if (bi != null) {
					bi.flush();
				}
			}
		}
	}
}
