package com.t4l.visual;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Fillable;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.HasStroke;
import com.t4l.awt.HasTransparency;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.awt.SourceInComposite;
import com.t4l.awt.paintedstroke.PaintedStroke;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLExporter;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Links;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.GaussianBlur;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileLockedException;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.job.JobManager;
import com.t4l.job.RenderJob;
import com.t4l.mac.MacGraphics2D;
import com.t4l.raster.filters.BrightnessContrast;
import com.t4l.raster.filters.HSLAdjust;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MergeImage;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.raster.filters.Opacity;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.text.Paragraph;
import com.t4l.tree.SelectableObject;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.tree.TreeNode;

import org.apache.batik.ext.awt.image.codec.PNGEncodeParam;
import org.apache.batik.ext.awt.image.codec.PNGImageEncoder;

public abstract class VisualMember 
	extends VisualComponent 
	implements HasTransparency, HasDropShadow, HTMLExporter, Flippable
{
	/**
	* A shortcut to 'alpha', used to set the transparency of this member.
	* 'alpha' is a Number containing a float between zero and one.
	*/
	public static final String ALPHA_KEY = "alpha";	

    /** The defining transform for this member. */
	public static final String TRANSFORM_KEY = "transform";
	/**
	* A shortcut to 'visible', used to set the visibility of this member.
	* 'visible' is a Boolean.
	*/
    public static final String VISIBLE_KEY = "visible";

	/**
	* The XML key for the clipping shape to apply to this member.
	* The data held normally contains a java.awt.Shape.
	*/
	public static final String CLIPPING_SHAPE_VALUE = "clipping shape";
	/**
	* The border to draw on the edge of this object (optional)
	*/
	public static final String BORDER_KEY = "border";
	/**
	* A Boolean specifying if we should draw a border
	*/
	public static final String BORDER_ACTIVE_KEY = "border on";
	/**
	* The filters to (optionally) apply to this object.  If there isn't a filter
	* under this key, then no filter is applied.
	*/
	public static final String FILTER_KEY = "filter";
	/**
	* A boolean specifying if we should use the specified filter
	*/
	public static final String FILTER_ACTIVE_KEY = "filter active";
	/**
	* The key for the (cached) filtered version of this object.
	*/
	public static final String FILTER_CACHED_IMAGE = "filtercache";
	/**
	* If the filter data needs to be recalculated
	*/
	public static final String DIRTY_KEY = "dirty";
	/**
	* The mouse cursor we'd like to display when the user moves over this member
	*/
	public static final String CURSOR_KEY = "cursor";
	/**
	* A transient value, specifying which file to read the shadow data from
	*/
	protected static final String SHADOW_IMAGE_PATH = "shadow image path";

	private static Object cachingLock = new Object();
	
	/**
	* Ensure that everything can accept children by ignoring the rules that 
	* define which objects can accept children
	*/
	public static boolean ALWAYS_ACCEPT_CHILDREN = false;

	/**
	* Allows some minimal animations.
	*/
	public static boolean SUPPORT_ANIMATIONS = false;
	
	public static final String LIBRARY_MEMBER = "library member";
	public static final Hashtable DRAG_HASHTABLE = new Hashtable();

	public VisualMember(){
		super();

		setShadowColor(Color.black);
		// The constructor sets an explicit offset of 12.5. The getter's fallback of 25 only
		// applies when the value has been removed.
		setShadowOffset(12.5f);
	}

	public Object[] getLinks(Class c){
		Object t = getLink();
		if (t != null && (c == null || c.isInstance(t))) 
			return new Object[] {t};
		return new Object[0];
	}

	public boolean isShadowActive(){
		Boolean b = (Boolean)getValue("shadow on");
		if (b == null) return false;
		return b.booleanValue();
	}

	/**
	 * The value is only written on a real change. Turning the shadow off also frees the bitmap.
	 */
	public void setShadowActive(boolean b){
		if (b != isShadowActive()) setValue("shadow on", new Boolean(b));

		if (!b && cachedShadow != null){
			cachedShadow.flush(); cachedShadow = null;
		}
	}

	/**
	 * Older files store the rollover and pressed filter and alpha as flat keys. They are moved
	 * into the matching mode tables here, then cleared. The member is unlocked for this and
	 * restored afterwards, so locked members still load.
	 */
	public void loadKeys(XMLTag tag, Hashtable resources){
		super.loadKeys(tag, resources);

		//look for the drop shadow key
		String s2 = (String)getValue("shadow");
		if (s2 != null){
			File file = null;
			String path = null;
			Object obj = resources.get(s2);
			if (obj instanceof URL) file = new File(((URL)obj).getFile());
			else if (obj instanceof File) file = (File)obj;
			else if (obj instanceof String) path = (String)obj;

			if (file != null) path = file.getAbsolutePath();

			// The shadow resource may arrive as a URL, a File or a path String. Each is turned
			// into a path, so the saved shadow bitmap is reused instead of being recomputed.
			if (path != null) setTransientValue(SHADOW_IMAGE_PATH, path);
		}

		boolean wasLocked = isLocked();
		setLocked(false);

		//move the per-mode filter and alpha keys into their modes
		if (getValue("rolled_filter") != null){
			setMode(VisualMember.MOUSE_ROLLOVER);
			Object obj = getValue("rolled_filter");
			if (obj instanceof ImageFilter) setImageFilter(new ImageFilter[] {(ImageFilter)obj});
		}
		if (getValue("rolled_alpha") != null){
			setMode(VisualMember.MOUSE_ROLLOVER);
			Object obj = getValue("rolled_alpha");
			if (obj instanceof Number) setAlpha(((Number)obj).floatValue());
		}
		if (getValue("pressed_filter") != null){
			setMode(VisualMember.MOUSE_PRESSED);
			Object obj = getValue("pressed_filter");
			if (obj instanceof ImageFilter) setImageFilter(new ImageFilter[] {(ImageFilter)obj});
		}
		if (getValue("pressed_alpha") != null){
			setMode(VisualMember.MOUSE_PRESSED);
			Object obj = getValue("pressed_alpha");
			if (obj instanceof Number) setAlpha(((Number)obj).floatValue());
		}
		setTransientValue("rolled_filter", null);
		setTransientValue("pressed_filter", null);
		setTransientValue("rolled_alpha", null);
		setTransientValue("pressed_alpha", null);
		// The mode must end as MOUSE_NULL so that later base-level keys do not land in a mode
		// table.
		setMode(VisualMember.MOUSE_NULL);

		//it's possible that some other object might be linked to this object
		if (getValue("softlinks") != null){
			String s = (String)getValue("softlinks");
			long[] slinks = XMLUtils.parseLongArray(s);
			if (slinks.length > 0){
				for (int i=0; i < slinks.length; i++){
					softlinkIDs.add(new Long(slinks[i]));
				}
			}
			setValue("softlinks", null);
		}

		setLocked(wasLocked);
	}

	public abstract void assign(Object obj);
	
	/**
	 * This copies the component, the shadow bookkeeping, the clipping shape, and each mode's alpha
	 * and filter from c. Both members are put in MOUSE_NULL during the copy and restored
	 * afterwards.
	 */
	public void assignMember(VisualComponent c, boolean cloneChildren){
		if (!(c instanceof VisualMember))
			throw new IllegalArgumentException("The argument should be a VisualMember, instead it was a "+c.getClass().getName());

		assignComponent(c, cloneChildren);

		//keep the prior lock state
		boolean wasLocked = c.isLocked();
		setLocked(false);


		//The shadow doesn't need to be updated, if we hold the image path.
        VisualMember i = (VisualMember)c;
        // The shadow timestamps and file path are copied, so the copy reuses c's shadow bitmap
        // instead of rebuilding it.
        setTransientValue(LAST_SHADOW_VALIDATED, i.getTransientValue(LAST_SHADOW_VALIDATED));
        setTransientValue(LAST_SHADOW_INVALIDATED, i.getTransientValue(LAST_SHADOW_INVALIDATED));
        setTransientValue(SHADOW_IMAGE_PATH, i.getTransientValue(SHADOW_IMAGE_PATH));

		Shape oldClipping = ((VisualMember)c).getClipping();
		// The clipping shape is copied into a new path and stored without the transform, since it
		// is already in local coordinates.
		if (oldClipping != null) setClipping(new GeneralPath(oldClipping), false);

		setTransientValue(CACHE_FILTER_KEY, null);
		
		int mode = getMode();
		int vimode = i.getMode();
		
		// Both members must be in the same mode while copying, so that getAlpha and the filters
		// read and write the same mode's table.
		setMode(VisualMember.MOUSE_NULL);
		i.setMode(VisualMember.MOUSE_NULL);
		if (i.getRealImageFilter() != null){
			setAlpha(i.getAlpha());
			setImageFilter(i.copyImageFilter());
		}
		if (i.hasMode(VisualMember.MOUSE_ROLLOVER)){
			setMode(VisualMember.MOUSE_ROLLOVER);
			i.setMode(VisualMember.MOUSE_ROLLOVER);
			if (i.getRealImageFilter() != null){
				setAlpha(i.getAlpha());
				setImageFilter(i.copyImageFilter());
			}
		}
		if (i.hasMode(VisualMember.MOUSE_PRESSED)){
			setMode(VisualMember.MOUSE_PRESSED);
			i.setMode(VisualMember.MOUSE_PRESSED);
			if (i.getRealImageFilter() != null){
				setAlpha(i.getAlpha());
				setImageFilter(i.copyImageFilter());
			}
		}
		
		setMode(mode);
		i.setMode(vimode);

		//reset the prior lock state
		setLocked(wasLocked);
	}

	/**
	* Sets the opaque color of the drop shadow; any alpha component is dropped.
	*/
	public void setShadowColor(Color color){
		// The shadow color must be opaque, and any alpha is stripped here. Shadow transparency is
		// kept separately through setShadowAlpha.
		if (color.getAlpha() < 255){
			System.err.println("Illegal attempt to assign an alpha component to the color of the drop shadow.  Transparency may be assigned, but not through the setShadowColor() method.  See setShadowAlpha().");
			Thread.dumpStack();
			color = new Color(color.getRed(), color.getGreen(), color.getBlue());
		}
		if (!color.equals(getShadowColor())){
			if (setValue("shadow color", color)){

				//sends out a request to fix the shadow
				if (isShadowActive()){
					// Changing only the color does not rebuild the shadow. The existing bitmap, in
					// memory or on disk, is recolored in place.
					paintShadowColor();
				}
			}
		}
	}

	public boolean equals(Object obj){
		if (!(obj instanceof VisualMember)) return false;
		if (obj == this) return true;

		if (!super.equals(obj)) return false;

		return true;
	}


	private transient Color defaultShadowColor = new Color(50, 50, 50);

	/**
	 * A "shadow color" on the root overrides every member's own value. The same rule holds for
	 * alpha, blur, offset and angle below, so per-member settings only apply when the root sets
	 * nothing.
	 */
	public Color getShadowColor(){
		//look at the root to see if there is a color there
		//to be used as a default for all the drop shadows.
		TreeNode root = getRoot();
		if (root instanceof SelectableTreeNode){
			SelectableTreeNode s = (SelectableTreeNode)root;
			Color c = (Color)s.getValue("shadow color");
			if (c != null) return c;
		}

		Color c = (Color)getValue("shadow color");
		if (c == null) return defaultShadowColor;
		return c;
	}

	public void setShadowAlpha(float alpha){ 
		if (alpha < 0 || alpha > 1.0){
			throw new IllegalArgumentException("The alpha component of a drop shadow must be between zero and one.");
		}
		if (alpha != getShadowAlpha()){
			setValue("shadow alpha", new Float(alpha)); 
		}
	}
	public float getShadowAlpha(){
		//look at the root to see if there is a value there
		//to be used as a default for all the drop shadows.
		TreeNode root = getRoot();
		if (root instanceof SelectableTreeNode){
			SelectableTreeNode s = (SelectableTreeNode)root;
			Number f = (Number)s.getValue("shadow alpha");
			if (f != null) return f.floatValue();
		}

		Number f = (Number)getValue("shadow alpha");
		if (f == null) return 0.5f;
		return f.floatValue();
	}

	public void setShadowDiffusion(float diffusion){ 
		if (diffusion < 0){
			throw new IllegalArgumentException("The diffusion component of a drop shadow must not be less than zero.");
		}
		if (diffusion != getShadowDiffusion()){
			setValue("shadow blur", new Float(diffusion)); 
			invalidateShadow();
		}
	}

	private transient Object shadowLock = new Object();

	private static final String LAST_SHADOW_INVALIDATED = "last shadow invalidated time stamp";
	private static final String LAST_SHADOW_VALIDATED = "last shadow validated time stamp";

	/**
	 * This stamps the invalidation time, drops the in-memory and on-disk shadow, and flags this
	 * member and its canvas for recaching. Pending shadow jobs see the stamp and discard their
	 * results.
	 */
	public void invalidateShadow(){
		//we track the last time something has invalidated this member,
		//so pending shadow jobs can tell if their result is out of date.
		synchronized (shadowLock){
			long time = System.currentTimeMillis();

			if (this.cachedShadow != null){
				this.cachedShadow.flush(); 
				this.cachedShadow = null;
			}
			setTransientValue(LAST_SHADOW_INVALIDATED, new Long(time), true);
			setTransientValue(SHADOW_IMAGE_PATH, null, true);
			this.needsToCache = true;
			VisualCanvas vc = getCanvas();
			if (vc != null) vc.needsToCache = true;
		}
	}

	public float getShadowDiffusion(){
		//look at the root to see if there is a value there
		//to be used as a default for all the drop shadows.
		TreeNode root = getRoot();
		if (root instanceof SelectableTreeNode){
			SelectableTreeNode s = (SelectableTreeNode)root;
			Number f = (Number)s.getValue("shadow blur");
			if (f != null) return f.floatValue();
		}

		Number f = (Number)getValue("shadow blur");
		if (f == null) return 10f;
		return f.floatValue();
	}

	public void setShadowOffset(float offset){ 
		if (offset != getShadowOffset()){
			setValue("shadow offset", new Float(offset)); 
		}
	}
	public float getShadowOffset(){
		//look at the root to see if there is a value there
		//to be used as a default for all the drop shadows.
		TreeNode root = getRoot();
		if (root instanceof SelectableTreeNode){
			SelectableTreeNode s = (SelectableTreeNode)root;
			Number f = (Number)s.getValue("shadow offset");
			if (f != null) return f.floatValue();
		}

		Number f = (Number)getValue("shadow offset");
		if (f == null) return 25;
		return f.floatValue();
	}

	/**
	* Specifies the location of the drop shadow, measured in radians 
	* around a circle.
	*/
	public void setShadowTheta(float theta){
		// The angle is given in radians and stored in degrees. For example, pi/2 is stored as 90.
		if (theta != getShadowTheta()){
			//stored in degrees
			setValue("shadow angle", new Float((float)(theta * 180f / Math.PI)));
		}
	}

	public float getShadowTheta(){
		//look at the root to see if there is a value there
		//to be used as a default for all the drop shadows.
		TreeNode root = getRoot();
		if (root instanceof SelectableTreeNode){
			SelectableTreeNode s = (SelectableTreeNode)root;
			Number f = (Number)s.getValue("shadow angle");
			if (f != null) return f.floatValue();
		}

		Number f = (Number)getValue("shadow angle");
		// The default of 3pi/4 radians (135 degrees) puts the shadow below and to the right.
		if (f == null) return (float)((3*Math.PI)/4);

		//stored in degrees
		return (float)(f.floatValue() * Math.PI / 180);
	}

	public void setAlpha(Float a){ 
		//allow nulls to be sent
		if (a != null && (a.floatValue() < 0 || a.floatValue() > 1)){
			throw new IllegalArgumentException("The alpha value ("+a+") must be between zero and one.");
		}
		setValue(ALPHA_KEY, a); 
	}
	public void setAlpha(float a){
		setAlpha(new Float(a));
	}
	public float getAlpha(){
		Number f = (Number)getValue(ALPHA_KEY);
		if (f == null) return 1.0f;
		return f.floatValue();
	}

	/**
	* Returns the path that physically makes up this shape, in its own 
	* coordinate system 
	*/
	public abstract Shape getMemberOutline(boolean includeStroke);
	/**
	 * When a GeneralPath is returned by the subclass, it is transformed in place. This relies on
	 * getMemberOutline returning a fresh path each time.
	 */
	public Shape getOutline(boolean includeStroke){
		Shape shape = getMemberOutline(includeStroke);
		AffineTransform t = getTransform();

		if (shape instanceof GeneralPath){
			((GeneralPath)shape).transform(t);
			return shape;
		} else {
			return t.createTransformedShape(shape);
		}
	}
	/**
	* Returns a GeneralPath containing the outline for this object.  If dest
	* is null, a new GeneralPath is created.  Otherwise, dest is set, 
	* transformed to the coordinate system of this member's parent, and 
	* returned.
	*/
	public GeneralPath getOutline(boolean includeStroke, GeneralPath dest){
		if (dest == null){
			dest = new GeneralPath();
		}

		getMemberOutline(includeStroke, dest);
		dest.transform(getTransform());
		return dest;
	}

	public abstract GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest);

	/**
	 * t is applied in the parent's space after the current transform. A result with determinant 0
	 * is rejected, so the stored transform always stays invertible.
	 */
	public void transform(AffineTransform t){
		if (isLocked()) return;
		AffineTransform temp = getTransform();
		temp.preConcatenate(t);
		if (temp.getDeterminant() == 0){
			System.err.println(getTransform() + "\n" + t + "\n" + temp);
			throw new RuntimeException("Transforming the current matrix as requested makes a non-invertible transform.");
		}
		setTransform(temp);
	}

	/**
	 * A clipping shape stored as a URL is downloaded and parsed on first use, then replaced by the
	 * parsed shape. After a failed download it becomes null.
	 */
	public Shape getClipping(){
		Object obj = getValue(VisualMember.CLIPPING_SHAPE_VALUE);
		Shape shape = null;
		if (obj instanceof URL){
			try {
				String s = new String(MiscIO.download((URL)obj, null));
				shape = MiscAWT.inputShape(s);
			} catch (Exception e){
				e.printStackTrace();
			}
			setValue(VisualMember.CLIPPING_SHAPE_VALUE, shape);
		} else {
			shape = (Shape)obj;
		}
		return shape;
	}

	/**
	* Assumes that 'shape' is in the coordinate space of this member's parent
	*/
	public void setClipping(Shape shape){
		setClipping(shape, true);
	}
	
	/**
	 * With includeTransform, the shape is given in parent space and is mapped back through the
	 * inverse transform. The stored clip is always in the member's own space.
	 */
	public void setClipping(Shape shape, boolean includeTransform){
		if (shape != null && includeTransform){
			AffineTransform t = getTransform();
			try {
				t = t.createInverse();
				shape = t.createTransformedShape(shape);
			} catch (NoninvertibleTransformException e){
				throw new RuntimeException(e.getMessage());
			}
		}

		setValue(VisualMember.CLIPPING_SHAPE_VALUE, shape);

		//requires the rebuilding of the drop shadow
		invalidateShadow();
	}

	/**
	 * A copy is always returned, so callers may modify the result without changing the member.
	 */
	public AffineTransform getTransform(){
		AffineTransform t = (AffineTransform)getValue(TRANSFORM_KEY);
		if (t == null) return new AffineTransform();
		return new AffineTransform(t);
	}

	/**
	* Sets what the new transform should be from the object's local space to the parent's local space
	*/
	public void setTransform(AffineTransform t){
		setValue(TRANSFORM_KEY, t);
	}

	public boolean getAllowsChildren(){
		return false;
	}

	public Rectangle2D getBounds(){
		return getBounds(true, true);
	}

	/**
	* Returns the bounding rectangle of this member.  
	* If applyTransform is true, the bounds will include the member transformations.
	* If includeStroke is true, the bounds will include the width of the stroke, if
	* there is one at all applied to this object.
	*/
	public abstract Rectangle2D getBounds(boolean applyTransform, boolean includeStroke);

	private void paintShadowColor(){
		if (cachedShadow != null){
			paintShadowColor(cachedShadow);
		} else if (getValue(SHADOW_IMAGE_PATH) != null){
			try {
				cachedShadow = uncache(null, SHADOW_IMAGE_PATH);
				paintShadowColor(cachedShadow);
				
				// The recolored shadow is written to a new cache file and the path is updated. The
				// bitmap is then released, so only the file remains.
				File cacheFile = cache(cachedShadow, "shadow", SHADOW_IMAGE_PATH);
				
				setTransientValue(SHADOW_IMAGE_PATH, cacheFile.getAbsolutePath(), true);
				cachedShadow.flush();
				cachedShadow = null;
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void paintShadowColor(BufferedImage bi){
		//re-color the buffer with the shadow color
		SourceInComposite.compose(bi, getShadowColor());
	}


	public int getHeight(){
		return (int)(getBounds(true, true).getHeight()+0.5);
	}
	public int getWidth(){
		return (int)(getBounds(true, true).getWidth()+0.5);
	}
	public int getHeight(boolean applyTransform){
		return (int)(getBounds(applyTransform, true).getHeight()+0.5);
	}
	public int getWidth(boolean applyTransform){
		return (int)(getBounds(applyTransform, true).getWidth()+0.5);
	}

	static int shadowCtr = 1;
	
	/**
	* A private inner-class to generate a shadow for this object
	*/
	class GenerateShadowJob implements RenderJob {
		int id;
		public GenerateShadowJob(){
			this.id = shadowCtr++;
		} 
		public String toString(){
			return "GenerateShadowJob[id=" + id + "]";
		}
		public int getPriority(){
			return 100;
		}
		
		/**
		 * The shadow job compares two timestamps, both held as transient values.
		 * LAST_SHADOW_INVALIDATED is stamped by invalidateShadow(). LAST_SHADOW_VALIDATED is the
		 * start time of the last job that stored a result. If the last invalidation is older than
		 * the last validation, the stored shadow is current and the job exits without work.
		 */
		public void run(){
			//track the time we've started this process to avoid duplicating our
			//effort.
			long startTime = System.currentTimeMillis();

			//there is a chance that the shadow was refreshed before this object
			//has a chance to actually run, make sure we're currently needed, 
			//and if not, quit.
			synchronized (shadowLock){
				Object obj = getTransientValue(LAST_SHADOW_VALIDATED);
				if (obj != null){
					long t1 = ((Long)obj).longValue();
					
					obj = getTransientValue(LAST_SHADOW_INVALIDATED);
					if (obj != null){
						long t2 = ((Long)obj).longValue();
						
						//if the last-shadow-invalidated time is smaller than the last-shadow-validated
						//time, don't update the shadow (it hasn't changed)
						if (t2 < t1) return;
					}
				}
			}

			//get the shape at the scale that it will be during
			//the redraw, and create a shadow
			//image that size for that image.  Apply the same
			//filter used during the draw, to the shadow image.
			//then, when it comes time to draw the shadow, we
			//can rescale the size of that image and put it under the right object.

			Rectangle2D rect = getBounds(false, true);
			Point2D topleft = new Point2D.Double(rect.getX(), rect.getY());
			Point2D topright = new Point2D.Double(rect.getX()+rect.getWidth(), rect.getY());
			Point2D bottomleft = new Point2D.Double(rect.getX(), rect.getY()+rect.getHeight());

			double transformedWidth = topleft.distance(topright);
			double transformedHeight = topleft.distance(bottomleft);

			AffineTransform t = getTransform();
			t.transform(topleft, topleft);
			t.transform(topright, topright);
			t.transform(bottomleft, bottomleft);

			transformedWidth = topleft.distance(topright);
			transformedHeight = topleft.distance(bottomleft);

			float radius = getShadowDiffusion() + 1f;
			GaussianBlur blur = GaussianBlur.getInstance(radius);
			int kernelSize = blur.kernelSize;

			// The bitmap is padded by a fixed 26 pixels per side, whatever the actual kernel size.
			// The member is then drawn inset by kernelSize, so the blur has transparent room to
			// spread. For example, a 100x40 transformed shape gets a 153x93 buffer.
			int maxKernelSize = 26;
			int maxWidth = (int)(transformedWidth + 2*maxKernelSize+1);
			int maxHeight = (int)(transformedHeight + 2*maxKernelSize+1);

			BufferedImage shadow1 = ImageUtilities.checkoutImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = shadow1.createGraphics();

			g2.setRenderingHints(qualityHints);

			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0, 0, shadow1.getWidth(), shadow1.getHeight());

			AffineTransform transform = g2.getTransform();
			// The mapping takes the transformed top-left, top-right and bottom-left corners to the
			// inset corners of the buffer. The transformed bounds, including any rotation,
			// therefore fill the buffer. If this fails, the graphics keep their original transform
			// and the shadow may be misplaced.
			try {
				transform.preConcatenate(
					AffineTransformUtils.createTransform(
						topleft, topright, bottomleft, 
						new Point2D.Double(kernelSize, kernelSize), 
						new Point2D.Double(shadow1.getWidth()-kernelSize, kernelSize),
						new Point2D.Double(kernelSize, shadow1.getHeight() - kernelSize)
					));
			}	 catch (Exception e){
				//the mapping transform could not be built
				ErrorManager.println(e);
			}

			// The member transform is concatenated after the mapping. paintMember, which draws in
			// local coordinates, then lands in the buffer's corner mapping.
			transform.concatenate(t);

			g2.setTransform(transform);

			g2.setComposite(AlphaComposite.SrcOver);

			g2.setClip(getClipping());

			final Graphics2D g3 = g2;
			final AffineTransform ftransform = transform;
			final int fKernelSize = kernelSize;
			final int fShadowWidth = shadow1.getWidth();
			final int fShadowHeight = shadow1.getHeight();
			
			Runnable paintingRunnable = new Runnable(){
				public void run(){
					// When an active filter is set, the shadow is built from the filtered image.
					// Its silhouette then matches what is drawn, for example after a filter that
					// changes transparency.
					if (getImageFilter() != null && isFilterActive()){
						//use the filtered image, so we can build an accurate drop shadow
						BufferedImage bi = getFilterCachedImage(ftransform);

						recycledPath = getOutline(true, recycledPath);
						Rectangle targetRect = MiscAWT.getBounds(recycledPath, ftransform, null).getBounds();

						if (bi != null){
							//the filtercached image is unrotated and untransformed, we need to make sure
							//we paint it into the graphics correctly.
							g3.setTransform(new AffineTransform());
							g3.drawImage(bi, 
								fKernelSize, fKernelSize, fShadowWidth - fKernelSize, fShadowHeight - fKernelSize, 
								0, 0, bi.getWidth(), bi.getHeight(), null);
							g3.setTransform(ftransform);
							return;
						}
					}
					paintMember(g3, false);
					paintMemberChildren(g3, false);
				}
			};
			
			paintingRunnable.run();

			g2.dispose();

			BufferedImage shadow2 = ImageUtilities.checkoutImage(shadow1.getWidth(), shadow1.getHeight(), shadow1.getType());
			long ctime = System.currentTimeMillis();
			blur.filter(shadow1, shadow2);

			//reacquire the lock to make sure we want to update the shadow
			synchronized (shadowLock){
				ctime = System.currentTimeMillis();

				//while other stuff was going on, something might have invalidated the shadow
				Object obj = getTransientValue(LAST_SHADOW_INVALIDATED);
				boolean canGo = true;
				if (obj != null){
					long time2 = ((Long)obj).longValue();
					// This is the second check, made after the slow blur. Any invalidation at or
					// after this job's start time means the result is stale. It is then recolored
					// but not cached, so a newer job's result is not overwritten.
					if (time2 >= startTime) canGo = false;
				}

				//update the shadow color
				paintShadowColor(shadow2);

				//place the image in the cache (if we haven't been invalidated)
				if (canGo){
					//flush the current shadow
					if (VisualMember.this.cachedShadow != null){
						VisualMember.this.cachedShadow.flush(); 
						VisualMember.this.cachedShadow = null;
					}
					//data is valid as of 'startTime'
					VisualMember.this.setTransientValue(LAST_SHADOW_VALIDATED, new Long(startTime), true);

					try {
						File file = cache(shadow2, "shadow", SHADOW_IMAGE_PATH);
						
						setTransientValue(SHADOW_IMAGE_PATH, file.getAbsolutePath(), true);
					} catch (Exception e){
						e.printStackTrace();
					}
				}

			}
			
			// After a successful run, the cached file path and the untransformed bounds are also
			// kept in the static backups table. paintShadow can then show the last shadow while a
			// newer one is computed in the background.
			Object s = getTransientValue(SHADOW_IMAGE_PATH);
			if (s != null){
				setBackupImagePath(s);
				setBackupImageRect(rect.clone());
			}
			
			Repaintable r = getRepaintable();
			if (r != null) r.repaintAll();

			ImageUtilities.checkinImage(shadow1);
			ImageUtilities.checkinImage(shadow2);
			
		}
	}

	private void setBackupImagePath(Object obj){
		if (backups == null) backups = new Hashtable();
		//this is kinda naughty, but my hash fits in a long, so one hash can store two types of value
		Object key = new Long(getUniqueID());
		backups.put(key, obj);
	}
	private Object getBackupImagePath(){
		if (backups == null) return null;
		Object key = new Long(getUniqueID());
		return backups.get(key);
	}
	private void setBackupImageRect(Object obj){
		if (backups == null) backups = new Hashtable();
		//this is kinda naughty, but my hash fits in a long, so one hash can store two types of value (key=-getUniqueID)
		Object key = new Long(-getUniqueID());
		backups.put(key, obj);
	}
	private Object getBackupImageRect(){
		if (backups == null) return null;
		Object key = new Long(-getUniqueID());
		return backups.get(key);
	}

	/**
	 * This table is shared by all instances and holds the last good shadow path and bounds for
	 * each member ID.
	 */
	static Hashtable backups;

	/**
	* The cached shadow image for this member, or null if it has to be
	* loaded or generated.
	*/
	private BufferedImage cachedShadow = null;

	private transient GeneralPath recycledPath;

	transient BufferedImage cachedImage;


	/**
	* Also flushes the cached shadow and filtered image.
	*/
	public void cache(){
		if (cachedShadow != null){
			cachedShadow.flush();
			cachedShadow = null;
		}
		if (cachedImage != null){
			cachedImage.flush();
			cachedImage = null;
		}
		super.cache();
	}

	/**
	* If the user requests that a drop shadow is painted, and we don't have one,
	* a background drop shadow calculation is requested, and the
	* user isn't stalled while this process runs.  In other words, the shadow
	* might not be painted when this method first returns.
	*/
	public void paintShadow(Graphics2D g){
		if (!isShadowActive()) return;
		// A copy of the graphics is used so that the composite and transform changes below do not
		// reach the caller. Every return path must dispose of this copy.
		if (g != null) g = (Graphics2D)g.create();

		Rectangle2D rect = getBounds(false, true);
		
		if (getBackupImageRect() != null && getBackupImagePath() != null){
			getTransientValue(SHADOW_IMAGE_PATH);
		}

		Point2D topleft = new Point2D.Double(rect.getX(), rect.getY());
		Point2D topright = new Point2D.Double(rect.getX()+rect.getWidth(), rect.getY());
		Point2D bottomleft = new Point2D.Double(rect.getX(), rect.getY()+rect.getHeight());
		AffineTransform t = getTransform();
		t.transform(topleft, topleft);
		t.transform(topright, topright);
		t.transform(bottomleft, bottomleft);

		float radius = getShadowDiffusion() + 1f;

		GaussianBlur blur = GaussianBlur.getInstance(radius);
		int kernelSize = blur.kernelSize;

		double[] d = new double[6];
		double[] d2 = new double[6];
		try {
			t.createInverse().getMatrix(d);
			t.getMatrix(d2);
		} catch (NoninvertibleTransformException e){
			e.printStackTrace();
		}

		// If neither the image nor a cached file exists, the shadow must be built. With no
		// repaintable or no graphics, it is built synchronously. Otherwise it is queued, and the
		// last backup image, if any, is painted for now.
		try {
			if (cachedShadow == null && getTransientValue(SHADOW_IMAGE_PATH) == null){
				//not yet calculated, so we either calculate it now, or go to the background
				//for calculations and paint a backup image in the meantime.
				GenerateShadowJob job = new GenerateShadowJob();

				if (getRepaintable() == null || g == null){
					job.run();
					cachedShadow = uncache(null, SHADOW_IMAGE_PATH);
				} else {
					JobManager.background.addJob(job);
					
					if (getBackupImagePath() == null){
						//no backup, so we paint nothing for now and a
						//shadow will be added later
						cachedShadow = null;
						// Without a backup, nothing is painted this time. The queued job calls
						// repaintAll() when it finishes, which paints the shadow later.
						g.dispose();
						return;
					}

					//read the backup image from the disk into the cached image.
					String backup = (String)getBackupImagePath();
					// The backup path is copied to a temporary key because uncache() reads its
					// path from a named value. SHADOW_IMAGE_PATH must stay null so the pending job
					// is still seen as needed.
					setTransientValue("xyz", backup, true);
					
					cachedShadow = uncache(null, "xyz");
				}
			} else if (cachedShadow == null){
				cachedShadow = uncache(null, SHADOW_IMAGE_PATH);
			}

			if (g != null){
				// The shadow angle is measured from straight up. Subtracting pi/2 turns it into
				// the standard cosine/sine angle. With the default angle of 3pi/4 and offset 25,
				// the offset is about (17.7, 17.7), down and to the right.
				float xOffset = (float)(getShadowOffset()*Math.cos(getShadowTheta()-Math.PI/2));
				float yOffset = (float)(getShadowOffset()*Math.sin(getShadowTheta()-Math.PI/2));
				
				//Get the top-left point (position of the shape) and put it back in parent 
				//coordinate-space.
				Point2D p = new Point2D.Float();
				p.setLocation(rect.getX(), rect.getY());
				try {
					getTransform().createInverse().transform(p, p);
				} catch (NoninvertibleTransformException nte){}

				// The rectangle starts at the member's corner, pulled back by the kernel inset
				// mapped through the inverse transform. Its size is the cached bitmap's size, so
				// the padded image covers the member plus the blur margin.
				rect.setRect(p.getX()-(d[0]+d[2])*kernelSize, p.getY()-(d[1]+d[3])*kernelSize, cachedShadow.getWidth(), cachedShadow.getHeight());


				Composite oldComposite = null;
				// The shadow alpha multiplies the alpha of any AlphaComposite already on the
				// graphics. A nested translucent member therefore gets a proportionally lighter
				// shadow.
				if (getShadowAlpha() < 1){
					//then update the alpha setting for this transparency.
					oldComposite = g.getComposite();
					if (oldComposite instanceof AlphaComposite){
						AlphaComposite a = (AlphaComposite)oldComposite;

						float alpha = a.getAlpha();
						g.setComposite(AlphaComposite.getInstance(a.getRule(), alpha*getShadowAlpha()));
					} else {
						System.err.println(
							"VisualMember warning:\n" +
							"Asked to render drop shadow in a "+oldComposite.getClass().getName()+".  " +
							"I wasn't sure how to do this, and in order to correctly render the transparency " +
							"I had to set my own composite...");
						g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getShadowAlpha()));
					}
				}

				// This is the reverse of the job's mapping. It undoes the member transform, shifts
				// by the shadow offset, and maps the inset bitmap corners back onto the member's
				// transformed corners.
				AffineTransform tempT = new AffineTransform(g.getTransform());
				
				tempT.concatenate(getTransform().createInverse());
				tempT.translate(xOffset, yOffset);
				tempT.concatenate(AffineTransformUtils.createTransform(
					new Point2D.Double(rect.getX()+kernelSize, rect.getY()+kernelSize), 
					new Point2D.Double(rect.getX()+rect.getWidth()-kernelSize,rect.getY()+kernelSize),
					new Point2D.Double(rect.getX()+kernelSize,rect.getY()+rect.getHeight()-kernelSize),
					topleft, topright, bottomleft
					));
				g.setTransform(tempT);
				drawImage(g, cachedShadow, rect, null);
			}
		} catch (Exception e){
			ErrorManager.println(e);
		}
		if (g != null) g.dispose();
	}
	/**
	* If 'false' the object isn't drawn.  
	*/
	public void setVisible(boolean b){
		setValue(VISIBLE_KEY, new Boolean(b));
	}
	/**
	* If 'false' the object isn't drawn.
	*/
    public boolean isVisible(){
		Boolean b = (Boolean)getValue(VISIBLE_KEY);
		if (b == null) return true;
		return b.booleanValue();
	}

	/**
	* Render this member.  By default, this method will clip the shape according
	* to the clipping shape returned by {@link #getClipping()}, will set the
	* transform to reflect the current transform from {@link #getTransform()},
	* and paints the transparency, drop shadow, border and filters.<br>
	* <br>
	* If 'topleft' is true, the member is rendered with its bounds starting
	* at (0,0).<br>
	* <br>
	* See paintMember to actually paint the member, sans transform
	*/
	public void paint(Graphics g, boolean topleft){
		paint(g, topleft, true, false);
	}
	/**
	* Optionally allow subclasses to apply the clipping themselves.  Returns
	* true if the clipping was handled.
	*/
	public boolean paintClipping(Graphics2D g, Shape clippedShape){
		return false;
	}
	/**
	* Lets a member adapt to the bounds of the viewport.
	* <br><br>
	* By default, we ignore this invocation.
	*/
	public void resizeToScrollingPane(Rectangle2D viewportBounds){

	}

	/**
	* See paint(Graphics g, boolean topleft);
	*/
	public void paint(Graphics g, boolean topleft, boolean includeChildren){
		paint(g, topleft, includeChildren, false);
	}
	/**
	* See paint(Graphics g, boolean topleft); 
	*/
	public void paint(Graphics g, boolean topleft, boolean includeChildren, boolean previewMode){

		if (!previewMode && !isVisible()) return;
		
		long startTime = System.currentTimeMillis();

		Graphics2D g1 = MacGraphics2D.create((Graphics2D)g);


		Rectangle r = getBounds(true, true).getBounds();
		int tx = r.x;
		int ty = r.y;
		
		if (topleft){
			tx = 0;
			ty = 0;
		}

		// The quick rejection by clip only applies to direct children of the canvas, whose bounds
		// are in the same space as the graphics.
		if (getParent() instanceof VisualCanvas){
			if (!g1.hitClip(tx, ty, r.width, r.height)){
				g1.dispose();

				return;
			}
		}

		if (g1.getRenderingHint(KEY_RENDER_OBJECTS) != null){
			if (g1.getRenderingHint(KEY_RENDER_OBJECTS).equals(VALUE_RENDER_SELECTED_OBJECTS) &&
				!isSelected()){
				g1.dispose();

				return;
			}
		}
		
		//by default, paint without controls
		if (g1.getRenderingHint(KEY_INCLUDE_CONTROLS) == null){
			g1.setRenderingHint(KEY_INCLUDE_CONTROLS, VALUE_INCLUDE_CONTROLS_FALSE);
		}

		//nothing to paint if fully transparent
		if (!previewMode && getAlpha() < 0.0001f){
			g1.dispose();

			return;
		}
		
		//Use alpha compositing if the alpha is less than one to support 
		//transparency, otherwise just leave the composite as it was.
		boolean sourceOver = true;
		// Member transparency is applied by scaling the alpha of the current composite. Only
		// SRC_OVER, CLEAR and DST_OVER AlphaComposites are accepted; any other rule or composite
		// class makes this throw. For example, alpha 0.5 inside a group composite of 0.8 paints at
		// 0.4.
		Composite oldComposite = g1.getComposite();
		float effectiveAlpha = getAlpha();
		if (effectiveAlpha < 1.0f && !previewMode){
			int renderRule = AlphaComposite.SRC_OVER;
			if (oldComposite instanceof AlphaComposite){
				AlphaComposite ac = (AlphaComposite)oldComposite;

				if (ac.getRule() != AlphaComposite.SRC_OVER && ac.getRule() != AlphaComposite.CLEAR && ac.getRule() != AlphaComposite.DST_OVER){
					g1.dispose();

					throw new RuntimeException(
							"When asked to paint, the VisualMember \"" + this + "\" was provided an AlphaComposite that was not a SRC_OVER composite.  The default method only supports SRC_OVER composites; you need to either provide a SRC_OVER composite or override the paint() method.");
				} 

				effectiveAlpha *= ac.getAlpha();
				renderRule = ac.getRule();
			} else if (oldComposite != null)
			{
					g1.dispose();

					throw new RuntimeException(
					"When asked to paint, the VisualMember \"" + this + "\" was provided a \"" + oldComposite.getClass().getName() + 
					".  The default method only supports AlphaComposite.SRC_OVER composites; you need to either provide this composite or override the paint() method."
				);
			}
			
			g1.setComposite(AlphaComposite.getInstance(renderRule, effectiveAlpha));
		}
		
		// DST_OVER draws under what is already there. Painting order is then reversed: children
		// before the member, and the shadow last.
		if (oldComposite instanceof AlphaComposite && ((AlphaComposite)oldComposite).getRule() == AlphaComposite.DST_OVER){
			sourceOver = false;
		}
		
		AffineTransform myTransform = new AffineTransform(g1.getTransform());

		//Save a copy of the old transform to position the filtered image
		AffineTransform oldTransform = (AffineTransform)myTransform.clone();

		//Before we concatenate the member transform, shift the bounds to the origin
		//if requested.
		if (topleft){
			Rectangle2D r2 = getBounds(true, true);
			myTransform.translate(-r2.getX(), -r2.getY());
		}

		myTransform.concatenate(getTransform());

		Shape shape = getClipping();
		g1.setTransform(myTransform);

		// In SRC_OVER order the shadow is painted first so it lies below the member. Preview mode
		// never paints a shadow.
		if (!previewMode && isShadowActive() && sourceOver) paintShadow(g1);

		paintBorder(g1, true);

		Shape oldClip = g1.getClip();
		// paintClipping lets a subclass apply the clip itself. Otherwise the clip is intersected
		// with the stored clipping shape, which is in the member's own coordinates because the
		// member transform is already set.
		if (shape != null && !paintClipping(g1, shape)){
			g1.clip(shape);
		}
		
		if (getImageFilter() == null || !isFilterUsed()){
			if (sourceOver){
				//Painting from bottom-most level, higher recursions will come later
				paintMember(g1, !sourceOver);
				if (includeChildren) paintMemberChildren(g1, previewMode);
			} else {
				//Painting from top-most level, lesser recursions will come later
				if (includeChildren) paintMemberChildren(g1, previewMode);

				paintMember(g1, !sourceOver);
			}
		} else {
			
			BufferedImage bi = getFilterCachedImage(myTransform);
			
			//resize this member to fit the requested area.
			recycledPath = getOutline(true, recycledPath);
			Rectangle targetRect = MiscAWT.getBounds(recycledPath, oldTransform, null).getBounds();

			if (bi != null){
				//the filtercached image is unrotated and untransformed, we need to make sure
				//we paint it into the graphics correctly.
				g1.setTransform(new AffineTransform());
				drawImage(g1, bi, targetRect, null);
				g1.setTransform(myTransform);

			}
		}

		// In DST_OVER order the shadow must be painted after the member, so it is composited
		// underneath. The clip is reset first so the offset shadow is not cut off by the member's
		// clipping shape.
		if (!previewMode && isShadowActive() && !sourceOver){
			g1.setClip(oldClip);
			paintShadow(g1);
		}
		
		paintBorder(g1, false);

		g1.dispose();
	}
	
	protected void paintMemberChildren(Graphics g1, boolean previewMode){
		// Under DST_OVER the last child must be drawn first, so the loop runs backwards. Each
		// child gets its own graphics copy so its transform and clip cannot leak to its siblings.
		if (isUsingDestOverComposite(g1)){
            for (int a=getRealChildCount()-1; a >= 0; a--){
				//reverse the order (since DST_OVER orders children in the reverse
				//order of SRC_OVER)
                Object obj = getChildAt(a);
				//protect the transform and clipping shape from any changes that this
				//object might make.
				Graphics2D g2 = (Graphics2D)g1.create();
                ((VisualMember)obj).paint(g2, false, true, previewMode);
				g2.dispose();
            }
        } else {
    		for (int a=0; a < getRealChildCount(); a++){
    			Object obj = getChildAt(a);
				//protect the transform and clipping shape from any changes that this
				//object might make.
				Graphics2D g2 = (Graphics2D)g1.create();
    			((VisualMember)obj).paint(g2, false, true, previewMode);
				g2.dispose();
    		}
    	}
	}

	/**
	* This method assumes that the Graphics context provided is cleanly
	* transformed and clipped, and that the Composite is set for you
	* to support transparency.  Screen orientation is (0,0) is top left.
	*/
	public abstract void paintMember(Graphics2D g, boolean destOver);

	/**
	* Whether the painting of this member may be cached.  By default this
	* returns true.
	*/
	public boolean isPaintCacheable(boolean previewMode){
		return true;
	}	

	public float getRotation(){
		//returns the degrees of rotation applied to the object.
		AffineTransform transform = getTransform();
		float theta = (float)Math.toDegrees(AffineTransformUtils.getRotationAngle(transform));
		return theta;
	}

	public Rectangle2D getScalingTransform(Rectangle2D oldBounds, Rectangle2D newBounds){
		//Make sure that whatever sizing takes place doesn't allow this object to go outside 
		//the viewable area (boundaries of the canvas).
		
		Rectangle2D r = getBounds();
		double x1 = newBounds.getX();
		double y1 = newBounds.getY();
		double x2 = newBounds.getX()+newBounds.getWidth();
		double y2 = newBounds.getY()+newBounds.getHeight();
		
		double canvasWidth = getCanvas().getWidth();
		double canvasHeight = getCanvas().getHeight();
		
		if (x1 < 0) x1 = 0;
		if (y1 < 0) y1 = 0;
		if (x2 > canvasWidth) x2 = canvasWidth;
		if (y2 > canvasHeight) y2 = canvasHeight;
		newBounds.setFrame(x1, y1, x2-x1, y2-y1);
		
		return newBounds;
	}

	/**
	* This method assumes that 'dx','dy' is a delta displacement in parent coordinate space.
	*/
	public void translate(double dx, double dy){
		if (isLocked()) return;

		if (dx == 0 && dy == 0) return;

		//map the displacement into the member's coordinate space
		double[] d = new double[6];
		AffineTransform transform;
		try {
			transform = getTransform().createInverse();
		} catch (NoninvertibleTransformException e){
			throw new RuntimeException(e.getLocalizedMessage());
		}
		transform.getMatrix(d);
		double x = dx;
		double y = dy;

		dx = x*d[0]+y*d[2];
		dy = x*d[1]+y*d[3];

		//shift any *fill* gradients at the same time.
		translateFill(dx, dy);

		//adjust our stroke gradients
		translateStroke(dx, dy);

		//adjust the clipping shape
		translateClipping(dx, dy);

		//move the actual shape
		translateMember(dx, dy);

		VisualCanvas vc = getCanvas();
		if (vc != null) vc.clearThumbnails();
	}
	/**
	* This method translates the clipping shape, but assumes such a translation
	* is occurring in the parent-coordinate space.
	*/
	protected void translateClipping(double dx, double dy){
		Shape shape = getClipping();
		if (shape != null){
			shape = MiscAWT.translate(shape, dx, dy);
			setClipping(shape, false);
		}
	}
	/**
	* This method transforms the clipping shape, if there is one.
	*/
	protected void transformClipping(AffineTransform t){
		Shape shape = getClipping();
		if (shape != null){
			shape = t.createTransformedShape(shape);
			setClipping(shape, false);
		}
	}

	/**
	* This method assumes that 'dx','dy' is a delta displacement in parent coordinate space.
	*/
	public abstract void translateMember(double dx, double dy);

	public boolean canAcceptChild(TreeNode n){
		return true;
	}

	public boolean contains(Point2D p){
		return contains(p, false);
	}
	/**
	 * A point outside the clipping shape never counts as inside, even if it is inside the outline.
	 */
	public boolean contains(Point2D p, boolean ignoreVisibility){
		if (!ignoreVisibility && !isVisible()) return false;

		Shape shape = getClipping();
		if (shape != null){
			try {
				Point2D p2 = getTransform().inverseTransform(p, null);
				if (!shape.contains(p2)) return false;
			} catch (NoninvertibleTransformException e){
				e.printStackTrace();
			}
		}
		return super.contains(p);
	}

	public boolean intersects(Rectangle2D r){
		Shape clip = getClipping();
		if (clip != null && !clip.intersects(r)) return false;

		return getOutline(true).intersects(r);
	}

	/**
	* Translates the stroke paint, if this member has a stroke.
	*/
	protected void translateStroke(double dx, double dy){
		if (this instanceof HasStroke){
			HasStroke s = (HasStroke)this;
			s.setStrokePaint(MiscAWT.translate(s.getStrokePaint(), dx, dy));
		}
	}



	public static boolean accepts(DataFlavor[] flavors){
		return true; 
	}

	public boolean scalesProportionally(){
		return true;
	}

	//OPERATIONS WITH FILES
	public static VisualMember[] createVisualMember(File file, FeedbackMonitor pm) throws Exception {
		return createVisualMember(file, pm, null);
	}
	/**
	 * Files over 300 KB get a progress monitor when a frame is given and no monitor is passed. The
	 * method refuses to run on the AWT thread in that case, because the monitor may be modal.
	 */
	public static VisualMember[] createVisualMember(File file, FeedbackMonitor pm, ApplicationFrame f) throws Exception {
		if (pm == null && f != null && MiscAWT.isEventDispatchThread()){
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}
		
		ApplicationFrame af = f;
		int l = (int)file.length();
		FeedbackMonitor tempMonitor = null;
		if (f != null && pm == null && l > 300 * 1024){
			tempMonitor = f.showFeedbackMonitor(strings.get("importingFilesMessage1"), strings.get("importingFilesTitle"));
			tempMonitor.setMaximum(l);
			if (tempMonitor.isCancelled()) throw new UserCancelledException();
			
			tempMonitor.setNote(strings.get("importingFilesMessage2", ""));
			tempMonitor.setProgress(0);
			tempMonitor.setIndeterminate(true);
			pm = tempMonitor;
		}
		 
		VisualMember[] ret = null;
		Exception observedException = null;
		try {
			String type = MiscIO.getFileType(file, true);
			
			// The order of checks matters. Animations win only when SUPPORT_ANIMATIONS is on;
			// otherwise images are tried before animations. Anything not recognized is read as a
			// zipped XML document.
			if (SUPPORT_ANIMATIONS && VisualAnimationMember.supportsFile(file)){
				Repaintable r = null;
				if (f != null) r = f.getRepaintableDelegate();
				VisualMember m = VisualAnimationMember.createMember(file, r, pm);
				if (m != null)	ret = new VisualMember[] {m};			
			} else if (ImageUtilities.supportsReadingFileType(type)){
				try {
					ret = new VisualMember[] {new VisualImage(file, pm)};
				} catch (Exception e){
					//image might have been *corrupted* or *cancelled*
				}
			} else if (VisualAnimationMember.supportsFile(file)){
				Repaintable r = null;
				if (f != null) r = f.getRepaintableDelegate();
				VisualMember m = VisualAnimationMember.createMember(file, r, pm);
				if (m != null)	ret = new VisualMember[] {m};
			} else if (type.equals("rtf")){
				DefaultStyledDocument doc = new DefaultStyledDocument();
				FileInputStream in = new FileInputStream(file);
				try {
					MiscAWT.getRTFEditorKit().read(in, doc, 0);
				} catch (IOException e){
					in.close();
				}
				ret = new VisualMember[] {new VisualTextBox(doc)};
			} else if (type.equals("txt") || type.equals("text")){
				ret = new VisualMember[] {new VisualTextBox(MiscIO.readFile(file).toString(), false)};
			} else if (type.equals("zip") || type.equals("jar")){
				//detected zip
				throw new UnsupportedFileException("Sorry, can't read file: "+file.getName(), file.getName());
			} else {
				try {
					XMLZipReader r = new XMLZipReader(file, null, true, new String[] {"preview"}, true, pm);
					r.read();
					
					long time = System.currentTimeMillis();
					VisualComponent[] c = createVisualComponent(r.getMainTag(), r.resourceMap, false, pm);
					time = System.currentTimeMillis() - time;
					if (time > 2*60*1000){ //two minutes in ms
						double t = time/(60.0*1000); //fraction of minutes
						System.out.println("Loading a file took " + t + " min (" + file.getAbsolutePath() + ")");
					}
					
					if (c != null){
						VisualMember[] m = new VisualMember[c.length];
						for (int a=0; a < c.length; a++){
							// A group loaded from a file whose name passes the button file filter
							// is marked as a button.
							if (c[a] instanceof VisualGroup && 
								Tech4Learning.getButtonFileFilter().accept(file.getParentFile(), file.getName())){
								//the file was named like a button, and declared in XML something like a button
								((VisualGroup)c[a]).setValue("button", Boolean.TRUE);
							}
							if (c[a] instanceof VisualCanvas){
								//make sure it is cached before we attempt to convert it into a group.
								((VisualCanvas)c[a]).cache();
								m[a] = ((VisualCanvas)c[a]).convertToVisualMember(true);
							} else	if (c[a] instanceof VisualMember){
								m[a] = (VisualMember)c[a];
							} else {
								throw new RuntimeException("I saw a \""+c[a].getClass().getName()+" and I was expecting a visual member...");
							}
						}
						// Null conversions are removed. If none are left, ret stays null and the
						// method ends with UnsupportedFileException below.
						int nc = 0;
						for (int a=0; a < m.length; a++) if (m[a] != null) nc++;
						if (nc > 0){
							ret = new VisualMember[nc];
							nc = 0;
							for (int a=0; a < m.length; a++){
								if (m[a] != null){
									ret[nc++] = m[a];
								}
							}
						}
					} else {
						return null;
					}
				} catch (Exception e){
					observedException = e;
				}
			}
		} catch (UserCancelledException e){
			throw e;
		} finally {
			if (tempMonitor != null) tempMonitor.finish();
		}
		
		if (pm != null && pm.isCancelled()) throw new UserCancelledException();

		//check to see if it was a drag-and-drop operation from the library
		if (ret != null && ret.length > 0){
			String localizedName = MiscIO.getLocalizedFilename(file);
			if (localizedName.equals(file.getName())) localizedName = null;

			boolean isLocked;
			String dname = (String)DRAG_HASHTABLE.get("name");
			String library = (String)DRAG_HASHTABLE.get(LIBRARY_MEMBER);
			for (int i=0; i < ret.length; i++){
				isLocked = ret[i].isLocked();
				ret[i].setLocked(false);
				if (localizedName != null) ret[i].setName(localizedName);
				ret[i].setTransientValue("source", file);
				if (dname != null) ret[i].setName(dname);
				if (library != null) ret[i].setValue(LIBRARY_MEMBER, "true", true);
				ret[i].setLocked(isLocked);
			}
			DRAG_HASHTABLE.clear();
			return ret;
		}

		// A locked file is reported as such. Other load errors are logged, and the caller gets
		// UnsupportedFileException.
		if (observedException instanceof FileLockedException) throw observedException;
		if (observedException != null) ErrorManager.println(observedException);

		System.err.println("file: " + file.getAbsolutePath());
		System.err.println("canRead(): " + file.canRead());
		throw new UnsupportedFileException("Unable to read file: \""+file+"\"", file.getName());
	}

	//OPERATIONS WITH URLS
	public static VisualMember[] createVisualMember(URL url, FeedbackMonitor pm) throws Exception {
		return createVisualMember(url, pm, null);
	}
	public static VisualMember[] createVisualMember(URL url, FeedbackMonitor pm, ApplicationFrame f) throws Exception {
		if (pm == null && f != null && MiscAWT.isEventDispatchThread()){
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}

		long size = url.getFile().length();
			
		VisualMember[] ret = null;
		String type = MiscIO.getFileType(url, true);
		if (SUPPORT_ANIMATIONS && VisualAnimationMember.supportsReadingFileType(type)){
			Repaintable r = null;
			if (f != null) r = f.getRepaintableDelegate();
			VisualMember m = VisualAnimationMember.createMember(url, r, pm);
			if (m != null)	ret = new VisualMember[] {m};
		} else if (ImageUtilities.supportsReadingFileType(type)){
			String s = url.toString();
			String fileName = s.substring(s.lastIndexOf("/")+1);
			fileName = MiscIO.getFileNameWithoutSuffix(fileName);
			File file = FileManager.createTempFile(null, fileName, type, true);

			MiscIO.downloadURL(url, file, pm);

			//if downloading a URL was cancelled, tell the user.
			if (pm != null && pm.isCancelled()) throw new UserCancelledException();
			
			VisualMember m = new VisualImage(file, null);
			m.setName(fileName);
			ret = new VisualMember[] {m};
		} else if (VisualAnimationMember.supportsReadingFileType(type)){
			Repaintable r = null;
			if (f != null) r = f.getRepaintableDelegate();
			VisualMember m = VisualAnimationMember.createMember(url, r, pm);
			if (m != null)	ret = new VisualMember[] {m};
		} else if (type.equals("rtf")){
			DefaultStyledDocument doc = new DefaultStyledDocument();
			InputStream in = url.openStream();
			try {
				MiscAWT.getRTFEditorKit().read(in, doc, 0);
			} catch (IOException e){
				in.close();
			}
			ret = new VisualMember[] {new VisualTextBox(doc)};
		} else if (type.equals("txt") || type.equals("text")){
			ret = new VisualMember[] {new VisualTextBox(MiscIO.readFile(url).toString(), false)};
		} else if (type.equals("zip") || type.equals("jar")){
			throw new UnsupportedFileException("Sorry, can't read file: "+url.toString(), url.getFile());
		} else {
			try {
				XMLZipReader r = new XMLZipReader(url, -1L, null, new String[] {"preview"}, pm);
				r.read();			
				VisualComponent[] c = createVisualComponent(r.getMainTag(), r.resourceMap, false, pm);
				if (c == null) return null;
				
				VisualMember[] m = new VisualMember[c.length];
				for (int a=0; a < c.length; a++){
					if (c[a] instanceof VisualCanvas){
						m[a] = ((VisualCanvas)c[a]).convertToVisualMember(true);
					} else if (c[a] instanceof VisualMember){
						m[a] = (VisualMember)c[a];
					} else {
						throw new RuntimeException("I saw a \""+c[a].getClass().getName()+" and I was expecting a visual member...");
					}
				}
				ret = m;
			} catch (Exception e){
				ErrorManager.println(e);
			}
		}

		if (ret != null && ret.length > 0){
			String name = (String)DRAG_HASHTABLE.get("name");
			String library = (String)DRAG_HASHTABLE.get(LIBRARY_MEMBER);
			for (int i=0; i < ret.length; i++){
				if (name != null) ret[i].setName(name);
				if (library != null) ret[i].setValue(LIBRARY_MEMBER, "true", true);
			}
			DRAG_HASHTABLE.clear();
			return ret;
		}

		if (pm != null && pm.isCancelled()) throw new UserCancelledException();
		
		throw new UnsupportedFileException("Sorry, can't read file: "+url.toString(), url.getFile());
	}

	
	public static VisualMember[] createVisualMember(Object[] obj, FeedbackMonitor pm) throws Exception {
		return createVisualMember(obj, pm, null);
	}
	/**
	* Creates members for each non-null object in the array and returns
	* all of them together.
	*/
	public static VisualMember[] createVisualMember(Object[] obj, FeedbackMonitor pm, ApplicationFrame f) throws Exception {
		Vector v = new Vector();
		for (int i=0; i < obj.length; i++){
			if (pm != null && pm.isCancelled()) throw new UserCancelledException();
			
			if (obj[i] != null){
				VisualMember m[] = createVisualMember(obj[i], pm, f);
				for (int a=0; a < m.length; a++) v.add(m[a]);
			}
		}
		
		return (VisualMember[])v.toArray(new VisualMember[v.size()]);			
	}

	public static VisualMember[] createVisualMember(Object obj, FeedbackMonitor pm) throws Exception {
		return createVisualMember(obj, pm, null);
	}
	/**
	* This can be used to create multiple objects from what is supposed to be a single
	* object
	*/
	public static VisualMember[] createVisualMember(Object obj, FeedbackMonitor pm, ApplicationFrame f) throws Exception {
		if (pm == null && f != null && MiscAWT.isEventDispatchThread()){
			throw new RuntimeException("This method cannot be called from the AWT thread, since it might invoke a modal dialog.");
		}
		
		//in the event that the object is an array, make it a vector and then go through
		//the process of creating the tree for that vector
		while (obj instanceof Object[]){
			Object[] t = (Object[])obj;
			if (t.length == 1){
				obj = t[0];
			} else {
				Vector v = new Vector(t.length);
				for (int a=0; a < t.length; a++) v.add(t[a]);
				obj = v;
			}
		}

		if (obj == null){
			throw new NullPointerException("There was no data provided to make a new object.");
		
		} else if (obj instanceof List){
			List list = (List)obj;
			Vector vector = new Vector();

			//run through the list, and recursively place the results into the 'vector' vector
			for (int a=0; a < list.size(); a++){
				if (pm != null && pm.isCancelled()) throw new UserCancelledException();

				VisualMember[] m;
				if (list.get(a) instanceof File){
					File file = (File)list.get(a);
					m = createVisualMember(file, pm, f);
				} else {
					m = createVisualMember(list.get(a), pm, f);
				}

				for (int b=0; b < m.length; b++) vector.add(m[b]);
			}
			return (VisualMember[])vector.toArray(new VisualMember[vector.size()]);

		} else if (obj instanceof File && !((File)obj).isDirectory()){
			return createVisualMember((File)obj, pm, f);

		} else if (obj instanceof VisualMember){
			return new VisualMember[] {(VisualMember)obj};

		} else if (obj instanceof Image){
			BufferedImage bi = ImageUtilities.createBufferedImage((Image)obj); 
			VisualImage i = new VisualImage(bi);
			return new VisualMember[] {i};
			
		} else if (obj instanceof AttributedString){
			Paragraph p = new Paragraph((AttributedString)obj);
			VisualTextBox t = new VisualTextBox(p.createDocument(false));
			t.setTransientValue("pasted from attributed string", Boolean.TRUE);
			return new VisualMember[] {t};
			
		} else if (obj instanceof Paragraph){
			Paragraph p = (Paragraph)obj;
			VisualTextBox t = new VisualTextBox(p.createDocument(false));
			t.setTransientValue("pasted from attributed string", Boolean.TRUE);
			return new VisualMember[] {t};
			
		} else if (obj instanceof URL){
			return createVisualMember((URL)obj, pm, f);
		} else if (obj instanceof String){
			String s = (String)obj;
			//could be text, could be a URL
			try {
				// A string ending in a readable image suffix is tried as an image URL first.
				// Anything else, including a malformed URL, becomes a text box.
				String suffix = MiscIO.getSuffix(s);
				if (ImageUtilities.supportsReadingFileType(suffix)){
					URL url = new URL(s);
					
					//will download the image.
					BufferedImage bi = ImageUtilities.getBufferedImage(url);
					if (bi != null) return new VisualMember[] {new VisualImage(bi)};
				}
			} catch (MalformedURLException mue){
			}

			//no, there was no URL, assume this is a text specifier.
			VisualTextBox t = new VisualTextBox(s, false);
			return new VisualMember[] {t};
		}		
		System.err.println(obj.getClass().getName());
		throw new UnsupportedFileException("Unable to create object");
	}
	
	public static VisualMember createVisualMember(XMLTag tag, Hashtable resourceTable, FeedbackMonitor pm){
        XMLTag type = tag.getTag("type");
		if (type == null) throw new IllegalArgumentException("The XML object provided didn't declare what object type it is.");
		
		String t = type.getValue().toLowerCase();

		// Progress is the tag's offset within the whole document, capped at the monitor's maximum.
		if (pm != null && !pm.isIndeterminate()){
			int k = XMLTag.getOffsetFromRoot(tag);
			if (k < pm.getMaximum()) pm.setProgress(k);
		}
		
		if (t.equals("shape")){
			return filter(new VisualShape(tag, resourceTable, pm));
		} else if (t.equals("table")){
			return filter(new VisualTable(tag, resourceTable, pm));
		} else if (t.equals("image")){
			return filter(new VisualImage(tag, resourceTable, pm));
		} else if (t.equals("text")){
			return filter(new VisualTextBox(tag, resourceTable, pm));
		} else if (t.equals("group") || t.equals("netcast")){
			return filter(VisualGroup.read(tag, resourceTable, pm));
		} else if (t.equals("animation")){
			return filter(VisualAnimationMember.read(tag, resourceTable, pm));
		} else if (t.equals("box")){
			return filter(VisualShape.convertVisualBox(tag, resourceTable, pm));
		} else if (t.equals("scroll")){
			return filter(VisualScrollPane.read(tag, resourceTable, pm));
		} else if (t.equals("netcast_channel")){
			return filter(new VisualNetcastChannel(tag, resourceTable, pm));
		} else if (t.equals("netcast_episode")){
			return filter(new VisualNetcastEpisode(tag, resourceTable, pm));
		}		
		throw new IllegalArgumentException("The XML object provided an unsupported type: \""+t+"\".  I don't know how to interpret this object.");
	}
	/**
	* For each of the mouse modes, converts the member's filters into MultiFilters
	* and an alpha value.  Filters that can't be expressed as a MultiFilter are
	* applied to a rendered image of the member, which the MultiFilter then holds.
	*/
	private static VisualMember filter(VisualMember m){
		// Each mouse mode's filters are converted in turn. Opacity filters are removed and
		// multiplied into the alpha, for example 0.5 and 0.8 give alpha 0.4. The mode is reset to
		// MOUSE_NULL afterwards.
		for (int a=0, modes[] = new int[] {VisualMember.MOUSE_NULL, VisualMember.MOUSE_ROLLOVER, VisualMember.MOUSE_PRESSED}; a < modes.length; a++){
			m.setMode(modes[a]);
			ImageFilter[] f = m.getImageFilter();
			if (f != null && f.length > 0){
				int ctr = 0;
				float opacity = 1.0f;
				for (int b=0; b < f.length; b++){
					if (f[b] instanceof Opacity){
						opacity *= ((Opacity)f[b]).getAmount();
						f[b] = null;
					} else {
						// Negative and MergeImage filters are applied once to a rendering of the
						// member. The result is baked into a MultiFilter as an image, since they
						// have no parameter form.
						if (f[b] instanceof Negative || f[b] instanceof MergeImage){
							//if they're using a form of image filter which can not be simplified down
							//into a multi-filter, we need to create a BufferedImage to pass the
							//information along.
							Rectangle r = m.getBounds(false, true).getBounds();
							BufferedImage bi = new BufferedImage((int)(r.getWidth()+1), (int)(r.getHeight()+1), BufferedImage.TYPE_INT_ARGB);
							Graphics2D g = bi.createGraphics();
							g.translate(-r.x, -r.y);
							m.paintMember(g, false);
							g.dispose();
							f[b].filter(bi);
							MultiFilter mf = new MultiFilter();
							mf.setImage(bi);
							f[b] = mf;
						} else if (f[b] instanceof BrightnessContrast){
							BrightnessContrast bc = (BrightnessContrast)f[b];
							// Brightness and contrast are mapped from the 0..1 range to -1..1. For
							// example, 0.5 becomes 0 (no change) and 0.75 becomes 0.5.
							f[b] = new MultiFilter(0, 2*bc.getBrightness() - 1, 2*bc.getContrast() - 1, 0, 0);
						} else if (f[b] instanceof HSLAdjust){
							HSLAdjust h = (HSLAdjust)f[b];
							f[b] = new MultiFilter(0, h.getLig(), 0, h.getHue(), h.getSat());
						}
						ctr++;
					}
				}
				//trim out the removed filters
				ImageFilter[] f2 = new ImageFilter[ctr];
				ctr = 0;
				for (int b=0; b < f.length; b++) if (f[b] != null) f2[ctr++] = f[b];
				m.setImageFilter(f2);
				// A mode's alpha is overwritten only when opacity filters actually lowered it.
				if (opacity < 1.0f) m.setAlpha(opacity);
			}
		}
		m.setMode(VisualMember.MOUSE_NULL);
		
		//use the stored alternate text as the name
		if (m.getValue("html.alttag") != null){
			String alt = (String)m.getValue("html.alttag");
			if (alt.length() > 0) m.setName(alt);
		}
		return m;
	}

	/**
     * Used to determine if we can read and write a VisualMember of the
	* type described.
	*
	* @param type The XML type specifier
	*/
	public static boolean supportsXMLType(String type){
		type = type.toLowerCase();
		if (
			type.equals("shape") || 
			type.equals("table") || 
			type.equals("group") || 
			type.equals("image") || 
			type.equals("text") || 
			type.equals("box") ||
			type.equals("scroll")){
			return true;
		}

		return false;
	}
	/**
	* This method assumes that 'dx','dy' is a delta displacement in parent coordinate space.
	*/
	protected void translateFill(double dx, double dy){
		if (this instanceof Fillable){
			Fillable f = (Fillable)this;
			f.setFill(MiscAWT.translate(f.getFill(), dx, dy));
		}
	}


	/**
	* Writes the shadow, the image of this member (one for each mouse state it has),
	* and the hyperlink to the HTML page.
	*/
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d) throws IOException {
		//write out the drop shadow for this object, if there is a drop shadow
		if (isShadowActive()) exportHTMLShadow(writer, offset, rm, style, d);

		// The main image is rendered without alpha, filter or shadow. These are reapplied when the
		// resource is encoded, or exported separately. The settings are restored straight after
		// rendering.
		boolean wasCached = isCached();
		boolean hasShadow = isShadowActive();
		float alpha = getAlpha(); setAlpha(1.0f);
		setShadowActive(false);
		ImageFilter[] f =  getImageFilter(); setImageFilter(null);

		Rectangle2D memberBounds = MiscAWT.getBounds(new Object[] {this}, false);
		BufferedImage image = MiscAWT.paint(new Object[] {this}, null, false, false, false, true);


		// JPEG is used only for fully opaque images at full alpha; everything else is PNG.
		String prefferedFileType = (!ImageUtilities.isPartiallyTransparent(image) && !(alpha < 1.0f)) ? "jpg" : "png";

		//restore the opacity/filter/shadow
		setDirty(true);
		setImageFilter(f);
		setAlpha(alpha);
		setShadowActive(hasShadow);
		if (wasCached) cache();


		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas.getBounds();
		
		//compute the intersection
		Rectangle2D b = new Rectangle2D.Double();
		Rectangle2D.intersect(c, memberBounds, b);
		// This is the part of the member outside the canvas. A negative origin gives the offset to
		// shift the image by. Otherwise it gives the width cut off on the right or bottom. For
		// example, bounds at x=-10, width 50 on a canvas from 0 give dx=-10.
		double dx = (memberBounds.getX() < 0) ? memberBounds.getX() : memberBounds.getWidth()-b.getWidth();
		double dy = (memberBounds.getY() < 0) ? memberBounds.getY() : memberBounds.getHeight()-b.getHeight();		
		
		//save out the w,h and x,y of the image
		b = MiscAWT.round(b);
		// The clipped size is scaled from canvas units to the output dimension d. For example, a
		// 400 px canvas exported at 800 doubles the size.
		final int w = (int)(b.getWidth() * (d.width / c.getWidth()) - Math.abs(dx));
		final int h = (int)(b.getHeight() * (d.height / c.getHeight()) - Math.abs(dy));
		
		final BufferedImage image1 = image;
		final int x = (int)((dx > 0) ? 0 : dx);
		final int y = (int)((dy > 0) ? 0 : dy);

		final String lf = "\r\n";
		
		
		ResourceWriter resourceWriter = new EncodedResourceWriter(){
			public void encodeResource(OutputStream out){
				//as if these values were 'out of scope'
				final BufferedImage image = image1;
				final int x1 = x;
				final int y1 = y;
				final String prefferedFileType1 = prefferedFileType; 

				float alpha = getAlpha();
				BufferedImage resampled = ImageUtilities.createBufferedImage(w,h,BufferedImage.TYPE_INT_ARGB, true);
				Graphics2D g = resampled.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
				g.drawImage(image, x1, y1, null);
				g.dispose();
				
				resampled = filterMember(resampled);

				String outputType = prefferedFileType1;
				if (alpha < 1.0f) outputType = "png";
				ImageUtilities.writeImage(resampled, out, outputType);
				resampled.flush();

				ImageUtilities.checkinImage(resampled);
			}
			public boolean isComparable(){
				return true;
			}
		};

		//adding a separate extension for each state.
		boolean hasStates = false;
		boolean hasRollOver = false;
		boolean hasMouseDown = false;
		String rollName = nameExtension("image", VisualMember.MOUSE_ROLLOVER, prefferedFileType);
		String pressedName = nameExtension("image", VisualMember.MOUSE_PRESSED, prefferedFileType);
		
		//by default, if flat normally, then flat in this mode
		setMode(VisualMember.MOUSE_NULL);
		boolean normalModeHasFilter = getImageFilter() != null;
		
		setMode(VisualMember.MOUSE_ROLLOVER);
		// A rollover image is written if that mode has a filter, or if the normal mode has one and
		// rollover does not, since the rollover then looks different.
		if (getImageFilter() != null || (normalModeHasFilter && getImageFilter() == null)){
			hasRollOver = true;
			hasStates = true;
			
			ResourceWriter rollWriter = new EncodedResourceWriter(){
				public void encodeResource(OutputStream out){
					//as if these values were 'out of scope'
					final BufferedImage image = image1;
					final int x1 = x;
					final int y1 = y;
					final String prefferedFileType1 = prefferedFileType; 
					
					// Each state writer switches to its own mode only while encoding, so that
					// getAlpha and filterMember read that mode, and then restores the caller's
					// mode.
					int mode = getMode();
					setMode(VisualMember.MOUSE_ROLLOVER);
					
					float alpha = getAlpha();
					BufferedImage resampled = ImageUtilities.createBufferedImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
					Graphics2D g = resampled.createGraphics();
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
					g.drawImage(image, x1, y1, null);
					g.dispose();
					resampled = filterMember(resampled);
					String outputType = prefferedFileType1;
					if (alpha < 1.0f) outputType = "png";
					ImageUtilities.writeImage(resampled, out, outputType);
					resampled.flush();

					ImageUtilities.checkinImage(resampled);
					
					setMode(mode);
				}
				public boolean isComparable(){
					return true;
				}
			};

			rollName = rm.addUniqueResource(rollName, rollWriter);
		}
		
		setMode(VisualMember.MOUSE_PRESSED);
		// Whenever a rollover image exists, a pressed image is written too, so the swap handlers
		// always have a pressed image.
		if (getImageFilter() != null || (normalModeHasFilter && getImageFilter() == null) || hasRollOver){
			hasMouseDown = true;
			hasStates = true;

			ResourceWriter pressedWriter = new EncodedResourceWriter(){
				public void encodeResource(OutputStream out){
					//as if these values were 'out of scope'
					final BufferedImage image = image1;
					final int x1 = x;
					final int y1 = y;
					final String prefferedFileType1 = prefferedFileType; 
					
					int mode = getMode();
					setMode(VisualMember.MOUSE_PRESSED);
					
					float alpha = getAlpha();
					BufferedImage resampled = ImageUtilities.createBufferedImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
					Graphics2D g = resampled.createGraphics();
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
					g.drawImage(image, x1, y1, null);
					g.dispose();
					resampled = filterMember(resampled);

					String outputType = prefferedFileType1;
					if (alpha < 1.0f) outputType = "png";
					ImageUtilities.writeImage(resampled, out, outputType);
					resampled.flush();

					ImageUtilities.checkinImage(resampled);
					
					setMode(mode);
				}
				public boolean isComparable(){
					return true;
				}
			};

			pressedName = rm.addUniqueResource(pressedName, pressedWriter);
		}		
		setMode(VisualMember.MOUSE_NULL);
		
		Rectangle2D r = new Rectangle2D.Double();
		Rectangle2D.intersect(c, memberBounds, r);
		r = MiscAWT.round(r);
		
		String tName = getName();
		if (tName == null || tName == "") tName = "visualimage";
		String objName = nameExtension("image", VisualMember.MOUSE_NULL, prefferedFileType);
		String sourceName = rm.addUniqueResource(objName, resourceWriter);

		//the alternate tag should contain something semantic, so if we have one, use it, else
		//make one up using the filename
		String altTag = sourceName.substring(6);
		if (getName() != null) altTag = getName();
		if (altTag.equals(sourceName)) altTag = sourceName.substring(6);
		altTag = HTMLUtils.encode(altTag);
		

		VisualTable parentTable = getParentTable(this);
		boolean inTable = parentTable != null;
		
		String tableClass = "";
		if (inTable) tableClass = "class=\"table"+parentTable.getID()+"\"";
		
		String bgcss = "";
		Color ccolor = (Color)getValue("cell background");
		if (ccolor != null) bgcss = " background-color:#"+MiscAWT.RGBtoHex(ccolor)+";";

		
		//compute the position
		int nwidth = (int)(r.getWidth() * (d.width / c.getWidth()));
		int nheight = (int)(r.getHeight() * (d.height / c.getHeight()));
		r.setFrame(r.getX(), r.getY(), nwidth, nheight);
		// Outside a table, the position and size are percentages of the canvas. Inside a table,
		// the cell's values are used and the image is aligned within the cell by tableHAlign and
		// tableVAlign (default 0.5, centered).
		String ptop = HTMLUtils.formatDouble(100.0*(r.getY()/c.getHeight()), inTable);
		String pleft = HTMLUtils.formatDouble(100.0*(r.getX()/c.getWidth()), inTable);
		String pwidth = HTMLUtils.formatDouble(100.0*(r.getWidth()/c.getWidth()), inTable);
		String pheight = HTMLUtils.formatDouble(100.0*(r.getHeight()/c.getHeight()), inTable);
		
		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";
		
		if (inTable){
			//position the object relative to its table cell
			Rectangle2D cellBounds =  parentTable.getMemberCellBounds(this, true);
			ptop = ((Integer)getTransientValue("table.cell.top")).toString();
			pleft = ((Integer)getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer)getTransientValue("table.cell.width")).toString();
			pheight = ((Integer)getTransientValue("table.cell.height")).toString();
			
			styleWidth = HTMLUtils.formatDouble(100.0*(r.getWidth()/cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100.0*(r.getHeight()/cellBounds.getHeight()), inTable);

			
			float hAlign = 0.5f;
			float vAlign = 0.5f;
			if (getValue("tableVAlign") != null) vAlign = ((Number)getValue("tableVAlign")).floatValue();
			if (getValue("tableHAlign") != null) hAlign = ((Number)getValue("tableHAlign")).floatValue();

			// Alignment places the image in the cell's spare space. For example, an image at 60%
			// of the cell height with vAlign 0.5 gets top 20%.
			styleTop = HTMLUtils.formatDouble(vAlign*(100 - 100*(r.getHeight()/cellBounds.getHeight())), true);
			styleLeft = HTMLUtils.formatDouble(hAlign*(100 - 100*(r.getWidth()/cellBounds.getWidth())), true);
		}
		if (!hasStates){
			writer.write(lf);
			writer.write(offset + "<div id=\"image." + getID() + "\" " + tableClass + " style=\"" + bgcss + "position:absolute; top:"+ptop+
					"%; left:"+pleft+"%; " +
					"width:"+pwidth+"%; height:"+pheight+"%;\">");
			writer.write(lf);
			writer.write(offset+"	");
			
			Object link = getLink();
			String linkType = getLinkType();
			if (link != null){
				String anchor = HTMLUtils.formatLinking(link, linkType, rm);
				if (anchor != null)	writer.write(anchor);
			}
			
			writer.write(
				"<img id=\""+getID()+"\" name=\"" + sourceName +  "\" src=\"" + sourceName + "\" alt=\"" + altTag + "\" " +
				"style=\"position:absolute;width:" + styleWidth + "%;height:" + styleHeight +
				"%;top:"+styleTop+"%;left:"+styleLeft+"%;\"  border=\"0\">");
			
			if (link != null) writer.write("</a>");
			writer.write(lf);
			writer.write(offset + "</div>" + lf);
		} else {

			if (!hasRollOver){
				rollName = sourceName;
			}
			// Missing states fall back along the chain: rollover uses the normal image, and
			// pressed uses rollover.
			if (!hasMouseDown){ 
				pressedName = rollName;
			}

			writer.write(lf);
			writer.write(offset + "<div id=\"image." + getID() + "\" " + tableClass + " style=\"" + bgcss + "position:absolute; top:"+ptop+
					"%; left:"+pleft+"%; " +
					"width:"+pwidth+"%; height:"+pheight+"%;\" " + 
					"onmouseout=swapImage('onmouseout','"+getID()+"','" + sourceName + "') " +
					"onmouseover=swapImage('onmouseover','"+getID()+"','" + rollName + "') " +
					"onmousedown=swapImage('onmousedown','"+getID()+"','" + pressedName + "') " + 
					"onmouseup=swapImage('onmouseup','"+getID()+"','" + rollName + "') " + 
					">");
			writer.write(lf);
			writer.write(offset+"	");
			
			Object link = getLink();
			String linkType = getLinkType();
			if (link != null){
				String anchor = HTMLUtils.formatLinking(link, linkType, rm);
				if (anchor != null)	writer.write(anchor);
			}
			
			writer.write(
				"<img id=\""+getID()+"\" name=\"" + sourceName +  "\" src=\"" + sourceName + "\" alt=\"" + altTag + "\" " +
				"style=\"position:absolute;width:" + styleWidth + "%;height:" + styleHeight +
				"%;top:"+styleTop+"%;left:"+styleLeft+"%;\" border=\"0\">");
			
			if (link != null) writer.write("</a>");
			writer.write(lf);
			writer.write(offset + "</div>" + lf);
		}
	}

	/**
	* Writes the drop shadow of this member to the HTML page as a separate image.
	* @return The name of the shadow image file
	*/
	public String exportHTMLShadow(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d) throws IOException {
		if (!isShadowActive()) return null;
		
		String lf = "\r\n";

		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas.getBounds();

		
		//compute the intersection
		Rectangle2D r = new Rectangle2D.Double();
		Rectangle2D shadowBounds = getShadowBounds();
		Rectangle2D.intersect(c, shadowBounds, r);

		double dx = (shadowBounds.getX() < 0) ? shadowBounds.getX() : shadowBounds.getWidth()-r.getWidth();
		double dy = (shadowBounds.getY() < 0) ? shadowBounds.getY() : shadowBounds.getHeight()-r.getHeight();		
		
		ResourceWriter resourceWriter = new EncodedResourceWriter(){
			public void encodeResource(OutputStream out){
				try {
					//make sure the shadow image is available
					if (cachedShadow == null && VisualMember.this.getTransientValue(SHADOW_IMAGE_PATH) == null){
						GenerateShadowJob job = new GenerateShadowJob();
						job.run();
						cachedShadow = uncache(null, SHADOW_IMAGE_PATH);
					} else if (cachedShadow == null){
						cachedShadow = uncache(null, SHADOW_IMAGE_PATH);
					}

				} catch (Exception e){
					ErrorManager.println(e);
					throw new RuntimeException(e.getMessage());
				}

				final int w = (int)(shadowBounds.getWidth() - Math.abs(dx));
				final int h = (int)(shadowBounds.getHeight() - Math.abs(dy));
				final int x = (int)(dx > 0 ? 0 : dx);
				final int y = (int)(dy > 0 ? 0 : dy);

				
				BufferedImage resampled = ImageUtilities.createBufferedImage(w,h,BufferedImage.TYPE_INT_ARGB, true);
				Graphics2D g = resampled.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

				//move the top-left shadow corner to the origin of the image
				g.translate(-shadowBounds.getX(), -shadowBounds.getY());
				g.transform(getTransform());

				paintShadow(g);
				g.dispose();
				
				ImageUtilities.writeImage(resampled, out, "png", null);
				resampled.flush();
			}
			public boolean isComparable(){
				return true;
			}
		};

		String tName = getName();
		if (tName == null || tName == "") tName = "visualimage";

		String sourceName = rm.addUniqueResource("shadow.png", resourceWriter);
		String altTag = HTMLUtils.encode(tName+" Shadow");

		VisualTable parentTable = getParentTable(this);
		boolean inTable = parentTable != null;
		
		String tableClass = "";
		if (inTable) tableClass = "class=\"table"+parentTable.getID()+"\"";
		
		String bgcss = "";
		Color ccolor = (Color)getValue("cell background");
		if (ccolor != null) bgcss = " background-color:#"+MiscAWT.RGBtoHex(ccolor)+";";

		
		int nwidth = (int)(r.getWidth() * (d.width / c.getWidth()));
		int nheight = (int)(r.getHeight() * (d.height / c.getHeight()));
		r.setFrame(r.getX(), r.getY(), nwidth, nheight);
		
		String ptop = HTMLUtils.formatDouble(100.0*(r.getY()/c.getHeight()), inTable);
		String pleft = HTMLUtils.formatDouble(100.0*(r.getX()/c.getWidth()), inTable);
		String pwidth = HTMLUtils.formatDouble(100.0*(r.getWidth()/c.getWidth()), inTable);
		String pheight = HTMLUtils.formatDouble(100.0*(r.getHeight()/c.getHeight()), inTable);		
		
		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";
		
		if (inTable){
			//position the object relative to its table cell
			Rectangle2D cellBounds =  parentTable.getMemberCellBounds(this, true);
			ptop = ((Integer)getTransientValue("table.cell.top")).toString();
			pleft = ((Integer)getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer)getTransientValue("table.cell.width")).toString();
			pheight = ((Integer)getTransientValue("table.cell.height")).toString();
			
			styleWidth = HTMLUtils.formatDouble(100.0*(r.getWidth()/cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100.0*(r.getHeight()/cellBounds.getHeight()), inTable);

			
			float hAlign = 0.5f;
			float vAlign = 0.5f;
			if (getValue("tableVAlign") != null) vAlign = ((Number)getValue("tableVAlign")).floatValue();
			if (getValue("tableHAlign") != null) hAlign = ((Number)getValue("tableHAlign")).floatValue();

			styleTop = HTMLUtils.formatDouble(vAlign*(100 - 100*(r.getHeight()/cellBounds.getHeight())), true);
			styleLeft = HTMLUtils.formatDouble(hAlign*(100 - 100*(r.getWidth()/cellBounds.getWidth())), true);
		}
		
		writer.write(lf);
		writer.write(offset + "<div id=\"image." + getID() + ".shadow\" " + tableClass + " style=\"" + bgcss +
			"position:absolute; top:"+ptop+"%; left:"+pleft+"%; width:" + pwidth + "%; height:" + pheight+ "%;\">");
		writer.write(lf);
		writer.write(
			offset+"	<img id=\""+getID()+".shadow\" name=\"" + sourceName +  "\" src=\"" + sourceName + "\" alt=\"" + altTag + "\" " +
			"style=\"position:absolute;width:" + styleWidth + "%;height:" + styleHeight+ "%;top:"+styleTop+"%;left:"+styleLeft+"%;\"  border=\"0\">");
		writer.write(lf);
		writer.write(offset + "</div>");


		return sourceName;
	}

	/**
	* The bounds of the drop shadow, offset by the shadow offset and padded
	* for the blur.
	*/
	private Rectangle2D getShadowBounds(){
		boolean hasShadow = isShadowActive();
		// The shadow is switched off while measuring, so the bounds hold only the member.
		setShadowActive(false);
		Rectangle2D rect = MiscAWT.getBounds(new Object[] {this}, true);
		setShadowActive(hasShadow);

		float xOffset = (float)(getShadowOffset()*Math.cos(getShadowTheta()-Math.PI/2));
		float yOffset = (float)(getShadowOffset()*Math.sin(getShadowTheta()-Math.PI/2));
		Point2D p = new Point2D.Float(xOffset, yOffset);
		// The shadow bounds are the member bounds moved by the shadow offset and padded by 13 on
		// each side (26 in total), which matches the 26-pixel blur padding.
		rect.setRect(rect.getX()-13+p.getX(), rect.getY()-13+p.getY(), rect.getWidth()+26, rect.getHeight()+26);
		return rect;
	}

	public VisualTable getParentTable(TreeNode m){
		if (m instanceof VisualTable && m != this) return (VisualTable)m;
		if (m == null) return null;
		return getParentTable(m.getParent());
	}
	public VisualGroup getParentGroup(TreeNode m){
		if (m instanceof VisualGroup && m != this) return (VisualGroup)m;
		if (m == null) return null;
		return getParentGroup(m.getParent());
	}

	/**
	* Builds a resource file name for the given mouse mode, using this member's
	* name if it has one.  Transparent modes always use "png".
	*/
	private String nameExtension(String name, int mode, String ext){
		if (getName() != null) name = getName().toLowerCase();
		name = MiscIO.getFileNameWithoutSuffix(name);
		if (mode != MOUSE_NULL){
			if (mode == MOUSE_ROLLOVER){
				name = name + "r";
			} else if (mode == MOUSE_PRESSED){
				name = name + "p";
			} else {
				name = name + "_mode";
			}
		}
		// Dots and spaces are removed, so the name keeps a single suffix.
		name = MiscIO.replaceText(name, ".", "", true);
		name = MiscIO.replaceText(name, " ", "", true);

		int oldMode = getMode();
		// The mode is switched only to read its alpha. A translucent mode always produces a .png
		// name, whatever the preferred type.
		if (oldMode != mode) setMode(mode);
		float alpha = getAlpha();
		String outputType = (alpha < 1.0f) ? "png" : ext;
		setMode(oldMode);
		return name + "." + outputType;
	}

	/**
	 * This is the reverse of loadKeys. For each mode that exists, its first filter (only the
	 * first) and its alpha are written as flat rolled_* or pressed_* keys, before the base keys.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm){
		int currentMode = getMode();
		setMode(MOUSE_NULL);

		if (hashTables != null){
			Integer i = new Integer(MOUSE_ROLLOVER);
			if (hashTables.containsKey(i)){
				setMode(MOUSE_ROLLOVER);

				ImageFilter[] f = getImageFilter();
				if (f != null && f.length > 0){
					out.println(offset + "<key>rolled_filter</key>");
					out.println(offset + XMLUtils.encode(f[0], rm));
				}

				out.println(offset + "<key>rolled_alpha</key>");
				out.println(offset + XMLUtils.encode(new Float(getAlpha()), rm));
			}

			i = new Integer(MOUSE_PRESSED);
			if (hashTables.containsKey(i)){
				setMode(MOUSE_PRESSED);

				ImageFilter[] f = getRealImageFilter();
				if (f != null && f.length > 0){
					out.println(offset + "<key>pressed_filter</key>");
					out.println(offset + XMLUtils.encode(f[0], rm));
				}

				out.println(offset + "<key>pressed_alpha</key>");
				out.println(offset + XMLUtils.encode(new Float(getAlpha()), rm));
			}
		}

		setMode(currentMode);

		//transform softlink indexes into strings
		long[] slinks = new long[softlinkIDs.size()];
		if (slinks.length > 0){
			for (int i=0; i < softlinkIDs.size(); i++){
				Long l = (Long)softlinkIDs.get(i);
				slinks[i] = l.longValue();
			}
			this.setValue("softlinks", XMLUtils.toString(slinks));
		}

		super.outputXML(out, offset, rm);

		if (isShadowActive()){
			ResourceWriter shadowWriter = new ResourceWriter(){
				public boolean isComparable(){
					return true;
				}
				public void outputResource(OutputStream out) throws IOException {
					PNGImageEncoder e = new PNGImageEncoder(out, new PNGEncodeParam.Gray());
					boolean uncached = false;
					// If the shadow is not in memory, it is loaded or built just for the encoding,
					// then flushed again, so saving does not keep it in memory.
					if (cachedShadow == null){
						uncached = true;
						try {
							if (VisualMember.this.getTransientValue(SHADOW_IMAGE_PATH) == null){
								GenerateShadowJob job = new GenerateShadowJob();
								job.run();
								cachedShadow = uncache(null, SHADOW_IMAGE_PATH);
							} else if (cachedShadow == null){
								cachedShadow = uncache(null, SHADOW_IMAGE_PATH);
							}
						} catch (Exception e1){
							ErrorManager.println(e1);
							throw new RuntimeException(e1.getMessage());
						}
					}
					if (cachedShadow == null) throw new NullPointerException("Shadow cache was null.");
					e.encode(cachedShadow);
					if (uncached){
						cachedShadow.flush(); cachedShadow = null;
					}
				}
			};

			out.println(offset + "<key>shadow</key>");

			String name = rm.addUniqueResource("shadow.png", shadowWriter);
			
			out.println(offset + "<string>" + name + "</string>");
		}
	}
	
	/**
	* Updates the mouse mode of this member for a mouse event at 'p'.
	* If this member has no modes, the event is passed on to its children.
	* <br>
	* <br>
	* If useRectangularBounds is true, then we check the bounding rectangle
	* instead of the exact shape.
	*/
	public boolean setMouse(Point2D p, int id, boolean useRectangularBounds){
		// A member with no modes of its own does not react to the mouse. It resets itself and
		// offers the event to its children, topmost child first, and stops at the first child that
		// changes mode.
		if (!hasModes()){
			boolean b1 = setMode(MOUSE_NULL);

			//also transform our point to the space of our children.
			Point2D p2 = getInverseTransform().transform(p, null);
			for (int a=getRealChildCount()-1; a >= 0; a--){
				VisualMember m = (VisualMember)getChildAt(a);
				if (m.setMouse(p2, id, useRectangularBounds)){
					return true;
				}
			}
			return b1;
		} else if ((!useRectangularBounds && !contains(p)) || (useRectangularBounds && !getBounds().contains(p))){
			return setMode(MOUSE_NULL);
		} else if (id == MouseEvent.MOUSE_PRESSED){
			return setMode(VisualMember.MOUSE_PRESSED);
		} else if (id == MouseEvent.MOUSE_RELEASED){
			return setMode(VisualMember.MOUSE_ROLLOVER);
		} else if (id == MouseEvent.MOUSE_MOVED){
			return setMode(VisualMember.MOUSE_ROLLOVER);
		}
		
		return setMode(VisualMember.MOUSE_NULL);
	}

	/**
	* Returns true if the transform of this member has no shear.
	*/
	public boolean hasRectangularBounds(){
		AffineTransform t = getTransform();
		if (Math.abs(t.getShearX()) < 0.0001 && Math.abs(t.getShearY()) < 0.0001) return true;
		return false;
	}


	public boolean isTranslationTransform(){
		double[] d = new double[6];
		getTransform().getMatrix(d);
		// This accepts only an identity linear part, within 0.0001, so scale, rotation and flips
		// all count as non-translation.
		if (Math.abs(d[0]-1) < 0.0001 && Math.abs(d[1]) < 0.0001 && Math.abs(d[2]) < 0.0001 && Math.abs(d[3]-1) < 0.0001){
			return true;
		}
		return false;
	}

	/**
	* Replaces the transform with one that keeps the member's transformed
	* width, height and center, but without rotation, shear or flips.
	*/
	public void removeTransform(){
		//get the old bounds (without the transform)
		Rectangle2D untransformedBounds = getBounds(false, true);
		Point2D oldP1 = new Point2D.Double(untransformedBounds.getX(), untransformedBounds.getY());
		Point2D oldP2 = new Point2D.Double(untransformedBounds.getX()+untransformedBounds.getWidth(), untransformedBounds.getY());
		Point2D oldP3 = new Point2D.Double(untransformedBounds.getX(), untransformedBounds.getY()+untransformedBounds.getHeight());
		
		//get the old bound's new values, given that they are transformed.
		AffineTransform t = getTransform();
		Point2D newP1 = t.transform(oldP1, null);
		Point2D newP2 = t.transform(oldP2, null);
		Point2D newP3 = t.transform(oldP3, null);

		//measure the width and the height, then place them around
		//the center point.
		double width = newP1.distance(newP2);
		double height = newP1.distance(newP3);
		
		//find the center of the (old) shape
		Point2D center = new Point2D.Double(untransformedBounds.getCenterX(), untransformedBounds.getCenterY());
		center = t.transform(center, center);
		
		newP1 = new Point2D.Double(center.getX() - width/2, center.getY() - height/2);
		newP2 = new Point2D.Double(center.getX() + width/2, center.getY() - height/2);
		newP3 = new Point2D.Double(center.getX() - width/2, center.getY() + height/2);
		
		// Three corners are mapped to an axis-aligned box of the same transformed width and height
		// around the same center, which removes rotation, shear and flips.
		setTransform(AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3));
	}

	public VisualCanvas getCanvas(){
		TreeNode p = getParent();
		while (p != null && !(p instanceof VisualCanvas)) p = p.getParent();
		if (p == null) return null;
		return (VisualCanvas)p;
	}

	public Object getLink(){
		String linkType = getLinkType();
		if (linkType == null) return null;

		VisualCanvas canvas = getCanvas();
		if (canvas == null) return null;

		VisualCanvasGroup group = canvas.getCanvasGroup();
		if (group == null) return null;

		// Navigation link types resolve against the canvas group. Back and forward return the type
		// string itself. Without a canvas or a group, no link is returned.
		if (linkType.equals(Links.LINK_NEXT)){
			return group.getNextCanvas(canvas);
		} else if (linkType.equals(Links.LINK_PREVIOUS)){
			return group.getPreviousCanvas(canvas);
		} else if (linkType.equals(Links.LINK_FIRST)){
			return group.getFirstCanvas();
		} else if (linkType.equals(Links.LINK_LAST)){
			return group.getLastCanvas();
		} else if (linkType.equals(Links.LINK_BACK)){
			return linkType;
		} else if (linkType.equals(Links.LINK_FORWARD)){
			return linkType;
		}
		
		Object link = super.getLink();
		if (link == null) return null;
		
		return link;
	}
	public void setCursor(Object obj){
		if (obj instanceof Cursor){
			// A Cursor is stored as its type number so that it can be saved. getCursor rebuilds
			// it, and an unknown number falls back to the default cursor.
			setValue(CURSOR_KEY, new Integer(((Cursor)obj).getType()));
		} else {
			setValue(CURSOR_KEY, obj);
		}
	}
	/**
	* Returns the cursor to show over this member; the default cursor if
	* none is set.
	*/
	public Cursor getCursor(Point2D p){
		Object c = getValue(CURSOR_KEY);
		if (c == null){
			//no cursor, so using normal pointer or the link
			String linkType = getLinkType();
			if (linkType != null) return Links.getLinksCursor();
			return Cursor.getDefaultCursor();
		}
		if (c instanceof Cursor) return (Cursor)c;
		try {
			return Cursor.getPredefinedCursor(((Integer)c).intValue());
		} catch (IllegalArgumentException e){
			return Cursor.getDefaultCursor();
		}
	}
	
	public ImageFilter[] getImageFilter(){
		return getRealImageFilter();
	}
	/**
	 * An older single-filter value is upgraded in place to a one-element array. This bypasses the
	 * lock, so it also works on locked members.
	 */
	public ImageFilter[] getRealImageFilter(){
		if (getValue(FILTER_KEY) != null){
			if (getValue(FILTER_KEY) instanceof ImageFilter){
				setValue(FILTER_KEY, new ImageFilter[] {(ImageFilter)getValue(FILTER_KEY)}, true);
			}
			return (ImageFilter[])getValue(FILTER_KEY);
		}
		return null;
	}
	/**
	* If the filter isn't active, the filters are kept but the
	* member is drawn without them.
	* <br>
	* <br>
	* The default answer is true.
	*/
    public boolean isFilterActive(){
		Boolean b = (Boolean)getValue(FILTER_ACTIVE_KEY);
		if (b == null) return true;
		return b.booleanValue();
    }

	/**
	 * The filter counts as used only when it is active and at least one non-null filter reports
	 * isUsed(). Otherwise painting skips the filtered-image path.
	 */
	private boolean isFilterUsed(){
		//the filter is not active, so it shouldn't be used.
		if (!isFilterActive()) return false;

		//There is no filter, so none is used
		ImageFilter[] f = getImageFilter();
		if (f == null) return false;

		//look for a filter that actually changes the image
		for (int a=0; a < f.length; a++){
			if (f[a] != null && f[a].isUsed()){
				return true;
			}
		}
		return false;
	}
	
    
    public boolean setFilterActive(boolean b){
		return setValue(FILTER_ACTIVE_KEY, Boolean.valueOf(b));
    }

	public ImageFilter[] getRootImageFilter(){
		TreeNode root = getRoot();
		if (root instanceof SelectableObject){
			SelectableObject o = (SelectableObject)root;
			ImageFilter i = (ImageFilter)o.getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
			if (i != null) return new ImageFilter[] {i};
		}
		
		return null;
	}
	/**
	* Creates copies of the ImageFilters stored inside this object
	* and returns them.
	*/
	public ImageFilter[] copyImageFilter(){
		ImageFilter[] org = getRealImageFilter();
		if (org == null) return null;
		
		ImageFilter[] n = new ImageFilter[org.length];
		for (int i=0; i < n.length; i++)
			try {
				n[i] = (ImageFilter)org[i].clone();
			} catch (CloneNotSupportedException e){e.printStackTrace();}
		
		return n;
	}
	
	/**
	 * An empty array is stored as null, so "no filter" always has the single form null. getValue
	 * relies on this form for the mode fallback.
	 */
	public void setImageFilter(ImageFilter[] f){
		//if f is a 0 length array, make null
		if (f != null && f.length == 0) f = null;

		setValue(VisualMember.FILTER_KEY, f, true);
		//if the filter is removed or changes the image, we need to recompile
		//the member.
		if (f == null || isUsed(f)){
			setDirty(true);
		}
	}

	/**
	 * Any filter other than a MultiFilter counts as changing the image. A MultiFilter counts only
	 * if its own isUsed() is true. So an array of all-neutral MultiFilters leaves the dirty flag
	 * alone.
	 */
	private boolean isUsed(ImageFilter[] f){
		for (int i=0; i < f.length; i++){
			if (!(f[i] instanceof MultiFilter)){
				return true;
			}
			if (((MultiFilter)f[i]).isUsed()){
				return true;
			}
		}
		return false;
	}

	public boolean isDirty(){
		if (getValue(DIRTY_KEY) != null){
			return ((Boolean)getValue(DIRTY_KEY)).booleanValue();
		} else {
			return false;
		}
	}
	/**
	 * Marking dirty also invalidates the shadow, empties the filter cache, and marks the parent
	 * dirty as well. The flag is transient, so it is never saved.
	 */
	public void setDirty(boolean b){
		setTransient(DIRTY_KEY, true);
		setValue(DIRTY_KEY, new Boolean(b), true);

		this.needsToCache = true;
		if (b){
			invalidateShadow();
			Hashtable cachedTable = (Hashtable)getTransientValue(CACHE_FILTER_KEY);
			if (cachedTable != null) cachedTable.clear();
			
			//the parent needs to be redrawn too
			if (getParent() instanceof VisualMember){
				VisualMember m = (VisualMember)getParent();
				m.setDirty(true);
			}
		}
	}

	/**
	 * These describe the image currently held in cachedImage. A value of -1 means that nothing
	 * matches yet.
	 */
	transient int cachedImageMode = -1;
	transient int cachedFlipMode = -1;
	transient float cachedRotation = 0;
    
    String CACHE_FILTER_KEY = "cache.filter.table";
    
    
	private static final int NO_FLIPS = 0;
	private static final int FLIP_HORIZONTAL = 1;
	private static final int FLIP_VERTICAL = 2;
	private static final int FLIP_BOTH = 3;
    
	/**
	 * The filtered rendering is cached per (mode, width, height, rotation, flip) in a table of
	 * cache files held as a transient value. Lookups are tried in order: the in-memory image, an
	 * exact cached file, a larger or nearly equal cached file scaled down, and finally a fresh
	 * render and filter.
	 */
	public BufferedImage getFilterCachedImage(AffineTransform g){

		//just in case some other thread is trying to lower our size, we should make sure we're protected
		synchronized(cachingLock){
			Hashtable cachedTable = (Hashtable)getTransientValue(CACHE_FILTER_KEY);
			if (cachedTable == null) cachedTable = new Hashtable();
			
			AffineTransform at = new AffineTransform(g);
			Shape s = this.getMemberOutline(true);
			
			Rectangle2D rect = MiscAWT.getBounds(s, at, null).getBounds();
			
			//Note: When using rotation to make a firmer cache, we have to know if a flip around X and Y is present.
			Rectangle r2 = rect.getBounds();
			int w = r2.width;
			int h = r2.height;
			float rotation = (float)Math.toDegrees(AffineTransformUtils.getRotationAngle(at));

			// Rotation alone cannot tell a flip from an unflipped rotation, so the sign of each
			// scale factor is kept in the key as well.
			int flipMode = NO_FLIPS;
			if (at.getScaleX() < -0.001){
				if (at.getScaleY() < -0.001){  //both flipped
					flipMode = FLIP_BOTH;
				} else { //only the x was flipped
					flipMode = FLIP_HORIZONTAL;
				}
			} else {
				if (at.getScaleY() < -0.001){
					flipMode = FLIP_VERTICAL;
				}
			}

			// An empty outline, for example a shape of zero width after transform, has nothing to
			// filter, so null is returned.
			if (w <= 0 || h <= 0) return null;
			
			//cache is dirty, and we should clear old images
			if (isDirty()){
				cachedTable.clear();
			} else {
				if (cachedImage != null && 
						cachedFlipMode == flipMode && cachedImageMode == mode && 
						cachedImage.getWidth() == w && cachedImage.getHeight() == h && 
						cachedRotation == rotation){
							return cachedImage;
				}
			}
			
			Enumeration kenum = cachedTable.keys();
			while (kenum.hasMoreElements()){
				CachedImageKey key = (CachedImageKey)kenum.nextElement();
				if (key.mode == mode && key.w == w && key.h == h && key.r == rotation && key.flipMode == flipMode){
					
					//else re-use the image that we had previously
					if (cachedImage == null || cachedImage.getWidth() != w || cachedImage.getHeight() != h){
						if (cachedImage != null){
							ImageUtilities.checkinImage(cachedImage);
							cachedImage = null;
						}
					}

					try {
						cachedImage = MiscAWT.uncache(cachedImage, (File)cachedTable.get(key), null);
						cachedImageMode = mode;
						cachedFlipMode = flipMode;
						cachedRotation = rotation;
						return cachedImage;
					} catch (Exception e){
						System.err.println("Error uncaching filtered image although found a match.");
						e.printStackTrace();
					}
				}
			}


			// if we've got an exact image that is bigger, just sized it down, don't
			// muck with it.
			kenum = cachedTable.keys();
			while (kenum.hasMoreElements()){
				CachedImageKey key = (CachedImageKey)kenum.nextElement();
				if (key.mode == mode && key.r == rotation && key.flipMode == flipMode){
					// A cached image is reused if it is at least as large in both directions, or
					// within 2 pixels in each. For example, a 200x100 entry can serve a request
					// for 199x101 or 120x60. Down-scaling avoids re-running the filters.
					if (key.w >= w && key.h >= h || (Math.abs(key.w - w) <= 2 && Math.abs(key.h - h) <= 2)){
						BufferedImage largerImage = null;
						if (cachedImage != null && cachedImage.getWidth() == key.w && cachedImage.getHeight() == key.h){
							largerImage = cachedImage; //resize into the same image, since it's ok to clear it
						} else {
							//read it in
							largerImage = ImageUtilities.checkoutImage(key.w, key.h);
							try {
								largerImage = MiscAWT.uncache(largerImage, (File)cachedTable.get(key), null);
							} catch (Exception e) {
								System.err.println("Error uncaching larger filtered image.");
								// If the larger file cannot be read, the search stops and a fresh
								// render is made instead.
								break;
							}
						}

						//get a new scaled image to put into.
						cachedImage = ImageUtilities.checkoutImage(w, h);
						Graphics2D g2 = cachedImage.createGraphics();
						g2.drawImage(largerImage, 0, 0, w, h, 0, 0, largerImage.getWidth(), largerImage.getHeight(), null);

						g2.dispose();
						CachedImageKey cik = new CachedImageKey(this.getID(), w, h, rotation, flipMode, mode);
						try {
							cachedTable.put(cik, MiscAWT.cache(cachedImage));
							setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
						} catch (Exception e){
							System.err.println("Error caching filtered image: " + cik.toString());
						}
						// This path does not update cachedRotation or clear the dirty flag. Only a
						// full render marks the member clean.
						cachedImageMode = mode;
						cachedFlipMode = flipMode;
						return cachedImage;
					}
				}
			}

			//now, we don't have any larger exact scaled images to work with, so we invoke our regular mechanisms
			
			//We need to make a new image, filter it, and put it in the cache.
			BufferedImage cached = null;
			try {
				if (cachedImage == null){
					cachedImage = ImageUtilities.checkoutImage(w, h);
				} else if (cachedImage.getWidth() != w || 
						cachedImage.getHeight() != h){
					
					ImageUtilities.checkinImage(cachedImage);
					cachedImage = ImageUtilities.checkoutImage(w, h);
				}
				
				cached = cachedImage;
 				
				Graphics2D g2 = cached.createGraphics();
				g2.setComposite(AlphaComposite.Clear);
				g2.fillRect(0, 0, cachedImage.getWidth(), cachedImage.getHeight());
				g2.setComposite(AlphaComposite.SrcOver);

				//render this shape to the new image
				g2.translate(-r2.getX(), -r2.getY());
				g2.transform(at);
				
				g2.setRenderingHints(qualityHints);

				paintMember(g2, false);
				paintMemberChildren(g2, false);
				
				g2.dispose();
				
				//filter the image
				cached = filterMember(cached);
				cachedImage = cached;
				
				CachedImageKey cik = new CachedImageKey(this.getID(), w, h, rotation, flipMode, mode);
				cachedTable.put(cik, MiscAWT.cache(cached));
				setTransientValue(CACHE_FILTER_KEY, cachedTable, true);
			} catch (Exception e){
				System.err.println("Error caching filtered image: " + getID());
				return null;
			}
			// The member is marked clean only after a full render has been filtered and stored.
			setDirty(false);
			
			cachedImageMode = mode;
			cachedFlipMode = flipMode;
			cachedRotation = rotation;
			return cachedImage;
		}
	}
	
	/**
	 * This is a key for the filter cache. It has no equals or hashCode, so lookups scan the keys
	 * and compare the fields by hand.
	 */
	class CachedImageKey implements Serializable {
		long id;
		int w, h;
		int mode;
		float r;
		int flipMode;

		CachedImageKey(long id, int w, int h, float r, int flipMode, int mode){
			this.id = id;
			this.w = w;
			this.flipMode = flipMode;
			this.h = h;
			this.r = r;
			this.mode = mode;
		}
		public String toString(){
			return id + "." + w + "." + h + "." + mode;
		}
	}
	
	/**
	* Applies this member's filters to the pixel data of the provided image.
	* <br><br>
	* This method is not recursive, and does not act on our children.  We 
	* *do* keep track of the filters that we have used.
	*/
	public BufferedImage filterMember(BufferedImage bi){
		try {
			ImageFilter[] filters = getImageFilter();

			if (filters == null) return bi;
		
			for (int i=0; i < filters.length; i++){
				filters[i].filter(bi);
			}

			// Each entry must be non-null here. A null element fails, and any error from a filter
			// is rethrown unchanged.
			lastFilters = (ImageFilter[])filters.clone();
			return bi;
		} catch (Throwable th){
			throw VisualMember.<RuntimeException>sneakyThrow(th);
		}
	}

	//rethrows any throwable without wrapping it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T)thrown;
	}
	
	private ImageFilter[] lastFilters = null;

	/** No special modes are activated. */
	public static final int MOUSE_NULL = 0;
	/** 
	* Currently the mouse is positioned over the image, but no buttons are pressed
	*/
	public static final int MOUSE_ROLLOVER = 1;
	/** 
	* The mouse is over the object, and the mouse button is pressed.
	*/
	public static final int MOUSE_PRESSED = 2;

	int mode = MOUSE_NULL;
	Vector sacredProperties = buildSacredProperties();
	Hashtable hashTables;

	/**
	* The keys that are shared by all modes.
	*/
	public Vector buildSacredProperties(){
		Vector v = new Vector();

		v.add("link");

		v.add("locked");

		v.add("transform");

		v.add("bounds");

		v.add("name");

		v.add("originalFileName");

		v.add(CLIPPING_SHAPE_VALUE);

		// The filter cache table is shared across modes. Its keys already carry the mode, so a
		// single table serves all of them.
		v.add(CACHE_FILTER_KEY);
		return v;
	}
	
	public int getMode(){
		return mode;
	}
		
	public boolean setMode(int mode){
		boolean b = false;
		
		// Resetting to MOUSE_NULL is always passed down to every child, even when this member is
		// already in MOUSE_NULL. The return value reports whether anything in the subtree changed.
		if (mode == MOUSE_NULL){
			for (int a=0; a < getRealChildCount(); a++){
				VisualMember m = (VisualMember)getChildAt(a);
				if (m.setMode(mode)) b = true;
			}
		}

		if (this.mode == mode) return b;

		// Changing mode flushes the cached images and shadow, because they were rendered with the
		// old mode's filter and alpha.
		cache();
		this.mode = mode;
		return true;
	}

	public boolean hasModes(){
		if (!hasMode(MOUSE_ROLLOVER) && !hasMode(MOUSE_PRESSED)) return false;
		return true;
	}
	
	public boolean hasMode(int m){
		// MOUSE_NULL always exists. Another mode only counts as present if its table holds a
		// non-transient value that differs from the base value.
		if (m == MOUSE_NULL) return true;

		if (hashTables != null){
			Integer i2 = new Integer(m);
			Hashtable t2 = (Hashtable)hashTables.get(i2);
			if (t2 == null) return false;
			
			//check if we have anything different!
			Enumeration e = t2.keys();
			while (e.hasMoreElements()){
				String key = (String)e.nextElement();
				if (!isTransientKey(key)){
					Object v1 = super.getValue(key);
					Object v2 = t2.get(key);
					
					//if the base object didn't have it, it differs, unless it is
					//the default alpha value
					if (v1 == null && (!key.equals("alpha") || !v2.equals(new Float(1)))){
						return true;
					}
					// Values are compared with equals(). A mode that re-stores the same filter or
					// alpha as the base does not count as a separate mode.
					if (v1 != null && v1 != v2 && !v1.equals(v2)){
						return true;
					}
				}
			}


			return false;
		}
		
		return false;
	}

	//to save space in the save files, trim out all of the properties which
	//match the default settings.
	public void trimProperties(){
		super.trimProperties();

		if (getTransform().isIdentity()) setValue(TRANSFORM_KEY, null, true);
		if (getShadowOffset() == 25) setValue("shadow offset", null, true);
		if (getShadowTheta() == 135) setValue("shadow angle", null, true);
		if (getShadowDiffusion() == 10) setValue("shadow blur", null, true);
		if (getShadowAlpha() == 0.5) setValue("shadow alpha", null, true);
		if (getShadowColor().equals(defaultShadowColor)) setValue("shadow color", null, true);
		if (!isShadowActive()) setValue("shadow on", null, true);
		if (isVisible()) setValue(VISIBLE_KEY, null, true);
		if (getAlpha() == 1.0f) setValue(ALPHA_KEY, null, true);
		if (!isLocked()) setValue("locked", null, true);
	}
	
	/**
	 * The stored transform is used directly here, without a copy. An identity is returned when
	 * none is stored.
	 */
	public AffineTransform getInverseTransform(){
		AffineTransform t = (AffineTransform)getValue(TRANSFORM_KEY);
		if (t == null) return new AffineTransform();
		try {
			return t.createInverse();
		} catch (NoninvertibleTransformException e){
			System.err.println("The following error is odd, but not impossible, since we check transform when they're stored to make sure they're invertible.  But transforms are mutable, so it's possible someone transformed an AffineTransform since it put in this object.");
			throw new RuntimeException("The current transform was non-invertible: " + t);
		}
	}

	public boolean setValue(String key, Object obj, boolean ignoreLocked){
		if (key.equals("untransformed member outline") && !(obj instanceof GeneralPath) && obj != null){
			Thread.dumpStack();
		}
		
		// The TRANSFORM_KEY check rejects any transform with determinant 0 at storage time.
		// getInverseTransform depends on stored transforms being invertible.
		if (key.equals(VisualMember.TRANSFORM_KEY)){
			AffineTransform t = (AffineTransform)obj;
			
			//make sure the transform is invertible
			if (t != null && t.getDeterminant() == 0){
				throw new RuntimeException("This transform has a determinant of zero; this makes it noninvertible: " + t);
			}
		}

		// Values are stored per mouse mode. In MOUSE_NULL every key goes to the base table. In any
		// other mode, only the keys listed in sacredProperties reach the base table; all other
		// keys go to a per-mode Hashtable in hashTables, keyed by the mode as an Integer. For
		// example, setAlpha(0.5f) while in MOUSE_ROLLOVER changes only the rollover alpha.
		if (mode == MOUSE_NULL){
			//everything to the super class is good enough...
			return super.setValue(key, obj, ignoreLocked);
		} else if (sacredProperties.contains(key)){
			//sacred keys are shared by all modes
			return super.setValue(key, obj, ignoreLocked);
		}

		//store the value in the table for the current mode
		if (hashTables == null) hashTables = new Hashtable();
		
		Integer i = new Integer(mode);
		// Two checks are needed here. A mode entry may be missing, or it may hold an object that
		// is not a Hashtable (getValue unwraps XMLShell entries). Either way it is replaced with
		// an empty table before it is written to.
		if (!hashTables.containsKey(i)) hashTables.put(i, new Hashtable());
		if (!((hashTables.get(i)) instanceof Hashtable)) hashTables.put(i, new Hashtable());
		Hashtable t = (Hashtable)hashTables.get(i);

		// A null value removes the key from the mode table rather than storing null. Later reads
		// of that key then fall back to the base value again.
		if (obj == null){
			t.remove(key);
		} else {
			t.put(key, obj);
		}
		return true;
	}

	public Object getValue(String key){
		// sacredProperties can be null here when this runs before the instance initializer, for
		// example when the superclass constructor calls getValue.
		if (sacredProperties == null) sacredProperties = buildSacredProperties();

		// Reads use the same split as setValue. Sacred keys and MOUSE_NULL read the base table.
		// Other modes read their own table first and fall back to the base value.
		if (mode == MOUSE_NULL || sacredProperties.contains(key)){
			return super.getValue(key);
		}

		// The table is created lazily even on reads, so later code can assume it exists.
		if (hashTables == null) hashTables = new Hashtable();

		Integer i = new Integer(mode);
		if (hashTables.containsKey(i)){
			Object obj = hashTables.get(i);
			while (obj instanceof XMLShell) obj = ((XMLShell)obj).getTable();
			Hashtable t = (Hashtable)obj;

			Object o = t.get(key);
			if (o != null) return o;
			// The filter is the one key that does not inherit. If a mode has no filter of its own,
			// it has none, even when MOUSE_NULL has one. The check compares references, so it
			// depends on callers passing the FILTER_KEY constant itself.
			if (key == FILTER_KEY) return null;
			return super.getValue(key);
		}
		if (key == FILTER_KEY) return null;
		return super.getValue(key);
	}

	public void println(){
		String s = "{";
		for (int a=0; a < softlinkIDs.size(); a++){
			VisualMember m = getSoftlinkMember(a);
			s += m.getParent().getIndex(m) + " ";
		}
		s += "}";
		
		System.out.println(
			getParent().getIndex(this) + 
			": " + s);
	}

	/**
	* Walk up the chain, if we find a button group, return true
	*/
	public boolean isInsideButton(){
		TreeNode n = getParent();
		while (n instanceof VisualMember){
			if (n instanceof VisualGroup && ((VisualGroup)n).isButton()){
				return true;
			}
			n = n.getParent();
		}
		return false;
	}


	//the IDs of the members this member is soft linked to.
	//softlink only supports connections with objects
	//within the SAME ROOT.

	transient Vector softlinkIDs = new Vector();


	private VisualMember getSoftlinkMember(int index){
		if (index >= softlinkIDs.size()) return null;
		Long l = (Long)softlinkIDs.get(index);
		return (VisualMember)getObjectID(l.longValue());
	}
	private boolean softlinkContains(long id){
		for (int i=0; i < softlinkIDs.size(); i++){
			long l = ((Long)softlinkIDs.get(i)).longValue();
			if (l == id){
				return true;
			}
		}
		return false;
	}

	/**
	 * All linked members share one symmetric set. The newcomer first leaves its old set. Then
	 * every member of this set is given this member's ID plus every other ID except its own.
	 */
	public void addSoftlink(VisualMember m){
		//sometimes we encounter myself in which case we will ignore the call to add
		if (m == this) return;
		if (m == null) return;
		long mid = m.getID();
		
		//if I'm already linked to you, return
		if (softlinkContains(mid)) return;
		
		//the other member must *fully* unlink from its group first
		m.unSoftlinkAll();
		
		//give every linked member the same set of links
		softlinkIDs.add(new Long(mid));
		for (int i=0; i < softlinkIDs.size(); i++){
			VisualMember m2 = getSoftlinkMember(i);
			// Each partner's list is rebuilt from scratch, which removes any stale entries it
			// held.
			m2.softlinkIDs.clear();
			m2.softlinkIDs.add(new Long(getID()));
			for (int a=0; a < softlinkIDs.size(); a++){
				//skip the member's own ID
				long lid = ((Long)softlinkIDs.get(a)).longValue();
				if (lid != m2.getID()){
					m2.softlinkIDs.add(new Long(lid));
				}
			}
		}
	}
	
	private void printSoftLinks(){
		System.err.println("ID: "+getID());
		String l = "[";
		for (int i=0; i < softlinkIDs.size(); i++){
			l += softlinkIDs.get(i) + ",";
		}
		l += "]";
		System.err.println("\t" + l);
	}
	
	public void removeSoftlink(VisualMember m){
		//sometimes we encounter myself in which case we will ignore the call
		if (m == this) return;
		if (m == null) return;
		long mid = m.getID();

		//if I'm NOT already linked to you, return
		if (!softlinkContains(mid)) return;

		for (int i=0; i < softlinkIDs.size(); i++){
			Long l = (Long)softlinkIDs.get(i);
			if (l.longValue() == mid){
				softlinkIDs.remove(i);
				break;
			}
		}
		// The reverse link is removed too. The contains check at the top ends the mutual recursion
		// after one round trip.
		m.removeSoftlink(this);
	}
	
	/**
	 * Each pass removes one link from both sides through removeSoftlink, so the loop ends when the
	 * list is empty.
	 */
	public void unSoftlinkAll(){
		while (softlinkIDs.size() > 0){
			VisualMember m = getSoftlinkMember(0);
			long mid = m.getID();

			for (int i=0; i < softlinkIDs.size(); i++){
				Long l = (Long)softlinkIDs.get(i);
				if (l.longValue() == mid){
					softlinkIDs.remove(i);
					break;
				}
			}
			m.removeSoftlink(this);
		}
	}

	public boolean isSoftlinkedTo(VisualMember m){
		if (m == null) return false;
		if (m == this) return false;
		
		long mid = m.getID();
		for (int i=0; i < softlinkIDs.size(); i++){
			Long l = (Long)softlinkIDs.get(i);
			if (l.longValue() == mid){
				return true;
			}
		}
		return false;
	}


	/** 
	* Returns the given members, plus any members soft linked to them
	* that share the same root.
	*/
	public static VisualMember[] getLinkedObjects(VisualMember[] obj){
		Vector v = new Vector();
		for (int a=0; a < obj.length; a++){
			if (!v.contains(obj[a])) v.add(obj[a]);
			
			if (obj[a] instanceof VisualMember){
				Object[] m = obj[a].getSoftLinks();
				for (int b=0; b < m.length; b++){
					// Soft-linked members from another root are left out, since a soft link is
					// only meaningful within one root.
					if (!v.contains(m[b]) && m[b] instanceof VisualMember && ((VisualMember)m[b]).getRoot() == obj[a].getRoot()){
						v.add(m[b]);
					}
				}
			}
		}
		
		return (VisualMember[])v.toArray(new VisualMember[v.size()]); 
	}

	public VisualMember[] getSoftLinks(){
		VisualMember[] links = new VisualMember[softlinkIDs.size()];
		for (int i=0; i < links.length; i++) links[i] = getSoftlinkMember(i);
		return links;
	}
	
	/**
	 * The field order is fixed and must match readObjectData: soft link IDs, the base filter, then
	 * for rollover and pressed in turn a presence flag, followed by filter and alpha when the flag
	 * is set.
	 */
	protected void writeObjectData(ObjectOutputStream out) throws IOException {
		long[] sl = new long[softlinkIDs.size()];
		for (int i=0; i < softlinkIDs.size(); i++) sl[i] = ((Long)softlinkIDs.get(i)).longValue();
		out.writeObject(sl);
		//FILTER, ROLLOVER FILTER, ROLLOVER ALPHA, PRESSED FILTER, PRESSED ALPHA NOW

		int i = getMode();
		setMode(MOUSE_NULL);

		out.writeObject(getRealImageFilter());
		
		boolean hasMouseRolloverMode = hasMode(MOUSE_ROLLOVER);
		out.writeBoolean(hasMouseRolloverMode);
		if (hasMouseRolloverMode){
			setMode(MOUSE_ROLLOVER);
			out.writeObject(getRealImageFilter());
			out.writeFloat(getAlpha());
		}
		
		boolean hasMousePressedMode = hasMode(MOUSE_PRESSED);
		out.writeBoolean(hasMousePressedMode);
		if (hasMousePressedMode){
			setMode(MOUSE_PRESSED);
			out.writeObject(getRealImageFilter());
			out.writeFloat(getAlpha());
		}
		
		//reset the mode as a general rule
		setMode(i);
		
		super.writeObjectData(out);
	}

	/**
	 * Modes are switched while reading, so each setImageFilter and setAlpha goes to the right mode
	 * table. The caller's mode is restored afterwards.
	 */
	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException{
		if (softlinkIDs == null) softlinkIDs = new Vector();
		softlinkIDs.clear();
		long[] sl = (long[])in.readObject();
		if (sl != null) for (int i=0; i < sl.length; i++) softlinkIDs.add(new Long(sl[i]));		

		//FILTER, ROLLOVER FILTER, ROLLOVER ALPHA, PRESSED FILTER, PRESSED ALPHA NOW

		int i = getMode();
		setMode(MOUSE_NULL);
		setImageFilter((ImageFilter[])in.readObject());
		
		boolean hasMouseRolloverMode = in.readBoolean();
		if (hasMouseRolloverMode){
			setMode(MOUSE_ROLLOVER);
			setImageFilter((ImageFilter[])in.readObject());
			setAlpha(in.readFloat());
		}
		
		boolean hasMousePressedMode = in.readBoolean();
		if (hasMousePressedMode){
			setMode(MOUSE_PRESSED);
			setImageFilter((ImageFilter[])in.readObject());
			setAlpha(in.readFloat());
		}
		
		//reset the mode as a general rule
		setMode(i);
		
		super.readObjectData(in);
	}
	
	public boolean isBorderActive(){
		Boolean b = (Boolean)getValue(BORDER_ACTIVE_KEY);
		if (b == null) return false;
		return b.booleanValue();
	}
	public void setBorderActive(boolean b){
		if (b != isBorderActive()) setValue(BORDER_ACTIVE_KEY, new Boolean(b));
	}

	public void setBorder(PaintedStroke stroke){
		if (stroke != getBorder()) setValue(BORDER_KEY, stroke);
	}
	public PaintedStroke getBorder(){
		return (PaintedStroke)getValue(BORDER_KEY);
	}
	
	public void paintBorder(Graphics2D g, boolean below){
		if (!isBorderActive()) return;
		
		PaintedStroke b = getBorder();
		if (b == null) return;
		
		g = (Graphics2D)g.create();
		g.setComposite(AlphaComposite.SrcOver);
		b.paintStoke(g, getBounds(false, true), below);
		g.dispose();
	}

	/**
	* Copies the shadow settings, placement, link and clipping of m1 to m2.
	*
	* If proportionalScaling is true, m2 keeps its aspect ratio.  If false, it is scaled to fill the bounds of m1.
	*/
	public static void assignInterestingAttributes(VisualMember m1, VisualMember m2, boolean proportionalScaling){

		//shadow properties
		m2.setShadowActive(m1.isShadowActive());
		m2.setShadowAlpha(m1.getShadowAlpha());
		m2.setShadowColor(m1.getShadowColor());
		m2.setShadowOffset(m1.getShadowOffset());
		m2.setShadowTheta(m1.getShadowTheta());
		
		// Proportional mode fits m2's untransformed aspect ratio inside m1's box, centered. For
		// example, a 200x100 m1 box and a 50x50 m2 give a 100x100 square in the middle.
		if (proportionalScaling){
			//get the original transforms
			AffineTransform ot;
			if (m1 instanceof VisualShape) ot = ((VisualShape)m1).getAppliedTransform();
			else if (m1 instanceof VisualGroup){
				VisualGroup g = (VisualGroup)m1;
				if (g.isButton() || g.isUngroupable()){
					ot = g.getAppliedTransform();
				} else {
					ot = m1.getTransform();
				}
			} else ot = m1.getTransform();
			
			AffineTransform ot2;
			if (m2 instanceof VisualShape) ot2 = ((VisualShape)m2).getAppliedTransform();
			else if (m2 instanceof VisualGroup){
				VisualGroup g = (VisualGroup)m2;
				if (g.isButton() || g.isUngroupable()){
					ot2 = g.getAppliedTransform();
				} else {
					ot2 = m2.getTransform();
				}
			} else ot2 = m2.getTransform();
			
			
			//get the untransformed rect ...
			Rectangle2D b = m1.getBounds(false, false);
			Rectangle2D r = m2.getBounds(false, false);
		
			//let's get a rectangle with the aspect ratio of r, but the size of b
			double cx = b.getCenterX();
			double cy = b.getCenterY();
			double sx = b.getWidth()/r.getWidth();
			double sy = b.getHeight()/r.getHeight();
			
			double scale = Math.min(sx, sy);
			double sw = r.getWidth()*scale;
			double sh = r.getHeight()*scale;
			
			b.setRect(cx-sw/2, cy-sh/2, sw, sh); 
			
			
			//get the transformed corner points ...
			Point2D p1 = ot.transform(new Point2D.Double(b.getMinX(), b.getMinY()), null);
			Point2D p2 = ot.transform(new Point2D.Double(b.getMinX(), b.getMaxY()), null);
			Point2D p3 = ot.transform(new Point2D.Double(b.getMaxX(), b.getMaxY()), null);
			
			Point2D d1 = ot2.transform(new Point2D.Double(r.getMinX(), r.getMinY()), null);
			Point2D d2 = ot2.transform(new Point2D.Double(r.getMinX(), r.getMaxY()), null);
			Point2D d3 = ot2.transform(new Point2D.Double(r.getMaxX(), r.getMaxY()), null);
			
			// The mapping takes three corners of m2's current placement onto the matching corners
			// of the target in m1's placement. It is applied with transform(), so a locked m2 does
			// not move.
			AffineTransform nt = AffineTransformUtils.createTransform(d1, d2, d3, p1, p2, p3);
			
			m2.transform(nt);
		} else {
			//get the original transforms
			AffineTransform ot;
			if (m1 instanceof VisualShape){
				ot = ((VisualShape)m1).getAppliedTransform();
			} else if (m1 instanceof VisualGroup){
				VisualGroup g = (VisualGroup)m1;
				if (g.isButton() || g.isUngroupable()){
					ot = g.getAppliedTransform();
				} else {
					ot = m1.getTransform();
				}
			} else {
				ot = m1.getTransform();
			}
			
			AffineTransform ot2;
			if (m2 instanceof VisualShape){
				ot2 = ((VisualShape)m2).getAppliedTransform();
			} else if (m2 instanceof VisualGroup){
				VisualGroup g = (VisualGroup)m2;
				if (g.isButton() || g.isUngroupable()){
					ot2 = g.getAppliedTransform();
				} else {
					ot2 = m2.getTransform();
				}
			} else {
				ot2 = m2.getTransform();
			}
			
			
			//get the untransformed rect ...
			Rectangle2D b = m1.getBounds(false, false);
			Rectangle2D r = m2.getBounds(false, false);
			
			//get the transformed corner points ...
			Point2D p1 = ot.transform(new Point2D.Double(b.getMinX(), b.getMinY()), null);
			Point2D p2 = ot.transform(new Point2D.Double(b.getMinX(), b.getMaxY()), null);
			Point2D p3 = ot.transform(new Point2D.Double(b.getMaxX(), b.getMaxY()), null);
			
			Point2D d1 = ot2.transform(new Point2D.Double(r.getMinX(), r.getMinY()), null);
			Point2D d2 = ot2.transform(new Point2D.Double(r.getMinX(), r.getMaxY()), null);
			Point2D d3 = ot2.transform(new Point2D.Double(r.getMaxX(), r.getMaxY()), null);
			
			AffineTransform nt = AffineTransformUtils.createTransform(d1, d2, d3, p1, p2, p3);
			
			m2.transform(nt);
		}
		
		m2.setLink(m1.getLink());
		m2.setLinkType(m1.getLinkType());

		// Scroll panes keep their own clipping.
		if (!(m2 instanceof VisualScrollPane)){
			m2.setClipping(m1.getClipping());
		}
	}
}
