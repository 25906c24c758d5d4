/*
 * Draws a text box on one line. When the text is wider than the box bounds, it is cut from the end
 * with an ellipsis, then styled with the box font and color and passed to the superclass draw.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

public class SingleLineSimpleTextBox extends SimpleTextBox {

	public SingleLineSimpleTextBox(String fontName, float size, String text, Color color, boolean useSystemDefaults) {
		super(fontName, size, text, color, useSystemDefaults);
	}

	public SingleLineSimpleTextBox(Font font, String text, Color color, boolean useSystemDefaults) {
		super(font, text, color, useSystemDefaults);
	}

	public SingleLineSimpleTextBox(SimpleTextBox t) {
		super(t);
	}

	/**
	 * Cached metrics, fetched again only when the box font object changes (compared by identity).
	 */
	FontMetrics metrics;
	
	public synchronized Rectangle2D draw(Graphics2D g, boolean drawCursor, boolean includeSelection) {
		synchronized (lock) {
			g.getFontRenderContext();
			if (metrics == null || metrics.getFont() != getFont()) {
				metrics = g.getFontMetrics(getFont());
			}
			String linetext = text;
			Rectangle2D tbounds = metrics.getStringBounds(linetext, g);
			// Trimming starts at four characters: for text of length 10, the first try keeps 6
			// characters plus "...".
			int trim = 4;
			// shorten the text and append "..." until it fits the bounds
			while (bounds.getWidth() < tbounds.getWidth() + 5) {
				// Text too short to trim further returns null and draws nothing.
				if (trim >= text.length()) {
					return null;
				}
				linetext = linetext.substring(0, text.length() - trim) + "...";
				tbounds = metrics.getStringBounds(linetext, g);
				trim++;
				if (trim == text.length()) {
					return null;
				}
			}

			AttributedString as = new AttributedString(linetext);
			as.addAttribute(TextAttribute.FONT, getFont());
			as.addAttribute(TextAttribute.FOREGROUND, color);
			// The last argument is 2 when the selection is drawn and 1 when it is not.
			int i = 2;
			
			if(!includeSelection) {
				i = 1;
			}
			return super.draw(g, as, hAlignment, vJustification, vAlignment, drawCursor, defaultCursorSize,
					i);
		}
	}

}
