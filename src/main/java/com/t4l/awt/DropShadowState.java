package com.t4l.awt;

import java.awt.Color;

/**
 * A saved copy of the drop shadow settings of an object, so they can be shown or put back.
 */
public class DropShadowState {
	float transparency;
	float diffusion;
	Color color;
	float angle;
	float displacement;
	boolean active;

	/** transparency is the shadow alpha, angle the shadow theta and displacement its offset. */
	public DropShadowState(float transparency, float diffusion, Color color, float angle,
			float displacement, boolean active) {
		this.transparency = transparency;
		this.diffusion = diffusion;
		this.color = color;
		this.angle = angle;
		this.displacement = displacement;
		this.active = active;
	}

	/**
	 * Reads all six settings at once, so set can put the same state back later.
	 */
	public DropShadowState(HasDropShadow h) {
		this(h.getShadowAlpha(), h.getShadowDiffusion(), h.getShadowColor(), h.getShadowTheta(),
				h.getShadowOffset(), h.isShadowActive());
	}

	/** Gives the object these settings. */
	public void set(HasDropShadow h) {
		// Every setter is called, even for values that have not changed.
		h.setShadowAlpha(transparency);
		h.setShadowDiffusion(diffusion);
		h.setShadowColor(color);
		h.setShadowTheta(angle);
		h.setShadowOffset(displacement);
		h.setShadowActive(active);
	}

	public float getTransparency() {
		return transparency;
	}

	public float getDiffusion() {
		return diffusion;
	}

	public Color getColor() {
		return color;
	}

	public float getAngle() {
		return angle;
	}

	public float getDisplacement() {
		return displacement;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof DropShadowState))
			return false;
		DropShadowState s = (DropShadowState) obj;
		// Colours compare by equals and may both be null; the numbers compare with ==.
		return s.transparency == transparency && s.diffusion == diffusion && s.angle == angle
				&& s.displacement == displacement && s.active == active
				&& (color == null ? s.color == null : color.equals(s.color));
	}

	public int hashCode() {
		// Uses only some of the fields equals compares, so equal states still get equal hashes.
		return Float.floatToIntBits(angle) ^ Float.floatToIntBits(displacement) ^ (active ? 1 : 0);
	}
}
