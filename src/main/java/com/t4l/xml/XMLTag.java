package com.t4l.xml;

import java.io.PrintStream;
import java.util.Vector;

/**
 * One element of a parsed XML document: its name, its attributes, its text
 * and its child elements.
 */
public class XMLTag {
	String name;
	XMLTag parent;
	Vector tags = new Vector();
	Vector attributes = new Vector();
	/**
	 * This stays null until text arrives, so getValue can tell a tag with no text from one with
	 * empty text.
	 */
	StringBuffer value = null;

	/** The number of tags in this subtree, including this one; -1 if unknown. */
	private int size = -1;

	public XMLTag(String name, XMLTag parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public XMLTag getParent() {
		return parent;
	}

	/** Adds a child tag at the end of this tag's children. */
	public void addTag(XMLTag tag) {
		// The parent link lets invalidateSize and getOffsetFromRoot walk upward from the child.
		tag.parent = this;
		tags.add(tag);
		// The new child changes the count of this tag and of every ancestor.
		invalidateSize();
	}

	/**
	 * Moves all the children of another tag to the end of this tag's
	 * children. The parser uses this for a tag that was never closed, whose
	 * contents then belong to the enclosing tag.
	 */
	public void stealChildren(XMLTag tag) {
		for (int i = 0; i < tag.tags.size(); i++) {
			XMLTag t = (XMLTag) tag.tags.get(i);
			t.parent = this;
			tags.add(t);
		}
		// After the move, the other tag has no children; both cached sizes are dropped.
		tag.tags.clear();
		tag.invalidateSize();
		invalidateSize();
	}

	/** Appends text to this tag's value, as the parser reads it piece by piece. */
	public void addValue(String s) {
		if (s == null)
			return;
		if (value == null)
			value = new StringBuffer();
		value.append(s);
	}

	/**
	 * The text of this tag, with XML character references (&amp;amp;,
	 * &amp;lt;, &amp;#61; ...) resolved; null if the tag holds no text.
	 */
	public String getValue() {
		if (value == null)
			return null;
		return XMLUtils.unescape(value.toString());
	}

	public void addAttribute(XMLAttribute a) {
		attributes.add(a);
	}

	public int getTagCount() {
		return tags.size();
	}

	public XMLTag getTag(int i) {
		return (XMLTag) tags.get(i);
	}

	/** The first child tag with the given name (ignoring case), or null. */
	public XMLTag getTag(String name) {
		for (int i = 0; i < tags.size(); i++) {
			XMLTag t = (XMLTag) tags.get(i);
			if (t.getName() != null && t.getName().equalsIgnoreCase(name))
				return t;
		}
		return null;
	}

	public int getChildCount() {
		return tags.size();
	}

	public Object getChild(int i) {
		return tags.get(i);
	}

	private void invalidateSize() {
		// Any change below a tag invalidates the cached count of every tag up to the root.
		for (XMLTag t = this; t != null; t = t.parent)
			t.size = -1;
	}

	/** The number of tags in this subtree, this tag included. */
	public int getSize() {
		// The size is computed on demand and cached until the next change. A tag with two
		// childless children has size 3.
		if (size < 0) {
			int n = 1;
			for (int i = 0; i < tags.size(); i++)
				n += ((XMLTag) tags.get(i)).getSize();
			size = n;
		}
		return size;
	}

	/**
	 * The position of a tag in its whole document, counted in tags in document
	 * order (the root is 0). Readers use it to report their progress against
	 * the root's getSize().
	 */
	public static int getOffsetFromRoot(XMLTag tag) {
		int offset = 0;
		XMLTag t = tag;
		while (t.parent != null) {
			XMLTag p = t.parent;
			// The parent comes before its children in document order, and so do the whole subtrees
			// of earlier siblings. Under a root with children A (size 2) and B, B's offset is 1 +
			// 2 = 3.
			offset++;
			for (int i = 0; i < p.tags.size(); i++) {
				XMLTag sibling = (XMLTag) p.tags.get(i);
				if (sibling == t)
					break;
				offset += sibling.getSize();
			}
			t = p;
		}
		return offset;
	}

	public String toString() {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes);
		// This prints the stored text as it is, not unescaped.
		XMLUtils.println(out, this, "");
		out.flush();
		return bytes.toString();
	}
}
