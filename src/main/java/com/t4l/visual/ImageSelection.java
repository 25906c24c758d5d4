package com.t4l.visual;

import com.t4l.visual.action.SetIdentityTransformAction;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A floating selection of a VisualImage's pixels, held as the image's child.
 * Selecting an area lifts its pixels out of the image into this member,
 * which can then be moved or transformed; commit() puts them back where
 * the selection is, and clear() drops them.
 * <br>
 * The selected area ("selection area") is kept in the image's own space,
 * without this member's transform.
 */
public class ImageSelection extends VisualImage {
	public static final String SELECTION_AREA_KEY = "selection area";

	/** An empty selection. */
	public ImageSelection() {
		super();
		// Empty bounds, so an empty selection covers nothing.
		setBounds(new Rectangle(0, 0, 0, 0));
	}

	/** A selection holding the pixels given. */
	public ImageSelection(BufferedImage bi) {
		super(bi);
	}

	public Object clone() {
		ImageSelection s = new ImageSelection();
		// The copy is made by assigning this onto a new empty selection.
		s.assign(this);
		return s;
	}

	private VisualImage getParentImage() {
		if (getParent() instanceof VisualImage) return (VisualImage)getParent();
		return null;
	}

	/** The selected area in the image's space, or null if nothing is selected. */
	public Shape getShape() {
		return (Shape)getValue(SELECTION_AREA_KEY);
	}

	public void setShape(Shape s) {
		// Stored as a GeneralPath copy, so later changes to the caller's shape never reach the
		// selection.
		setValue(SELECTION_AREA_KEY, (s == null) ? null : new GeneralPath(s));
	}

	public boolean hasShape() {
		Shape s = getShape();
		// A shape with empty bounds, such as a zero-width rectangle, counts as nothing selected.
		return s != null && !s.getBounds2D().isEmpty();
	}

	public Area getShapeArea() {
		Shape s = getShape();
		if (s == null) return new Area();
		return new Area(s);
	}

	/**
	 * Adds an area (in the image's space) to the selection: the pixels
	 * selected so far go back where they are shown, and the whole area's
	 * pixels are lifted again.
	 */
	public void addShape(Shape s) {
		Area area = new Area(s);
		Shape old = getShape();
		// The old area is kept without this member's transform. It is moved to where it is shown
		// before the two are joined.
		if (old != null) area.add(new Area(getTransform().createTransformedShape(old)));
		// commit first, so the pixels moved so far are back in the image before the joined area is
		// lifted from it.
		commit();
		lift(area);
	}

	/** Selects what was not selected in the area given. */
	public void invert(Area old) {
		VisualImage parent = getParentImage();
		if (parent == null) return;
		// The whole image, minus the old area when one is given.
		Area area = new Area(parent.getBounds(false, false));
		if (old != null) area.subtract(old);
		commit();
		lift(area);
	}

	/** Selects the whole image. */
	public void selectAll() {
		VisualImage parent = getParentImage();
		if (parent == null) return;
		commit();
		lift(new Area(parent.getBounds(false, false)));
	}

	/** Maps the parent image's own space to its pixels. */
	private static AffineTransform getPixelTransform(VisualImage parent, BufferedImage pixels) {
		Rectangle2D b = parent.getBounds(false, false);
		// For example, parent bounds of 200×100 at (10,20) over a 400×200 image give a scale of 2
		// and a shift of (-20,-40).
		double sx = pixels.getWidth() / b.getWidth();
		double sy = pixels.getHeight() / b.getHeight();
		return new AffineTransform(sx, 0, 0, sy, -b.getX() * sx, -b.getY() * sy);
	}

	/**
	 * Takes the pixels of the area out of the parent image into this selection.
	 */
	private void lift(Area area) {
		VisualImage parent = getParentImage();
		if (parent == null) return;
		Rectangle2D b = parent.getBounds(false, false);
		// Only the part of the area inside the image can be lifted.
		area.intersect(new Area(b));
		// Cleared before the early return, so an empty area leaves no selection.
		clear();
		// A zero width or height would make the pixel scale divide by zero.
		if (area.isEmpty() || b.getWidth() <= 0 || b.getHeight() <= 0) return;

		BufferedImage pixels = parent.getBufferedImage();
		AffineTransform toPixels = getPixelTransform(parent, pixels);
		Shape pixelArea = toPixels.createTransformedShape(area);
		// The pixel bounding box is clipped to the image so getSubimage stays in range.
		Rectangle r = pixelArea.getBounds().intersection(new Rectangle(0, 0, pixels.getWidth(), pixels.getHeight()));
		if (r.isEmpty()) return;

		BufferedImage bi = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		// Shifted so the pixel at (r.x, r.y) lands at the new image's origin.
		g.translate(-r.x, -r.y);
		// The clip copies only the selected pixels; the rest of the bounding box stays
		// transparent.
		g.clip(pixelArea);
		g.drawImage(pixels, 0, 0, null);
		g.dispose();

		// The subimage shares the parent's pixels, so clearing the clipped area here erases the
		// lifted pixels from the image.
		Graphics2D g2 = pixels.getSubimage(r.x, r.y, r.width, r.height).createGraphics();
		g2.translate(-r.x, -r.y);
		// Clear sets the pixels to fully transparent instead of painting over them.
		g2.setComposite(AlphaComposite.Clear);
		g2.clip(pixelArea);
		g2.fill(r);
		g2.dispose();
		parent.setBufferedImage(pixels);

		double sx = toPixels.getScaleX(), sy = toPixels.getScaleY();
		setBufferedImage(bi);
		// The pixel box is turned back into image space. With scale 2 and bounds at (10,20), r of
		// 30×20 px at (40,60) gives bounds of 15×10 at (30,50).
		setBounds(new Rectangle2D.Double(b.getX() + r.x / sx, b.getY() + r.y / sy, r.width / sx, r.height / sy));
		// The bounds already place the pixels, so the transform starts at identity.
		setTransform(new AffineTransform());
		setShape(area);
	}

	/**
	 * Draws the selected pixels into the parent image where the selection
	 * is shown.  The selection stays as it is.
	 */
	public void commit() {
		VisualImage parent = getParentImage();
		if (parent == null || !hasShape()) return;
		BufferedImage pixels = parent.getBufferedImage();
		Graphics2D g = pixels.createGraphics();
		// The pixel transform is applied outermost. The selection's own transform then moves the
		// pixels to where the selection is shown.
		g.transform(getPixelTransform(parent, pixels));
		g.transform(getTransform());
		g.setRenderingHints(qualityHints);
		drawImage(g, getBufferedImage(), getBounds(false, false), null);
		g.dispose();
		parent.setBufferedImage(pixels);
	}

	/**
	 * Applies this selection's transform to its pixels and area, leaving
	 * the transform at identity.
	 */
	public void commitTransform() {
		AffineTransform t = getTransform();
		if (t.isIdentity()) return;
		Shape s = getShape();
		// The area is read before bake and moved by the same transform t, so it matches the baked
		// pixels.
		SetIdentityTransformAction.bake(this, t);
		if (s != null) setShape(t.createTransformedShape(s));
	}

	/** Drops the selected pixels and area. */
	public void clear() {
		setShape(null);
		// An empty selection still holds a 1×1 transparent image.
		setBufferedImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		setBounds(new Rectangle(0, 0, 0, 0));
		setTransform(new AffineTransform());
	}
}
