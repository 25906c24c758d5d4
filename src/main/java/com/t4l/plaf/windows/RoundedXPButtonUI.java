/*
 * Implements AbstractButtonUI's hooks: paintBackground fills a rounded gradient face and
 * paintForeground draws a blue frame over the icon and text. Neither draws anything for a disabled
 * button, or for one that is not hovered, focused, selected or pressed. Selected, mouse-pressed
 * and key-pressed buttons share the darker gradient; hover or focus alone gets the lighter one.
 */
package com.t4l.plaf.windows;

import com.t4l.awt.ComponentIndicator;
import com.t4l.plaf.AbstractButtonUI;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * A flat tool bar button UI in the style of Windows XP: nothing is drawn while the button is
 * idle; hovering, focus, selection and pressing show a rounded, shaded face.
 */
public class RoundedXPButtonUI extends AbstractButtonUI {
	static final Color FRAME = new Color(122, 150, 223);
	static final Color HOVER_TOP = new Color(255, 255, 255);
	static final Color HOVER_BOTTOM = new Color(226, 234, 250);
	static final Color DOWN_TOP = new Color(200, 212, 240);
	static final Color DOWN_BOTTOM = new Color(226, 234, 250);

	/**
	 * Pressing is shown by the darker face, so the icon keeps its normal look.
	 */
	protected boolean installDarkenedIcons() {
		return false;
	}

	protected void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus,
			boolean isSelected, boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed,
			ComponentIndicator i) {
		if (!isEnabled) {
			return;
		}
		boolean down = isSelected || isMouseDown || isKeyPressed;
		if (!down && !isMouseOver && !hasFocus) {
			return;
		}
		int w = c.getWidth(), h = c.getHeight();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (down) {
			g.setPaint(new GradientPaint(0, 0, DOWN_TOP, 0, h, DOWN_BOTTOM));
		} else {
			g.setPaint(new GradientPaint(0, 0, HOVER_TOP, 0, h, HOVER_BOTTOM));
		}
		// Filling at width and height less one matches the bounds of the frame drawn in
		// paintForeground, with the same 6-pixel arc.
		g.fillRoundRect(0, 0, w - 1, h - 1, 6, 6);
	}

	protected void paintForeground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus,
			boolean isSelected, boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed,
			ComponentIndicator i) {
		if (!isEnabled) {
			return;
		}
		// This is the same test as in paintBackground, so the frame appears exactly when a face is
		// filled.
		if (isSelected || isMouseDown || isKeyPressed || isMouseOver || hasFocus) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(FRAME);
			g.drawRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, 6, 6);
		}
	}
}
