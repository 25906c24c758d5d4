package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.TiffImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Reads and writes TIFF through javax.imageio. Writing uses the print size and resolution kept
 * under "tiffimagetoolkit." by its editor: the image is painted at width x resolution pixels.
 */
public class TiffImageToolkit extends ImageUtilities.IOToolkit {

	/** Preference names, each kept under the "tiffimagetoolkit." prefix. */
	public static final String TIFF_PREVIEW = "preview";
	public static final String TIFF_WIDTH = "width";
	public static final String TIFF_HEIGHT = "height";
	public static final String TIFF_DIMENSION_UNIT = "dimensionunit";
	public static final String TIFF_RESOLUTION = "resolution";
	public static final String TIFF_RESOLUTION_UNIT = "resolutionunit";

	/**
	 * The unit values are the editor's own unit labels, since the editor stores the label the
	 * user picked.
	 */
	public static final String TIFF_UNIT_INCHES = ImageToolkitEditor.strings.getString("ImageToolkitEditor.InchesLabel");
	public static final String TIFF_UNIT_CM = ImageToolkitEditor.strings.getString("ImageToolkitEditor.CentimeterLabel");

	public TiffImageToolkit() {
		super("TIFF", new String[] { "tif", "tiff" }, false);
	}

	static float getFloat(String key, float def) {
		return PreferenceManager.roaming.getFloat("tiffimagetoolkit." + key, def);
	}

	/**
	 * The pixel size to write: the stored print size (cm turned into inches) times the stored
	 * resolution; with nothing stored, the paintable's own size.
	 */
	static int[] getPixelSize(Paintable image, Object settings) {
		// The stored preferences apply only when settings is the token "tiffimagetoolkit". Any
		// other settings, or none, keep the paintable's own pixel size.
		if (settings == null || !"tiffimagetoolkit".equals(settings))
			return new int[] { image.getWidth(), image.getHeight() };
		// The fallback print size is the pixel size at 72 per inch. With nothing stored, the
		// result equals the source: 720 px / 72 = 10 in, and 10 in x 72 = 720 px.
		float resolution = 72;
		float printwidth = image.getWidth() / resolution;
		float printheight = image.getHeight() / resolution;
		String dimensionUnit = PreferenceManager.roaming.getString("tiffimagetoolkit." + TIFF_DIMENSION_UNIT, TIFF_UNIT_INCHES);
		String resolutionUnit = PreferenceManager.roaming.getString("tiffimagetoolkit." + TIFF_RESOLUTION_UNIT, TIFF_UNIT_INCHES);
		float w = getFloat(TIFF_WIDTH, -1f);
		float h = getFloat(TIFF_HEIGHT, -1f);
		if (w > 0)
			printwidth = w;
		if (h > 0)
			printheight = h;
		// Only a stored size is converted, since the fallback is already in inches. Example: 21 cm
		// x 0.3937 = 8.27 in.
		if (TIFF_UNIT_CM.equals(dimensionUnit)) {
			if (w > 0)
				printwidth = (float) (printwidth * 0.393700787);
			if (h > 0)
				printheight = (float) (printheight * 0.393700787);
		}
		float res = getFloat(TIFF_RESOLUTION, -1f);
		if (res > 0) {
			resolution = res;
			// A resolution per centimeter becomes one per inch: 118 per cm x 2.54 = about 300 per
			// inch.
			if (TIFF_UNIT_CM.equals(resolutionUnit))
				resolution = (float) (resolution * 2.54);
		}
		// Truncates, but never gives less than 1 pixel. Example: 8.27 in x 300 = 2481 px.
		return new int[] { Math.max(1, (int) (printwidth * resolution)), Math.max(1, (int) (printheight * resolution)) };
	}

	/** Writes nothing (and returns null) while the editor is in preview mode. */
	public String writeImage(Paintable image, OutputStream out, String type, Object settings) {
		if ("tiffimagetoolkit".equals(settings)
				&& PreferenceManager.roaming.getBoolean("tiffimagetoolkit." + TIFF_PREVIEW, false))
			return null;
		int[] size = getPixelSize(image, settings);
		// An image over 6600 pixels in either direction is refused with a message and never
		// painted. A non-null return is always an error message.
		if (size[0] > 6600)
			return ImageUtilities.strings.get("TiffImageToolkit.WidthError") + size[0];
		if (size[1] > 6600)
			return ImageUtilities.strings.get("TiffImageToolkit.HeightError") + size[1];
		BufferedImage img;
		// The source pixels are written as they are only when no scaling is needed.
		if (image instanceof BufferedImagePaintable && size[0] == image.getWidth() && size[1] == image.getHeight()) {
			img = ((BufferedImagePaintable) image).getBufferedImage();
		} else {
			img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// Scales the paintable from its own size to the target size.
			g.setTransform(AffineTransform.getScaleInstance(size[0] / (double) image.getWidth(),
				size[1] / (double) image.getHeight()));
			image.paint(g, true);
			g.dispose();
		}
		try {
			// ImageIO.write returns false when no "tiff" writer is installed. That case is
			// reported as a message, not thrown.
			if (!ImageIO.write(img, "tiff", out))
				return "No TIFF encoder";
			out.flush();
			// null means the image was written.
			return null;
		} catch (IOException e) {
			ErrorManager.println(e);
			return e.getLocalizedMessage();
		}
	}

	public ImageToolkitEditor getEditor() {
		if (editor == null)
			editor = new TiffImageToolkitEditor(this);
		return editor;
	}
}
