/*
 * Paints square toolbar-style buttons: a frame, fixed top bands, a gradient body and translucent
 * side shading, with a LineBorder outline drawn on top. The constructors turn a normal and a
 * selected palette into frame, shadow and highlight colors, a translucent shadow and a 20-step
 * shadow-to-highlight ramp. The Graphics2D paintBackground picks a palette from the button state
 * and hands it to the pixel-level paintBackground, and paintForeground adds the focus or hover
 * outline afterwards. Both painters move down by getYFix, and a button followed by another button
 * in a toolbar of matching orientation gets its frame pushed one pixel past its edge.
 */
package com.t4l.plaf.mac;

import com.t4l.OSTricks;
import com.t4l.awt.ComponentIndicator;
import com.t4l.awt.MiscAWT;
import com.t4l.plaf.AbstractButtonUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class SquareButtonUI extends AbstractButtonUI {

	/**
	 * Palette for the unselected state; the selected* fields below mirror these for pressed or
	 * selected buttons.
	 */
	Color frame, shadow, highlight;
	Color alphaShadow;
	/**
	 * Twenty-step ramp where index a is MiscAWT.blendColors(shadow, highlight, a/20), so the
	 * fraction runs from 0 to 0.95; index 10, for example, is the 0.5 blend.
	 */
	Color shades[];
	
	Color selectedFrame, selectedShadow, selectedHighlight;
	Color selectedAlphaShadow;
	Color selectedShades[];
	
	/**
	 * When false, an unselected button that is not focused or hovered gets no background at all.
	 */
	boolean alwaysPaintBackground;
	
	boolean omitFrameIfAdjacentButton;
	
	int insets;
	
	/** Builds the button UI. */
	public SquareButtonUI(boolean omitFrameIfAdjacentButton, boolean alwaysPaintBackground) {
		// Default gray palette with insets of 5.
		this(new Color(130, 131, 135), 
				new Color(222, 222, 222), 
				Color.white, 
				new Color(64, 64, 64),
				new Color(115, 115, 115),
				new Color(146, 146, 146),
				omitFrameIfAdjacentButton,
		5, 
				alwaysPaintBackground);
	}
	
	/** Builds the button UI. */
	public SquareButtonUI(Color c, boolean omitFrameIfAdjacentButton, boolean alwaysPaintBackground) {
		// Derives both palettes from c: for c=(200,100,50), shadow is (140,70,35), highlight is
		// gray (240,240,240), selected shadow is (40,20,10) and selected highlight is gray
		// (160,160,160); both highlights are built from the red channel alone.
		this(Color.darkGray, 
				new Color((int) (c.getRed() * 0.7f),
							(int) (c.getGreen() * 0.7f),
							(int) (c.getBlue() * 0.7f)),
				new Color(Math.min(255, c.getRed() + 40),
						Math.min(255, c.getRed() + 40),
						Math.min(255, c.getRed() + 40)), 
				Color.black,
				new Color((int) (c.getRed() * 0.2f),
							(int) (c.getGreen() * 0.2f),
							(int) (c.getBlue() * 0.2f)),
				new Color(Math.max(0, c.getRed() - 40),
						Math.max(0, c.getRed() - 40),
						Math.max(0, c.getRed() - 40)), 
				omitFrameIfAdjacentButton,
		5,
				alwaysPaintBackground);
		
	}
	
	/** Builds the button UI. */
	public SquareButtonUI(Color frame, 
									Color shadow, 
									Color highlight,
									Color selectedFrame,
									Color selectedShadow, 
									Color selectedHighlight,
									boolean omitFrameIfAdjacentButton,
									int insets,
									boolean alwaysPaintBackground) {
		this.insets = insets;
		this.omitFrameIfAdjacentButton = omitFrameIfAdjacentButton;
		this.frame = frame; this.shadow = shadow; this.alwaysPaintBackground  = alwaysPaintBackground;
		this.highlight = highlight;
		// Alpha 120 out of 255 makes the side strokes in paintBackground translucent, so
		// overlapping strokes darken further.
		alphaShadow = new Color(shadow.getRed(), shadow.getGreen(), shadow.getBlue(), 120);
		shades = new Color[20];
		for(int a = 0; a < shades.length; a++) {
			float f = (float) a;
			f /= (float) shades.length;
			shades[a] = MiscAWT.blendColors(shadow, highlight, f);
		}
		
		this.selectedFrame = selectedFrame;
		this.selectedShadow = selectedShadow;
		this.selectedHighlight = selectedHighlight;
		selectedAlphaShadow = new Color(selectedShadow.getRed(), selectedShadow.getGreen(), selectedShadow.getBlue(), 120);
		selectedShades = new Color[20];
		for(int a = 0; a < selectedShades.length; a++) {
			float f = (float) a;
			f /= (float) selectedShades.length;
			selectedShades[a] = MiscAWT.blendColors(selectedShadow, selectedHighlight, f);
		}
	}
	
	/**
	 * True only when the parent is a vertical JToolBar and the next component is an
	 * AbstractButton; for the last component, getComponentAtIndex returns null, so the result is
	 * false.
	 */
	public boolean hasAdjacentVerticalButton(Component c) {
		if(!(c instanceof AbstractButton)) return false;
		AbstractButton b = (AbstractButton) c;
		Container c2 = b.getParent();
		if(c2 instanceof JToolBar) {
			JToolBar tb = (JToolBar) c2;
			if(tb.getOrientation() != SwingConstants.VERTICAL) return false;
			int i = tb.getComponentIndex(c);
			if(tb.getComponentAtIndex(i + 1) instanceof AbstractButton) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasAdjacentHorizontalButton(Component c) {
		if(!(c instanceof AbstractButton)) return false;
		AbstractButton b = (AbstractButton) c;
		Container c2 = b.getParent();
		if(c2 instanceof JToolBar) {
			JToolBar tb = (JToolBar) c2;
			if(tb.getOrientation() != SwingConstants.HORIZONTAL) return false;
			int i = tb.getComponentIndex(c);
			if(tb.getComponentAtIndex(i + 1) instanceof AbstractButton) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Static, so every instance shares these outline borders.
	 */
	private static Border focusedBorder = new LineBorder(new Color(149, 194, 224), 2);
	private static Border selectedFocusedBorder = new LineBorder(new Color(61, 97, 132), 2);
	private static Border indicatedBorder = new LineBorder(new Color(167, 179, 192), 1);
			
	
	protected boolean installDarkenedIcons() {
		return false;
	}
	
	protected void paintBackground(Graphics2D g, JComponent c,
			boolean isEnabled,
			boolean hasFocus,
			boolean isSelected,
			boolean isMouseOver,
			boolean isMouseDown,
			boolean isKeyPressed,
			ComponentIndicator i) {
		
		int w = c.getWidth(), h = c.getHeight();
		// Selected, mouse-down and key-pressed states all use the selected palette.
		if(isSelected || isMouseDown || isKeyPressed) {
			paintBackground(c, g, 0, 0, w, h, selectedFrame, selectedShadow, selectedHighlight, selectedShades, selectedAlphaShadow);
		} else {
			if(hasFocus || isMouseOver || alwaysPaintBackground) {
				paintBackground(c, g, 0, 0, w, h, frame, shadow, highlight, shades, alphaShadow);
			}
		}
	}
	
	protected void paintForeground(Graphics2D g, JComponent c,
			boolean isEnabled,
			boolean hasFocus,
			boolean isSelected,
			boolean isMouseOver,
			boolean isMouseDown,
			boolean isKeyPressed,
			ComponentIndicator i) {
		
		// Disabled buttons get no outline.
		if(!isEnabled) return;
		
		int yFix = getYFix();
		
		// Focus takes priority over hover; the hover outline needs an unselected button whose
		// isBorderPainted is true.
		if(hasFocus) {
			if(isSelected) {
				// The border is inset by one pixel on each side and shifted down by yFix, matching
				// the background's offset.
				if(selectedFocusedBorder != null) selectedFocusedBorder.paintBorder(c, g, 1, 1 + yFix, c.getWidth() - 2, c.getHeight() - 2 - yFix);
			} else {
				if(focusedBorder != null) focusedBorder.paintBorder(c, g, 1, 1 + yFix, c.getWidth() - 2, c.getHeight() - 2 - yFix);
			}
		} else if (isMouseOver && !isSelected && c instanceof AbstractButton) {
			AbstractButton b = (AbstractButton) c;
			if(b.isBorderPainted()) indicatedBorder.paintBorder(c, g, 1, 1 + yFix, c.getWidth() - 2, c.getHeight() - 2 - yFix);
		}
	}
	
	/**
	 * Returns 1 when OSTricks.usingTiger is set and 0 otherwise; every drawing call in this class
	 * applies it.
	 */
	private int getYFix() {
		int y = 0;
		if(OSTricks.usingTiger) y++;
		return y;
	}
	
	protected void paintBackground(Component c, Graphics g, int x, int y, int w, int h, Color frame, Color shadow, Color highlight, Color[] shades, Color alphaShadow) {
		
		// Moves the top down and shrinks the height by the same amount, keeping the bottom edge in
		// place.
		y += getYFix();
		h -= getYFix();
		
		g.setColor(highlight);
		g.fillRect(x, y, w, h);
		// Widening by one puts the right frame edge at column w, outside the component, so
		// adjacent buttons show a single shared dividing line instead of a double one.
		if(omitFrameIfAdjacentButton && hasAdjacentHorizontalButton(c)) {
			w++;
		} else if(omitFrameIfAdjacentButton && hasAdjacentVerticalButton(c)) {
			h++;
		}
		g.setColor(frame);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(highlight);
		// Rows 1 to 5 are fixed bands: highlight, shades[10], shadow, shades[2] (20*0.125=2.5
		// truncated) and shades[5].
		g.drawLine(1, y + 1, w - 2, y + 1);
		g.setColor(shades[shades.length/2]); g.drawLine(1, y + 2, w - 2, y + 2);
		g.setColor(shadow); g.drawLine(1, y + 3, w - 2, y + 3);
		g.setColor(shades[(int) (shades.length * 0.125)]); g.drawLine(1, y + 4, w - 2, y + 4);
		g.setColor(shades[(int) (shades.length * 0.25)]); g.drawLine(1, y + 5, w - 2, y + 5);
		// Body rows map sqrt((a-6)/(h-4)) into 0.3 to 0.9 of the ramp; with h=24 and y=0, row 6
		// uses shades[6] and row 19 gives 0.784 and uses shades[15].
		for(int a = 6; a < h - 4 - y; a++) {
			float f = (float) (a - 6) / (float) (h - 4);
			f = (float) Math.pow(f, 0.5);
			f = 0.6f * f + 0.3f;
			g.setColor(shades[(int) (f * shades.length)]);
			g.drawLine(1, a, w - 2, a);
		}
		// 20*0.57=11.4, so the second-to-last row uses shades[11].
		g.setColor(shades[(int) (shades.length * 0.57)]); g.drawLine(1, h - 2 - y, w - 2, h - 2 - y);
		
		// Translucent vertical strokes of differing lengths on columns 1, 2, w-2 and w-3 overlap
		// near the top, shading the sides; with h=24, the column 2 strokes end near rows 17 and
		// 12.
		g.setColor(alphaShadow);
		g.drawLine(1, y + 1, 1, h - 2 - y);
		g.drawLine(1, y + 2, 1, (int) (h - 2 - (h * 0.80)) - y);
		g.drawLine(1, y + 3, 1, (int) (h - 2 - (h * 0.60)) - y);
		g.drawLine(2, y + 2, 2, (int) (h - 2 - (h * 0.20)) - y);
		g.drawLine(2, y + 3, 2, (int) (h - 2 - (h * 0.40)) - y);
		
		g.drawLine(w - 2, y + 1, w - 2, h - 2);
		g.drawLine(w - 2, y + 2, w - 2, (int) (h - 2 - (h * 0.80)) - y);
		g.drawLine(w - 2, y + 3, w - 2, (int) (h - 2 - (h * 0.60)) - y);
		g.drawLine(w - 3, y + 2, w - 3, (int) (h - 2 - (h * 0.20)) - y);
		g.drawLine(w - 3, y + 3, w - 3, (int) (h - 2 - (h * 0.40)) - y);
	}
	
}
