/*
 * Wraps a single TextLayout, the only state it keeps, and passes each drawing, measuring, caret
 * and hit-testing call straight to it. Justifying never changes this object; it returns a new
 * wrapper around the justified layout.
 */
package com.t4l.awt;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.AttributedCharacterIterator;

/**
 * One laid-out line of styled text, wrapping a java.awt.font.TextLayout (which cannot be
 * subclassed).
 */
public class DetailedTextLayout {
	TextLayout layout;

	/**
	 * TextLayout rejects an empty iterator with an IllegalArgumentException, so the text must hold
	 * at least one character.
	 */
	public DetailedTextLayout(AttributedCharacterIterator text, FontRenderContext frc) {
		this(new TextLayout(text, frc));
	}

	/**
	 * Package-private so that getJustifiedLayout can wrap a layout it already has without laying
	 * out the text again.
	 */
	DetailedTextLayout(TextLayout layout) {
		this.layout = layout;
	}

	public void draw(Graphics2D g, float x, float y) {
		layout.draw(g, x, y);
	}

	public float getAdvance() {
		return layout.getAdvance();
	}

	public float getVisibleAdvance() {
		return layout.getVisibleAdvance();
	}

	public float getAscent() {
		return layout.getAscent();
	}

	public float getDescent() {
		return layout.getDescent();
	}

	public float getLeading() {
		return layout.getLeading();
	}

	public int getCharacterCount() {
		return layout.getCharacterCount();
	}

	public float[] getCaretInfo(TextHitInfo hit) {
		return layout.getCaretInfo(hit);
	}

	public Shape[] getCaretShapes(int offset) {
		return layout.getCaretShapes(offset);
	}

	public TextHitInfo hitTestChar(float x, float y) {
		return layout.hitTestChar(x, y);
	}

	public boolean isLeftToRight() {
		return layout.isLeftToRight();
	}

	public boolean isVertical() {
		return layout.isVertical();
	}

	public Shape getOutline(AffineTransform t) {
		return layout.getOutline(t);
	}

	/** A copy of this line stretched to the width by widening its spaces. */
	public DetailedTextLayout getJustifiedLayout(float width) {
		// TextLayout builds a new layout and leaves this one as it was; a layout that is already
		// justified cannot be justified again.
		return new DetailedTextLayout(layout.getJustifiedLayout(width));
	}
}
