/*
 * Keeps a paragraph's character styling as an ordered list of BasicElement runs that cover offsets
 * from 0 upward with no gaps, plus a separate paragraph-level attribute set that holds alignment.
 * Most range edits first call guaranteeElementAt for the start offset and then the end offset,
 * which split or create runs so that a run begins exactly at each offset, and then touch the runs
 * between the two returned indices. collapseDataStructure merges neighbouring runs with equal
 * attributes afterwards, unless shouldCollapseRuns(false) has switched merging off. The runs are
 * turned into an AttributedString for drawing or copied into a Swing StyledDocument, and several
 * mutators lock the children vector while they work.
 */
package com.t4l.text;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.FontUtilities;
import com.t4l.error.ErrorManager;

import java.awt.Color;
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
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
* A ParagraphElement is a series of one or more BasicElement runs.
*
* <P>The data structure expects the runs to be based at 0, continuous and
* non-overlapping: any position in the paragraph is covered by exactly one
* run, and there are no gaps between runs.  Users of this data structure
* should use the public methods of this class to modify it.</P>
*
* @see Element, BasicElement
*/
public class ParagraphElement extends ParentElement implements Serializable {

	/**
	 * Same key object as StyleConstants.Alignment; both addAttribute overloads store that key on
	 * the paragraph's own set instead of on any run.
	 */
	public static final Object Alignment = StyleConstants.Alignment;

	/**
	 * Paragraph-level attributes, kept apart from the per-run attributes; equals compares this
	 * set, and writeObject writes a copy of it.
	 */
	SimpleAttributeSet attributes = new SimpleAttributeSet();

    /**
     * Checks only the paragraph set and the runs that cover startOffset or endOffset; runs lying
     * strictly between the two are not examined. If the paragraph set defines the attribute, the
     * answer is true at once. With consistently true, the first covering run that lacks the
     * attribute gives false; with consistently false, the first covering run that has it gives
     * true.
     */
    public synchronized boolean isAttributeDefined(int startOffset, int endOffset, Object attribute, boolean consistently) {

        if (attributes.isDefined(attribute)) return true;

		for (int i = 0; i < getChildCount(); i++) {
			BasicElement e = (BasicElement)getChildAt(i);

            // Runs are half-open [start,end): a run [5,10) is checked for startOffset 3 and
            // endOffset 7 because it covers 7, but not for endOffset 10.
            if ((e.startOffset <= startOffset && e.endOffset > startOffset) ||
                (e.startOffset <= endOffset && e.endOffset > endOffset)) {
    			boolean defined = e.attributes.isDefined(attribute);

                // filter out excess hyperlinks 
                if (e.endOffset < 1073741823) {
        			// A Hyperlink whose value is the empty string counts as not defined.
        			if ( defined && attribute.equals(BasicElement.Hyperlink) ) 
        			{
        				Object x = e.attributes.getAttribute(BasicElement.Hyperlink);
        				defined = !(x instanceof String && ((String)x).equals(""));
        			}                     
                    
                    if (!defined) {
                        if (consistently) return false;
                    } else {
                        if (!consistently) return true;
                    }
                }
            }
		}
        // No covering run decided the question, so the result falls back to the value of
        // consistently: true for "all had it", false for "none had it".
        if (consistently) return true;
        return false;
    }
    
	/**
	 * getAttributes(int) goes through guaranteeElementAt, so this call can split runs so that one
	 * starts at aroundIndex. It returns null when that run lacks the attribute.
	 */
	public synchronized int[] getAttributeRange(int aroundIndex, Object attribute) {
        // if not defined, then return null
        AttributeSet attrs = getAttributes(aroundIndex);
        if (attrs.isDefined(attribute)) {
            return getAttributeRange(aroundIndex, attribute, attrs.getAttribute(attribute));
        }
        return null;
	}

	/**
	 * Starts at the run whose index getElementIndex reports for aroundIndex and widens left and
	 * right while each neighbour contains the same attribute and value. With runs [0,4) and [4,9)
	 * both bold and [9,12) plain, aroundIndex 6 gives {0,9}. Returns null when the starting run
	 * lacks the pair.
	 */
	public synchronized int[] getAttributeRange(int aroundIndex, Object attribute, Object value) {

		// push backwards and forwards while neighbouring elements share the value

		int aroundElementIndex = getElementIndex(aroundIndex);
		BasicElement element = (BasicElement)getElement(aroundElementIndex);
		
		if ( element.attributes.containsAttribute(attribute, value) == false )
		{
			return null;
		}
		else
		{
			int beginElementIndex = aroundElementIndex;
			int endElementIndex = aroundElementIndex;
		
			// Stops at index 0 or at the first neighbour without the pair, so the range is always
			// contiguous.
			while ( beginElementIndex > 0 && getElement(beginElementIndex - 1).getAttributes().containsAttribute(attribute, value) )
			{
				beginElementIndex--;
			}
		
			// getElementCount() - 1 bounds the walk at the last run.
			while ( endElementIndex < getElementCount() - 1 && getElement(endElementIndex + 1).getAttributes().containsAttribute(attribute, value) )
			{
				endElementIndex++;
			}
			
			return new int[] { getElement(beginElementIndex).getStartOffset(), getElement(endElementIndex).getEndOffset() } ;
		}
	}



	/**
	 * Writes only a copy of the paragraph-level set. Keys with a null key or a null value are
	 * dropped from that copy.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
        // make a copy without null keys or values
        SimpleAttributeSet cleaned = new SimpleAttributeSet();

        for (Enumeration names = attributes.getAttributeNames(); names.hasMoreElements();) {
            Object key = names.nextElement();
            if (key != null && attributes.getAttribute(key) != null) {
                cleaned.addAttribute(key, attributes.getAttribute(key));
            }
        }
		out.writeObject(cleaned);
	}

	/**
	 * Reads back the single SimpleAttributeSet that writeObject wrote, and uses it in place of the
	 * field's initial set.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        attributes = (SimpleAttributeSet) in.readObject();
	}

    /**
     * An empty paragraph reports 0 instead of asking the superclass.
     */
    public int getStartOffset() {
        if (children.size() == 0) return 0;
        return super.getStartOffset();
    }

    /**
     * An empty paragraph reports the same "infinite" end value that guaranteeElementAt gives to a
     * trailing run.
     */
    public int getEndOffset() {
        if (children.size() == 0) return Math.abs(1073741823);
        return super.getEndOffset();
    }
	
	public String toString() {

		return new StringBuffer("ParagraphElement[ startOffset=")
			.append(getStartOffset())
			.append(" endOffset=")
			.append(getEndOffset())
			.append(" attributes=")
			.append(attributes)
			.append(" children=")
			.append(getChildString())
			.append("]")
			.toString();
	}

	/**
	 * Goes through guaranteeElementAt, so this read can change children: a run covering index is
	 * split so that one starts exactly at index, and that run's attributes are returned.
	 */
	public AttributeSet getAttributes(int index) {
		int elementIndex = guaranteeElementAt(index);
		AttributeSet attributeSet = getElement(elementIndex).getAttributes();
		return attributeSet;
	}

	/**
	 * Compares the paragraph set, run count and both end offsets, then each run in turn with
	 * equals. Before the run loop it collapses this paragraph's runs, but not those of obj, so
	 * calling equals can merge runs in this object.
	 */
	public boolean equals(Object obj) {

		if (!(obj instanceof ParagraphElement)) {
			return false;
		} else if (obj == this) {
			return true;
		}

		ParagraphElement p = (ParagraphElement)obj;

		if (!p.attributes.equals(attributes)) {
			return false;
		} else if (getElementCount() != p.getElementCount()) {
			return false;
		} else if (getStartOffset() != p.getStartOffset()) {
			return false;
		} else if (getEndOffset() != p.getEndOffset()) {
			return false;
		}
		
		// Collapsing can lower this paragraph's run count after the count check above.
		collapseDataStructure();
		
		for (int i = 0; i < getElementCount(); i++) {
			if (!getElement(i).equals(p.getElement(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Passes 0 to Integer.MAX_VALUE as the range, so every run counts as intersecting and all
	 * equal neighbours can merge.
	 */
	public void collapseDataStructure() {
        collapseDataStructure2(0, Integer.MAX_VALUE);
	}
    
    /**
     * Walks the runs once and folds current into prev when both touch [startIndex,endIndex]
     * (inclusive at both ends), FontUtilities.attributesEquals holds, and prev ends exactly where
     * current starts. For example, bold [0,3) and bold [3,8) with range 2..4 become a single
     * [0,8).
     */
    private void collapseDataStructure2(int startIndex, int endIndex) {

        // When merging is off, runs stay as they were split, which also affects equals and the
        // rendering methods that collapse first.
        if (!shouldCollapse) return;

        if (children == null || children.size() == 0) return;

        // collapse contiguous identical attributes into same element
        int i = 1;
        BasicElement prev = (BasicElement) children.get(0);

        // i advances only when no merge happens, so a chain of several equal runs all folds into
        // one prev.
        for (; i < children.size(); ) {

            BasicElement current = (BasicElement) children.get(i);

            boolean intersectsElement1 =
                    (prev.startOffset >= startIndex && prev.startOffset <= endIndex) ||
                    (prev.startOffset <= startIndex && prev.endOffset >= endIndex) ||
                    (prev.endOffset >= startIndex && prev.endOffset <= endIndex);

            boolean intersectsElement2 =
                    (current.startOffset >= startIndex && current.startOffset <= endIndex) ||
                    (current.startOffset <= startIndex && current.endOffset >= endIndex) ||
                    (current.endOffset >= startIndex && current.endOffset <= endIndex);

            if (intersectsElement1 && intersectsElement2 &&
                    FontUtilities.attributesEquals(prev.attributes, current.attributes) &&
                    prev.endOffset == current.startOffset) {
                prev.endOffset = current.endOffset;
                children.remove(i);
            } else {
                prev = current;
                i++;
            }
        }
    }

	/**
	 * Uses the element name "Paragraph".
	 */
	public ParagraphElement() {
		this("Paragraph");
	}

	public ParagraphElement(String name) {
		super(name);
		// Starts with no runs; the first guaranteeElementAt call creates them.
		children = new Vector();
	}

    /**
     * Adds the source's paragraph attributes into this object's own set and stores a clone() of
     * every run, so shifting offsets in the copy does not move the source's runs.
     */
    public ParagraphElement(ParagraphElement e) {

        super(e.name);

        attributes.addAttributes(e.attributes);

        children = new Vector();

        for (int i = 0; i < e.children.size(); i++) {
            BasicElement e2 = (BasicElement)e.children.get(i);
            children.add(e2.clone());
        }
    }

    /**
     * Builds the slice [index1,index2), rebased to start at 0. Each run is clamped into
     * [index1,index2], and runs that clamp to zero length are dropped. For example, run [2,9) with
     * index1 5 and index2 12 clamps to 5..9 and becomes [0,4).
     */
    public ParagraphElement(ParagraphElement e, int index1, int index2) {

        super(e.name);

        attributes.addAttributes(e.attributes);

        children = new Vector();

        for (int i = 0; i < e.children.size(); i++) {
            BasicElement e2 = (BasicElement)e.children.get(i);

            int clippedStart = Math.min(Math.max(e2.startOffset, index1), index2);
            int clippedEnd = Math.min(Math.max(e2.endOffset, index1), index2);

            if (clippedStart == clippedEnd) continue;

            BasicElement newGuy = (BasicElement) e2.clone();

            newGuy.startOffset = clippedStart - index1;
            newGuy.endOffset = clippedEnd - index1;

            children.add(newGuy);
        }
    }

    /**
     * Applies each map entry through the ranged addAttribute. A failure on one key is caught so
     * the remaining keys still apply. Returns the keys that failed, or an empty array if none did.
     */
    public Object[] setAttributes(Map attributes, int startOffset, int endOffset) {
        // Set each individually and consume errors
        Iterator i = attributes.keySet().iterator();
        Vector v = null;
        while (i.hasNext()) {
            Object key = i.next();
            try {
                addAttribute(key, attributes.get(key), startOffset, endOffset);
            } catch (Throwable t) {
                if (v == null) v = new Vector();
                v.add(key);

                // Errors are only printed to standard error; the caller learns which keys failed
                // only from the returned array.
                System.err.println(new StringBuffer("The following error occurred while trying to assign incoming attributes:\n").append(ErrorManager.getStackTrace(t)).toString());
            }
        }
        if (v == null) return new Object[0];
        return v.toArray();
    }

	/**
	 * Same per-key handling as the Map overload, for a Swing AttributeSet.
	 */
	public Object[] setAttributes(AttributeSet set, int startOffset, int endOffset) {
        // Set each individually and consume errors
        Enumeration e = set.getAttributeNames();
        Vector v = null;
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            try {
                addAttribute(key, set.getAttribute(key), startOffset, endOffset);
            } catch (Throwable t) {
                if (v == null) v = new Vector();
                v.add(key);
                
                System.err.println(new StringBuffer("The following error occurred while trying to assign incoming attributes:\n").append(ErrorManager.getStackTrace(t)).toString());
            }
        }
        if (v == null) return new Object[0];
        return v.toArray();
	}
	
	/**
	 * Drops the trailing run whose end is at or past the "infinite" value, so an inserted
	 * paragraph's open-ended run does not land in the middle of this one.
	 */
	private void trimInfiniteLastElement() {
		synchronized (children) {
			if (children.size() > 0) {
				BasicElement last = (BasicElement)children.lastElement();
				if (last.endOffset >= Math.abs(1073741823)) {
					children.remove(last);
				}
			}
		}
	}

	// insert a paragraph at the given offset of this paragraph.
	protected void insert(ParagraphElement e, int offset, int length) {

		// remove any "infinite" last element.  restored at the end.
		e.trimInfiniteLastElement();

		// insert first trims e's own trailing run, which changes e itself. It then splits this
		// paragraph at offset and shifts every run from that point on by length to open a gap.
		int insertionIndex = guaranteeElementAt(offset);

		synchronized (children) {
			for (int i = insertionIndex; i < children.size(); i++) {
				BasicElement child = (BasicElement)children.get(i);
				child.startOffset += length;
				child.endOffset += length;
			}

			if (e.children.size() == 0 && length > 0) {
				// in the event that the paragraph we are inserting is empty,
				// we need to backfill with a dummy element.  otherwise, the inserted
				// range would not be represented by any element in this paragraph.
				BasicElement dummy = new BasicElement((Element) this);
				dummy.startOffset = offset;
				dummy.endOffset = offset + length;
				children.insertElementAt(dummy, insertionIndex);
			}

			// Clones of e's runs go in at insertionIndex+i, in order, ahead of the shifted runs.
			// e's runs are based at 0, so adding offset puts them in the gap: with offset 4, e's
			// run [0,3) becomes [4,7).
			for (int i = 0; i < e.children.size(); i++) {
				BasicElement originalToInsert = (BasicElement)e.children.get(i);
				BasicElement copyToInsert = (BasicElement) originalToInsert.clone();
				copyToInsert.startOffset += offset;
				copyToInsert.endOffset += offset;
				children.insertElementAt(copyToInsert, insertionIndex + i);
			}

			// restore an "infinite" last element
			{
				// If the last run now ends before the "infinite" value, a clone carrying its
				// attributes is appended from that end onward, so positions past the text are
				// still covered by a run.
				BasicElement last = (BasicElement)children.get(children.size() - 1);

				if (last.endOffset < Math.abs(1073741823)) {
					last = (BasicElement) last.clone();
					last.startOffset = last.endOffset;
					last.endOffset = Math.abs(1073741823);
					children.add(last);
				}
			}
		}
	}

	/**
	 * Copies only the attributes that BasicElement supports over e's own start and end offsets;
	 * other keys are skipped instead of raising an exception.
	 */
	public void add(Element e) {

		AttributeSet s = e.getAttributes();

		for (Enumeration en = s.getAttributeNames(); en.hasMoreElements(); ) {

			Object key = en.nextElement();
			if (BasicElement.supportsAttribute(key)) {
				addAttribute(key, s.getAttribute(key), e.getStartOffset(), e.getEndOffset());
			}
		}
	}

	/**
	 * Alignment is paragraph-wide: its offsets serve only to reject an empty range and to fill the
	 * warning, and it returns true only if the stored value changed. Other supported names are set
	 * on every run in [startOffset,endOffset), and the runs near the range are merged afterwards.
	 * In that branch, hit is set only when startOffset is 0, so a change elsewhere returns false.
	 */
	public boolean addAttribute(Object name, Object value, int startOffset, int endOffset) {

		if (name.equals(StyleConstants.Alignment)) {

            if (startOffset == endOffset) return false;

			// The stack is dumped only when ErrorManager.printOnce returns true for this message.
			if (ErrorManager.printOnce(new StringBuffer("Warning: this is a strange use of addAttribute( \"Alignment\", ").append(startOffset).append(", ").append(endOffset).append(" )").toString()))
			Thread.dumpStack();

			Object v = attributes.getAttribute(name);
			if (v != null && v.equals(value)) {
				return false;
			}
			attributes.addAttribute(name, value);
			return true;
		} else if (BasicElement.supportsAttribute(name)) {

			// -1 for either offset raises IllegalArgumentException after the offsets are printed.
			if (startOffset == -1 || endOffset == -1) {
				System.err.println(new StringBuffer("startOffset = ").append(startOffset).append(" endOffset = ").append(endOffset).toString());
				throw new IllegalArgumentException();
			} else {
				// note that this process requires that the offsets of the paragraph
				// start at 0 and transcend evenly, with no gaps.
				synchronized (children) {
                    // The start is split first and the end second. The end split lands at or after
                    // firstIndex, so firstIndex stays valid, and lastIndex is the first run
                    // outside the range.
                    int firstIndex = guaranteeElementAt(startOffset);
                    int lastIndex = guaranteeElementAt(endOffset);
                    boolean hit = false;

					for (int i = firstIndex; i < lastIndex; i++) {
						BasicElement e = (BasicElement)getElement(i); // a character run
						//  e didn't have value
						Object v = e.getAttribute(name);
						if (v == null || !v.equals(value)) {
							e.addAttribute(name, value);						
							if (startOffset == 0) hit = true;
						}
					}
					// Covers an empty range at 0: addAttribute(Bold, TRUE, 0, 0) gives firstIndex
					// 0 and lastIndex 0, so the loop skips, and run 0 is styled here instead.
					if (startOffset == 0 && startOffset == 0 && ! hit && name != null && value != null) {
						BasicElement e = (BasicElement) getElement(0);
						Object v = e.getAttribute(name);
						if (v == null || !v.equals(value)) {
							e.addAttribute(name, value);
							hit = true;
						}
					}                
                    // Merges only runs that touch the edited range, keeping the work local.
                    collapseDataStructure2(startOffset, endOffset);
                    
					return hit;
				}
			}
		} else {
		
			// Unsupported names are printed and rejected with IllegalArgumentException.
			System.err.println(new StringBuffer("name=\"").append(name).append("\"").toString());
			System.err.println(new StringBuffer("value=\"").append(value).append("\"").toString());
		
			throw new IllegalArgumentException(new StringBuffer("The attribute \"").append(name).append("\" is not supported by the BasicElement.").toString());
		}
	}

	/**
	 * Bulk character setter: a null argument, or a negative fontSize, leaves that attribute
	 * unchanged on each run in [startOffset,endOffset). The runs are collapsed before splitting,
	 * but not merged again afterwards.
	 */
	public void setAttributes(
		int startOffset,
		int endOffset,
		// for character styles
		Paint background,
		Paint foreground,
		String fontFamily,
		float fontSize,
		Boolean bold,
		Boolean italic,
		Boolean subscript,
		Boolean superscript,
		Boolean strikeThrough,
		Boolean underline,
		AffineTransform transform,
		Object link,
		Paint linkColor,
		Boolean linkUnderline,
		Object misspellings
	) {

		// note that this process requires that the offsets of the paragraph
		// start at 0 and transcend evenly, with no gaps.

		if (! (misspellings instanceof String[]) )
		{
			// misspellings must be a String[], BasicElement.NO_MISSPELLINGS or null; anything else
			// raises IllegalArgumentException before any run is touched.
			if (misspellings != BasicElement.NO_MISSPELLINGS && misspellings != null)
			{
		        System.err.println(new StringBuffer("misspellings: ").append(misspellings).toString());
				throw new IllegalArgumentException("The \"misspellings\" argument should be a String array or BasicElement.NO_MISSPELLINGS or null.");
			}
		}

		synchronized (children) {

			collapseDataStructure();

			int firstIndex = guaranteeElementAt(startOffset);
			int lastIndex = guaranteeElementAt(endOffset);

            // An empty range at 0 still styles the first run: 0..0 gives both indices 0, and
            // lastIndex becomes 1.
            if (firstIndex == 0 && lastIndex == 0) {
                lastIndex = 1;
            }

			Float realFontSize = null;
			// Sizes of 0 and above are stored as a Float; negative sizes mean "no change".
			if (fontSize >= 0) realFontSize = new Float(fontSize);

			for (int i = firstIndex; i < lastIndex; i++) {
				BasicElement e = (BasicElement)getElement(i); // a character run

				if (background != null) { e.addAttribute(BasicElement.Background, background); }
				if (misspellings != null) { e.addAttribute(BasicElement.Misspelling, misspellings); }

				if (foreground != null) { e.addAttribute(BasicElement.Foreground, foreground); }
				if (fontFamily != null) { e.addAttribute(BasicElement.FontFamily, fontFamily); }
				if (realFontSize != null) { e.addAttribute(BasicElement.FontSize, realFontSize); }
				if (bold != null) { e.addAttribute(BasicElement.Bold, bold); }
				if (italic != null) { e.addAttribute(BasicElement.Italic, italic); }
				if (underline != null) { e.addAttribute(BasicElement.Underline, underline); }
				if (superscript != null) { e.addAttribute(BasicElement.Superscript, superscript); }
				if (subscript != null) { e.addAttribute(BasicElement.Subscript, subscript); }
				if (strikeThrough != null) { e.addAttribute(BasicElement.StrikeThrough, strikeThrough); }
				if (transform != null) { e.addAttribute(BasicElement.Transform, transform); }
				if (link != null) { e.addAttribute(BasicElement.Hyperlink, link); }
				if (linkColor != null) { e.addAttribute(BasicElement.HyperlinkForeground, linkColor); }
				if (linkUnderline != null) { e.addAttribute(BasicElement.HyperlinkUnderline, linkUnderline); }
			}
		}
	}

	/**
	 * Grows the first run whose closed range [start,end] contains position and shifts all later
	 * runs, without splitting, so new text takes that run's attributes. With runs [0,5) and [5,9),
	 * position 5 and length 2 match the first run, because 5 <= 5, giving [0,7) and [7,11). If no
	 * run matches, nothing changes.
	 */
	public void expand(int position, int length) {

		// expand.  all parent styles are preserved for this.
		boolean hit = false;

		synchronized (children) {
			for (int i = 0; i < children.size(); i++) {
				BasicElement e = (BasicElement)children.get(i);

				if (hit) {
					e.setEndOffset(e.getEndOffset() + length);
					e.setStartOffset(e.getStartOffset() + length);
				} else if (e.getStartOffset() <= position && position <= e.getEndOffset()) {
					hit = true;
					e.setEndOffset(e.getEndOffset() + length);
				}
			}
		}
	}

	public void delete(int startOffset, int endOffset) {

		synchronized (children) {
			// Splits at both ends, shifts the runs from endIndex onward back by the deleted
			// length, and removes the runs in [startIndex,endIndex). With runs [0,10) and [10,S),
			// deleting 3..6 splits them to [0,3), [3,6), [6,10), [10,S) and leaves [0,3), [3,7),
			// [7,S-3).
			int startIndex = guaranteeElementAt(startOffset);
			int endIndex = guaranteeElementAt(endOffset);

			SimpleAttributeSet set = new SimpleAttributeSet();
			for (int i = startIndex; i <= endIndex; i++) {
				Element e = (Element)children.get(i);
				set.addAttributes(e.getAttributes());
			}

			// shift the following runs back, then drop the deleted runs
			BasicElement b = (BasicElement)children.get(endIndex);
			for (int i = endIndex; i < children.size(); i++) {
				b = (BasicElement)children.get(i);
				b.setStartOffset(b.getStartOffset() - (endOffset - startOffset));
				b.setEndOffset(b.getEndOffset() - (endOffset - startOffset));
			}
			// Always removes at startIndex because each removal shifts the following runs down by
			// one.
			for (int i = startIndex; i < endIndex; i++) {
				children.remove(startIndex);
			}
		}
	}

	/**
	 * No selection, no mouse position and no hover colour.
	 */
	public AttributedString createAttributedString(String string) {
		return createAttributedString(string, -1, -1, -1, null);
	}

	public AttributedString createAttributedString(String string, int selectionStart, int selectionEnd, int mouseIndex, Color linkColorAtMouse) {
		AttributedString result = new AttributedString(string);
		return createAttributedString(result, selectionStart, selectionEnd, mouseIndex, linkColorAtMouse);
	}

	/**
	 * Copies each run's styling onto the given AttributedString as java.awt.font TextAttributes. A
	 * zero-length selection is treated as none; if only one selection end is non-negative,
	 * IllegalArgumentException is raised. A valid selection goes through guaranteeElementAt, which
	 * can split runs.
	 */
	public AttributedString createAttributedString(AttributedString string, int selectionStart, int selectionEnd, int mouseIndex, Color linkColorAtMouse) {
		synchronized (children) {
			collapseDataStructure();

			// note: zero-length selections will be treated as no selection at all...
			if (selectionEnd == selectionStart) { selectionStart = -1; selectionEnd = -1; }

			if (selectionStart >= 0 && selectionEnd > 0) {
				selectionStart = guaranteeElementAt(selectionStart);
				selectionEnd = guaranteeElementAt(selectionEnd);
			} else if (selectionStart >= 0 && selectionEnd < 0) {
				throw new IllegalArgumentException(new StringBuffer("The beginning of a selection was defined, but the end was not.  Both the selectionStart and selectionEnd parameters of createAttributedString() should be positive.  (").append(selectionStart).append(",").append(selectionEnd).append(").").toString());
			} else if (selectionStart < 0 && selectionEnd > 0) {
				throw new IllegalArgumentException(new StringBuffer("The end of a selection was defined, but the beginning was not.  Both the selectionStart and selectionEnd parameters of createAttributedString() should be positive.  (").append(selectionStart).append(",").append(selectionEnd).append(").").toString());
			}

			AttributedCharacterIterator i = string.getIterator();
			int end = i.getEndIndex();
			// set is rebuilt for each run, so a run only carries its own attributes.
			SimpleAttributeSet set = new SimpleAttributeSet();
			for (int j = 0; j < children.size(); j++) {
				BasicElement e = (BasicElement) children.get(j);
				int startOffset = e.getStartOffset();
				int endOffset = e.getEndOffset();
				// clip the run to the end of the string
				endOffset = Math.min(endOffset, end);
				startOffset = Math.min(startOffset, endOffset);
				if (startOffset < endOffset) {
					set = new SimpleAttributeSet(e.getAttributes());

					Font myFont = BasicElement.getFont(set);

					// The whole font comes from BasicElement.getFont on the run's set; the
					// remaining keys are read from the non-font part.
					string.addAttribute(TextAttribute.FONT, myFont, startOffset, endOffset);

					AttributeSet nonFontAttributes = BasicElement.getNonFontAttributes(set);

					if (nonFontAttributes.isDefined(BasicElement.Foreground)) { string.addAttribute(TextAttribute.FOREGROUND, nonFontAttributes.getAttribute(BasicElement.Foreground), startOffset, endOffset); }
					if (nonFontAttributes.isDefined(BasicElement.Background)) { string.addAttribute(TextAttribute.BACKGROUND, nonFontAttributes.getAttribute(BasicElement.Background), startOffset, endOffset); }
					if (nonFontAttributes.isDefined(BasicElement.Misspelling)) { string.addAttribute(BasicElement.Misspelling, nonFontAttributes.getAttribute(BasicElement.Misspelling), startOffset, endOffset); }
					if (nonFontAttributes.isDefined(BasicElement.MisspellingStart)) { string.addAttribute(BasicElement.MisspellingStart, nonFontAttributes.getAttribute(BasicElement.MisspellingStart), startOffset, endOffset); }
					if (nonFontAttributes.isDefined(BasicElement.MisspellingEnd)) { string.addAttribute(BasicElement.MisspellingEnd, nonFontAttributes.getAttribute(BasicElement.MisspellingEnd), startOffset, endOffset); }
					// Boolean styles are applied only when the value equals Boolean.TRUE.
					if (nonFontAttributes.isDefined(BasicElement.StrikeThrough) && nonFontAttributes.getAttribute(BasicElement.StrikeThrough).equals(Boolean.TRUE)) {
						string.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON, startOffset, endOffset);
					}
					if (nonFontAttributes.isDefined(BasicElement.Subscript) && nonFontAttributes.getAttribute(BasicElement.Subscript).equals(Boolean.TRUE)) {
						string.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB, startOffset, endOffset);
					}
					// If both Subscript and Superscript are TRUE, this later call replaces
					// SUPERSCRIPT over the same range, so superscript wins.
					if (nonFontAttributes.isDefined(BasicElement.Superscript) && nonFontAttributes.getAttribute(BasicElement.Superscript).equals(Boolean.TRUE)) {
						string.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER, startOffset, endOffset);
					}
					if (nonFontAttributes.isDefined(BasicElement.Underline) && nonFontAttributes.getAttribute(BasicElement.Underline).equals(Boolean.TRUE)) {
						string.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, startOffset, endOffset);
					}
					// A null or empty-string Hyperlink means no link. A link's colour replaces any
					// Foreground set above. The hover colour is used when mouseIndex lies in the
					// closed range [start,end] and linkColorAtMouse is non-null, for example
					// mouseIndex 5 with run [5,9). Otherwise HyperlinkForeground is used unless it
					// is null or empty, and plain blue is the fallback.
					if (nonFontAttributes.isDefined(BasicElement.Hyperlink) )
					{
						Object obj = set.getAttribute(BasicElement.Hyperlink);
						if ( obj != null && ! obj.equals("") )
						{
							if ( startOffset <= mouseIndex && mouseIndex <= endOffset && linkColorAtMouse != null )
							{
								string.addAttribute(TextAttribute.FOREGROUND, linkColorAtMouse, startOffset, endOffset);
							}
							else
							{
								if ( nonFontAttributes.isDefined(BasicElement.HyperlinkForeground) )
								{
									Object c = set.getAttribute(BasicElement.HyperlinkForeground);
									if ( c != null && ! c.equals("") )
									{
										string.addAttribute(TextAttribute.FOREGROUND, c, startOffset, endOffset);
									}
									else
									{										
										string.addAttribute(TextAttribute.FOREGROUND, Color.blue, startOffset, endOffset);
									}
								}
								else
								{
									string.addAttribute(TextAttribute.FOREGROUND, Color.blue, startOffset, endOffset);
								}
								
							}
								
							// The underline is added only when HyperlinkUnderline is defined and
							// is neither null nor FALSE; otherwise any Underline set above stays.
							if ( nonFontAttributes.isDefined(BasicElement.HyperlinkUnderline) )
							{
								Object attr = set.getAttribute(BasicElement.HyperlinkUnderline);
								if ( attr != null && ! attr.equals(Boolean.FALSE) )
								{
									string.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, startOffset, endOffset);
								}
							}
						}
					}
				}
			}
			return string;
		}
	}

	/**
	 * Collapses first, then returns the first run whose end is at least index, so a boundary
	 * belongs to the earlier run: with runs [0,4) and [4,9), index 4 returns [0,4). Negative
	 * indices return null.
	 */
	public BasicElement getBasicElementAt(int index) {

		collapseDataStructure();

		if (index < 0) return null;

		for (int i = 0; i < getChildCount(); i++) {
			BasicElement e = (BasicElement)getChildAt(i);
			if (index <= e.getEndOffset()) return e;
		}
		return null;
	}

    // splits runs as needed so that a run starts exactly at position,
    // and returns the index of that run.  can be called multiple times.
	private int guaranteeElementAt(int position) {
		// guaranteeElementAt locks children and always returns the index of a run that starts
		// exactly at position, creating or splitting runs as needed. Repeated calls with the same
		// position split nothing further.
		synchronized (children) {
			// An empty paragraph gets either one run [0,∞) returning 0, or the runs [0,position)
			// and [position,∞) returning 1.
			if (getElementCount() == 0) {
				BasicElement e = new BasicElement((Element) this);
				if (position == 0) {
					e.setStartOffset(0);
					e.setEndOffset(Math.abs(1073741823));
					children.add(e);
					return 0;
				}

				e.setStartOffset(0);
				e.setEndOffset(position);
				children.add(e);

				e = new BasicElement((Element) this);
				e.setStartOffset(position);
				e.setEndOffset(Math.abs(1073741823));
				children.add(e);

				return 1;
			}

			BasicElement hitElement = null;
			int hitIndex = -1;

			// Looks for the first run with start <= position < end. If a run starting after
			// position is met first, a gap exists, and it is filled by a new run built from the
			// previous run, or from this paragraph at index 0, covering [position, that run's
			// start).
			for (int i = 0; hitElement == null && i < getElementCount(); i++) {

				Element e = getElement(i);

				if (!(e instanceof BasicElement)) {
					throw new ClassCastException(new StringBuffer("The element at index ").append(i).append(" of this paragraph was not a BasicElement (").append(e.getClass().getName()).append(")").toString());
				} else {
					BasicElement currentElement = (BasicElement)e;

					if (currentElement.getStartOffset() <= position) {
						if (position < currentElement.getEndOffset()) {
							hitElement = currentElement;

							hitIndex = i;
						}
					} else {
						// currentElement.startOffset > position

						BasicElement newRange = null;
						if (i > 0) newRange = new BasicElement(getElement(i - 1));
						else newRange = new BasicElement((Element) this);

						newRange.startOffset = position;
						newRange.endOffset = currentElement.startOffset;

						children.insertElementAt(newRange, i);

						hitElement = newRange;
						hitIndex = i;
					}
				}
			}

			// When position is at or past the last run's end, that run is stretched to end at
			// position and then split below.
			if (hitElement == null && getElement(getElementCount() - 1).getEndOffset() <= position) {

				hitElement = (BasicElement)getElement(getElementCount() - 1);
				hitElement.endOffset = position; // fix end point

				hitIndex = getElementCount() - 1;
			}

			if (hitElement == null) {
				throw new NullPointerException(new StringBuffer("There was no BasicElement match for the position ").append(position).append(" in this paragraph; this is an unrecognized error.  ").append(getElement(getElementCount() - 1)).toString());
			} if (hitIndex == -1) {
				throw new NullPointerException(new StringBuffer("There was no hit index for the position ").append(position).append(" in this paragraph; this is an unrecognized error.").toString());
			}

			// Splitting: the new run gets the hit run's attributes and the range
			// [position,oldEnd), and the hit run keeps [start,position). For example, [2,9) split
			// at 5 gives [2,5) and [5,9), and the method returns hitIndex+1.
			if (hitElement.getStartOffset() == position) {
				return hitIndex;
			} else {
				int oldEnd = hitElement.getEndOffset();
				BasicElement newElement = new BasicElement((Element) this);
				newElement.setAttributes(hitElement.getAttributes());
				hitElement.setEndOffset(position);
				newElement.setStartOffset(position);
				newElement.setEndOffset(oldEnd);

				children.add(hitIndex + 1, newElement);
				return hitIndex + 1;
			}
		}
	}

	protected void createDocument(StyledDocument document, boolean removeFloats) {

		// Applies the paragraph set to the whole document as both paragraph and character
		// attributes, with replace=true, then layers each run's attributes over its own range with
		// replace=false.
		AttributeSet attrs = getAttributes();

		// apply the paragraph attributes to the whole document
		document.setParagraphAttributes(0, document.getLength(), attrs, true);
		document.setCharacterAttributes(0, document.getLength(), attrs, true);

		for (int i = 0; i < getElementCount(); i++) {

			BasicElement e = (BasicElement)getElement(i);
			attrs = e.getAttributes();

			if (attrs instanceof MutableAttributeSet) {
				MutableAttributeSet set = (MutableAttributeSet)attrs;
			}

			// Each run's attributes are copied, so the float rounding below does not change the
			// run itself.
			MutableAttributeSet copy = new SimpleAttributeSet(attrs);
			if(removeFloats) {
				// converts floats to integers in attributeset
				for(Enumeration attributeNames = copy.getAttributeNames(); attributeNames.hasMoreElements();) {
					Object obj = attributeNames.nextElement();
					if(copy.getAttribute(obj) instanceof Float) {
						// Floats are rounded by adding .5 and truncating, so 11.6f becomes 12 and
						// 11.4f becomes 11.
						copy.addAttribute(obj, new Integer((int) (((Float) copy.getAttribute(obj)).floatValue() + .5f)));
					}
				}
			}

			// Runs starting at or past the document end are skipped; runs ending past it are clipped.
			if (e.getStartOffset() < document.getLength()) {
				// The length is min(document length, run end) minus the run start, which clips a
				// run whose end reaches past the document.
				document.setCharacterAttributes(e.getStartOffset(), Math.min(document.getLength(), e.getEndOffset()) - e.getStartOffset(), copy, false);
			}
		}
	}

	/**
	 * Visits every run without stopping early and returns true if any run reported a change.
	 */
	public boolean transform(AffineTransform t, Rectangle2D referenceBounds) {
		boolean changed = false;

		for (int i = 0; i < children.size(); i++) {
			BasicElement e = (BasicElement)children.get(i);
			if (e.transform(t, referenceBounds)) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Same pattern as transform: every run is translated, and the result is true if any of them
	 * changed.
	 */
	public boolean translate(double dx, double dy) {

		boolean changed = false;

		for (int i = 0; i < children.size(); i++) {
			BasicElement e = (BasicElement)children.get(i);
			if (e.translate(dx, dy)) { changed = true; }
		}
		return changed;

	}

	/**
	 * Passes the same rectangle to every run.
	 */
	public void prepForSVG(Rectangle2D r) {

		for (int i = 0; i < children.size(); i++) {
			BasicElement e = (BasicElement)children.get(i);
			e.prepForSVG(r);
		}
	}

	/**
	 * Calls restoreFromSVG on every run, with no argument.
	 */
	public void restoreFromSVG() {

		for (int i = 0; i < children.size(); i++) {
			BasicElement e = (BasicElement)children.get(i);
			e.restoreFromSVG();
		}

	}

	/**
	 * Applies each entry paragraph-wide through the two-argument addAttribute. Exceptions are
	 * swallowed per key, so unsupported names are silently dropped.
	 */
	public void addAttributes(AttributeSet set) {

		for (Enumeration e = set.getAttributeNames(); e.hasMoreElements();) {
			Object key = e.nextElement();
			try { addAttribute(key, set.getAttribute(key)); } catch (Exception e2) { /* unsupported attributes are ignored */ }
		}
	}

	/**
	 * Alignment is matched by identity (==) and stored on the paragraph. Any other supported name
	 * is set on every run regardless of offsets, and runs are not merged afterwards. Unknown names
	 * raise IllegalArgumentException.
	 */
	public void addAttribute(Object name, Object value) {

		synchronized (children) {
			if (name == StyleConstants.Alignment) {
				attributes.addAttribute(name, value);
			} else if (BasicElement.supportsAttribute(name)) {
				for (int i = 0; i < getElementCount(); i++) {
					Element e = getElement(i);
					if (e instanceof BasicElement) {
						BasicElement b = (BasicElement)e;
						b.addAttribute(name, value);
					}
				}
			} else {
				throw new IllegalArgumentException(new StringBuffer("Unrecognized attribute: ").append(name).toString());
			}
		}
	}

	/**
	 * Reads only the paragraph-level set; run attributes are reached through getAttributes(int) or
	 * getBasicElementAt.
	 */
	public Object getAttribute(Object name) {
		return attributes.getAttribute(name);
	}

	/**
	 * Affects only the paragraph-level set, not the runs.
	 */
	public void removeAttribute(Object name) {
		attributes.removeAttribute(name);
	}

	/**
	 * Returns a new set, so changes the caller makes to it do not reach this paragraph.
	 */
	public AttributeSet getAttributes() {
		return new SimpleAttributeSet(attributes);
	}

	/**
	 * Only foreground paints that are CachingTexturePaint are cached; other paints are left alone.
	 */
	public void cache() {
		// need to grab all the paints and cache some,
		// despite the fact that this is a paragraph element
		// and not a backing store
		for (int i = 0; i < children.size(); i++) {
			BasicElement e = (BasicElement)children.get(i);
			Paint p = (Paint)e.getAttribute(BasicElement.Foreground);
			if (p instanceof CachingTexturePaint) {
				((CachingTexturePaint)p).cache();
			}
		}
	}

	/**
	 * Mirror of cache: only CachingTexturePaint foregrounds are uncached.
	 */
	public void uncache() {
		// need to grab all the paints and uncache some,
		// despite the fact that this is a paragraph element
		// and not a backing store
		for (int i = 0; i < children.size(); i++) {
			BasicElement e = (BasicElement)children.get(i);
			Paint p = (Paint)e.getAttribute(BasicElement.Foreground);
			if (p instanceof CachingTexturePaint) {
				((CachingTexturePaint)p).uncache();
			}
		}
	}

	/**
	 * Runs without a foreground do not count.
	 */
	public boolean hasFancyFills() {
		// true if any run has a foreground paint that is not a plain Color
		for (int i = 0; i < children.size(); i++) {
			BasicElement e = (BasicElement)children.get(i);
			Object p = e.getAttribute(BasicElement.Foreground);
			if (p != null && !(p instanceof Color)) return true;
		}
		return false;
	}

	/**
	 * Only the family name of the substitute font is stored, so its size and style are not copied
	 * into the run.
	 */
	public void makeWebSafe() {
		for (int i = 0; i < children.size(); i++) {
			BasicElement e = (BasicElement)children.get(i);
			Font f = FontUtilities.makeWebSafe(e.getFont());
			if ( ! f.equals(e.getFont()) ) {
				e.addAttribute(BasicElement.FontFamily, f.getFamily());
			}
		}
	}

	/**
	 * Returns false at the first run whose font FontUtilities.isWebSafe rejects; an empty
	 * paragraph counts as web-safe.
	 */
	public boolean isWebSafe() {
		for (int i = 0; i < children.size(); i++) {
			BasicElement e = (BasicElement)children.get(i);
			Font f = e.getFont();
			if ( ! FontUtilities.isWebSafe(f) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects distinct Hyperlink values in order of first appearance, with distinctness decided
	 * by equals through Vector.contains. c filters by class, and null accepts any class.
	 * Empty-string links are ignored.
	 */
	public Object[] getLinks(Class c) {

		Vector links = new Vector();

		for (int i = 0; i < children.size(); i++) {
			BasicElement be = (BasicElement)children.get(i);
			Object link = be.getAttribute(BasicElement.Hyperlink);
			if (link instanceof String && ((String)link).length() == 0) link = null;
			if (link != null && (c == null || c.isInstance(link)) && !links.contains(link)) links.add(link);
		}
		return links.toArray();
	}

	/**
	 * When false, collapseDataStructure2 returns at once, so every merge, including those inside
	 * equals, createAttributedString and getBasicElementAt, is skipped.
	 */
	transient boolean shouldCollapse = true;

	public void shouldCollapseRuns(boolean shouldCollapse) {
		this.shouldCollapse = shouldCollapse;
	}
	
	/**
	 * Collapses, splits at both offsets, and removes the attribute from each run in
	 * [startOffset,endOffset). The runs left behind are not merged again.
	 */
	public void removeAttribute(int startOffset, int endOffset, AttributedCharacterIterator.Attribute attribute) {
		synchronized (children) {
			collapseDataStructure();
			int firstIndex = guaranteeElementAt(startOffset);
			int lastIndex = guaranteeElementAt(endOffset);
			
            for (int i = firstIndex; i < lastIndex; i++) {
                BasicElement e = (BasicElement)getElement(i); // a character run
				e.removeAttribute(attribute);
            }
		}
	}
}
