/*
 * Wraps another animation and passes its name, frame count, timing, alpha and sound straight
 * through, so only the size and the painting change. paint builds the transform from getTransform,
 * paints the inner frame through a copy of the caller's graphics with that transform applied, and
 * maps the rectangles the inner animation reports through the same transform so callers receive
 * them in this animation's coordinates.
 */
package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

/**
 * Another animation shown at another size. With keepProportions it is scaled by the same factor
 * both ways and centered, leaving the rest of the frame unpainted; otherwise it is stretched to
 * fill the frame.
 */
public class ScaledAnimation extends AbstractAnimation {
	Animation animation;
	boolean keepProportions;
	int width, height;

	public ScaledAnimation(Animation animation, boolean keepProportions, int width, int height) {
		this.animation = animation;
		this.keepProportions = keepProportions;
		this.width = width;
		this.height = height;
	}

	public String getName() {
		return animation.getName();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFrameCount() {
		return animation.getFrameCount();
	}

	public int getFrameLength(int frame, int denominator) {
		return animation.getFrameLength(frame, denominator);
	}

	public double getLength() {
		return animation.getLength();
	}

	public int getPreferredTimeScale() {
		return animation.getPreferredTimeScale();
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return animation.isFrameAlphaEnabled(frame);
	}

	public AudioTrack getAudioTrack(int index) {
		return animation.getAudioTrack(index);
	}

	public int getAudioTrackCount() {
		return animation.getAudioTrackCount();
	}

	/** The transform from the animation's frame to this one's. */
	AffineTransform getTransform() {
		double sx = width / (double)animation.getWidth();
		double sy = height / (double)animation.getHeight();
		if (!keepProportions) return AffineTransform.getScaleInstance(sx, sy);
		// Example: an inner animation of 200x100 shown at 400x400 gives sx 2 and sy 4; the smaller
		// factor 2 draws it at 400x200, shifted down by (400 - 200) / 2 = 100 to center it.
		double s = Math.min(sx, sy);
		AffineTransform t = AffineTransform.getTranslateInstance((width - animation.getWidth() * s) / 2,
				(height - animation.getHeight() * s) / 2);
		t.scale(s, s);
		return t;
	}

	public Rectangle[] paint(Graphics2D g, int frame) {
		AffineTransform t = getTransform();
		// At the same size no scaling is needed, so the inner animation paints onto the caller's
		// graphics directly and its rectangles are returned unchanged.
		if (width == animation.getWidth() && height == animation.getHeight())
			return animation.paint(g, frame);
		// A copy keeps the quality hints and the transform from leaking into the caller's
		// graphics; it is disposed once the inner frame is painted.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.transform(t);
		Rectangle[] r = animation.paint(g2, frame);
		g2.dispose();
		if (r == null) return null;
		Rectangle[] scaled = new Rectangle[r.length];
		// Each rectangle is converted to the bounds of its transformed shape; with scale 2 and a
		// shift of (0,100), the rectangle (10,10,20,20) becomes (20,120,40,40).
		for (int i = 0; i < r.length; i++) scaled[i] = t.createTransformedShape(r[i]).getBounds();
		return scaled;
	}
}
