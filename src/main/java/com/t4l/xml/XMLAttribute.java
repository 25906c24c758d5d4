package com.t4l.xml;

/**
 * A name and value pair written inside an XML start tag.
 */
public class XMLAttribute {
	String name;
	String value;

	public XMLAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * The value is written as it is held, without escaping.
	 */
	public String toString() {
		return name + "=\"" + value + "\"";
	}
}
