package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.PageCurlEditor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Folds one corner of the picture over, like a page being turned. In the corner's own
 * coordinates (distance x and y from the corner) the fold line is x + y = L, with L = amount x
 * the shorter side. The corner beyond the line is lifted away, showing the background color (or
 * clear when the color is null); the back of the page lies mirrored over the fold, shaded darker
 * near the fold, and reaching size x its full width from it.
 * Corners: 1 upper left, 2 upper right, 3 lower left, 4 lower right.
 */
public class PageCurl extends ImageFilter {

	float amount = 0.3f;
	float size = 0.5f;
	int corner = 4;
	Color color = null;

	public float getAmount() {
		return amount;
	}

	public void setAmount(float f) {
		amount = PixelUtils.clamp(f, 0, 1);
	}

	public float getSize() {
		return size;
	}

	public void setSize(float f) {
		size = PixelUtils.clamp(f, 0, 1);
	}

	public int getCorner() {
		return corner;
	}

	public void setCorner(int c) {
		corner = c;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		color = c;
	}

	public String getName() {
		return ImageFilterUtilities.fxPageCurl;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth(), h = bi.getHeight();
		// L is amount times the shorter side: 200x100 at 0.3 gives 30. An amount of 0 or an empty
		// image leaves the pixels untouched.
		float L = amount * Math.min(w, h);
		if (L <= 0)
			return;
		// Corner values other than 1 to 4 fall through to upper left.
		boolean right = corner == 2 || corner == 4;
		boolean bottom = corner == 3 || corner == 4;
		// A given color is forced opaque; null gives 0, fully clear.
		int background = color == null ? 0 : (color.getRGB() | 0xff000000);
		float reach = size * L;
		int[] p = PixelUtils.getPixels(bi);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// pixel centres, measured from the chosen corner
				float cx = (right ? w - 1 - x : x) + 0.5f;
				float cy = (bottom ? h - 1 - y : y) + 0.5f;
				float s = cx + cy;
				int i = y * w + x;
				// Pixel centres start at 0.5, so the corner pixel has s = 1 and is lifted once L
				// exceeds 1.
				if (s < L) {
					p[i] = background;
				} else if (cx <= L && cy <= L && s - L <= reach) {
					// the back of the page: lighter the farther from the fold
					float t = reach <= 0 ? 1 : (s - L) / reach;
					int gray = Math.round(170 + 70 * t);
					p[i] = 0xff000000 | (gray << 16) | (gray << 8) | gray;
				}
			}
		}
		PixelUtils.setPixels(bi, p);
	}

	public String toString() {
		// The color is written as hex without alpha; fromString rebuilds it opaque.
		return super.toString() + " amount=" + amount + " size=" + size + " corner=" + corner
			+ (color == null ? "" : " color=" + Integer.toHexString(color.getRGB() & 0xffffff));
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		setAmount(PixelUtils.getFloat(t, "amount", amount));
		setSize(PixelUtils.getFloat(t, "size", size));
		if (t.get("corner") != null)
			corner = Integer.parseInt((String) t.get("corner"));
		// Unlike the other keys, a missing color resets it to null, matching toString, which omits
		// a null color.
		color = t.get("color") == null ? null : new Color(Integer.parseInt((String) t.get("color"), 16));
	}

	transient PageCurlEditor editor;

	public ImageFilterEditor getEditor() {
		// Built once on first request; transient, so it is not serialized and clone does not copy
		// it.
		if (editor == null)
			editor = new PageCurlEditor(this);
		return editor;
	}

	public Object clone() throws CloneNotSupportedException {
		PageCurl c = new PageCurl();
		c.amount = amount;
		c.size = size;
		c.corner = corner;
		c.color = color;
		return c;
	}
}
