/*
 * Wraps another Graphics2D (the proxy) and forwards every call to it, but rewrites two costly
 * calls on Apple's Java into cheaper ones that paint the same pixels. A fill of a whole-number
 * Rectangle2D, under a transform that is at most a whole-pixel translation, becomes fillRect. A
 * drawImage whose transform is identity or a whole-pixel translation becomes the x, y form. All
 * state (transform, clip, paint, font) lives in the proxy, so the checks read it back from there
 * each time. The static create wraps a copy only on a Mac, and subclasses override single calls to
 * redirect, record or convert what is drawn.
 */
package com.t4l.mac;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that passes everything on to another (its proxy), turning the calls Apple's Java
 * renders slowly into cheaper ones that paint the same pixels: a rectangle filled as a shape
 * under a whole-pixel translation becomes fillRect, and an image drawn with a whole-pixel
 * translation becomes a plain drawImage. Subclasses change what happens to the calls.
 */
public class MacGraphics2D extends Graphics2D {
	/**
	 * Decided once from the os.name system property, lower-cased so names such as Mac OS X match;
	 * on other systems create hands out plain copies.
	 */
	public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

	/** A copy of g that the caller disposes: on a Mac wrapped in a MacGraphics2D (once). */
	public static Graphics2D create(Graphics2D g) {
		// Off a Mac the plain copy is returned; a MacGraphics2D is not wrapped again, because its
		// own create already returns a wrapper, of the same subclass where that subclass overrides
		// create.
		if (!usingMac || g instanceof MacGraphics2D) return (Graphics2D)g.create();
		return new MacGraphics2D((Graphics2D)g.create());
	}

	/**
	 * Receives every call; it is protected and not final so a subclass can set or replace it after
	 * construction.
	 */
	protected Graphics2D proxy;

	public MacGraphics2D(Graphics2D proxy) {
		this.proxy = proxy;
	}

	/** The whole-pixel translation of the current transform, or null if it is more than that. */
	Rectangle integerTranslation() {
		// Only the transform's type and translation matter; the returned rectangle has zero size,
		// and fill only checks whether it is null.
		AffineTransform t = proxy.getTransform();
		// getType returns combined flags, so any scale, rotation, shear or flip makes it differ
		// from both values and the shortcut is refused.
		if (t.getType() != AffineTransform.TYPE_IDENTITY && t.getType() != AffineTransform.TYPE_TRANSLATION) return null;
		double x = t.getTranslateX(), y = t.getTranslateY();
		// Math.rint leaves whole numbers unchanged, so a translation of (5, -3) passes while (5.5,
		// -3) returns null.
		if (x != Math.rint(x) || y != Math.rint(y)) return null;
		return new Rectangle((int)x, (int)y, 0, 0);
	}

	/**
	 * Takes the fillRect route only when the transform and all four rectangle values are whole;
	 * Rectangle2D.Float(10, 20, 30, 40) under a translation of (5, -3) becomes proxy.fillRect(10,
	 * 20, 30, 40), and the proxy's own transform still adds the offset. Other shapes, fractional
	 * values or richer transforms go to proxy.fill unchanged.
	 */
	public void fill(Shape s) {
		if (s instanceof Rectangle2D && integerTranslation() != null) {
			Rectangle2D r = (Rectangle2D)s;
			if (r.getX() == Math.rint(r.getX()) && r.getY() == Math.rint(r.getY()) &&
					r.getWidth() == Math.rint(r.getWidth()) && r.getHeight() == Math.rint(r.getHeight())) {
				// The casts are exact because each value was just checked to be whole.
				proxy.fillRect((int)r.getX(), (int)r.getY(), (int)r.getWidth(), (int)r.getHeight());
				return;
			}
		}
		proxy.fill(s);
	}

	/**
	 * Identity and whole-pixel translations go to this object's drawImage(img, x, y, obs) rather
	 * than straight to the proxy, so a subclass that overrides that form still sees the call; a
	 * null transform counts as identity. A translation of (12, 7) becomes drawImage(img, 12, 7,
	 * obs), while anything scaled, rotated or fractional reaches the proxy with its transform.
	 */
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		if (xform == null || xform.getType() == AffineTransform.TYPE_IDENTITY) return drawImage(img, 0, 0, obs);
		if (xform.getType() == AffineTransform.TYPE_TRANSLATION && xform.getTranslateX() == Math.rint(xform.getTranslateX()) &&
				xform.getTranslateY() == Math.rint(xform.getTranslateY()))
			return drawImage(img, (int)xform.getTranslateX(), (int)xform.getTranslateY(), obs);
		return proxy.drawImage(img, xform, obs);
	}

	/**
	 * Wraps a copy of the proxy so the copy keeps the shortcuts; subclasses override this to carry
	 * their own fields into copies.
	 */
	public Graphics create() {
		return new MacGraphics2D((Graphics2D)proxy.create());
	}

	/**
	 * From here on each call goes straight to the proxy with the same arguments and result.
	 */
	public void draw(Shape s) { proxy.draw(s); }
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) { proxy.drawImage(img, op, x, y); }
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) { proxy.drawRenderedImage(img, xform); }
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) { proxy.drawRenderableImage(img, xform); }
	public void drawString(String str, int x, int y) { proxy.drawString(str, x, y); }
	public void drawString(String str, float x, float y) { proxy.drawString(str, x, y); }
	public void drawString(AttributedCharacterIterator it, int x, int y) { proxy.drawString(it, x, y); }
	public void drawString(AttributedCharacterIterator it, float x, float y) { proxy.drawString(it, x, y); }
	public void drawGlyphVector(GlyphVector g, float x, float y) { proxy.drawGlyphVector(g, x, y); }
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) { return proxy.hit(rect, s, onStroke); }
	public GraphicsConfiguration getDeviceConfiguration() { return proxy.getDeviceConfiguration(); }
	public void setComposite(Composite comp) { proxy.setComposite(comp); }
	public void setPaint(Paint paint) { proxy.setPaint(paint); }
	public void setStroke(Stroke s) { proxy.setStroke(s); }
	public void setRenderingHint(RenderingHints.Key key, Object value) { proxy.setRenderingHint(key, value); }
	public Object getRenderingHint(RenderingHints.Key key) { return proxy.getRenderingHint(key); }
	public void setRenderingHints(Map hints) { proxy.setRenderingHints(hints); }
	public void addRenderingHints(Map hints) { proxy.addRenderingHints(hints); }
	public RenderingHints getRenderingHints() { return proxy.getRenderingHints(); }
	/**
	 * Transform changes are kept by the proxy, which is where integerTranslation reads them back.
	 */
	public void translate(int x, int y) { proxy.translate(x, y); }
	public void translate(double tx, double ty) { proxy.translate(tx, ty); }
	public void rotate(double theta) { proxy.rotate(theta); }
	public void rotate(double theta, double x, double y) { proxy.rotate(theta, x, y); }
	public void scale(double sx, double sy) { proxy.scale(sx, sy); }
	public void shear(double shx, double shy) { proxy.shear(shx, shy); }
	public void transform(AffineTransform tx) { proxy.transform(tx); }
	public void setTransform(AffineTransform tx) { proxy.setTransform(tx); }
	public AffineTransform getTransform() { return proxy.getTransform(); }
	public Paint getPaint() { return proxy.getPaint(); }
	public Composite getComposite() { return proxy.getComposite(); }
	public void setBackground(Color color) { proxy.setBackground(color); }
	public Color getBackground() { return proxy.getBackground(); }
	public Stroke getStroke() { return proxy.getStroke(); }
	public void clip(Shape s) { proxy.clip(s); }
	public FontRenderContext getFontRenderContext() { return proxy.getFontRenderContext(); }
	public Color getColor() { return proxy.getColor(); }
	public void setColor(Color c) { proxy.setColor(c); }
	public void setPaintMode() { proxy.setPaintMode(); }
	public void setXORMode(Color c1) { proxy.setXORMode(c1); }
	public Font getFont() { return proxy.getFont(); }
	public void setFont(Font font) { proxy.setFont(font); }
	public FontMetrics getFontMetrics(Font f) { return proxy.getFontMetrics(f); }
	public Rectangle getClipBounds() { return proxy.getClipBounds(); }
	public void clipRect(int x, int y, int width, int height) { proxy.clipRect(x, y, width, height); }
	public void setClip(int x, int y, int width, int height) { proxy.setClip(x, y, width, height); }
	public Shape getClip() { return proxy.getClip(); }
	public void setClip(Shape clip) { proxy.setClip(clip); }
	public void copyArea(int x, int y, int width, int height, int dx, int dy) { proxy.copyArea(x, y, width, height, dx, dy); }
	public void drawLine(int x1, int y1, int x2, int y2) { proxy.drawLine(x1, y1, x2, y2); }
	public void fillRect(int x, int y, int width, int height) { proxy.fillRect(x, y, width, height); }
	public void clearRect(int x, int y, int width, int height) { proxy.clearRect(x, y, width, height); }
	public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { proxy.drawRoundRect(x, y, w, h, aw, ah); }
	public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { proxy.fillRoundRect(x, y, w, h, aw, ah); }
	public void drawOval(int x, int y, int width, int height) { proxy.drawOval(x, y, width, height); }
	public void fillOval(int x, int y, int width, int height) { proxy.fillOval(x, y, width, height); }
	public void drawArc(int x, int y, int w, int h, int start, int arc) { proxy.drawArc(x, y, w, h, start, arc); }
	public void fillArc(int x, int y, int w, int h, int start, int arc) { proxy.fillArc(x, y, w, h, start, arc); }
	public void drawPolyline(int[] xs, int[] ys, int n) { proxy.drawPolyline(xs, ys, n); }
	public void drawPolygon(int[] xs, int[] ys, int n) { proxy.drawPolygon(xs, ys, n); }
	public void fillPolygon(int[] xs, int[] ys, int n) { proxy.fillPolygon(xs, ys, n); }
	public boolean drawImage(Image img, int x, int y, ImageObserver obs) { return proxy.drawImage(img, x, y, obs); }
	public boolean drawImage(Image img, int x, int y, int w, int h, ImageObserver obs) { return proxy.drawImage(img, x, y, w, h, obs); }
	public boolean drawImage(Image img, int x, int y, Color bg, ImageObserver obs) { return proxy.drawImage(img, x, y, bg, obs); }
	public boolean drawImage(Image img, int x, int y, int w, int h, Color bg, ImageObserver obs) { return proxy.drawImage(img, x, y, w, h, bg, obs); }
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver obs) {
		return proxy.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, obs);
	}
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bg, ImageObserver obs) {
		return proxy.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bg, obs);
	}
	/**
	 * Disposes the proxy, so a graphics from create is released by disposing its wrapper.
	 */
	public void dispose() { proxy.dispose(); }
}
