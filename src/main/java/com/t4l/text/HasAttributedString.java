package com.t4l.text;

import java.text.AttributedString;

/**
 * Something whose text, with its styles, can be read as an AttributedString.
 */
public interface HasAttributedString {

	/**
	 * This returns the text and its style attributes together as one object.
	 */
	public AttributedString getAttributedString();
}
