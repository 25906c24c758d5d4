package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.awt.Fillable;
import com.t4l.awt.Guides;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.html.HTMLExporter;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ResourceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The page of a document: its size, background, resolution and units, and
 * the members drawn on it (its children, painted from the first to the last).
 */
public class VisualCanvas extends VisualComponent implements Fillable, HasOptionalFill, HTMLExporter, Serializable {
	public static final String WIDTH_KEY = "width";
	public static final String HEIGHT_KEY = "height";
	public static final String FILL_KEY = "fill";
	public static final String FILL_ACTIVE_KEY = "fill active";
	public static final String RESOLUTION_KEY = "resolution";
	public static final String UNITS_KEY = "units";
	/** Whether members must stay inside the page. */
	public static final String CONSTRAIN_CHILDREN_KEY = "constrain children";
	/** How long the page shows in a slide show or movie, in seconds. */
	public static final String DURATION_KEY = "duration";
	/**
	 * Guides and the time last modified are kept with setTransientValue, not setValue.
	 */
	private static final String GUIDES_KEY = "guides";
	private static final String LAST_MODIFIED_KEY = "last modified";

	/**
	 * The thumbnail is transient, so it is never serialized and is made again when asked for.
	 */
	private transient BufferedImage thumbnail;
	private transient long lastThumbnailMade = 0;

	/**
	 * A blank page of the size given, filled with the color given.
	 */
	public VisualCanvas(Color background, int width, int height) {
		setValue(WIDTH_KEY, new Integer(width));
		setValue(HEIGHT_KEY, new Integer(height));
		setFill(background);
	}

	/**
	 * Reads a page from XML.  With previewOnly, only the page itself is
	 * read, not its members.  A global filter given is stored on the page
	 * for its members to use.
	 */
	public VisualCanvas(XMLTag tag, Hashtable resources, boolean previewOnly, FeedbackMonitor pm, ImageFilter globalFilter) {
		loadKeys(tag, resources);
		// canAcceptChild refuses members to a locked page, so the page is unlocked while reading.
		// The lock read from the XML is put back afterward.
		boolean wasLocked = isLocked();
		setLocked(false);
		if (globalFilter != null) setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, globalFilter);
		if (!previewOnly) {
			Vector kids = new Vector();
			for (int i = 0; i < tag.getTagCount(); i++) {
				// Cancelling is checked before each tag, so it stops the reading before all the
				// members are made.
				if (pm != null && pm.isCancelled()) throw new UserCancelledException();
				XMLTag t = tag.getTag(i);
				// Only "child" tags, in any case, become members; other tags are skipped.
				if (t.getName().equalsIgnoreCase("child"))
					kids.add(VisualMember.createVisualMember(t, resources, pm));
			}
			// -1 puts the members after any existing ones, as add does.
			addAll(-1, kids);
		}
		setLocked(wasLocked);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}

	public String getXMLObjectType() {
		return "canvas";
	}

	public Object clone() {
		// The clone starts as a white page of the same size, and this page is then assigned into
		// it.
		VisualCanvas c = new VisualCanvas(Color.white, getWidth(), getHeight());
		c.assignComponent(this, true);
		return c;
	}

	/**
	 * Makes this page like another one: its values and its members, which
	 * are moved here from the other page.  This page keeps its own ID.
	 */
	public void assign(Object obj) {
		if (!(obj instanceof VisualCanvas))
			throw new IllegalArgumentException("A VisualCanvas can only be assigned from another VisualCanvas, not from " + obj);
		// The ID is saved before assigning and requested back afterward, so the page keeps it.
		long id = getID();
		assignComponent((VisualCanvas)obj, false);
		requestID(id);
		// The old thumbnail no longer matches the page.
		clearThumbnails();
	}

	public VisualCanvas getCanvas() {
		return this;
	}

	/** The chapter this page is in, or null. */
	public VisualCanvasGroup getCanvasGroup() {
		TreeNode p = getParent();
		if (p instanceof VisualCanvasGroup) return (VisualCanvasGroup)p;
		return null;
	}

	public boolean canAcceptChild(TreeNode node) {
		// Only VisualMembers are accepted, and a locked page accepts none.
		return node instanceof VisualMember && !isLocked();
	}

	/** Adds a member on top of the others. */
	public void add(VisualMember m, boolean center) {
		insert(m, -1, center);
	}

	/** Inserts a member at the index given, centering it on the page if asked. */
	public void insert(MutableTreeNode child, int index, boolean center) {
		insert(child, index);
		// The member is centered after it is inserted.
		if (center && child instanceof VisualMember) center((VisualMember)child);
		clearThumbnails();
	}

	/** Moves the member so its center is the center of the page. */
	public void center(VisualMember m) {
		Rectangle2D r = m.getBounds();
		// For example, on an 800×600 page, a member centered at (100,50) moves by (300,250).
		m.translate(getWidth() / 2.0 - r.getCenterX(), getHeight() / 2.0 - r.getCenterY());
	}

	//SIZE

	public int getWidth() {
		Number n = (Number)getValue(WIDTH_KEY);
		// A missing width reads as 0; the same holds for the height.
		if (n == null) return 0;
		return n.intValue();
	}

	public int getHeight() {
		Number n = (Number)getValue(HEIGHT_KEY);
		if (n == null) return 0;
		return n.intValue();
	}

	public void setWidth(int w) {
		setValue(WIDTH_KEY, new Integer(w));
		clearThumbnails();
	}

	public void setHeight(int h) {
		setValue(HEIGHT_KEY, new Integer(h));
		clearThumbnails();
	}

	public Rectangle getRectangle() {
		return new Rectangle(0, 0, getWidth(), getHeight());
	}

	public Rectangle2D getBounds() {
		return new Rectangle2D.Double(0, 0, getWidth(), getHeight());
	}

	public Shape getOutline(boolean includeStroke) {
		return getRectangle();
	}

	/** The size of the page in pixels. */
	public MeasuredDimension2D getDimension2D() {
		return new MeasuredDimension2D(getWidth(), getHeight(), 0);
	}

	/** The bounds of all the members, or null if there are none. */
	public Rectangle2D getChildrenBounds() {
		Rectangle2D r = null;
		for (int i = 0; i < getRealChildCount(); i++) {
			Object child = getChildAt(i);
			// Children that are not VisualComponents are skipped.
			if (child instanceof VisualComponent) {
				Rectangle2D b = ((VisualComponent)child).getBounds();
				// The first bounds are cloned, so adding to r never alters the rectangle the first
				// member returned.
				if (r == null) r = (Rectangle2D)b.clone();
				else r.add(b);
			}
		}
		return r;
	}

	/** Pixels per inch. */
	public float getResolution() {
		Number n = (Number)getValue(RESOLUTION_KEY);
		// Without a value the resolution is 72 pixels per inch.
		if (n == null) return 72;
		return n.floatValue();
	}

	public void setResolution(float f) {
		setValue(RESOLUTION_KEY, new Float(f));
	}

	/** The units the page's size is shown in (0 is pixels). */
	public int getUnits() {
		Number n = (Number)getValue(UNITS_KEY);
		if (n == null) return 0;
		return n.intValue();
	}

	public void setUnits(int units) {
		setValue(UNITS_KEY, new Integer(units));
	}

	public boolean isConstrainingChildren() {
		Boolean b = (Boolean)getValue(CONSTRAIN_CHILDREN_KEY);
		if (b == null) return false;
		return b.booleanValue();
	}

	public double getDuration() {
		Number n = (Number)getValue(DURATION_KEY);
		// Without a value a page shows for 1 second.
		if (n == null) return 1;
		return n.doubleValue();
	}

	/** The guides of this page, made when first asked for. */
	public Guides getGuides() {
		Guides g = (Guides)getValue(GUIDES_KEY);
		if (g == null) {
			g = new Guides();
			// Stored once made, so later calls return the same guides.
			setTransientValue(GUIDES_KEY, g, true);
		}
		return g;
	}

	public void setLastModifiedTime(long time) {
		setTransientValue(LAST_MODIFIED_KEY, new Long(time), true);
	}

	//BACKGROUND

	/** The background of the page; white if none was set. */
	public Paint getFill() {
		Paint p = (Paint)getValue(FILL_KEY);
		// getFill never returns null.
		if (p == null) return Color.white;
		return p;
	}

	public void setFill(Paint p) {
		setValue(FILL_KEY, p);
		clearThumbnails();
	}

	/** Whether the background is painted; without it the page is transparent. */
	public boolean isFillActive() {
		Boolean b = (Boolean)getValue(FILL_ACTIVE_KEY);
		// The background is active unless it was set to false.
		if (b == null) return true;
		return b.booleanValue();
	}

	public void setFillActive(boolean b) {
		setValue(FILL_ACTIVE_KEY, new Boolean(b));
		clearThumbnails();
	}

	//PAINTING

	public void paint(Graphics g, boolean topleft) {
		paint(g, topleft, true);
	}

	/**
	 * Paints the background (if it is active) and then each member, the
	 * first member at the bottom.
	 */
	public void paint(Graphics g, boolean topleft, boolean includeChildren) {
		// Works on a copy, so hints set here never reach the caller's Graphics.
		Graphics2D g2 = (Graphics2D)g.create();
		// Controls are left out unless the caller's Graphics asks for them.
		if (g2.getRenderingHint(KEY_INCLUDE_CONTROLS) == null)
			g2.setRenderingHint(KEY_INCLUDE_CONTROLS, VALUE_INCLUDE_CONTROLS_FALSE);
		// With a DestOver composite each drawing goes behind what is already there. The members
		// are then drawn from the last to the first and the background last, which gives the same
		// picture as the normal order.
		boolean destOver = isUsingDestOverComposite(g2);
		if (!destOver) paintBackground(g2);
		if (includeChildren) {
			int n = getRealChildCount();
			for (int i = 0; i < n; i++) {
				Object obj = getChildAt(destOver ? n - 1 - i : i);
				if (obj instanceof VisualMember) {
					// Each member gets its own copy, so its transform and clip do not carry over
					// to the next member.
					Graphics2D g3 = (Graphics2D)g2.create();
					((VisualMember)obj).paint(g3, false, true, false);
					g3.dispose();
				}
			}
		}
		if (destOver) paintBackground(g2);
		g2.dispose();
	}

	private void paintBackground(Graphics2D g) {
		if (!isFillActive()) return;
		g.setPaint(getFill());
		g.fill(getRectangle());
	}

	/**
	 * Paints the page scaled into a new image of the type given.
	 */
	public BufferedImage paint(double scaleX, double scaleY, int imageType, ImageObserver observer, boolean quality) {
		// Rounded to the nearest pixel, and at least 1. For example, 800 × 0.25 gives 200, and 3 ×
		// 0.1 gives 0, which becomes 1.
		int w = Math.max(1, (int)(getWidth() * scaleX + 0.5));
		int h = Math.max(1, (int)(getHeight() * scaleY + 0.5));
		BufferedImage bi = new BufferedImage(w, h, imageType);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(getRenderingHints(quality));
		g.scale(scaleX, scaleY);
		paint(g, true);
		g.dispose();
		return bi;
	}

	/**
	 * Writes the visible members as HTML, the first member at the bottom, for
	 * a page of the size d (null for the page's own size); the HTML writer puts
	 * the page's background and sound around them.
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d) throws IOException {
		if (d == null) d = new Dimension(getWidth(), getHeight());
		for (int i = 0; i < getRealChildCount(); i++) {
			Object obj = getChildAt(i);
			// Hidden members are not written.
			if (obj instanceof VisualMember && ((VisualMember)obj).isVisible())
				((VisualMember)obj).exportHTML(writer, offset, rm, style, d);
		}
	}

	//THUMBNAILS

	public boolean hasThumbnail() {
		return thumbnail != null;
	}

	/** When the last thumbnail was made, in milliseconds; 0 if never. */
	public long getLastThumbnailMade() {
		return lastThumbnailMade;
	}

	public void clearThumbnails() {
		// flush frees the old image's resources before it is dropped.
		if (thumbnail != null) thumbnail.flush();
		thumbnail = null;
	}

	/**
	 * Paints the page scaled to fit the size given (keeping its proportions)
	 * into dest, or into a new image from the factory, and keeps a copy as
	 * the page's thumbnail.
	 */
	public BufferedImage getThumbnail(BufferedImage dest, Dimension size, boolean quality, ImageFactory factory) {
		if (size == null) size = new Dimension(getWidth(), getHeight());
		// The smaller scale fits both sides. For example, 800×600 into 100×100 gives min(0.125,
		// 0.167) = 0.125, so the thumbnail is 100×75.
		double scale = Math.min(((double)size.width) / getWidth(), ((double)size.height) / getHeight());
		int w = Math.max(1, (int)(getWidth() * scale));
		int h = Math.max(1, (int)(getHeight() * scale));
		// dest is reused only when it is exactly w×h.
		if (dest == null || dest.getWidth() != w || dest.getHeight() != h) {
			if (factory != null) dest = factory.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB);
			else dest = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}
		Graphics2D g = dest.createGraphics();
		// Cleared to transparent first. A reused dest holds the previous picture, and an inactive
		// background leaves the page transparent.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, dest.getWidth(), dest.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		g.setRenderingHints(getRenderingHints(quality));
		// Scaled images are interpolated bilinearly whatever quality is.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.transform(AffineTransform.getScaleInstance(scale, scale));
		paint(g, true);
		g.dispose();

		// dest goes to the caller, so the thumbnail is a separate copy that later changes to dest
		// cannot reach.
		BufferedImage copy = new BufferedImage(dest.getWidth(), dest.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = copy.createGraphics();
		g2.drawImage(dest, 0, 0, null);
		g2.dispose();
		// The previous thumbnail is flushed before it is replaced.
		clearThumbnails();
		thumbnail = copy;
		lastThumbnailMade = System.currentTimeMillis();
		return dest;
	}

	//CONVERSION

	/**
	 * Turns the page into one member: its members grouped (or the one member
	 * alone), with the background as a filled rectangle below them when
	 * includeBackground is true and the background is active.  The members
	 * are taken from the page.  Returns null for an empty page.
	 */
	public VisualMember convertToVisualMember(boolean includeBackground) {
		Vector v = new Vector();
		if (includeBackground && isFillActive()) {
			// The background becomes a page-sized rectangle, filled and with no stroke. It is
			// added first, so it lies below the members.
			VisualShape background = new VisualShape(getRectangle());
			background.setFill(getFill());
			background.setFillActive(true);
			background.setStrokeActive(false);
			v.add(background);
		}
		// The children are read into an array first, because removing each member changes the
		// page's child list.
		TreeNode[] kids = getChildArray();
		for (int i = 0; i < kids.length; i++) {
			if (kids[i] instanceof VisualMember) {
				((VisualMember)kids[i]).removeFromParent();
				v.add(kids[i]);
			}
		}
		if (v.size() == 0) return null;
		VisualMember m;
		// A single member is returned as it is, not grouped.
		if (v.size() == 1) m = (VisualMember)v.get(0);
		else m = VisualGroup.createGroup(v.toArray());
		// The result takes the page's name, which replaces a single member's own name.
		m.setName(getName());
		return m;
	}
}
