package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.awt.Repaintable;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * A chapter: pages (VisualCanvases) in order, read and written as the
 * XML type "chapter".  A chapter may hold chapters; its pages are then
 * all the pages under it, in order.
 */
public class VisualCanvasGroup extends VectorSelectableNode implements Serializable {

	/** The time scale movies made of these pages use, in units a second. */
	public static final int DEFAULT_TIME_SCALE = 600;

	/**
	 * An empty chapter, or one with a blank white page.
	 */
	public VisualCanvasGroup(boolean addBlankPage) {
		// A new chapter's blank page is white and 640 by 480.
		if (addBlankPage) add(new VisualCanvas(Color.white, 640, 480));
	}

	/**
	 * Reads a chapter from XML.  With previewOnly its pages are read
	 * without their members; a global filter given is stored on the chapter
	 * and each page, and a repaintable given repaints each page.
	 */
	public VisualCanvasGroup(XMLTag tag, Hashtable resources, Repaintable repaintable, boolean previewOnly, FeedbackMonitor pm, ImageFilter globalFilter) {
		loadKeys(tag, resources);
		if (globalFilter != null) setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, globalFilter);
		// Children are gathered here and added only after the loop, so a cancelled read throws
		// before this chapter gets any of its pages.
		Vector kids = new Vector();
		for (int i = 0; i < tag.getTagCount(); i++) {
			// Checked once per child; nested chapters check again, so cancelling stops a deep read
			// quickly.
			if (pm != null && pm.isCancelled()) throw new UserCancelledException();
			XMLTag t = tag.getTag(i);
			// Only "child" tags are pages or chapters; this chapter's own values were read by
			// loadKeys above.
			if (!t.getName().equalsIgnoreCase("child")) continue;
			XMLTag type = t.getTag("type");
			// A child with no type, or with a type other than chapter or canvas, is skipped
			// without error.
			if (type == null) continue;
			if (type.getValue().trim().equalsIgnoreCase("chapter")) {
				kids.add(new VisualCanvasGroup(t, resources, repaintable, previewOnly, pm, globalFilter));
			} else if (type.getValue().trim().equalsIgnoreCase("canvas")) {
				VisualCanvas c = new VisualCanvas(t, resources, previewOnly, pm, globalFilter);
				if (repaintable != null) c.setRepaintable(repaintable);
				kids.add(c);
			}
		}
		// All children are added in one call, in the order they appear in the XML.
		addAll(-1, kids);
	}

	/**
	 * Reads a chapter from a document file; a file holding one page gives a
	 * chapter of that page.
	 */
	public static VisualCanvasGroup newVisualCanvasGroup(File file, FeedbackMonitor pm) throws Exception {
		return newVisualCanvasGroup(file, pm, true);
	}

	/** As above; checkLock false reads a file that this program itself holds locked. */
	public static VisualCanvasGroup newVisualCanvasGroup(File file, FeedbackMonitor pm, boolean checkLock) throws Exception {
		XMLZipReader r = new XMLZipReader(file, null, checkLock, new String[] {"preview"}, true, pm);
		r.read();
		XMLTag tag = r.getMainTag();
		// A parsed file's root may wrap the document in a "document" tag.
		if (tag.getTag("document") != null) tag = tag.getTag("document");
		// A document with no "type" tag throws a NullPointerException here.
		String type = tag.getTag("type").getValue().trim();
		if (type.equalsIgnoreCase("chapter")) {
			return new VisualCanvasGroup(tag, r.resourceMap, null, false, pm, null);
		} else if (type.equalsIgnoreCase("canvas")) {
			VisualCanvasGroup g = new VisualCanvasGroup(false);
			g.add(new VisualCanvas(tag, r.resourceMap, false, pm, null));
			return g;
		}
		// Any type but chapter or canvas is refused.
		throw new IllegalArgumentException("The file \"" + file + "\" holds a \"" + type + "\", not pages.");
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}

	public String getXMLObjectType() {
		return "chapter";
	}

	public Object clone() {
		VisualCanvasGroup g = new VisualCanvasGroup(false);
		// The children are cloned, so the copy never takes pages from this chapter.
		g.assign(this, true);
		return g;
	}

	/**
	 * Makes this chapter like another: its values, and its pages, cloned or
	 * moved here.
	 */
	public void assign(VisualCanvasGroup other, boolean cloneChildren) {
		assignNode(other, cloneChildren);
	}

	/**
	 * Only pages and chapters may be put in a chapter.
	 */
	public boolean canAcceptChild(TreeNode node) {
		return node instanceof VisualCanvas || node instanceof VisualCanvasGroup;
	}

	//PAGES

	/** All the pages of this chapter, in order. */
	public VisualCanvas[] getCanvases() {
		Vector v = new Vector();
		// Depth first, so a nested chapter's pages take its place in the order.
		collectCanvases(this, v);
		return (VisualCanvas[])v.toArray(new VisualCanvas[v.size()]);
	}

	private static void collectCanvases(VisualCanvasGroup g, Vector v) {
		// Only real children are walked, and anything that is neither a page nor a chapter is
		// ignored.
		for (int i = 0; i < g.getRealChildCount(); i++) {
			Object obj = g.getChildAt(i);
			if (obj instanceof VisualCanvas) v.add(obj);
			else if (obj instanceof VisualCanvasGroup) collectCanvases((VisualCanvasGroup)obj, v);
		}
	}

	public int getCanvasCount() {
		// The whole page list is rebuilt on every call, as it is for every method below.
		return getCanvases().length;
	}

	/** The page at the index given, or null. */
	public VisualCanvas getCanvas(int i) {
		VisualCanvas[] c = getCanvases();
		if (i < 0 || i >= c.length) return null;
		return c[i];
	}

	public VisualCanvas getFirstCanvas() {
		return getCanvas(0);
	}

	public VisualCanvas getLastCanvas() {
		// An empty chapter asks for index -1, which gives null.
		return getCanvas(getCanvasCount() - 1);
	}

	/** The page after the one given, or null if it is the last. */
	public VisualCanvas getNextCanvas(VisualCanvas c) {
		VisualCanvas[] all = getCanvases();
		// The loop stops before the last page, so the last page, or a page not in this chapter,
		// gives null.
		for (int i = 0; i < all.length - 1; i++) {
			// Pages are matched by identity, not by equals().
			if (all[i] == c) return all[i + 1];
		}
		return null;
	}

	/** The page before the one given, or null if it is the first. */
	public VisualCanvas getPreviousCanvas(VisualCanvas c) {
		VisualCanvas[] all = getCanvases();
		// Starting at 1 makes the first page, or a page not in this chapter, give null.
		for (int i = 1; i < all.length; i++) {
			if (all[i] == c) return all[i - 1];
		}
		return null;
	}

	/** The sum of the pages' durations, in seconds. */
	public double getDuration() {
		VisualCanvas[] c = getCanvases();
		double d = 0;
		for (int i = 0; i < c.length; i++) d += c[i].getDuration();
		return d;
	}

	public int getPreferredTimeScale() {
		return DEFAULT_TIME_SCALE;
	}

	/** The width of the widest page. */
	public int getWidth() {
		VisualCanvas[] c = getCanvases();
		// An empty chapter is 0 wide and 0 tall.
		int w = 0;
		for (int i = 0; i < c.length; i++) w = Math.max(w, c[i].getWidth());
		return w;
	}

	/** The height of the tallest page. */
	public int getHeight() {
		VisualCanvas[] c = getCanvases();
		int h = 0;
		for (int i = 0; i < c.length; i++) h = Math.max(h, c[i].getHeight());
		return h;
	}
}
