/*
 * Loads the texture image lazily from its URL on the first filter call and keeps it in
 * textureImage until setTexture clears it. For each pixel it compares the texture gray one step
 * toward the light with the gray one step away, wrapping so the texture tiles. The color channels
 * are scaled by 1 + 2·amount·difference/255. toString, fromString and clone carry amount, angle
 * and the URL, and clone also shares the cached image.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.TextureEditor;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Hashtable;

/**
 * Embosses a tiled texture into the image: the texture's gray is read as height, and each pixel
 * is lightened or darkened by the slope of that height toward the light (from angle, in
 * radians), times 2 x amount. A flat texture changes nothing; alpha is kept.
 */
public class Texture extends ImageFilter {

	URL texture;
	float amount = 0.5f;
	double angle = Math.PI / 4;
	transient BufferedImage textureImage;

	public Texture() {
		this(Texture.class.getResource("resources/textures/bricks1.gif"));
	}

	public Texture(URL texture) {
		this.texture = texture;
	}

	public URL getTexture() {
		return texture;
	}

	public void setTexture(URL url) {
		texture = url;
		textureImage = null;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float f) {
		amount = f;
	}

	public void setAngle(double a) {
		angle = a;
	}

	public String getName() {
		return ImageFilterUtilities.fxTexture;
	}

	public void filter(BufferedImage bi) {
		// If the URL is null or yields no image, filter returns and leaves the picture untouched.
		if (textureImage == null && texture != null)
			textureImage = ImageUtilities.createBufferedImage(texture);
		if (textureImage == null)
			return;
		int tw = textureImage.getWidth(), th = textureImage.getHeight();
		int[] t = PixelUtils.getPixels(textureImage);
		// The light direction is rounded to a single step per axis. dy is negated because image
		// rows grow downward. At the default angle of π/4, both cos and sin are about 0.707, so dx
		// = 1 and dy = -1.
		int dx = (int) Math.round(Math.cos(angle));
		int dy = (int) -Math.round(Math.sin(angle));
		int w = bi.getWidth(), h = bi.getHeight();
		int[] p = PixelUtils.getPixels(bi);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Adding th and tw before the modulo keeps the index non-negative at row or column
				// 0, since dx and dy are at most 1 in size.
				int front = PixelUtils.luminance(t[((y + dy + th) % th) * tw + (x + dx + tw) % tw]);
				int back = PixelUtils.luminance(t[((y - dy + th) % th) * tw + (x - dx + tw) % tw]);
				// With front 200, back 100 and amount 0.5, f ≈ 1.39, so a red of 100 becomes 139;
				// argb clamps anything above 255.
				float f = 1 + 2 * amount * (front - back) / 255f;
				int v = p[y * w + x];
				p[y * w + x] = PixelUtils.argb(v >>> 24, Math.round(((v >> 16) & 0xff) * f), Math.round(((v >> 8) & 0xff) * f),
					Math.round((v & 0xff) * f));
			}
		}
		PixelUtils.setPixels(bi, p);
	}

	public String toString() {
		return super.toString() + " amount=" + amount + " angle=" + angle + (texture == null ? "" : " texture=" + texture);
	}

	public void fromString(String s) {
		Hashtable t = MiscIO.readTable(s);
		amount = PixelUtils.getFloat(t, "amount", amount);
		if (t.get("angle") != null)
			angle = Double.parseDouble((String) t.get("angle"));
		if (t.get("texture") != null) {
			try {
				setTexture(new URL((String) t.get("texture")));
			} catch (Exception e) {
				System.err.println("Texture: " + e);
			}
		}
	}

	transient TextureEditor editor;

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new TextureEditor(this);
		return editor;
	}

	public Object clone() throws CloneNotSupportedException {
		Texture c = new Texture(texture);
		c.amount = amount;
		c.angle = angle;
		c.textureImage = textureImage;
		return c;
	}
}
