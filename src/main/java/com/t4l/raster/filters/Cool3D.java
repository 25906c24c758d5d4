package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.Cool3DEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Turns the picture like a card about its vertical centre line and shows it in perspective. The
 * rotation amount runs 0..100: 50 faces the viewer, 0 and 100 turn it 60 degrees either way
 * (direction -1 swaps the sides). Uncovered pixels become clear.
 */
public class Cool3D extends ImageFilter {

	public float rotationAmount = 50;
	public int direction = 1;
	double angle;

	public Cool3D() {
		reset();
	}

	/** Takes up the current rotation amount and direction. */
	public void reset() {
		// Rotation 75 with direction 1 gives +30 degrees, rotation 0 gives -60. Call this after
		// changing the public fields.
		angle = direction * (rotationAmount - 50) / 50.0 * Math.toRadians(60);
	}

	public String getName() {
		return ImageFilterUtilities.fxCool3D;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		int[] src = PixelUtils.getPixels(bi);
		// Starts all zero, so pixels no card point reaches become clear.
		int[] out = new int[src.length];
		double c = Math.cos(angle), s = Math.sin(angle);
		// The viewer sits at twice the longer side; a smaller d gives stronger perspective.
		double d = 2.0 * Math.max(w, h);
		double hw = w / 2.0, hh = h / 2.0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Coordinates of the pixel centre, measured from the image centre.
				double X = x + 0.5 - hw, Y = y + 0.5 - hh;
				double den = d * c - X * s;
				if (den <= 0)
					continue;
				// the card point (u, v) that projects onto (X, Y)
				double u = X * d / den;
				double v = Y * (d + u * s) / d;
				// floor rather than a cast, so that -0.5 maps to -1 and is rejected, instead of
				// becoming column 0.
				int sx = (int) Math.floor(u + hw), sy = (int) Math.floor(v + hh);
				if (sx >= 0 && sy >= 0 && sx < w && sy < h)
					out[y * w + x] = src[sy * w + sx];
			}
		}
		PixelUtils.setPixels(bi, out);
	}

	public String toString() {
		return super.toString() + " rotation=" + rotationAmount + " direction=" + direction;
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		rotationAmount = PixelUtils.getFloat(t, "rotation", rotationAmount);
		if (t.get("direction") != null)
			direction = Integer.parseInt((String) t.get("direction"));
		// The angle must be rebuilt from the new fields.
		reset();
	}

	transient Cool3DEditor editor;

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new Cool3DEditor(this);
		return editor;
	}

	public Object clone() throws CloneNotSupportedException {
		Cool3D c = new Cool3D();
		c.rotationAmount = rotationAmount;
		c.direction = direction;
		c.reset();
		return c;
	}
}
