package com.t4l.visual.netcast;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.math.Equations;
import com.t4l.util.RFCDateFormat;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;

public class VisualNetcastChannel extends VisualMember implements Serializable{
	public static final String BOUNDS_KEY = "bounds";
	/**
	 * Starting bounds for a new channel: the width of 200 becomes the episode width, and the
	 * height of 1 is only a placeholder until add grows it. Callers clone it because a Rectangle2D
	 * can be changed.
	 */
	public static final Rectangle2D PREFERRED_EPISODE_SIZE = new Rectangle2D.Double(0,0, 200, 1);
	/**
	 * Applied above and below each episode, so episodes sit 8 apart. add, paintMember and
	 * resizeToScrollingPane use the same 8 (4 + 4) when they total the heights.
	 */
	public static final double PREFERRED_PADDING=4;
	/**
	 * Transient, so it is null after deserialization; getNetcastImage rebuilds it from the cache
	 * file or the source value.
	 */
	transient BufferedImage netcastImage;

	public VisualNetcastChannel(VisualNetcast netcast){
		super();
		// Only the netcast's ID is kept, and getNetcast looks it up through the canvas. A null
		// netcast leaves the key unset, so getNetcast then returns null.
		if (netcast!=null)
			setValue("netcast", new Long(netcast.getID()));
		setBounds((Rectangle2D)PREFERRED_EPISODE_SIZE.clone());
		updateChildrenBounds();
	}

	public VisualNetcastChannel(VisualNetcastChannel s) {
		assign(s);
	}

	/**
	 * Keys are loaded first, then every tag named "child" (any case) becomes a member through the
	 * factory, and the members are added in one batch. Cancellation is checked before and after
	 * parsing and throws UserCancelledException.
	 */
	public VisualNetcastChannel(XMLTag tag, Hashtable resources,Cancellable cancel) {
		if (cancel != null&&cancel.isCancelled())
			throw new UserCancelledException();

		loadKeys(tag, resources);

		Vector children = new Vector();

		  for (int i = 0; i < tag.getTagCount(); i++){
			XMLTag child = tag.getTag(i);
			if (child.getName().toLowerCase().equals("child")){
				 // Nested members get no cancel handle, so they are only interrupted at this
				 // level's checks.
				 VisualMember vm = VisualMember.createVisualMember(child,resources,null);
				 children.add(vm);
			 }
		  }
		addAll(-1, children);

		if (cancel != null&&cancel.isCancelled())
			throw new UserCancelledException();

		for (int i = 0; i < getRealChildCount(); i++){
			if (getChildAt(i) instanceof VisualNetcastEpisode){
				VisualNetcastEpisode ep = (VisualNetcastEpisode)getChildAt(i);
			}
		}

		updateChildrenBounds();
	}

	/**
	 * assignMember runs before the type check. A non-channel VisualMember is therefore copied in
	 * part and then rejected with IllegalArgumentException, and a non-VisualMember fails at the
	 * cast.
	 */
	public void assign(Object an) {
		assignMember((VisualMember)an, true);
		if (an instanceof VisualNetcastChannel) {
			VisualNetcastChannel st = (VisualNetcastChannel)an;
			updateChildrenBounds();
		} else
			throw new IllegalArgumentException(
				"Was expecting a VisualNetcast, instead " + "received a " + an.getClass().getName());
	}

	private Rectangle2D getBounds(boolean transform){
		return getBounds(transform,false);
	}

	/**
	 * A stored shape that is not a Rectangle2D is replaced by its bounding box and written back,
	 * so later calls take the quick path. With transform set, the box of the transformed rectangle
	 * is returned. The result is always a clone, so add and resizeToScrollingPane can change it
	 * before passing it to setBounds. considerClipping is not read.
	 */
	public Rectangle2D getBounds(boolean transform, boolean considerClipping){
		Shape s = (Shape)getValue(BOUNDS_KEY);

		if (!(s instanceof Rectangle2D)){
			s = MiscAWT.getBounds(s,null,null);
			setValue(BOUNDS_KEY, s);
		}

		Rectangle2D r = (Rectangle2D)s;
		if (transform)
			r = getTransform().createTransformedShape(r).getBounds2D();
		return (Rectangle2D)r.clone();
	}

	public Shape getMemberOutline(boolean includeStroke){
		return getBounds(false);
	}

	/**
	 * Reuses dest when one is given, and only a reused path is switched to even-odd winding.
	 * includeStroke is not read.
	 */
	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest){
		Shape s;

		if (dest == null)
			dest = new GeneralPath();
		else{
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}

		s = (Shape)getValue(BOUNDS_KEY);
		dest.append(s,true);
		return dest;
	}

	//--------------- VisualMember implementation -------------------
	protected void updateChildrenBounds(){
		// Works in local coordinates from the channel's top edge. Example: with top y=0 and
		// episodes 20 and 30 high, the first sits at y=4 and the second at 4+4+20+4=32, and the
		// stack ends at 66. Every child is cast to VisualNetcastEpisode, which add enforces.
		Rectangle2D r = getBounds(false);
		float w = (float)r.getWidth();

		float y = (float)r.getY();
		for (int i = 0; i < getChildCount(); i++){
			y+=PREFERRED_PADDING;
			VisualNetcastEpisode e = (VisualNetcastEpisode)getChildAt(i);
			// The episode's text box is reset to null before the episode measures itself at width
			// w.
			e.setTextBox(null);
			Rectangle2D r2 = e.getBounds(false, w);
			// Only the origin changes; the episode keeps the width and height it measured for
			// itself.
			r2.setFrame(r.getX(),y,r2.getWidth(),r2.getHeight());
			e.setBounds(r2);
			y+=PREFERRED_PADDING;
			y+=(float)r2.getHeight();
		}
	}

	//--------------- VisualMember implementation -------------------
	public void paintMember(Graphics2D g, boolean destOver){
		// Paints in local, untransformed coordinates; the caller applies the member transform.
		Rectangle2D bounds = getBounds(false);

		if (isBackgroundFillActive()){
			Paint fill = getBackgroundFill();
			if (fill != null) {
				g.setPaint(fill);
				// The fill extends 2 pixels past each side, with coordinates cut to int.
				g.fillRect((int)bounds.getX()-2,(int)bounds.getY()-2,(int)bounds.getWidth()+4,(int)bounds.getHeight()+4);
			}
		}

		g.setColor(Color.black);
		g.setStroke(new BasicStroke(1.0f));

		double y;

		y = bounds.getY();


		// The selection outline is drawn before the episode when destOver is false and after it
		// when destOver is true, so in both compositing modes it ends up on top of the episode.
		for (int i = 0; i < getRealChildCount(); i++){
			if (getChildAt(i) instanceof VisualNetcastEpisode){
				VisualNetcastEpisode ep= (VisualNetcastEpisode)getChildAt(i);

				Rectangle2D r = ep.getBounds(false,false);

				if (ep.isSelected()&&!destOver){
					g.setColor(new Color(0,0,255,100));
					g.setStroke(new BasicStroke(3.0f));
					g.draw(r);
				}
				ep.paintMember(g, destOver);
				if (ep.isSelected()&&destOver){
					g.setColor(new Color(0,0,255,100));
					g.setStroke(new BasicStroke(3.0f));
					g.draw(r);
				}

				// Every episode except the first gets a separator 2 pixels in from the channel
				// sides. y moves by height+8, so with a first episode 20 high at y=4, the line
				// falls at 28, halfway between that episode's bottom (24) and the next top (32).
				if (i!=0){
					g.setColor(Color.black);
					g.setStroke(new BasicStroke(1.0f));
					g.drawLine((int)bounds.getX()+2,(int)y,(int)bounds.getMaxX()-2,(int)y);

				}

				y+=r.getHeight()+8;
			}
		}
	}

	/**
	 * Returns the preferred size constant, not the channel's current bounds.
	 */
	public Rectangle2D getEpisodeBounds(){
		return (Rectangle2D)PREFERRED_EPISODE_SIZE.clone();
	}

	/**
	 * Returns the first selected episode in child order, or null if none is selected.
	 */
	public VisualNetcastEpisode getSelectedEpisode(){
		for (int i = 0; i < getChildCount(); i++){
			VisualNetcastEpisode ep = (VisualNetcastEpisode)getChildAt(i);
			if (ep.isSelected())
				return ep;
		}

		return null;
	}

	/**
	 * Rejects any node that is not an episode with IllegalArgumentException. It then re-measures
	 * every episode at the current width and sets the channel height to the sum of (height+8).
	 * Episodes 20 and 30 high give 66, which matches updateChildrenBounds. The x, y and width stay
	 * the same, and with no episodes the height is left alone.
	 */
	public void add(MutableTreeNode node) {
		if (!(node instanceof VisualNetcastEpisode))
			throw new IllegalArgumentException("Childrend nodes must be a VisualNetcastEpisode: "+node.getClass());

		super.add(node);

		if (node instanceof VisualNetcastEpisode){
			VisualNetcastEpisode e = (VisualNetcastEpisode)node;
			e.setBounds(e.getBounds(false,getWidth(false)));
		}

		//Resize netcast block
		double prefHeight=0;
		double prefWidth=getWidth(false);

		for (int i = 0; i < getRealChildCount(); i++){
			if (getChildAt(i) instanceof VisualNetcastEpisode){
				VisualNetcastEpisode e = (VisualNetcastEpisode)getChildAt(i);
				e.setBounds(e.getBounds(false,prefWidth));
				prefHeight+=e.getHeight()+8;
			}
		}

		//resize height
		if (prefHeight>0){
			Rectangle2D bounds = getBounds(false);
			bounds.setRect(bounds.getX(),bounds.getY(),bounds.getWidth(),prefHeight);
			setBounds(bounds);
		}
	}

    /**
     * Left empty because paintMember already paints the episodes.
     */
    protected void paintMemberChildren(Graphics g, boolean previewMode){
    }

	//--------------- Movement/Transformation Actions -------------------
	public void translateMember(double dx, double dy){
		// Goes through transform so that bounds and transform are brought back in line after the
		// move.
		transform(AffineTransform.getTranslateInstance(dx,dy));
	}

	public void setBounds(Rectangle2D newBounds){
		// A locked member ignores the call without error.
		if (isLocked())
			return;
		setValue(BOUNDS_KEY, newBounds);
	}

	public synchronized void transform(AffineTransform t) {
		// Local bounds before the change; the corners below are mapped through the transform that
		// results.
		Rectangle2D originalTransformedBounds = getBounds(false);

		//Apply the parent's transformation
		super.transform(t);

		// getMatrix fills {m00, m10, m01, m11, m02, m12}, so these names follow that order.
		double[] matrix = new double[6];
		getTransform().getMatrix(matrix);

		double scaleX = matrix[0];
		double rotateX = matrix[1];
		double rotateY = matrix[2];
		double scaleY = matrix[3];
		double translateX = matrix[4];
		double translateY = matrix[5];

		double x, y;

		//--- Calculate previous bounds corners
		x = originalTransformedBounds.getX();
		y = originalTransformedBounds.getY();

		double x1 = x,
			   y1 = y;
		double x2 = x+originalTransformedBounds.getWidth(),
			   y2 = y;
		double x3 = x,
			   y3 = y+originalTransformedBounds.getHeight();

		//--- Corners mapped through the current transform
		double x4 = x1 * scaleX + y1 * rotateY + translateX;
		double y4 = x1 * rotateX + y1 * scaleY + translateY;
		double x5 = x2 * scaleX + y2 * rotateY + translateX;
		double y5 = x2 * rotateX + y2 * scaleY + translateY;
		double x6 = x3 * scaleX + y3 * rotateY + translateX;
		double y6 = x3 * rotateX + y3 * scaleY + translateY;

		//--- Calculate New Width and Height based on scaling
		double newWidth = Math.sqrt( (x4-x5)*(x4-x5) + (y4-y5)*(y4-y5) );
		double newHeight = Math.sqrt( (x4-x6)*(x4-x6) + (y4-y6)*(y4-y6) );

		// Moves and rotations keep the edge lengths, so those leave the bounds and transform as
		// they are; only a size change goes past 0.001.
		if ((Math.abs(originalTransformedBounds.getWidth() - newWidth) > 0.001 ||
		    Math.abs(originalTransformedBounds.getHeight() - newHeight) > 0.001)){

			try{
				// Bounds are read back instead of using newWidth, because setBounds does nothing
				// on a locked member.
				setBounds(new Rectangle2D.Double(x4, y4, newWidth, newHeight));
				Rectangle2D newBounds = getBounds(false);

				x1 = x4;
				y1 = y4;
				x2 = x4+newBounds.getWidth();
				y2 = y4;
				x3 = x4;
				y3 = y4+newBounds.getHeight();

				// Each row says that the new corner (xi, yi), under unknowns a, b, c, must land on
				// the old mapped x. The solution is read from the last column. In the 2x example,
				// the corners (0,0), (400,0) and (0,200) map to themselves, giving 1, 0, 0, so the
				// scale moves into the bounds and the transform becomes identity.
				double[][] a = {
						{x1, y1, 1, x4},
						{x2, y2, 1, x5},
						{x3, y3, 1, x6}};
				Equations.solve(a, true);
				scaleX = a[0][3];
				rotateY = a[1][3];
				translateX = a[2][3];

				//--- LINE 2
				a = new double[][] {
						{x1, y1, 1, y4},
						{x2, y2, 1, y5},
						{x3, y3, 1, y6}};
				Equations.solve(a, true);
				rotateX = a[0][3];
				scaleY = a[1][3];
				translateY = a[2][3];

				// Rebuild the transform from the solved coefficients
				AffineTransform transform = new AffineTransform(scaleX, rotateX, rotateY, scaleY, translateX, translateY);
				setTransform(transform);
			}catch(RuntimeException e){
				// If solving fails, the bounds may already be replaced while the transform keeps
				// its scaled value.
				e.printStackTrace();
			}
		}

		// Lays the episodes out again at the new width.
		updateChildrenBounds();
	}

	public Object clone(){
		return new VisualNetcastChannel(this);
	}
	public String getXMLObjectType() { return "netcast_channel"; }
	public void flipHorizontal(Rectangle2D r) { }
	public void flipVertical(Rectangle2D r) { }

	public String getNetcastLink(){ return (String)getValue(VisualNetcast.LINK);	}
	public void setNetcastLink(String v){ setValue(VisualNetcast.LINK,v); }

	public String getDescription(){ return (String)getValue(VisualNetcast.DESCRIPTION);	}
	public void setDescription(String v){ setValue(VisualNetcast.DESCRIPTION,v); }

	public String getCopyright(){ return (String)getValue(VisualNetcast.COPYRIGHT);	}
	public void setCopyright(String v){ setValue(VisualNetcast.COPYRIGHT,v); }

	/**
	 * On the first read with no value, stores RFCDateFormat.formatDate(null), so later reads
	 * return that same string.
	 */
	public String getPubDate(){
		if (getValue(VisualNetcast.PUBDATE)==null){
			setPubDate(RFCDateFormat.formatDate(null));
		}
		return (String)getValue(VisualNetcast.PUBDATE);
	}
	public void setPubDate(String v){ setValue(VisualNetcast.PUBDATE,v); }

	public String getEmail(){ return (String)getValue(VisualNetcast.EMAIL);	}
	public void setEmail(String v){ setValue(VisualNetcast.EMAIL,v); }

	public String getAuthor(){ return (String)getValue(VisualNetcast.AUTHOR);	}
	public void setAuthor(String v){ setValue(VisualNetcast.AUTHOR,v); }

    /**
     * Loads the image first. If there is one, it is registered as a uniquely named resource and
     * its key/resource pair is written before the inherited keys.
     */
    public void outputXML(final PrintStream out, String offset, ResourceManager resourceManager){
		String resourceName = null;

		netcastImage = getNetcastImage();

		if (netcastImage != null)
		{
			// The export-time mode is captured because the encoder may run later. It switches to
			// that mode, writes the PNG, caches again if the member was cached, then restores the
			// earlier mode.
			final int mode = getMode();

			resourceName = resourceManager.addUniqueResource("netcastimage.png", new EncodedResourceWriter(){
					public boolean isCachingActive() { return true; }
					public String getName() { return VisualNetcastChannel.this.getName(); }
					public void encodeResource(OutputStream out) throws IOException {
						int oldMode = VisualNetcastChannel.this.getMode();
						VisualNetcastChannel.this.setMode(mode);
						boolean wasCached = VisualNetcastChannel.this.isCached();
						BufferedImage bufferedImage = VisualNetcastChannel.this.getNetcastImage();
						ImageUtilities.writeImage(bufferedImage, out, "png", null);
						if (wasCached)
							VisualNetcastChannel.this.cache();
						VisualNetcastChannel.this.setMode(oldMode);
						}
					public boolean isComparable() { return true; }});

			out.println(offset+"<key>"+VisualNetcast.IMAGE+"</key>\n"+offset+"<resource>"+resourceName+"</resource>");
		}
        super.outputXML(out,offset,resourceManager);
    }

    /**
     * Checks the in-memory image, then the cache file, then the IMAGE value as a path string, URL
     * or File. After loading from a source, it caches to a file under a transient key so later
     * loads skip the source. Errors are printed and whatever image exists is returned.
     */
    public BufferedImage getNetcastImage(){
		if (netcastImage==null){
			try{
				if (getValue(VisualNetcast.IMAGE+".cache")!=null)
					netcastImage = MiscAWT.uncache(netcastImage,(File)getValue(VisualNetcast.IMAGE+".cache"), null);
				else if (getValue(VisualNetcast.IMAGE)!=null){
					Object obj = getValue(VisualNetcast.IMAGE);

					if (obj instanceof String){
						netcastImage = ImageUtilities.createBufferedImage(new File(((String)obj)));
					}else if (obj instanceof URL){
						netcastImage = ImageUtilities.createBufferedImage(((URL)obj));
					}else if (obj instanceof File){
						netcastImage = ImageUtilities.createBufferedImage(((File)obj));
					}

					setTransientValue(VisualNetcast.IMAGE+".cache",MiscAWT.cache(netcastImage));
				}
			}catch(Exception ex){
			ex.printStackTrace();
		}
		}
		return netcastImage;
    }

    /**
     * Images wider or taller than 300 are scaled down to fit 300 by 300. The image is cached and
     * kept in memory, and IMAGE is cleared so getNetcastImage will not reload an older source. A
     * null image throws NullPointerException.
     */
    public void setNetcastImage(BufferedImage image){
	  if (image.getWidth()>300||image.getHeight()>300){
			image=ImageUtilities.createScaledImage(image, 300,300, true,false);
		}
		try{
			setTransientValue(VisualNetcast.IMAGE+".cache",MiscAWT.cache(image));
 			netcastImage = image;
			setValue(VisualNetcast.IMAGE,null);
		}catch(Exception ex){ex.printStackTrace();}
	}

    /**
     * Only the inherited member data is written; the transient image and font are rebuilt on
     * demand.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
		super.writeObjectData(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.readObjectData(in);
    }

	/**
	 * The channel takes the viewport's x, y and width, and its height becomes the sum of episode
	 * heights at that width, plus 8 each. With no episodes the bounds are left alone, and the
	 * final layout still runs.
	 */
	public void resizeToScrollingPane(Rectangle2D viewportBounds){
	//The logic for this one is different than the rest; we resize the parent as a whole.
			double x,y,width,prefHeight=0;
			x=viewportBounds.getX();
			y=viewportBounds.getY();
			width=viewportBounds.getWidth();

			for (int i = 0; i < getRealChildCount(); i++){
			if (getChildAt(i) instanceof VisualNetcastEpisode){
				VisualNetcastEpisode e = (VisualNetcastEpisode)getChildAt(i);
				e.setBounds(e.getBounds(false,width));
				prefHeight+=e.getHeight()+8;
			}
			}

			if (prefHeight>0){
			Rectangle2D bounds = getBounds(false);
			bounds.setRect(x,y,width,prefHeight);
			setBounds(bounds);
			}
			updateChildrenBounds();
	}

	//============ Colors and Fonts ================
	/** This is the Key that accesses the visual information from the
		XML data structure. This indicates the Format of the FILL data
		key.
	*/
	public static String FILL_KEY = "fill";
	/**
	 * Background colour read by getBackgroundFill.
	 */
	public static String BACKGROUND_FILL_KEY = "background.fill";
	/**
	 * Flag read by isBackgroundFillActive, which treats a missing value as false.
	 */
	public static String FILL_ACTIVE_KEY = "fill active";

	/** This is the Key that accesses the visual data information from
		the XML data structure. This indicates the Format of the Font.
		Fonts are defined by their associated Font Family.
	*/
	public static String FONT_FAMILY_KEY = "font family";
	public static String FONT_SIZE_KEY = "font size";

	/** This accesses the fill paint data from the current VisualMember's
		data structure. This accesses the FILL_KEY
		{@link #FILL_KEY} to gain access to the visual
		data associated with the object.
	 */
	public Paint getFill(){ return (Paint)getValue(FILL_KEY); }

	/** This sets the fill paint data of the current VisualMember's
	    data structure. It sets  the paint fill at the FILL_KEY
		{@link #FILL_KEY}. It sets the paint to which the
		shape is filled.
 	 *  @param v The paint will be used to set the fill when rendering the objects.
	 */
	public void setFill(Paint v){
		// A locked member keeps its fill without error.
		if (isLocked())
			return;
		setValue(FILL_KEY,v);
	}

	/**
	 * Reused while the family and size match the stored values, so each paint does not build a new
	 * Font.
	 */
	transient private Font cacheFont;

	/**
	 * Family defaults to "Arial" and size to 14. The style is always plain, which is why the bold,
	 * italic and underline setters do nothing.
	 */
	public java.awt.Font getFont(){
		String fontFamily = (String)getValue(FONT_FAMILY_KEY);
		if (fontFamily == null)
			fontFamily = "Arial";

		float size = getFontSize();

		if (cacheFont != null && cacheFont.getFamily().equals(fontFamily) && cacheFont.getSize2D()==size)
			return cacheFont;

		Font f = new Font(fontFamily, Font.PLAIN,14);
		cacheFont = f.deriveFont(size);
		return cacheFont;
	}

	/**
	 * Stores only the family; the size and style of v are not kept.
	 */
	public void setFont(java.awt.Font v){ setValue(FONT_FAMILY_KEY,v.getFamily()); }
	public void setFontName(String v){ setValue(FONT_FAMILY_KEY, v); }

	public void setFontSize(float v){ setValue(FONT_SIZE_KEY, new Float(v)); }
	public float getFontSize(){
		Number n = ((Number)getValue(FONT_SIZE_KEY));
		if (n == null)
			return 14;
		return n.floatValue();
	}
	public boolean isFontUnderline(){ return false; }
	public void setFontBold(boolean v){ }
	public void setFontItalic(boolean v){ }
	public void setFontUnderline(boolean v){ }

	public void setNetcast(VisualNetcast n){
		// A null netcast throws NullPointerException.
		setValue("netcast", new Long(n.getID()));
	}

	public VisualNetcast getNetcast(){
		Object o = getValue("netcast");
		if (o instanceof Long) {
			// The ID is resolved through the canvas, and the result is cast to VisualNetcast.
			VisualNetcast netcast = (VisualNetcast)getCanvas().getObjectID(((Long)o).longValue());
			return netcast;
		}
		return null;
	}

	public Color getBackgroundFill(){
		// Writes white as a default on the first read. A locked member skips that write and
		// returns null.
		if(getValue(BACKGROUND_FILL_KEY)==null){
			setBackgroundFill(Color.white);
		}

		return (Color)getValue(BACKGROUND_FILL_KEY);
	 }


	public boolean isBackgroundFillActive(){
		Boolean b = ((Boolean)getValue(FILL_ACTIVE_KEY));
		if (b==null)
			return false;
		return (b).booleanValue();
	}

	public void setBackgroundFill(Color v){
		if (isLocked())
			return;

		setValue(BACKGROUND_FILL_KEY,v);
	 }

	 public void setBackgroundFillActive(boolean a){
		if (isLocked())
			return;

		// Skips the write when the value is unchanged; a locked member ignores the call.
		if (a==isBackgroundFillActive())
			return;
		setValue(FILL_ACTIVE_KEY, new Boolean(a));
	 }
}
