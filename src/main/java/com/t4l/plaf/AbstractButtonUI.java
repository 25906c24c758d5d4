/*
 * Gives subclasses a button face built from two hooks around BasicButtonUI's icon and text
 * painting. installUI makes the button non-opaque with rollover on and focus painting off, and may
 * add a darkened pressed icon. One shared mouse listener marks a button's client property while
 * the mouse is held on it. paint reads that mark together with the button model to tell a mouse
 * press from a keyboard press, and passes both to the hooks.
 */
package com.t4l.plaf;

import com.t4l.awt.ComponentIndicator;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button UI that leaves the face to subclasses: paintBackground is called before the icon and
 * text are drawn and paintForeground after, each with the button's current state. With
 * installDarkenedIcons() true, a pressed button shows a darkened copy of its icon.
 */
public abstract class AbstractButtonUI extends BasicButtonUI {
	/**
	 * Client property key that is set while the mouse is held on a button and cleared on release.
	 */
	static final String MOUSE_DOWN = "AbstractButtonUI.mouseDown";

	/**
	 * A single listener serves every button; it keeps no state of its own and writes only to the
	 * pressed component's client property.
	 */
	static MouseAdapter mouseTracker = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			((JComponent) e.getSource()).putClientProperty(MOUSE_DOWN, Boolean.TRUE);
		}
		public void mouseReleased(MouseEvent e) {
			((JComponent) e.getSource()).putClientProperty(MOUSE_DOWN, null);
		}
	};

	/**
	 * Each hook gets its own Graphics copy, which is disposed afterwards, so changes to paint,
	 * clip or hints do not reach the icon and text; paint here passes null as the indicator.
	 */
	protected abstract void paintBackground(Graphics2D g, JComponent c, boolean isEnabled,
			boolean hasFocus, boolean isSelected, boolean isMouseOver, boolean isMouseDown,
			boolean isKeyPressed, ComponentIndicator i);

	protected abstract void paintForeground(Graphics2D g, JComponent c, boolean isEnabled,
			boolean hasFocus, boolean isSelected, boolean isMouseOver, boolean isMouseDown,
			boolean isKeyPressed, ComponentIndicator i);

	/**
	 * Subclasses return false to leave the pressed icon unset.
	 */
	protected boolean installDarkenedIcons() {
		return true;
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		AbstractButton b = (AbstractButton) c;
		b.setOpaque(false);
		b.setRolloverEnabled(true);
		b.setFocusPainted(false);
		// A pressed icon the caller set is never replaced, and an icon set after installUI gets no
		// darkened copy.
		if (installDarkenedIcons() && b.getIcon() != null && b.getPressedIcon() == null) {
			Icon dark = darken(b.getIcon());
			// darken returns null for an icon with no width or height.
			if (dark != null) {
				b.setPressedIcon(dark);
			}
		}
	}

	/**
	 * The shared listener is added here and removed in uninstallListeners, so it does not stay on
	 * a button after its UI is changed.
	 */
	protected void installListeners(AbstractButton b) {
		super.installListeners(b);
		b.addMouseListener(mouseTracker);
	}

	protected void uninstallListeners(AbstractButton b) {
		super.uninstallListeners(b);
		b.removeMouseListener(mouseTracker);
	}

	/** A copy of the icon at 70 percent brightness. */
	static Icon darken(Icon icon) {
		int w = icon.getIconWidth(), h = icon.getIconHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		// The icon is painted at the origin into an ARGB image of its own size, with no component.
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		// Red, green and blue are scaled by 0.7 with zero offsets, and alpha is kept: a pixel with
		// red 200 becomes 140, and transparent pixels stay transparent.
		RescaleOp op = new RescaleOp(new float[] {0.7f, 0.7f, 0.7f, 1f}, new float[4], null);
		return new ImageIcon((Image) op.filter(bi, null));
	}

	public void paint(Graphics g0, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		ButtonModel m = b.getModel();
		boolean enabled = m.isEnabled();
		// Needing armed as well means a mouse dragged off the still-pressed button counts as not
		// down; a press with no mouse mark, such as from the space key, counts as keyPressed.
		boolean mouseDown = b.getClientProperty(MOUSE_DOWN) != null && m.isArmed();
		boolean keyPressed = m.isPressed() && m.isArmed() && !mouseDown;
		Graphics2D g = (Graphics2D) g0.create();
		paintBackground(g, c, enabled, b.hasFocus(), m.isSelected(), m.isRollover(), mouseDown, keyPressed, null);
		g.dispose();
		super.paint(g0, c);
		g = (Graphics2D) g0.create();
		paintForeground(g, c, enabled, b.hasFocus(), m.isSelected(), m.isRollover(), mouseDown, keyPressed, null);
		g.dispose();
	}

	/** Pressed buttons are shown by paintBackground, not by the basic UI's fill. */
	protected void paintButtonPressed(Graphics g, AbstractButton b) {
	}

	/**
	 * Left empty so the basic focus rectangle is not drawn; focus reaches the hooks as hasFocus.
	 */
	protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect,
			Rectangle iconRect) {
	}
}
