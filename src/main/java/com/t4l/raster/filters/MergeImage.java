package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Lays an image, stretched to fit, over the filtered image at the given opacity. It shows only
 * where the filtered image has paint (SrcAtop), so clear areas stay clear.
 */
public class MergeImage extends ImageFilter {

	/**
	 * Transient, so not written out with the filter. toString keeps only the opacity.
	 */
	transient BufferedImage image;
	float alpha;

	public MergeImage() {
		this(null, 0.5f);
	}

	public MergeImage(BufferedImage image, float alpha) {
		this.image = image;
		this.alpha = PixelUtils.clamp(alpha, 0f, 1f);
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage bi) {
		image = bi;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float f) {
		alpha = PixelUtils.clamp(f, 0f, 1f);
	}

	public String getName() {
		return ImageFilterUtilities.fxMergeImage;
	}

	public void filter(BufferedImage bi) {
		if (image == null)
			return;
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// SRC_ATOP paints only where bi has alpha and leaves bi's alpha as it was. Opacity 0.5
		// blends halfway.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));
		// Stretched to bi's size whatever its aspect ratio, with bilinear smoothing.
		g.drawImage(image, 0, 0, bi.getWidth(), bi.getHeight(), null);
		g.dispose();
	}

	/** The image itself is stored apart, as a resource (see ImageFilterUtilities). */
	public String toString() {
		return super.toString() + " opacity=" + alpha;
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		setAlpha(PixelUtils.getFloat(t, "opacity", alpha));
	}

	public Object clone() throws CloneNotSupportedException {
		// The clone shares the same image object.
		return new MergeImage(image, alpha);
	}
}
