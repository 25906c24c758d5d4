package com.t4l.visual;

import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.Repaintable;
import com.t4l.doc.Assignable;
import com.t4l.html.Links;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.Strings;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.tree.TreeNode;

/**
 * The base of everything drawn in a document: a tree node whose values
 * (see setValue/getValue) describe it.  A locked component refuses changes
 * to its values, unless a change asks to ignore the lock.
 * <br>
 * Components keep their large images on disk while they are cached
 * (see cache() and uncache()), and they know how to draw images and
 * where their links lead.
 */
public abstract class VisualComponent extends VectorSelectableNode implements Assignable, Paintable, HasBounds {
	private static final String BUNDLE_NAME = "com.t4l.visual.resources.messages"; //$NON-NLS-1$

	public static final Strings strings = Strings.getStrings(BUNDLE_NAME);

	public static final String LOCKED_KEY = "locked";
	public static final String LINK_KEY = "link";
	public static final String LINK_TYPE_KEY = "link type";
	private static final String REPAINTABLE_KEY = "repaintable";
	private static final String SUPPORTS_PREVIEW_KEY = "supports preview";

	//RENDERING HINTS

	/** Whether editing controls (scroll bars, handles...) are painted. */
	public static final RenderingHints.Key KEY_INCLUDE_CONTROLS = new MyRenderingHintsKey("include controls");
	public static final Object VALUE_INCLUDE_CONTROLS_TRUE = Boolean.TRUE;
	public static final Object VALUE_INCLUDE_CONTROLS_FALSE = Boolean.FALSE;

	/** Whether the document is being played (links and buttons are live). */
	public static final RenderingHints.Key KEY_PLAYBACK_MODE = new MyRenderingHintsKey("playback mode");
	public static final Object VALUE_PLAYBACK_MODE_TRUE = Boolean.TRUE;
	public static final Object VALUE_PLAYBACK_MODE_FALSE = Boolean.FALSE;

	/** Whether controls are scaled with the drawing, as when printing. */
	public static final RenderingHints.Key KEY_RENDER_SCALED_CONTROLS = new MyRenderingHintsKey("render scaled controls");
	public static final Object VALUE_RENDER_SCALED_CONTROLS_TRUE = Boolean.TRUE;
	public static final Object VALUE_RENDER_SCALED_CONTROLS_FALSE = Boolean.FALSE;

	/** Whether images are drawn from full resolution data or from quick previews. */
	public static final RenderingHints.Key KEY_RESOLUTION = new MyRenderingHintsKey("resolution");
	public static final Object VALUE_RESOLUTION_QUALITY = "quality";
	public static final Object VALUE_RESOLUTION_SPEED = "speed";

	/** Which members are drawn; with VALUE_RENDER_SELECTED_OBJECTS only the selected ones. */
	public static final RenderingHints.Key KEY_RENDER_OBJECTS = new MyRenderingHintsKey("render objects");
	public static final Object VALUE_RENDER_SELECTED_OBJECTS = "selected objects";

	/** Whether drawImage() smooths scaled images; off draws their pixels as squares. */
	public static final RenderingHints.Key KEY_ANTIALIAS_IMAGES = new MyRenderingHintsKey("antialias images");
	public static final Object VALUE_ANTIALIAS_IMAGES_DEFAULT = "default";
	public static final Object VALUE_ANTIALIAS_IMAGES_OFF = "off";

	/** Hints for final, best looking output. */
	public static final RenderingHints qualityHints = new RenderingHints(null);
	/** Hints for quick drawing, as while dragging. */
	public static final RenderingHints previewHints = new RenderingHints(null);

	static {
		// The quality hints differ from the preview hints in rendering, interpolation, alpha and
		// colour quality and in resolution; only they set fractional metrics.
		qualityHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		qualityHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		qualityHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		qualityHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		qualityHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		qualityHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		qualityHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		qualityHints.put(KEY_RESOLUTION, VALUE_RESOLUTION_QUALITY);

		previewHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		previewHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		previewHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		previewHints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		previewHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		previewHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
		previewHints.put(KEY_RESOLUTION, VALUE_RESOLUTION_SPEED);
	}

	/**
	 * A copy of the quality hints (or of the preview hints).
	 */
	public static RenderingHints getRenderingHints(boolean quality) {
		// Copies are returned so a caller can change its hints without changing the shared static
		// sets.
		if (quality) return (RenderingHints)qualityHints.clone();
		return (RenderingHints)previewHints.clone();
	}

	/**
	 * True when the images this component keeps in memory differ from the
	 * copies on disk, so cache() must write them again.
	 */
	protected transient boolean needsToCache = true;

	/**
	 * Transient, so a deserialized component starts uncached and unfocused.
	 */
	private transient boolean cached = false;
	private transient boolean focused = false;
	/** While true, values are set whether or not the component is locked. */
	private transient boolean ignoringLocks = false;

	public VisualComponent() {
		super();
	}

	//PAINTING AND GEOMETRY

	public abstract Rectangle2D getBounds();

	/** The centre of getBounds(). */
	public Point2D getCenter() {
		Rectangle2D r = getBounds();
		return new Point2D.Double(r.getCenterX(), r.getCenterY());
	}

	/** The outline of this component in its parent's space. */
	public abstract Shape getOutline(boolean includeStroke);

	/** A copy of this component; undoable changes put copies back with assign(). */
	public abstract Object clone();

	/** The canvas this component is on. */
	public abstract VisualCanvas getCanvas();

	/**
	 * Paints this component; with topleft its bounds start at (0,0).
	 */
	public abstract void paint(Graphics g, boolean topleft, boolean includeChildren);

	/** Whether the drawn appearance changed since it was last rendered and cached. */
	public boolean isDirty() {
		// By default a component is never dirty.
		return false;
	}

	/** Hit testing: whether the point (in the parent's space) is inside this component. */
	public boolean contains(Point2D p) {
		Shape s = getOutline(true);
		// A component with no outline can never be hit.
		if (s == null) return false;
		return s.contains(p);
	}

	/** Whether the graphics paint under what is already there (AlphaComposite.DST_OVER). */
	public boolean isUsingDestOverComposite(Graphics g) {
		// Only a Graphics2D can carry a composite; any other Graphics counts as not DST_OVER.
		if (!(g instanceof Graphics2D)) return false;
		Composite c = ((Graphics2D)g).getComposite();
		return (c instanceof AlphaComposite) && ((AlphaComposite)c).getRule() == AlphaComposite.DST_OVER;
	}

	/**
	 * Draws the part <code>src</code> of the image (all of it when src is null)
	 * into the rectangle <code>dest</code> of the graphics' current space.
	 * With KEY_ANTIALIAS_IMAGES off the pixels are not smoothed.
	 */
	public static void drawImage(Graphics2D g, BufferedImage bi, Rectangle2D dest, Rectangle src) {
		if (bi == null || dest == null) return;
		if (src == null) src = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
		// The source is clipped to the image; for example (90,0,20,20) on an image 100 wide
		// becomes (90,0,10,20).
		src = src.intersection(new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
		// An empty source or an empty destination draws nothing.
		if (src.width <= 0 || src.height <= 0 || dest.getWidth() <= 0 || dest.getHeight() <= 0) return;

		BufferedImage image = bi;
		// A subimage is taken only when the source is not the whole image.
		if (src.x != 0 || src.y != 0 || src.width != bi.getWidth() || src.height != bi.getHeight())
			image = bi.getSubimage(src.x, src.y, src.width, src.height);

		AffineTransform t = AffineTransform.getTranslateInstance(dest.getX(), dest.getY());
		// The scale maps source pixels onto the destination; 50 source pixels drawn 100 wide give
		// a scale of 2.
		t.scale(dest.getWidth() / src.width, dest.getHeight() / src.height);

		// The interpolation hint is read before it is changed, so it can be put back after
		// drawing.
		Object oldInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		boolean smoothingOff = VALUE_ANTIALIAS_IMAGES_OFF.equals(g.getRenderingHint(KEY_ANTIALIAS_IMAGES));
		if (smoothingOff)
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.drawImage(image, t, (ImageObserver)null);
		// The old hint is put back only when smoothing was turned off and a hint was set before.
		if (smoothingOff && oldInterpolation != null)
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
	}

	/**
	 * The paint moved by the transform given; a plain color is returned as it is.
	 */
	public static Paint transformPaint(Paint p, Rectangle2D bounds, AffineTransform t) {
		return MiscAWT.transform(p, t, bounds);
	}

	/** The paint mirrored left to right across the rectangle. */
	public static Paint flipPaintHorizontal(Paint p, Rectangle2D r) {
		// This maps x to 2*cx - x; with a centre x of 50, x=30 goes to 70 and y is unchanged.
		AffineTransform t = new AffineTransform(-1, 0, 0, 1, 2 * r.getCenterX(), 0);
		return transformPaint(p, r, t);
	}

	/** The paint mirrored top to bottom across the rectangle. */
	public static Paint flipPaintVertical(Paint p, Rectangle2D r) {
		// This maps y to 2*cy - y, leaving x unchanged.
		AffineTransform t = new AffineTransform(1, 0, 0, -1, 0, 2 * r.getCenterY());
		return transformPaint(p, r, t);
	}

	//VALUES

	/**
	 * Sets a value unless this component is locked.
	 */
	public boolean setValue(String key, Object obj) {
		return setValue(key, obj, false);
	}

	/**
	 * Sets a value; a locked component refuses it unless ignoreLocked is
	 * true.  The lock itself and the ID can always be set.
	 */
	public boolean setValue(String key, Object obj, boolean ignoreLocked) {
		// The lock and the ID stay settable on a locked component, so it can still be unlocked and
		// identified.
		if (!ignoreLocked && !ignoringLocks && isLocked()
			&& !LOCKED_KEY.equalsIgnoreCase(key) && !ID_KEY.equalsIgnoreCase(key)) {
			return false;
		}
		return super.setValue(key, obj);
	}

	public boolean setTransientValue(String key, Object value, boolean ignoreLocked) {
		setTransient(key, true);
		return setValue(key.toLowerCase(), value, ignoreLocked);
	}

	public boolean isLocked() {
		Object b = getValue(LOCKED_KEY);
		// A missing or non-Boolean lock value counts as unlocked.
		return (b instanceof Boolean) && ((Boolean)b).booleanValue();
	}

	public void setLocked(boolean b) {
		setValue(LOCKED_KEY, new Boolean(b), true);
	}

	/** Drops the values that only repeat a default, so files stay small. */
	public void trimProperties() {
		// With no link and no link type there is nothing to trim.
		if (getValue(LINK_KEY) == null && getValue(LINK_TYPE_KEY) == null) return;
		if (getLinkType() == null) {
			// The link and its type are dropped only together, and past the lock, so trimming
			// works on locked components too.
			setValue(LINK_KEY, null, true);
			setValue(LINK_TYPE_KEY, null, true);
		}
	}

	/**
	 * Makes this component like another: it takes a copy of the other's values
	 * (its ID too; callers that keep their own ID request it back) and the
	 * other's children, cloned or, if cloneChildren is false, moved here
	 * (taken from the other).
	 */
	public void assignComponent(VisualComponent c, boolean cloneChildren) {
		// Assigning a component from itself does nothing.
		if (c == this) return;
		assignNode(c, cloneChildren);
		// The images taken over differ from any copies on disk, so the next cache() writes them
		// again.
		needsToCache = true;
	}

	/**
	 * Components are equal when their values (but for transient ones) and
	 * their children are equal.
	 */
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof VisualComponent)) return false;
		VisualComponent c = (VisualComponent)obj;
		// false leaves transient values, such as cache paths and the repaintable, out of the
		// comparison.
		if (!valuesEqual(c, false)) return false;
		if (c.getRealChildCount() != getRealChildCount()) return false;
		for (int i = 0; i < getRealChildCount(); i++) {
			// Children must match in order as well as in value.
			if (!getChildAt(i).equals(c.getChildAt(i))) return false;
		}
		return true;
	}

	/**
	 * Values are read back whatever the lock of the component says.
	 */
	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Stored values are read back in any order; without this, a lock read before the other
		// values would make every later value be refused.
		ignoringLocks = true;
		try {
			super.readObjectData(in);
		} finally {
			ignoringLocks = false;
		}
	}

	public void loadKeys(XMLTag tag, Hashtable resources) {
		// The same holds when values are read from XML.
		ignoringLocks = true;
		try {
			super.loadKeys(tag, resources);
		} finally {
			ignoringLocks = false;
		}
	}

	/**
	 * Switches the texts this component shows by itself (not the user's
	 * texts) to the locale given; by default, only its children have any.
	 */
	public void updateLocale(Locale l) {
		for (int i = 0; i < getRealChildCount(); i++) {
			Object child = getChildAt(i);
			if (child instanceof VisualComponent) ((VisualComponent)child).updateLocale(l);
		}
	}

	//FOCUS

	public boolean isFocused() {
		return focused;
	}

	/**
	 * Only one component of a tree has the focus; focusing one takes it from the others.
	 */
	public void setFocused(boolean b) {
		// Focusing clears every component in the tree from the root; unfocusing changes only this
		// one.
		if (b) clearFocus(getRoot());
		focused = b;
	}

	private static void clearFocus(TreeNode n) {
		if (n instanceof VisualComponent) ((VisualComponent)n).focused = false;
		// The walk goes through any VectorSelectableNode, so components under a chapter, which is
		// not a VisualComponent, are cleared too.
		if (n instanceof VectorSelectableNode) {
			VectorSelectableNode v = (VectorSelectableNode)n;
			for (int i = 0; i < v.getRealChildCount(); i++) clearFocus(v.getChildAt(i));
		}
	}

	//LINKS

	/**
	 * What this component links to: a URL or file name, another page or
	 * member (saved as its ID), and so on.
	 */
	public Object getLink() {
		Object link = getValue(LINK_KEY);
		// A Number link is an object ID, resolved against the root; if no object has that ID, the
		// Number itself is returned.
		if (link instanceof Number) {
			TreeNode root = getRoot();
			if (root instanceof VectorSelectableNode) {
				Object node = ((VectorSelectableNode)root).getObjectID(((Number)link).longValue());
				if (node != null) return node;
			}
		}
		return link;
	}

	/** The link at a point; by default the link of the whole component. */
	public Object getLink(Point2D p) {
		return getLink();
	}

	public void setLink(Object link) {
		setValue(LINK_KEY, link);
	}

	/**
	 * The kind of link (see Links), or null if there is none.
	 */
	public String getLinkType() {
		// A stored type wins; an empty type string counts as none.
		String type = (String)getValue(LINK_TYPE_KEY);
		if (type != null && type.length() > 0) return type;
		Object link = getValue(LINK_KEY);
		// A missing link or an empty string means no link.
		if (link == null || link.equals("")) return null;
		// An ID link always leads to another page or member.
		if (link instanceof Number) return Links.LINK_ANOTHERPAGE;
		return Links.getLinkType(link);
	}

	public String getLinkType(Point2D p) {
		return getLinkType();
	}

	public void setLinkType(String type) {
		setValue(LINK_TYPE_KEY, type);
	}

	//REPAINTING

	/**
	 * What repaints this component; if it has none of its own, its parent's.
	 */
	public Repaintable getRepaintable() {
		// The repaintable is looked up through the parents, stopping at the first parent that is
		// not a VisualComponent.
		Object r = getValue(REPAINTABLE_KEY);
		if (r instanceof Repaintable) return (Repaintable)r;
		TreeNode p = getParent();
		if (p instanceof VisualComponent) return ((VisualComponent)p).getRepaintable();
		return null;
	}

	public void setRepaintable(Repaintable r) {
		// Transient, so it is never saved; it is set past the lock.
		setTransientValue(REPAINTABLE_KEY, r, true);
	}

	/** Whether a saved file of this component includes a preview image. */
	public boolean supportsPreview() {
		Boolean b = (Boolean)getValue(SUPPORTS_PREVIEW_KEY);
		// A missing value means no preview.
		if (b == null) return false;
		return b.booleanValue();
	}

	public void setSupportsPreview(boolean b) {
		setTransientValue(SUPPORTS_PREVIEW_KEY, new Boolean(b), true);
	}

	//CACHING

	/** Whether this component's images are on disk rather than in memory. */
	public boolean isCached() {
		return cached;
	}

	/**
	 * Writes the images of this component and its children to disk and frees
	 * them from memory; they are read back as they are needed.
	 */
	public void cache() {
		super.cache();
		// The flag is set only after the images are written.
		cached = true;
	}

	/** Reads the images of this component and its children back into memory. */
	public void uncache() {
		super.uncache();
		cached = false;
	}

	/**
	 * Keeps the image on disk, its path held as the transient value
	 * <code>key</code>.  The image is written only when it changed since it
	 * was last written (see needsToCache) or it has no file yet.
	 */
	public File cache(BufferedImage bi, String key) {
		File file = getCacheFile(key);
		// With no image, the existing cache file (possibly null) is returned and nothing is
		// written.
		if (bi == null) return file;
		// needsToCache is one flag for all of this component's images: once any image is written,
		// another key that already has a file is not written again until the flag is set.
		if (!needsToCache && file != null && file.exists()) return file;
		file = cache(bi, key, key);
		needsToCache = false;
		return file;
	}

	/**
	 * Writes the image to a new file on disk and keeps its path as the
	 * transient value <code>key</code>.
	 */
	public File cache(BufferedImage bi, String name, String key) {
		File file;
		try {
			file = MiscAWT.cache(bi);
		} catch (Exception e) {
			throw new RuntimeException("The image \"" + name + "\" could not be written to disk: " + e.getMessage());
		}
		// The absolute path is kept as a transient value, so it is never saved with the document.
		setTransientValue(key, file.getAbsolutePath(), true);
		return file;
	}

	/**
	 * Reads the image whose path is the value <code>key</code> (into dest, if
	 * it fits); null if there is no such image.
	 */
	public BufferedImage uncache(BufferedImage dest, String key) {
		File file = getCacheFile(key);
		if (file == null) return null;
		try {
			return MiscAWT.uncache(dest, file, null);
		} catch (Exception e) {
			throw new RuntimeException("The image \"" + file + "\" could not be read: " + e.getMessage());
		}
	}

	private File getCacheFile(String key) {
		Object obj = getTransientValue(key);
		if (obj instanceof File) return (File)obj;
		// A cache path may be stored as a File, a path string, or a URL whose file part is used.
		if (obj instanceof String) return new File((String)obj);
		if (obj instanceof URL) return new File(((URL)obj).getFile());
		return null;
	}

	//XML

	/**
	 * Reads components from XML (a document tag, or the root holding one): a
	 * canvas, a member, or (if loadMultiplePages) the pages of a chapter.  Returns null for a type that is not read here,
	 * such as a chapter when loadMultiplePages is false.
	 */
	public static VisualComponent[] createVisualComponent(XMLTag tag, Hashtable resources, boolean loadMultiplePages, FeedbackMonitor pm) {
		XMLTag typeTag = tag.getTag("type");
		if (typeTag == null && tag.getTag("document") != null) {
			//the root of a parsed file holds the document
			tag = tag.getTag("document");
			typeTag = tag.getTag("type");
		}
		// A tag with no type, even inside a document tag, gives null.
		if (typeTag == null) return null;
		String type = typeTag.getValue().trim();
		if (type.equalsIgnoreCase("canvas")) {
			return new VisualComponent[] {new VisualCanvas(tag, resources, false, pm, null)};
		} else if (type.equalsIgnoreCase("chapter")) {
			// A chapter is read only when multiple pages are wanted; otherwise it gives null.
			if (!loadMultiplePages) return null;
			VisualCanvasGroup group = new VisualCanvasGroup(tag, resources, null, false, pm, null);
			// Nested chapters are flattened, and only the pages are returned, not the chapter.
			return group.getCanvases();
		} else if (VisualMember.supportsXMLType(type) || type.equalsIgnoreCase("animation")
			|| type.equalsIgnoreCase("netcast") || type.equalsIgnoreCase("netcast_channel")
			|| type.equalsIgnoreCase("netcast_episode")) {
			// Members, animations and netcast types are all read through VisualMember.
			return new VisualComponent[] {VisualMember.createVisualMember(tag, resources, pm)};
		}
		return null;
	}
}
