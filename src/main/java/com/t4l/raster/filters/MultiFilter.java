package com.t4l.raster.filters;

import com.t4l.io.MiscIO;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Several adjustments in one filter, each -1 to 1 with 0 doing nothing: blur (0..1, up to 10
 * pixels), brightness, contrast, hue and saturation. It may also hold an image of an already
 * filtered rendering, which then replaces the pixels before the adjustments.
 */
public class MultiFilter extends ImageFilter {

	float blur, brightness, contrast, hue, saturation;
	transient BufferedImage image;

	public MultiFilter() {
		this(0, 0, 0, 0, 0);
	}

	public MultiFilter(float blur, float brightness, float contrast, float hue, float saturation) {
		this.blur = blur;
		this.brightness = brightness;
		this.contrast = contrast;
		this.hue = hue;
		this.saturation = saturation;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage bi) {
		image = bi;
	}

	/** False when the filter would change nothing. */
	public boolean isUsed() {
		return image != null || blur != 0 || brightness != 0 || contrast != 0 || hue != 0 || saturation != 0;
	}

	public String getName() {
		return ImageFilterUtilities.fxMulti;
	}

	public void filter(BufferedImage bi) {
		// Src replaces every pixel, alpha included, with the image stretched to bi's size. The
		// adjustments below then work on it.
		if (image != null) {
			Graphics2D g = bi.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setComposite(AlphaComposite.Src);
			g.drawImage(image, 0, 0, bi.getWidth(), bi.getHeight(), null);
			g.dispose();
		}
		if (blur > 0)
			new Blur(Math.max(0, Math.round(blur * 10) - 1)).filter(bi);
		if (brightness != 0 || contrast != 0)
			BrightnessContrast.apply(bi, contrast < 0 ? 1 + contrast : 1 / (1 - Math.min(contrast, 0.99f)), brightness * 255);
		if (hue != 0 || saturation != 0)
			new HSLAdjust(hue, saturation, 0).filter(bi);
	}

	/** The image is stored apart, as a resource (see ImageFilterUtilities). */
	public String toString() {
		return super.toString() + " blur=" + blur + " brightness=" + brightness + " contrast=" + contrast + " hue=" + hue
			+ " saturation=" + saturation;
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		// Unlike the other filters, a missing key resets the value to 0 rather than keeping it.
		blur = PixelUtils.getFloat(t, "blur", 0);
		brightness = PixelUtils.getFloat(t, "brightness", 0);
		contrast = PixelUtils.getFloat(t, "contrast", 0);
		hue = PixelUtils.getFloat(t, "hue", 0);
		saturation = PixelUtils.getFloat(t, "saturation", 0);
	}

	public Object clone() throws CloneNotSupportedException {
		MultiFilter f = new MultiFilter(blur, brightness, contrast, hue, saturation);
		// The image object is shared, not copied.
		f.image = image;
		return f;
	}
}
