/*
 * Represents one media episode inside a netcast channel. It keeps the episode's file, size, MIME
 * type and text fields as keyed values, draws its name and description in a styled text box that
 * takes its font and colour from the parent channel, and writes itself out as XML and HTML.
 * Setters raise the dirty flag, and setTextBox later rebuilds the text and refits the stored
 * height to it. Bounds live under BOUNDS_KEY and default to the channel's preferred episode size.
 * transform folds any size change into those bounds, and painting or styling the text needs
 * getParent to be a VisualNetcastChannel.
 */
package com.t4l.visual.netcast;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.math.Equations;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.BasicElement;
import com.t4l.util.RFCDateFormat;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;

public class VisualNetcastEpisode extends VisualMember implements Serializable {
	
	/**
	 * Key of the stored bounds shape; getBounds replaces a stored non-rectangle with its bounding
	 * rectangle and stores that back.
	 */
	static public final String BOUNDS_KEY = "bounds";
	
	/**
	 * Holds a File; outputXML clears it while the superclass writes keys and restores it
	 * afterwards.
	 */
	static public final String FILE_KEY = "file";
	static public final String ORIGINAL_FILE_NAME = "original.file.name";
	static public final String FILE_TYPE = "file.type";
	static public final String FILE_SIZE = "file.size";
	
	/**
	 * Transient, so it is absent after deserialization; assign, getBounds, exportHTML and
	 * setTextBox recreate it on demand.
	 */
	transient StyledTextBox textBox;
	
	/**
	 * True when the text or style must be rebuilt; setters and readObject set it, and only
	 * setTextBox clears it.
	 */
	transient boolean dirty = true;
	
	/**
	 * Created lazily with an identity transform and both flags true; used only to measure text
	 * height.
	 */
	transient FontRenderContext frc;
	
	
	private FontRenderContext getFRC() {
		
		if (frc == null)
			frc = new FontRenderContext(new AffineTransform(), true, true);
		return frc;
	}
	
	
	/**
	 * Left inset in pixels that getTextBounds applies, so the text is narrower than the bounds by
	 * this amount.
	 */
	private double padding_left = 8;
	
	
	/**
	 * Returns a new box each call with black 14pt Arial, all Boolean styles off, both alignments
	 * 0, and attributes over an empty range.
	 */
	private StyledTextBox getTextBox() {
		
		StyledTextBox textBox = new StyledTextBox();
		
		textBox.setAttributes(0, 0, null, Color.BLACK, "Arial", 14f, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, null, null, null, null);
		textBox.setVerticalAlignment(0f);
		textBox.setHorizontalAlignment(0f);
		
		return textBox;
	}
	
	
	public VisualNetcastEpisode() {
		
		assign(null);
	}
	
	
	/**
	 * The file must be non-null: its length is stored as a decimal string, its name seeds the
	 * name, original name and description, and its suffix picks FILE_TYPE.
	 */
	public VisualNetcastEpisode(File file) {
		
		setValue(FILE_KEY, file);
		
		setValue(FILE_SIZE, file.length() + "");
		
		setName(file.getName());
		setOriginalFileName(file.getName());
		setDescription(file.getName());
		setType(file);
		
		assign(null);
	}
	
	
	public VisualNetcastEpisode(VisualNetcastEpisode episode) {
		
		assign(episode);
	}
	
	
	/**
	 * Cancellation is checked before and after loading keys. When no file was loaded, a local file
	 * is recovered from a file: URL under "episode"; for example, file:/tmp/a.mp3 yields
	 * File("/tmp/a.mp3").
	 */
	public VisualNetcastEpisode(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		
		if (cancellable != null)
			if (cancellable.isCancelled())
				throw new UserCancelledException();
		
		assign(null);
		
		loadKeys(tag, resources);
		
		if (getValue(FILE_KEY) == null) {
			
			URL url = (URL) getValue("episode");
			if (url != null && url.toString().startsWith("file:")) {
				setValue(FILE_KEY, new File(url.getFile()));
			}
		}
		
		if (cancellable != null)
			if (cancellable.isCancelled())
				throw new UserCancelledException();
	}
	
	
    /**
     * Falls back to the current file's name when no original name was stored.
     */
    public String getOriginalFileName() {
    	
    	String name = (String) getValue(ORIGINAL_FILE_NAME);
    	if (name == null)
    		name = getFile().getName();
    	
    	return name;
    }
	
    
    public void setOriginalFileName(String name) {
    	
    	setValue(ORIGINAL_FILE_NAME, name);
    }
    
    
    /**
     * Embeds the media when the embed.media preference is set (default true) or when the episode
     * was embedded before. The file is added as a uniquely named resource and written as an
     * episode resource key. The file and episode keys are cleared so the superclass does not also
     * write them, and the episode_embedded flag keeps later saves embedding.
     */
    public void outputXML(PrintStream out, String offset, ResourceManager rm) {
    	
    	boolean embed = PreferenceManager.roaming.getBoolean("embed.media",true);
    	
    	File f = getFile();
    	if (embed || getValue("episode_embedded") != null) {
    		String resourceName = rm.addUniqueResource(f.getName(), new FileResourceWriter(f));
			out.println(offset + "<key>episode</key>\n" + offset + "<resource>" + resourceName + "</resource>");
			setValue(FILE_KEY, null);
			setValue("episode", null);
			setValue("episode_embedded", Boolean.TRUE);
    	}
    	
    	super.outputXML(out, offset, rm);
    	
    	// Puts the in-memory file reference back after the superclass has written the remaining
    	// keys.
    	setValue(FILE_KEY, f);
	}
    
    
	/**
	 * Returns null when the value is missing or not a File.
	 */
	public File getFile() {
		Object f = getValue(FILE_KEY);
		if (f instanceof File)
			return (File) f;
		
		return null;
	}
	
	
	public String getFileSize() {
		return (String) getValue(FILE_SIZE);
	}
	
	
	public String getFileType() {
		return (String) getValue(FILE_TYPE);
	}
	
	
	public VisualNetcastChannel getChannel() {
		
		return (VisualNetcastChannel) getParent();
	}
	
	
	/**
	 * Casts the parent, so it requires the episode to be attached to a channel.
	 */
	public VisualNetcast getNetcast() {
		
		return ((VisualNetcastChannel) getParent()).getNetcast();
	}
	
	
	/**
	 * Makes sure a text box exists; with a non-null argument it copies the member data through
	 * assignMember, while null only initialises.
	 */
	public void assign(Object obj) {
		
		if (textBox == null)
			textBox = getTextBox();
		
		if (obj != null) {
			
			assignMember((VisualMember) obj, true);
			
			if (!(obj instanceof VisualNetcastEpisode)) {
				throw new IllegalArgumentException("Was expecting a VisualNetcastEpisode, instead received a " + obj.getClass().getName());
			}
			
			VisualNetcastEpisode t = (VisualNetcastEpisode) obj;
		}
	}
	
	
	private Rectangle2D getBounds(boolean transform) {
		
		return getBounds(transform, false);
	}
	
	
	/**
	 * Reads the stored shape or clones the channel default, and optionally maps it through the
	 * member transform and takes the bounding box. The result is always a copy that callers may
	 * change freely.
	 */
	public Rectangle2D getBounds(boolean transform, boolean considerClipping) {
		
		Shape s = (Shape) getValue(BOUNDS_KEY);
		
		if (s == null) {
			s = (Rectangle2D) VisualNetcastChannel.PREFERRED_EPISODE_SIZE.clone();
		}
		
		if (!(s instanceof Rectangle2D)) {
			s = MiscAWT.getBounds(s, null, null);
			setBounds((Rectangle2D) s);
		}
		
		Rectangle2D r = (Rectangle2D) s;
		
		if (transform)
			r = getTransform().createTransformedShape(r).getBounds2D();
		
		r = (Rectangle2D) r.clone();
		
		return r;
	}
	
	
	/**
	 * Keeps x and y, takes the given width, and measures the height from the text box at the
	 * padded width of the rectangle before resizing. For example, a stored width of 300 and an
	 * argument of 200 measure the text at 292, then the 200-wide result is stored.
	 */
	public Rectangle2D getBounds(boolean transform, double width) {
		
		Shape s = (Shape) getValue(BOUNDS_KEY);
		
		if (s == null) {
			s = (Rectangle2D) VisualNetcastChannel.PREFERRED_EPISODE_SIZE.clone();
		}
		
		if (!(s instanceof Rectangle2D)) {
			s = MiscAWT.getBounds(s, null, null);
			setBounds((Rectangle2D) s);
		}
		
		Rectangle2D r = (Rectangle2D) s;
		
		if (transform)
			r = getTransform().createTransformedShape(r).getBounds2D();
		
		r = (Rectangle2D) r.clone();
		
		if (textBox == null)
			textBox = getTextBox();
		
		double h = textBox.getHeight(getFRC(), (float)getTextBounds(r).getWidth());
		
		r.setRect(r.getX(), r.getY(), width, h);
		
		setBounds(r);
		
		return r;
	}
	
	
	public Shape getMemberOutline(boolean includeStroke) {
		
		return getBounds(false);
	}
	
	
	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		
		if (dest == null)
			dest = new GeneralPath();
		else {
			// A reused path is emptied and switched to even-odd winding; a new path keeps
			// GeneralPath's default rule.
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		
		// The stored bounds are used directly here; when none are stored, getBounds supplies the default size.
		Shape s = (Shape)getValue(BOUNDS_KEY);
		if (s == null)
			s = getBounds(false);
		dest.append(s, true);	// do connect
		
		return dest;
	}
	
	
	/**
	 * Builds or restyles the text box, places it inside the padded bounds, then restyles again
	 * before drawing; a missing channel is rejected first.
	 */
	public void paintMember(Graphics2D g, boolean destOver) {
		
		VisualNetcastChannel channel = getChannel();
		if (channel == null) throw new IllegalArgumentException("Cannot paint an episode outside it's channel");
		
		if (textBox == null)
			setTextBox(null);
		
		Rectangle2D bounds = getBounds(false);
		Rectangle2D textBounds = getTextBounds(bounds);
		// The text box receives its own copy, so later edits to the local rectangle do not move
		// it.
		textBox.bounds = (Rectangle2D) textBounds.clone();
		setTextBox(null);
		
		try {
			textBox.draw(g, false, false);
		} catch (RuntimeException e) {
			throw e;
		}
	}
		
	
	/**
	 * Shifts right by the padding and narrows by the same amount; bounds (10,20,200,50) give
	 * (18,20,192,50).
	 */
	private Rectangle2D getTextBounds(Rectangle2D bounds) {
		
		Rectangle2D textBounds = new Rectangle2D.Double(
				bounds.getX() + padding_left,
				bounds.getY(),
				bounds.getWidth() - padding_left,
				bounds.getHeight());
		
		return textBounds;
	}
	
	
	/**
	 * Same layout as painting, but the stored "encodedName" value is passed as the link, so the
	 * exported text carries a hyperlink.
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d) throws IOException {
		
		if (textBox == null)
			textBox = getTextBox();
		
		Rectangle2D bounds = getBounds(false);
		Rectangle2D textBounds = getTextBounds(bounds);
		textBox.bounds = (Rectangle2D) textBounds.clone();
		setTextBox(getValue("encodedName"));
		textBox.exportHTML(writer, offset, style, rm);
	}
	
	
	
	/**
	 * Uses the channel's font family, size and fill, with black when the fill is null. When not
	 * dirty, the attributes at index 0 are compared with the channel's; any difference forces a
	 * rebuild. The link and link colour are compared only when link is non-null, so a null link
	 * never triggers a rebuild by itself.
	 */
	protected void setTextBox(Object link) {
		
		VisualNetcastChannel channel = getChannel();
		
		if (channel == null) throw new IllegalArgumentException("Cannot have an episode outside it's channel");
		
		String channelFont = channel.getFont().getFamily();
		
		Color channelFill = (Color) channel.getFill();
		if (channelFill == null)
			channelFill = Color.BLACK;
		
		float channelFontSize = channel.getFontSize();
		
		if (textBox == null) {
			textBox = getTextBox();
			dirty = true;
		}

		if (!dirty) {
			
			String tfont = (String) 	textBox.getAttributes(0).getAttribute(BasicElement.FontFamily);
			// -1 stands for a missing size, so it differs from any positive channel size and
			// forces a rebuild.
			float tfontsize = -1;
			if (textBox.getAttributes(0).getAttribute(BasicElement.FontSize) != null)
				tfontsize = (Float) textBox.getAttributes(0).getAttribute(BasicElement.FontSize);
			Color tcolor = (Color) 	textBox.getAttributes(0).getAttribute(BasicElement.Foreground);
			Object tlink = textBox.getAttributes(0).getAttribute(BasicElement.Hyperlink);
			Object tlinkcolor = textBox.getAttributes(0).getAttribute(BasicElement.HyperlinkForeground);
			
			
			if (!channelFont.equals(tfont))
				dirty = true;
			else if (channelFontSize != tfontsize)
				dirty = true;
			else if (!channelFill.equals(tcolor))
				dirty = true;
			else if (link != null && !link.equals(tlink))
				dirty = true;
			else if (link != null && !channelFill.equals(tlinkcolor))
				dirty = true;
		}
		
		
		if (dirty) {
			
			String name = getName();
			String desc = getDescription();
			// Joins name and description with a newline only when both exist: "Ep1" and "Intro"
			// give "Ep1\nIntro", and a name alone gives "Ep1".
			String t = "";
			if (name != null) {
				t+= name;
				if (desc != null) t+= "\n";
			}
			
			if (desc != null) t += desc;
			
			textBox.setText(t);
			
			
			// The whole text gets the channel style with the link, in the fill colour; the name
			// prefix is then restyled with the first Boolean flag set, which sets it apart from
			// the description.
			textBox.setAttributes(0, t.length(), null, channelFill, channelFont, channelFontSize, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, link, channelFill, Boolean.FALSE, null);
			
			if (name != null) {
				textBox.setAttributes(0, name.length(), null, channelFill, channelFont, channelFontSize, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, link, channelFill, Boolean.FALSE, null);
			}
			
			dirty = false;
			
			// The width is kept while the height is refit to the wrapped text at the padded width,
			// so the stored bounds follow the content.
			Rectangle2D b = getBounds(false);
			
			double w = b.getWidth();
			double h = textBox.getHeight(getFRC(), (float)getTextBounds(b).getWidth());
			
			b.setRect(b.getX(), b.getY(), w, h);
			
			setBounds(b);
		}
	}
	
    
    
    private BufferedImage getNetcastImage() {
    	
    	return null;
    }
    
    
    /**
     * Does nothing while locked; otherwise it moves a copy of the untransformed bounds and stores
     * it.
     */
    public void translateMember(double dx, double dy) {
    	
    	if (isLocked())
    		return;
    	
    	Rectangle2D r = getBounds(false);
    	r = (Rectangle2D) MiscAWT.translate(r, dx, dy);
    	
    	setBounds(r);
    }
    
    
    /**
     * Stores a clone, so a caller that later changes its rectangle does not change the stored
     * bounds.
     */
    public void setBounds(Rectangle2D newBounds) {
    	
    	if (isLocked())
    		return;
    	
		setValue(BOUNDS_KEY, newBounds.clone());
	}
    
    
    public synchronized void transform(AffineTransform t) {
		
    	/**
    	 * When the size changes, the bounds are resized to the transformed
    	 * width and height, and the transform is recomputed so that it maps
    	 * the new bounds onto the transformed corners.
    	 */
    	
    	Rectangle2D bounds = getBounds(false);
    	
		super.transform(t);
		
		// getMatrix fills the array in the order m00, m10, m01, m11, m02, m12.
		double[] d = new double[6];
		getTransform().getMatrix(d);
		double m00 = d[0]; 
		double m10 = d[1]; 
		double m01 = d[2]; 
		double m11 = d[3]; 
		double m02 = d[4]; 
		double m12 = d[5]; 
		
		
		// original x and y's
		double oldX1 = bounds.getX();
		double oldY1 = bounds.getY();
		double oldX2 = oldX1 + bounds.getWidth();
		double oldY2 = oldY1;
		double oldX3 = oldX1;
    	double oldY3 = oldY1 + bounds.getHeight();
		
		// derived by multiplying by the matrix
		double newX1 = oldX1*m00 + oldY1*m01 + m02;
		double newY1 = oldX1*m10 + oldY1*m11 + m12;
		double newX2 = oldX2*m00 + oldY2*m01 + m02;
		double newY2 = oldX2*m10 + oldY2*m11 + m12;
		double newX3 = oldX3*m00 + oldY3*m01 + m02;
		double newY3 = oldX3*m10 + oldY3*m11 + m12;


		// calc width and height by distance formula
		double newWidth = Math.sqrt(
				(newX1-newX2)*(newX1-newX2) + (newY1-newY2)*(newY1-newY2)
			);
		
		double newHeight = Math.sqrt(
				(newX1-newX3)*(newX1-newX3) + (newY1-newY3)*(newY1-newY3)
			);
		
		
		// Only a size change beyond 0.001 is folded into the bounds; a pure translation keeps the
		// transform produced by super.transform. For example, a 100x40 box at the origin scaled by
		// 2 maps to (0,0), (200,0), (0,80), so the bounds become (0,0,200,80) and the solved
		// transform is the identity.
		if (	Math.abs(bounds.getWidth() - newWidth) > 0.001 ||
				Math.abs(bounds.getHeight()- newHeight) > 0.001
			) {
			
			try {
				
				setBounds(new Rectangle2D.Double(newX1, newY1, newWidth, newHeight));
				
				bounds = getBounds(false);
				
				// original x and y's
				oldX1 = newX1;
				oldY1 = newY1;
				oldX2 = newX1 + bounds.getWidth();
				oldY2 = newY1;
				oldX3 = newX1;
		    	oldY3 = newY1 + bounds.getHeight();
		    	
		    	
		    	
		    	// Each row reads x*a + y*b + c = target for one corner, and the code takes the
		    	// solved unknowns from the last column; one system gives the x row and the next
		    	// gives the y row.
		    	double coeffs[][] = {
		    			{oldX1, oldY1, 1d, newX1},
		    			{oldX2, oldY2, 1d, newX2},
		    			{oldX3, oldY3, 1d, newX3}};
    			Equations.solve(coeffs, true);
       			m00 = coeffs[0][3];
    			m01 = coeffs[1][3];
    			m02 = coeffs[2][3];
    			
    			
    			coeffs = new double[][] {
		    			{oldX1, oldY1, 1d, newY1},
		    			{oldX2, oldY2, 1d, newY2},
		    			{oldX3, oldY3, 1d, newY3}};
    			Equations.solve(coeffs, true);
    			m10 = coeffs[0][3];
    			m11 = coeffs[1][3];
    			m12 = coeffs[2][3];
    			
    			// The AffineTransform constructor takes m00, m10, m01, m11, m02, m12, which
    			// matches the getMatrix order above.
    			AffineTransform t2 = new AffineTransform(m00, m10, m01, m11, m02, m12);
    			setTransform(t2);
				
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
    
    
	/**
	 * Copies through the copy constructor, which delegates to assign and assignMember.
	 */
	public Object clone() {
		return new VisualNetcastEpisode(this);
	}
	
	
	public String getXMLObjectType() {
		return "netcast_episode";
	}
	
	
	/**
	 * Flips are ignored for episodes.
	 */
	public void flipHorizontal(Rectangle2D r) {
		// does nothing
	}
	
	
	public void flipVertical(Rectangle2D r) {
		// does nothing
	}
    
    
    public String getNetcastLink() {
    	return (String) getValue(VisualNetcast.LINK);
    }
    
    
    /**
     * Setters that change displayed or styled data mark the text box dirty; setEmail does not.
     */
    public void setNetcastLink(String value) {
    	setValue(VisualNetcast.LINK, value);
    	dirty = true;
    }
    
    
    public String getDescription() {
    	return (String) getValue(VisualNetcast.DESCRIPTION);
    }
    
    
    public void setDescription(String value) {
    	setValue(VisualNetcast.DESCRIPTION, value);
    	dirty = true;
    }
    
    
    public String getCopyright() {
    	return (String) getValue(VisualNetcast.COPYRIGHT);
    }
    
    
    public void setCopyright(String value) {
    	setValue(VisualNetcast.COPYRIGHT, value);
    	dirty = true;
    }
    
    
    /**
     * When no date is stored, the result of RFCDateFormat.formatDate(null) is stored, so the first
     * read fixes the value.
     */
    public String getPubDate() {
    	
    	if (getValue(VisualNetcast.PUBDATE) == null)
    		setPubDate(RFCDateFormat.formatDate(null));
    	
    	return (String) getValue(VisualNetcast.PUBDATE);
    }
    
    
    public void setPubDate(String value) {
    	setValue(VisualNetcast.PUBDATE, value);
    	dirty = true;
    }
    
    
    public String getEmail() {
    	return (String) getValue(VisualNetcast.EMAIL);
    }
    
    
    public void setEmail(String value) {
    	setValue(VisualNetcast.EMAIL, value);
    }
    
    
    public String getAuthor() {
    	return (String) getValue(VisualNetcast.AUTHOR);
    }
    
    
    public void setAuthor(String value) {
    	setValue(VisualNetcast.AUTHOR, value);
    	dirty = true;
    }
    
    
    /**
     * Marks the text box dirty before delegating, whatever the superclass returns.
     */
    public boolean setName(String name) {
    	
    	dirty = true;
    	
    	return super.setName(name);
    }

	
	/**
	 * Only the superclass's data is written; transient fields are rebuilt lazily after reading.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		
		super.writeObjectData(out);
	}

	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		
		super.readObjectData(in);
		
		// ensure dirty
		dirty = true;
	}
	
	
	
	/**
	 * Matches the file suffix case-insensitively, so "Show.MP3" maps to audio/mpeg; an
	 * unrecognised suffix is logged to stderr and stored as "unknown".
	 */
	private void setType(File file) {
		String e = MiscIO.getSuffix(file);
		
		if (e.equalsIgnoreCase("mp3")) {
			setValue(FILE_TYPE, "audio/mpeg");
		} else if (e.equalsIgnoreCase("m4a")) {
			setValue(FILE_TYPE, "audio/x-m4a");
		} else if (e.equalsIgnoreCase("mp4")) {
			setValue(FILE_TYPE, "video/mp4");
		} else if (e.equalsIgnoreCase("m4v")) {
			setValue(FILE_TYPE, "video/x-m4v");
		} else if (e.equalsIgnoreCase("mov")) {
			setValue(FILE_TYPE, "video/quicktime");
		} else if (e.equalsIgnoreCase("pdf")) {
			setValue(FILE_TYPE, "application/pdf");
		} else {
			System.err.println("Unknown Netcast Episode Type: " + file.getName());
			setValue(FILE_TYPE, "unknown");
		}
	}
	
	
	
	/* episodes are never locked
	 */
	public void setLocked(boolean locked) {
		// The argument is discarded, and the superclass is always given false.
		super.setLocked(false);
	}
}
