/*
 * Adjusts brightness and contrast through a 256-entry lookup table that is built once per call and
 * applied to the red, green and blue of every pixel. Both setters clamp to 0..1, and the
 * constructors and fromString go through them, so the fields stay in range. filter turns the two
 * settings into a factor and an offset, and apply writes the result back into the same image.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.BrightnessContrastEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Brightness and contrast, each 0..1 with 0.5 leaving the image as it is. A channel value v
 * becomes (v - 128) * f + 128 + (brightness - 0.5) * 510, where f = contrast / (1 - contrast)
 * (1 at 0.5, 0 at 0: all gray).
 */
public class BrightnessContrast extends ImageFilter {

	float brightness;
	float contrast;

	public BrightnessContrast() {
		this(0.5f, 0.5f);
	}

	public BrightnessContrast(float brightness, float contrast) {
		setBrightness(brightness);
		setContrast(contrast);
	}

	public float getBrightness() {
		return brightness;
	}

	public void setBrightness(float f) {
		brightness = PixelUtils.clamp(f, 0f, 1f);
	}

	public float getContrast() {
		return contrast;
	}

	public void setContrast(float f) {
		contrast = PixelUtils.clamp(f, 0f, 1f);
	}

	public String getName() {
		return ImageFilterUtilities.fxBrightness;
	}

	public void filter(BufferedImage bi) {
		// A contrast of 1 would divide by zero, so it is capped to give a factor of 99. For
		// example, contrast 0.75 gives f = 3 and brightness 0.6 gives add = 51, so a channel value
		// of 150 becomes 22 * 3 + 128 + 51 = 245.
		float c = Math.min(contrast, 0.99f);
		apply(bi, c / (1 - c), (brightness - 0.5f) * 510f);
	}

	/** Each channel value v of bi becomes (v - 128) * f + 128 + add, clamped; alpha is kept. */
	static void apply(BufferedImage bi, float f, float add) {
		// There is one entry per possible channel value, so rounding and clamping happen 256 times
		// rather than three times per pixel.
		int[] table = new int[256];
		for (int v = 0; v < 256; v++)
			table[v] = PixelUtils.clamp(Math.round((v - 128) * f + 128 + add), 0, 255);
		int[] p = PixelUtils.getPixels(bi);
		for (int i = 0; i < p.length; i++) {
			int v = p[i];
			p[i] = (v & 0xff000000) | (table[(v >> 16) & 0xff] << 16) | (table[(v >> 8) & 0xff] << 8) | table[v & 0xff];
		}
		PixelUtils.setPixels(bi, p);
	}

	public String toString() {
		return super.toString() + " brightness=" + brightness + " contrast=" + contrast;
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		setBrightness(PixelUtils.getFloat(t, "brightness", brightness));
		setContrast(PixelUtils.getFloat(t, "contrast", contrast));
	}

	/**
	 * Built on the first getEditor call and not passed on by clone; transient keeps it out of
	 * serialization.
	 */
	transient BrightnessContrastEditor editor;

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new BrightnessContrastEditor(this);
		return editor;
	}

	public Object clone() throws CloneNotSupportedException {
		return new BrightnessContrast(brightness, contrast);
	}
}
