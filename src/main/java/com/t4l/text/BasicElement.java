/*
 * Represents one run of styled text as a childless Swing Element and MutableTreeNode that holds a
 * start offset, an end offset and an attribute set. The constructors and the add and set methods
 * pass attributes through filter. filter rewrites java.awt.font TextAttribute keys into this
 * class's StyleConstants-based keys, so getFont and getNonFontAttributes can split the set into a
 * Font and the remaining keys. translate, transform and the prepForSVG/restoreFromSVG pair rewrite
 * the Foreground and Background paints in place. Custom serialization writes the misspelling and
 * hyperlink entries outside the attribute set and reattaches them when reading.
 */
package com.t4l.text;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.image.svg.SVGUtils;

import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.util.Enumeration;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Every child accessor returns an empty result or throws UnsupportedOperationException, so an
 * instance can only be a leaf.
 */
public class BasicElement implements Element, MutableTreeNode, Serializable {

	/**
	 * Shared by all elements and read only by transform, which skips the paints when this is
	 * false, TRANSLATE_FILLS is true and the transform is not a pure translation.
	 */
	public static boolean TRANSFORM_FILLS = true;

	public static boolean TRANSLATE_FILLS = true;

	/**
	 * Needed because the AttributedCharacterIterator.Attribute constructor is protected; its
	 * equals compares by identity, so lookups only match the static constants declared below.
	 */
	static class Attribute extends AttributedCharacterIterator.Attribute {
		public Attribute(String s) {
			super(s);
		}

		//deserialized instances resolve to null
		protected Object readResolve() {
			return null;
		}
	}

	/**
	 * Used by getFont when a set lacks FontFamily or FontSize; changing these statics affects
	 * every later getFont call.
	 */
	public static String DEFAULT_FONT_FAMILY = "Arial";

	public static float DEFAULT_FONT_SIZE = 18.0f;

	/**
	 * Plain String key whose value is an AffineTransform; filter moves TextAttribute.TRANSFORM
	 * values here, and getFont applies it with deriveFont.
	 */
	public static final Object Transform = "AffineTransform attribute";

	public static final AttributedCharacterIterator.Attribute Misspelling = new Attribute("Misspelling attribute");

	public static final AttributedCharacterIterator.Attribute MisspellingStart = new Attribute("Misspelling start attribute");

	public static final AttributedCharacterIterator.Attribute MisspellingEnd = new Attribute("Misspelling end attribute");

	public static final Object NO_MISSPELLINGS = new Integer(0);

	/**
	 * These keys alias StyleConstants, so sets built with Swing's StyleConstants setters are read
	 * directly by getFont, translate and transform.
	 */
	public static final Object Foreground = StyleConstants.Foreground;

	public static final Object Background = StyleConstants.Background;

	public static final Object FontSize = StyleConstants.FontSize;

	public static final Object FontFamily = StyleConstants.FontFamily;

	public static final Object StrikeThrough = StyleConstants.StrikeThrough;

	public static final Object Subscript = StyleConstants.Subscript;

	public static final Object Superscript = StyleConstants.Superscript;

	public static final Object Bold = StyleConstants.Bold;

	public static final Object Italic = StyleConstants.Italic;

	public static final Object Underline = StyleConstants.Underline;

	public static final Object Hyperlink = "Hyperlink";

	public static final AttributedCharacterIterator.Attribute HyperlinkForeground = new Attribute("Hyperlink.foreground");

	public static final AttributedCharacterIterator.Attribute HyperlinkUnderline = new Attribute("Hyperlink.underline");

	/**
	 * Returns true for the class's own keys and the TextAttribute keys listed, and false for any
	 * other name; name must not be null, since equals is called on it.
	 */
	public static boolean supportsAttribute(Object name) {
		if (name.equals(StrikeThrough))
			return true;
		if (name.equals(Subscript))
			return true;
		if (name.equals(Superscript))
			return true;
		if (name.equals(Transform))
			return true;
		if (name.equals(Misspelling))
			return true;
		if (name.equals(MisspellingStart))
			return true;
		if (name.equals(MisspellingEnd))
			return true;
		if (name.equals(FontSize))
			return true;
		if (name.equals(FontFamily))
			return true;
		if (name.equals(Bold))
			return true;
		if (name.equals(Italic))
			return true;
		if (name.equals(Underline))
			return true;
		if (name.equals(Background))
			return true;
		if (name.equals(Foreground))
			return true;
		if (name.equals(StrikeThrough))
			return true;
		if (name.equals(Hyperlink))
			return true;
		if (name.equals(HyperlinkForeground))
			return true;
		if (name.equals(HyperlinkUnderline))
			return true;
		if (name.equals(TextAttribute.FAMILY))
			return true;
		if (name.equals(TextAttribute.TRANSFORM))
			return true;
		if (name.equals(TextAttribute.FONT))
			return true;
		if (name.equals(TextAttribute.SIZE))
			return true;
		if (name.equals(TextAttribute.UNDERLINE))
			return true;
		if (name.equals(TextAttribute.FOREGROUND))
			return true;
		if (name.equals(TextAttribute.BACKGROUND))
			return true;
		if (name.equals(TextAttribute.POSTURE))
			return true;
		if (name.equals(TextAttribute.WEIGHT))
			return true;
		if (name.equals(TextAttribute.STRIKETHROUGH))
			return true;
		return false;
	}

	/**
	 * Shifts both paints through MiscAWT.translate and reports true when either call returned a
	 * different Paint object; the check is by identity, so an equal but new paint still counts as
	 * a change.
	 */
	public boolean translate(double dx, double dy) {
		boolean changed = false;
		Paint p, oldPaint;
		if (attributes.isDefined(Background)) {
			p = (Paint) attributes.getAttribute(Background);
			oldPaint = p;
			p = MiscAWT.translate(p, dx, dy);
			attributes.removeAttribute(Background);
			attributes.addAttribute(Background, p);
			if (p != oldPaint)
				changed = true;
		}
		if (attributes.isDefined(Foreground)) {
			p = (Paint) attributes.getAttribute(Foreground);
			oldPaint = p;
			p = MiscAWT.translate(p, dx, dy);
			attributes.removeAttribute(Foreground);
			attributes.addAttribute(Foreground, p);
			if (p != oldPaint)
				changed = true;
		}
		return changed;
	}

	/**
	 * Returns early with nothing changed only when TRANSFORM_FILLS is false, TRANSLATE_FILLS is
	 * true and t is not a pure translation; every other flag combination sends both paints through
	 * MiscAWT.transform with referenceBounds.
	 */
	public boolean transform(AffineTransform t, Rectangle2D referenceBounds) {
		boolean changed = false;
		if (!TRANSFORM_FILLS) {
			boolean isTranslation = com.t4l.awt.AffineTransformUtils.isTranslation(t);
			if (TRANSLATE_FILLS && !isTranslation)
				//Ignore rotation
				return false;
		}
		Paint p, oldPaint;
		if (attributes.isDefined(Background)) {
			p = (Paint) attributes.getAttribute(Background);
			oldPaint = p;
			p = com.t4l.awt.MiscAWT.transform(p, t, referenceBounds);
			attributes.removeAttribute(Background);
			attributes.addAttribute(Background, p);
			if (p != oldPaint)
				changed = true;
		}
		if (attributes.isDefined(Foreground)) {
			p = (Paint) attributes.getAttribute(Foreground);
			oldPaint = p;
			p = com.t4l.awt.MiscAWT.transform(p, t, referenceBounds);
			attributes.removeAttribute(Foreground);
			attributes.addAttribute(Foreground, p);
			if (p != oldPaint)
				changed = true;
		}
		return changed;
	}

	/**
	 * Replaces each defined paint with its SVGUtils.prepForSVG version for bounds r and saves the
	 * old paint under a private key. Call this once before restoreFromSVG, because a second call
	 * would save the already prepared paint as the original.
	 */
	public void prepForSVG(Rectangle2D r) {
		if (attributes.isDefined(Background)) {
			Paint oldP = (Paint) attributes.getAttribute(Background);
			Paint p = SVGUtils.prepForSVG(oldP, r);
			attributes.removeAttribute(Background);
			attributes.addAttribute(OriginalBackground, oldP);
			attributes.addAttribute(Background, p);
		}
		if (attributes.isDefined(Foreground)) {
			Paint oldP = (Paint) attributes.getAttribute(Foreground);
			Paint p = SVGUtils.prepForSVG(oldP, r);
			attributes.removeAttribute(Foreground);
			attributes.addAttribute(OriginalForeground, oldP);
			attributes.addAttribute(Foreground, p);
		}
	}

	/**
	 * A paint is restored only when both its current entry and its saved entry are defined, so
	 * calling this without a prior prepForSVG changes nothing.
	 */
	public void restoreFromSVG() {
		if (attributes.isDefined(Background) && attributes.isDefined(OriginalBackground)) {
			Paint p = (Paint) attributes.getAttribute(OriginalBackground);
			attributes.removeAttribute(OriginalBackground);
			attributes.addAttribute(Background, p);
		}
		if (attributes.isDefined(Foreground) && attributes.isDefined(OriginalForeground)) {
			Paint p = (Paint) attributes.getAttribute(OriginalForeground);
			attributes.removeAttribute(OriginalForeground);
			attributes.addAttribute(Foreground, p);
		}
	}

	//The misspelling and hyperlink attributes are written separately from the
	// rest of the attribute set.

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Works on a copy so that serializing does not strip these entries from the live element.
		SimpleAttributeSet attrs = new SimpleAttributeSet(attributes);
		Object misspelling = attrs.getAttribute(Misspelling);
		Object misspellingStart = attrs.getAttribute(MisspellingStart);
		Object misspellingEnd = attrs.getAttribute(MisspellingEnd);
		Object hyperlink = attrs.getAttribute(Hyperlink);
		Object hyperlinkForeground = attrs.getAttribute(HyperlinkForeground);
		Object hyperlinkUnderline = attrs.getAttribute(HyperlinkUnderline);
		attrs.removeAttribute(Misspelling);
		attrs.removeAttribute(MisspellingStart);
		attrs.removeAttribute(MisspellingEnd);
		attrs.removeAttribute(Hyperlink);
		attrs.removeAttribute(HyperlinkForeground);
		attrs.removeAttribute(HyperlinkUnderline);
		// Each of the six special values is written even when absent, as null, so readObject can
		// read a fixed sequence: the set, six values, two offsets and the user object.
		out.writeObject(attrs);
		out.writeObject(misspelling);
		out.writeObject(misspellingStart);
		out.writeObject(misspellingEnd);
		out.writeObject(hyperlink);
		out.writeObject(hyperlinkForeground);
		out.writeObject(hyperlinkUnderline);
		out.writeInt(startOffset);
		out.writeInt(endOffset);
		// parent and document are not written, so a deserialized element has neither.
		out.writeObject(userObject);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Must read in exactly the order writeObject used; the static keys are reattached here
		// because Attribute keys stored inside the set would resolve to null.
		attributes = (SimpleAttributeSet) in.readObject();
		Object misspelling = in.readObject();
		// A null value means the entry was absent when written, so nothing is added.
		if (misspelling != null)
			attributes.addAttribute(Misspelling, misspelling);
		Object misspellingStart = in.readObject();
		if (misspellingStart != null)
			attributes.addAttribute(MisspellingStart, misspellingStart);
		Object misspellingEnd = in.readObject();
		if (misspellingEnd != null)
			attributes.addAttribute(MisspellingEnd, misspellingEnd);
		Object hyperlink = in.readObject();
		if (hyperlink != null)
			attributes.addAttribute(Hyperlink, hyperlink);
		Object hyperlinkForeground = in.readObject();
		if (hyperlinkForeground != null)
			attributes.addAttribute(HyperlinkForeground, hyperlinkForeground);
		Object hyperlinkUnderline = in.readObject();
		if (hyperlinkUnderline != null)
			attributes.addAttribute(HyperlinkUnderline, hyperlinkUnderline);
		startOffset = in.readInt();
		endOffset = in.readInt();
		userObject = in.readObject();
	}

	/**
	 * The attributes field initializer runs before this body, so the set already exists here, and
	 * every new element starts with Hyperlink defined.
	 */
	public BasicElement() {
		addAttribute(Hyperlink, "");
	}

	/**
	 * addAttribute and addAttributes replace this with a new set, so read it through the field
	 * each time rather than keeping a reference.
	 */
	protected SimpleAttributeSet attributes = new SimpleAttributeSet();

	/**
	 * Stored exactly as given by the setters and constructors, with no ordering check between the
	 * two.
	 */
	protected int startOffset, endOffset;

	/**
	 * Copies only the offsets and the filtered attributes of e; parent, document and user object
	 * stay unset, and e's attributes override the Hyperlink entry added by this().
	 */
	public BasicElement(Element e) {
		this();
		startOffset = e.getStartOffset();
		endOffset = e.getEndOffset();
		attributes.addAttributes(filter(e.getAttributes()));
	}

	/**
	 * Private keys under which prepForSVG keeps the paints that restoreFromSVG puts back.
	 */
	private static final Object OriginalBackground = "Original Background";

	private static final Object OriginalForeground = "Original Foreground";

	/**
	 * Goes through the Element copy constructor, so the clone has its own attribute set but no
	 * parent, document or user object.
	 */
	public Object clone() {
		return new BasicElement((Element) this);
	}

	/**
	 * Compares attributes and offsets only; parent, user object and document play no part, and
	 * both element counts are always 0.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof BasicElement))
			return false;
		if (obj == this)
			return true;
		BasicElement p = (BasicElement) obj;
		if (!p.attributes.equals(attributes))
			return false;
		if (getElementCount() != p.getElementCount())
			return false;
		if (getStartOffset() != p.getStartOffset())
			return false;
		if (getEndOffset() != p.getEndOffset())
			return false;
		return true;
	}

	/**
	 * The new pair is filtered alone, merged, and then the whole set is filtered again into a
	 * fresh copy; for example, adding TextAttribute.WEIGHT = WEIGHT_BOLD ends up stored as Bold =
	 * TRUE and overwrites any earlier Bold.
	 */
	public void addAttribute(Object name, Object value) {
		SimpleAttributeSet s = new SimpleAttributeSet();
		s.addAttribute(name, value);
		attributes.addAttributes(filter(s));
		attributes = new SimpleAttributeSet(filter(attributes));
	}

	/**
	 * Unlike addAttribute, this merges the raw set before filtering, so if the element already
	 * defines Bold, a TextAttribute.WEIGHT in set is dropped instead of overriding it.
	 */
	public void addAttributes(AttributeSet set) {
		attributes.addAttributes(set);
		attributes = new SimpleAttributeSet(filter(attributes));
	}

	/**
	 * Discards everything stored before, including the Hyperlink entry added by the constructor.
	 */
	public void setAttributes(AttributeSet set) {
		attributes = new SimpleAttributeSet();
		attributes.addAttributes(filter(set));
	}

	public Object getAttribute(Object name) {
		return attributes.getAttribute(name);
	}

	/**
	 * No key translation happens here, so pass the class's key: after filtering, a family is
	 * stored under FontFamily, not TextAttribute.FAMILY.
	 */
	public void removeAttribute(Object name) {
		attributes.removeAttribute(name);
	}

	public void setStartOffset(int offset) {
		startOffset = offset;
	}

	public void setEndOffset(int offset) {
		endOffset = offset;
	}

	/*
	* MutableTreeNode
	*/

	protected MutableTreeNode parent;

	protected Object userObject;

	public BasicElement(MutableTreeNode parent) {
		this();
		setParent(parent);
	}

	/**
	 * Returns a copy, so changes to the result do not reach this element; use the add or set
	 * methods instead.
	 */
	public AttributeSet getAttributes() {
		return new SimpleAttributeSet(attributes);
	}

	public void insert(MutableTreeNode node, int index) {
		throw new UnsupportedOperationException("The BasicElement cannot accept children."
				+ "  Illegal attempt to insert a node: " + node + ".");
	}

	public void remove(int index) {
		throw new UnsupportedOperationException("The BasicElement cannot remove or accept"
				+ " children.  Illegal attempt to remove a" + " node: " + index + ".");
	}

	public void remove(MutableTreeNode node) {
		throw new UnsupportedOperationException("The BasicElement cannot remove or accept "
				+ "children.  Illegal attempt to insert a node: " + node + ".");
	}

	public void setUserObject(Object obj) {
		userObject = obj;
	}

	public Object getUserObject() {
		return userObject;
	}

	/**
	 * One stateless enumeration shared by all instances and returned by children.
	 */
	private static Enumeration emptyEnumeration = new Enumeration() {
		public boolean hasMoreElements() {
			return false;
		}

		public Object nextElement() {
			return null;
		}
	};

	public java.util.Enumeration children() {
		return emptyEnumeration;
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public TreeNode getChildAt(int index) {
		throw new UnsupportedOperationException("The BasicElement does not allow children."
				+ "  Illegal attempt to retrieve a child node: " + index + ".");
	}

	public int getChildCount() {
		return 0;
	}

	public int getIndex(TreeNode node) {
		return -1;
	}

	public TreeNode getParent() {
		return parent;
	}

	public boolean isLeaf() {
		return true;
	}

	/**
	 * Delegates to the parent's remove(MutableTreeNode); with no parent it throws
	 * NullPointerException with an explanatory message.
	 */
	public void removeFromParent() {
		MutableTreeNode node = (MutableTreeNode) getParent();
		if (node == null)
			throw new NullPointerException("Illegal call to removeFromParent(): "
					+ "this node has no parent.");
		node.remove(this);
	}

	public void setParent(MutableTreeNode node) {
		this.parent = node;
	}

	/*
	* Element
	*/

	protected Document document;

	public Document getDocument() {
		return document;
	}

	public Element getElement(int index) {
		throw new UnsupportedOperationException("The BasicElement does not allow children."
				+ "  Illegal attempt to retrieve a child node: " + index + ".");
	}

	public int getElementCount() {
		return 0;
	}

	public int getElementIndex(int index) {
		throw new UnsupportedOperationException("The BasicElement does not allow children."
				+ "  Illegal attempt to retrieve a child node "
				+ "containing the index: " + index + ".");
	}

	public int getEndOffset() {
		return endOffset;
	}

	public int getStartOffset() {
		return startOffset;
	}

	/**
	 * Casts the tree parent, so a parent that is a MutableTreeNode but not an Element causes a
	 * ClassCastException.
	 */
	public Element getParentElement() {
		return (Element) getParent();
	}

	/**
	 * For example, offsets 3 and 7 give "(Run from 3 to 7)".
	 */
	public String getName() {
		return "(Run from " + startOffset + " to " + endOffset + ")";
	}

	/**
	 * Uses the static defaults for a missing family or size; a FontSize value that is not a Number
	 * is reported on standard error, and the default size is kept.
	 */
	public static Font getFont(AttributeSet set) {
		String name = DEFAULT_FONT_FAMILY;
		if (set.isDefined(FontFamily))
			name = set.getAttribute(FontFamily).toString();
		float fontSize = DEFAULT_FONT_SIZE;
		if (set.isDefined(FontSize)) {
			Object v = set.getAttribute(FontSize);
			if (v instanceof Number)
				fontSize = ((Number) v).floatValue();
			else
				System.err.println("A \"" + v.getClass().getName() + "\" was mapped to my "
						+ "font size.  I don't know how to interpret this.");
		}
		// Bold and Italic add their flags only when the value equals Boolean.TRUE; with both set,
		// style is 0 + 1 + 2 = 3, which is Font.BOLD | Font.ITALIC.
		int style = Font.PLAIN;
		if (set.isDefined(Bold))
			if (set.getAttribute(Bold).equals(Boolean.TRUE))
				style += Font.BOLD;
		if (set.isDefined(Italic))
			if (set.getAttribute(Italic).equals(Boolean.TRUE))
				style += Font.ITALIC;
		// The constructor only takes an int size, so deriveFont restores the fraction: 12.5 first
		// becomes 12, then 12.5 again.
		Font font = new Font(name, style, (int) fontSize).deriveFont(fontSize);
		// The Transform value must be an AffineTransform, or the cast throws.
		if (set.isDefined(Transform))
			font = font.deriveFont((AffineTransform) set.getAttribute(Transform));
		return font;
	}

	public String toString() {
		return "BasicElement[" + startOffset + ", " + endOffset + ", attributes: "
				+ attributes + "]";
	}

	public Font getFont() {
		return getFont(attributes);
	}

	/**
	 * Removes exactly the five keys getFont reads, so getFont(set) and this result together split
	 * the set with no overlap.
	 */
	public static SimpleAttributeSet getNonFontAttributes(AttributeSet set) {
		SimpleAttributeSet set2 = new SimpleAttributeSet(set);
		set2.removeAttribute(Bold);
		set2.removeAttribute(Italic);
		set2.removeAttribute(FontSize);
		set2.removeAttribute(FontFamily);
		set2.removeAttribute(Transform);
		return set2;
	}

	//Returns a copy of the set in which TextAttribute keys are replaced by the
	// matching keys of this class, and the font attributes missing from the set
	// are taken from TextAttribute.FONT.
	public static AttributeSet filter(AttributeSet s) {
		// Both branches work on a copy, so the caller's set is never modified.
		if (s instanceof MutableAttributeSet) {
			s = new SimpleAttributeSet(s);
			MutableAttributeSet m = (MutableAttributeSet) s;
			if (m.isDefined(TextAttribute.FAMILY)) {
				Object v = m.getAttribute(TextAttribute.FAMILY);
				m.removeAttribute(TextAttribute.FAMILY);
				m.addAttribute(FontFamily, v);
			}
			if (m.isDefined(TextAttribute.TRANSFORM)) {
				Object v = m.getAttribute(TextAttribute.TRANSFORM);
				m.removeAttribute(TextAttribute.TRANSFORM);
				m.addAttribute(Transform, v);
			}
			if (m.isDefined(TextAttribute.SIZE)) {
				Object v = m.getAttribute(TextAttribute.SIZE);
				m.removeAttribute(TextAttribute.SIZE);
				m.addAttribute(FontSize, v);
			}
			// An existing Italic wins: POSTURE is dropped before it is read, and the same happens
			// below to WEIGHT when Bold is defined and to UNDERLINE when Underline is defined.
			if (m.isDefined(Italic))
				m.removeAttribute(TextAttribute.POSTURE);
			if (m.isDefined(TextAttribute.POSTURE)) {
				Object v = m.getAttribute(TextAttribute.POSTURE);
				// Only POSTURE_OBLIQUE counts as italic; any other posture value stores Italic =
				// FALSE.
				if (v.equals(TextAttribute.POSTURE_OBLIQUE))
					m.addAttribute(Italic, Boolean.TRUE);
				else
					m.addAttribute(Italic, Boolean.FALSE);
			}
			if (m.isDefined(Bold))
				m.removeAttribute(TextAttribute.WEIGHT);
			if (m.isDefined(TextAttribute.WEIGHT)) {
				Object v = m.getAttribute(TextAttribute.WEIGHT);
				m.removeAttribute(TextAttribute.WEIGHT);
				// Any weight other than WEIGHT_REGULAR, such as WEIGHT_BOLD or even WEIGHT_LIGHT,
				// stores Bold = TRUE.
				if (v.equals(TextAttribute.WEIGHT_REGULAR))
					m.addAttribute(Bold, Boolean.FALSE);
				else
					m.addAttribute(Bold, Boolean.TRUE);
			}
			if (m.isDefined(Underline))
				m.removeAttribute(TextAttribute.UNDERLINE);
			if (m.isDefined(TextAttribute.UNDERLINE)) {
				Object v = m.getAttribute(TextAttribute.UNDERLINE);
				m.removeAttribute(TextAttribute.UNDERLINE);
				// Only Boolean.FALSE clears the underline; any other value, such as
				// TextAttribute.UNDERLINE_ON, stores Underline = TRUE.
				if (v.equals(Boolean.FALSE))
					m.addAttribute(Underline, Boolean.FALSE);
				else
					m.addAttribute(Underline, Boolean.TRUE);
			}
			if (m.isDefined(TextAttribute.FOREGROUND)) {
				Object v = m.getAttribute(TextAttribute.FOREGROUND);
				m.removeAttribute(TextAttribute.FOREGROUND);
				m.addAttribute(Foreground, v);
			}
			if (m.isDefined(TextAttribute.BACKGROUND)) {
				Object v = m.getAttribute(TextAttribute.BACKGROUND);
				m.removeAttribute(TextAttribute.BACKGROUND);
				m.addAttribute(Background, v);
			}
			// The font only fills gaps: FontSize, Bold, Italic and FontFamily are each taken from
			// it only when the set lacks them, so a 14pt bold font with Bold already FALSE adds
			// FontSize 14.0 and leaves Bold FALSE.
			if (m.isDefined(TextAttribute.FONT)) {
				Font f = (Font) m.getAttribute(TextAttribute.FONT);
				m = new SimpleAttributeSet(m);
				m.removeAttribute(TextAttribute.FONT);
				if (!m.isDefined(FontSize))
					m.addAttribute(FontSize, new Float(f.getSize2D()));
				if (!m.isDefined(Bold))
					m.addAttribute(Bold, new Boolean(f.isBold()));
				else if (f.isBold())
					//if both f is bold & bold is also specified, then we need to remove
					// the redundancy found in f
					f = f.deriveFont(f.getStyle() - Font.BOLD); //subtracting equivalent
																											//to XOR
																											//since we
																											//know the
																											//bold
																											//flag is
																											//present
				if (!m.isDefined(Italic))
					m.addAttribute(Italic, new Boolean(f.isItalic()));
				else if (f.isItalic())
					//if both f is italic & italic is also specified, then we need to
					// remove the redundancy found in f
					f = f.deriveFont(f.getStyle() - Font.ITALIC); //subtracting
																												//equivalent to
																												//XOR since
																												//we know
																												//the
																												//italic
																												//flag is
																												//present
				if (!m.isDefined(FontFamily))
					m.addAttribute(FontFamily, f.getFamily());
			}
			return m;
		} else {
			//copy into a mutable set and filter that
			return filter(new SimpleAttributeSet(s));
		}

	}

	public SimpleAttributeSet getExtraAttributes() {
		return getNonFontAttributes(attributes);
	}

}
