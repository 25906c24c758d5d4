package com.t4l.awt;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A texture paint whose tile can be placed by any AffineTransform, so it can be turned and
 * skewed as well as moved and stretched. The transform maps the image's pixel space onto user
 * space.
 */
public class BetterTexturePaint implements Paint, IsTexturePaint, Serializable {
	private static final long serialVersionUID = 1L;

	transient BufferedImage image;
	AffineTransform transform;
	/** The image size, kept even while the pixels are cached to disk. */
	int imageWidth, imageHeight;

	/** One copy of the image fills the anchor rectangle; the rest of the plane is tiled. */
	public BetterTexturePaint(BufferedImage image, Rectangle2D anchor) {
		// The scale divides by the image size, so the image must have pixels in both directions.
		this(image, createTransform(image.getWidth(), image.getHeight(), anchor));
	}

	public BetterTexturePaint(BufferedImage image, AffineTransform transform) {
		this.image = image;
		this.imageWidth = image.getWidth();
		this.imageHeight = image.getHeight();
		// The transform is copied, so later changes to the caller's transform do not move the
		// tile.
		this.transform = new AffineTransform(transform);
	}

	static AffineTransform createTransform(int w, int h, Rectangle2D anchor) {
		AffineTransform t = new AffineTransform();
		t.translate(anchor.getX(), anchor.getY());
		// For example, a 100x50 image with anchor (10,20,200,200) is scaled by 2 and 4, and pixel
		// (0,0) lands at (10,20).
		t.scale(anchor.getWidth() / w, anchor.getHeight() / h);
		return t;
	}

	public BufferedImage getImage() {
		return image;
	}

	/** The map from the image's pixels to user space. */
	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		// getImage is used instead of the field so a subclass can reload pixels it let go of.
		BufferedImage bi = getImage();
		AffineTransform t = new AffineTransform(xform);
		// The image's pixels map to user space first, then xform maps user space to device space.
		t.concatenate(transform);
		// The tile is given in image pixels, because t already carries the pixels to the device.
		TexturePaint p = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
		return p.createContext(cm, deviceBounds, userBounds, t, hints);
	}

	public int getTransparency() {
		BufferedImage bi = getImage();
		return bi == null ? TRANSLUCENT : bi.getColorModel().getTransparency();
	}

	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		BetterTexturePaint p = (BetterTexturePaint) obj;
		// Images are compared by identity, not by pixels; hashCode uses identityHashCode to match.
		return p.image == image && p.transform.equals(transform);
	}

	public int hashCode() {
		return transform.hashCode() ^ System.identityHashCode(image);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		BufferedImage bi = getImage();
		// image is transient, so its pixels follow the default fields as width, height and an ARGB
		// array. readObject must read them in this same order.
		int[] rgb = bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
		out.writeInt(bi.getWidth());
		out.writeInt(bi.getHeight());
		out.writeObject(rgb);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int w = in.readInt();
		int h = in.readInt();
		int[] rgb = (int[]) in.readObject();
		// The image always comes back as TYPE_INT_ARGB, whatever type it had when written.
		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, w, h, rgb, 0, w);
	}
}
