/*
 * Measures a page instead of painting it. Drawing calls become shapes, which are mapped through
 * the current transform into the coordinates the graphics started in, clipped, and added to one
 * bounding rectangle, while drawn images are listed. Copies made by create share one Record, so
 * everything a page draws through nested graphics lands in the same bounds and list. Calls without
 * a measurable shape fall back to the clip.
 */
package com.t4l.mac;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Vector;

/**
 * A Graphics2D that paints nowhere and notes what a page draws: the area it covers (in the page's
 * own coordinates) and the images it uses, so that MacRasterizeGraphics2D can size the picture of
 * the page. Calls it cannot measure count as covering the whole clip.
 */
public class MacPeekGraphics2D extends MacGraphics2D {
	/** What this and every graphics made from it noted. */
	static class Record {
		/**
		 * Null until the first non-empty mark, then grown in place.
		 */
		Rectangle2D bounds;
		/**
		 * Each image drawn, listed once.
		 */
		Vector images = new Vector();
	}

	Record record;

	public MacPeekGraphics2D() {
		// The 1 by 1 image only supplies a Graphics2D that holds transform, clip, stroke and font;
		// the drawing calls below mark instead of painting.
		this(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics(), new Record());
	}

	MacPeekGraphics2D(Graphics2D g, Record record) {
		super(g);
		this.record = record;
	}

	public Graphics create() {
		// Shares the record so that marks made through copies add to the same bounds.
		return new MacPeekGraphics2D((Graphics2D)proxy.create(), record);
	}

	/** The area drawn on, or null if nothing was drawn. */
	public Rectangle2D getBounds() {
		// A clone, so callers cannot change the record.
		return record.bounds == null ? null : (Rectangle2D)record.bounds.clone();
	}

	/** Lets go of the images the page drew. */
	public void releaseImages() {
		// flush frees each image's cached data; the list is then emptied so the images are no
		// longer held.
		for (int i = 0; i < record.images.size(); i++) ((Image)record.images.get(i)).flush();
		record.images.clear();
	}

	void mark(Shape s) {
		// Maps the shape into the starting coordinates, so fillRect(0, 0, 10, 10) after
		// translate(5, 5) marks (5, 5, 10, 10).
		Shape device = getTransform().createTransformedShape(s);
		Rectangle2D r = device.getBounds2D();
		Shape clip = proxy.getClip();
		// getClip is in user coordinates, so it is mapped the same way before intersecting.
		if (clip != null) r = r.createIntersection(getTransform().createTransformedShape(clip).getBounds2D());
		// A shape outside the clip, or with no area, leaves the bounds as they are.
		if (r.isEmpty()) return;
		// The bounds grow to the union: (0, 0, 10, 10) then (20, 5, 5, 5) gives (0, 0, 25, 10).
		if (record.bounds == null) record.bounds = r;
		else record.bounds.add(r);
	}

	void markImage(Image img, Shape s) {
		if (!record.images.contains(img)) record.images.add(img);
		mark(s);
	}

	public void fill(Shape s) { mark(s); }
	/**
	 * Marks the outline made by the current stroke, so a wide stroke counts at its full width.
	 */
	public void draw(Shape s) { mark(getStroke().createStrokedShape(s)); }
	public void fillRect(int x, int y, int w, int h) { mark(new Rectangle2D.Float(x, y, w, h)); }
	public void clearRect(int x, int y, int w, int h) { mark(new Rectangle2D.Float(x, y, w, h)); }
	public void drawString(String s, float x, float y) { mark(getFont().createGlyphVector(getFontRenderContext(), s).getOutline(x, y).getBounds2D().createUnion(new Rectangle2D.Float(x, y, 0, 0))); }
	public void drawString(String s, int x, int y) { drawString(s, (float)x, (float)y); }
	public void drawGlyphVector(GlyphVector g, float x, float y) { mark(g.getOutline(x, y)); }
	public boolean drawImage(Image img, int x, int y, ImageObserver obs) {
		// getWidth and getHeight give -1 while an image's size is unknown, which makes an empty
		// rectangle: the image is listed but the bounds do not grow.
		markImage(img, new Rectangle2D.Float(x, y, img.getWidth(null), img.getHeight(null)));
		return true;
	}
	public boolean drawImage(Image img, int x, int y, int w, int h, ImageObserver obs) {
		markImage(img, new Rectangle2D.Float(x, y, w, h));
		return true;
	}
	public boolean drawImage(Image img, java.awt.geom.AffineTransform xform, ImageObserver obs) {
		markImage(img, xform.createTransformedShape(new Rectangle2D.Float(0, 0, img.getWidth(null), img.getHeight(null))));
		return true;
	}

	/** Whatever else is drawn is taken to cover the whole clip. */
	void markAll() {
		Shape clip = proxy.getClip();
		// With no clip set, nothing is marked.
		if (clip != null) mark(clip);
	}

	public void drawLine(int x1, int y1, int x2, int y2) { draw(new java.awt.geom.Line2D.Float(x1, y1, x2, y2)); }
	public void drawOval(int x, int y, int w, int h) { draw(new java.awt.geom.Ellipse2D.Float(x, y, w, h)); }
	public void fillOval(int x, int y, int w, int h) { fill(new java.awt.geom.Ellipse2D.Float(x, y, w, h)); }
	/**
	 * Round rectangles and the arcs below mark their whole bounding rectangle, which covers what
	 * they paint.
	 */
	public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { draw(new Rectangle2D.Float(x, y, w, h)); }
	public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { fill(new Rectangle2D.Float(x, y, w, h)); }
	public void drawPolygon(int[] xs, int[] ys, int n) { draw(new java.awt.Polygon(xs, ys, n)); }
	public void fillPolygon(int[] xs, int[] ys, int n) { fill(new java.awt.Polygon(xs, ys, n)); }
	public void drawPolyline(int[] xs, int[] ys, int n) { draw(new java.awt.Polygon(xs, ys, n)); }
	public void drawArc(int x, int y, int w, int h, int s, int a) { draw(new Rectangle2D.Float(x, y, w, h)); }
	public void fillArc(int x, int y, int w, int h, int s, int a) { fill(new Rectangle2D.Float(x, y, w, h)); }
	public void drawString(java.text.AttributedCharacterIterator it, int x, int y) { markAll(); }
	public void drawString(java.text.AttributedCharacterIterator it, float x, float y) { markAll(); }
	public void drawImage(BufferedImage img, java.awt.image.BufferedImageOp op, int x, int y) { drawImage(img, x, y, null); }
	public void drawRenderedImage(java.awt.image.RenderedImage img, java.awt.geom.AffineTransform xform) { markAll(); }
	public void drawRenderableImage(java.awt.image.renderable.RenderableImage img, java.awt.geom.AffineTransform xform) { markAll(); }
	public boolean drawImage(Image img, int x, int y, java.awt.Color bg, ImageObserver obs) { return drawImage(img, x, y, obs); }
	public boolean drawImage(Image img, int x, int y, int w, int h, java.awt.Color bg, ImageObserver obs) { return drawImage(img, x, y, w, h, obs); }
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver obs) {
		// Min and abs accept destination corners in either order: dx1 = 50, dx2 = 10 marks x 10
		// with width 40.
		markImage(img, new Rectangle2D.Float(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1)));
		return true;
	}
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, java.awt.Color bg, ImageObserver obs) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, obs);
	}
	/**
	 * Marks the area copied into, moved by dx, dy.
	 */
	public void copyArea(int x, int y, int w, int h, int dx, int dy) { mark(new Rectangle2D.Float(x + dx, y + dy, w, h)); }
}
