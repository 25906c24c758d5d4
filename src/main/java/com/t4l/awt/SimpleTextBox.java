package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Map;

import javax.swing.UIManager;

/**
 * A text box of plain text in one font and one colour.
 */
public class SimpleTextBox extends AlignedTextBox {
	protected String text;
	protected Font font;
	protected Color color;

	/**
	 * @param useSystemDefaults if true, a null font, or one named "Default", stands for the
	 *            look and feel's label font (at the font's size).
	 */
	public SimpleTextBox(Font font, String text, Color color, boolean useSystemDefaults) {
		// The font is resolved once, here. A null font never stays null.
		this.font = resolveFont(font, useSystemDefaults);
		// Null text is stored as "", so the length and substring calls never see null.
		this.text = text == null ? "" : text;
		this.color = color;
	}

	public SimpleTextBox(String fontName, float size, String text, Color color, boolean useSystemDefaults) {
		// Font takes only an int size, so the font is made at size 1 and then derived to the float
		// size, for example 10.5.
		this(new Font(fontName, Font.PLAIN, 1).deriveFont(size), text, color, useSystemDefaults);
	}

	/** A copy of t's text, font, colour, bounds and alignment. */
	public SimpleTextBox(SimpleTextBox t) {
		super(t);
		text = t.text;
		font = t.font;
		color = t.color;
		bounds.setRect(t.bounds);
	}

	/**
	 * Without system defaults, a null font becomes plain Dialog 12 and any other font is kept.
	 * With system defaults, the look and feel's "Label.font" is used (or Dialog 12 if it has
	 * none). A font named "Default" keeps its own style and size.
	 */
	private static Font resolveFont(Font font, boolean useSystemDefaults) {
		if (!useSystemDefaults)
			return font == null ? new Font("Dialog", Font.PLAIN, 12) : font;
		Font system = UIManager.getFont("Label.font");
		if (system == null)
			system = new Font("Dialog", Font.PLAIN, 12);
		if (font == null)
			return system;
		if ("Default".equals(font.getName()))
			return system.deriveFont(font.getStyle(), font.getSize2D());
		return font;
	}

	public Font getFont() {
		return font;
	}

	public String getText() {
		return text;
	}

	public void setText(String s) {
		// While the box is locked, changes are silently ignored. clearCache follows every change
		// of text, font or colour.
		synchronized (lock) {
			if (locked)
				return;
			text = s == null ? "" : s;
			clearCache();
		}
	}

	public int getTextLength() {
		return text.length();
	}

	public AttributedString getAttributedString() {
		AttributedString as = new AttributedString(text);
		// An empty AttributedString cannot take attributes, because addAttribute rejects a
		// zero-length range.
		if (text.length() > 0) {
			as.addAttribute(TextAttribute.FONT, font);
			if (color != null)
				as.addAttribute(TextAttribute.FOREGROUND, color);
		}
		return as;
	}

	/** Takes the text, and the font and colour of its first character. */
	public void setAttributedString(AttributedString as) {
		synchronized (lock) {
			if (locked)
				return;
			AttributedCharacterIterator i = as.getIterator();
			text = MiscAWT.getString(i);
			// Go back to the first character, whose attributes are read, wherever reading the text
			// left the iterator.
			i.first();
			Map map = i.getAttributes();
			// A font or colour is replaced only if the first character carries one; otherwise the
			// current one is kept.
			if (map.get(TextAttribute.FONT) instanceof Font)
				font = (Font) map.get(TextAttribute.FONT);
			if (map.get(TextAttribute.FOREGROUND) instanceof Color)
				color = (Color) map.get(TextAttribute.FOREGROUND);
			clearCache();
		}
	}

	/**
	 * Deletes the selected text, or with only a caret the character before it. Returns false if
	 * nothing was deleted.
	 */
	public boolean delete() {
		synchronized (lock) {
			if (locked)
				return false;
			int start, end;
			// A selection1 of -1 means there is no caret, and a selection2 of -1 means a caret
			// without a selection. The two ends may come in either order.
			if (selection1 == -1)
				return false;
			if (selection2 == -1) {
				if (selection1 == 0)
					return false;
				// For example, a caret at 3 in "abcd" removes "c", leaving "abd" with the caret at
				// 2.
				start = selection1 - 1;
				end = selection1;
			} else {
				start = Math.min(selection1, selection2);
				end = Math.max(selection1, selection2);
			}
			text = text.substring(0, start) + text.substring(end);
			clearCache();
			// Afterwards the caret sits where the deleted text began, with nothing selected.
			setSelection(start, -1);
			return true;
		}
	}

	public void translate(double dx, double dy) {
		// Only the position moves; the size is kept.
		bounds.setRect(bounds.getX() + dx, bounds.getY() + dy, bounds.getWidth(), bounds.getHeight());
	}
}
