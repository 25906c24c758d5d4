/*
 * A text box that keeps its styled content in a Paragraph and forwards most editing, attribute,
 * link and export calls to it. Rendering reads getAttributedString, which builds the string once
 * from the paragraph, including the hovered-link index and colour, and then reuses it, so the
 * mutators here call clearCache to make the next read rebuild it. Inline spell checking runs when
 * the selection changes or editing ends, and a listener writes Misspelling attributes onto each
 * misspelt run. Mouse tracking records the character under the pointer and a highlight colour for
 * hyperlinks. Custom serialization writes bounds, alignment, the delete-on-edit flag and the
 * paragraph in a fixed order.
 */
package com.t4l.awt;

import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;
import com.swabunga.spell.event.StringWordTokenizer;
import com.swabunga.spell.event.Word;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.text.ParagraphElement;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;

public class StyledTextBox extends AlignedTextBox implements java.io.Serializable {

    /**
     * Global switch checked by isSpellCheckActive together with the per-box flags; because it is
     * static, turning it off disables inline checking for every instance.
     */
    public static boolean INLINE_SPELLCHECK_ENABLED = true;

	/**
	 * Holds all text and per-run attributes; setAttributedString, setDocument and setParagraph
	 * replace it wholesale and then clear the cache.
	 */
	Paragraph paragraph = new Paragraph ("Add Text Here");

	public com.t4l.text.Paragraph getParagraph() {
		return this.paragraph;
	}

    /**
     * Re-runs spell checking only when the superclass reports that the selection really changed,
     * so marks near the moving caret are refreshed.
     */
    public boolean setSelection(int selectionPoint1, int selectionPoint2) {
        boolean b = super.setSelection(selectionPoint1, selectionPoint2);
        if (b) {
            checkSpelling(false);
        }
        return b;
    }

	/**
	 * Receives one event per invalid word during a single checkSpelling pass, writes Misspelling
	 * marks into the enclosing box's paragraph, and records whether any of those writes changed
	 * it.
	 */
	protected class STBSpellCheckListener implements SpellCheckListener {
	
		/**
		 * Caret index captured when the pass starts; a word containing it is left unmarked so the
		 * word being typed is not flagged.
		 */
		int cursorPosition;
		boolean changed = false;
		/**
		 * End offset of the previously reported word, or -1 before the first one; used to clear
		 * the gap between consecutive errors.
		 */
		int lastEnd;
	
		public STBSpellCheckListener (int cursorPosition) {
			this.cursorPosition = cursorPosition;
			this.lastEnd = - 1;
		}
	
		public boolean getChanged() {
			return changed;
		}
	
		/**
		 * Example: with cursorPosition 3, a word at start 0 of length 4 (end 4) contains the caret
		 * and is skipped, while one at start 10 of length 4 gets Misspelling plus MisspellingStart
		 * 10 and MisspellingEnd 14. The gap from lastEnd to start is reset to NO_MISSPELLINGS
		 * first. Only the Misspelling writes set changed; the start and end markers do not.
		 */
		public void spellingError (SpellCheckEvent e) {
			String invalidWord = e.getInvalidWord();
			int start = e.getWordContextPosition();
			int end = start + invalidWord.length();
			if (lastEnd != - 1 && lastEnd != start) {
				if (paragraph.addAttribute (BasicElement.Misspelling, BasicElement.NO_MISSPELLINGS, lastEnd, start)) {
					changed = true;
				}
			}		
	
			// The caret counts as inside when it equals start or end, so a caret sitting right
			// after the last letter still suppresses the mark.
			if (start > cursorPosition || cursorPosition > end) {
				// Suggestions are recased to match the invalid word, flattened to strings and
				// stored as the attribute value for the word's range.
				String[] suggestions = toSuggestionArray (SpellCheck.matchCapitalization (e.getInvalidWord(), e.getSuggestions()));
				if (paragraph.addAttribute (BasicElement.Misspelling, suggestions, start, end)) {
					changed = true;
				}
				paragraph.addAttribute (BasicElement.MisspellingStart, new Integer (start), start, end);
				paragraph.addAttribute (BasicElement.MisspellingEnd, new Integer (end), start, end);
			}
			// Updated for skipped words as well, so the next gap begins after this word rather
			// than after the last marked one.
			lastEnd = end;
		}
	
		/**
		 * Turns a list whose elements may be strings or either of two Word types into an array of
		 * the same length; any other element becomes a null entry, keeping positions aligned with
		 * the list.
		 */
		protected String[] toSuggestionArray (List l) {
			String[] suggestions = new String[l.size()];
			int i = 0;
			Iterator iter = l.iterator();
			while (iter.hasNext()) {
				Object o = iter.next();
				if (o instanceof String) {
					suggestions[i] = (String) o;
	
			 } else if (o instanceof Word) {
				suggestions[i] = ((Word) o).getText();
	
			 } else if (o instanceof com.swabunga.spell.engine.Word) {
				suggestions[i] = ((com.swabunga.spell.engine.Word) o).getWord();

				} else {
		 			suggestions[i] = null;
				}
				i++;
			}
	
			return suggestions;
		}
	}

	/**
	 * Returns without touching marks unless the per-box and global flags allow checking, the text
	 * is not set to be deleted when editing begins, and the spell service is active. Otherwise it
	 * clears every Misspelling mark, tokenizes the full text and lets the listener re-add marks
	 * per error, clearing the cache only if either step changed the paragraph.
	 */
	public void checkSpelling (boolean reset) {
        if (!isSpellCheckActive()) return;
        if (this.isDeleteTextWhenEditingBegins()) return;
		if (!SpellCheck.isActive()) return;
        if (!isSpellCheckEnabled()) {
            return;
        }
        
		// If we shouldn't run spell check
		if (PreferenceManager.roaming == null || !PreferenceManager.roaming.getBoolean ("com.t4l.visual.spell.inline.active", true)) {
			// When the roaming preferences are absent or the inline option is off, existing marks
			// are erased so no stale underlines remain; the option defaults to true.
			if (this.paragraph.addAttribute (BasicElement.Misspelling, BasicElement.NO_MISSPELLINGS, 0, getTextLength())) clearCache();
			return;
		}
	
		// Clearing first means words corrected since the last pass lose their marks; this result
		// is combined with the listener's below.
		boolean changed = this.paragraph.addAttribute (BasicElement.Misspelling, BasicElement.NO_MISSPELLINGS, 0, getTextLength());
		// The selection's first index serves as the caret position.
		STBSpellCheckListener listener = new STBSpellCheckListener (this.getSelection()[0]);
		SpellChecker spellChecker = SpellCheck.getSpellChecker();
		// The listener is attached only around this one check; left attached, later checks through
		// the same checker object would also write into this paragraph.
		spellChecker.addSpellCheckListener (listener);
		StringWordTokenizer tokenizer = new StringWordTokenizer (this.getText());
		spellChecker.checkSpelling (tokenizer);
		spellChecker.removeSpellCheckListener (listener);
	
		if (changed || listener.getChanged()) {
			clearCache();
		}
	}

    public synchronized boolean isAttributeDefined (int startPoint, int endPoint, Object attribute, boolean anyTime) {
        return this.paragraph.isAttributeDefined (startPoint, endPoint, attribute, anyTime);
    }

	public void scaleFonts (float scaleFactor) {
		// A factor of exactly 1.0 changes nothing, so the paragraph walk and cache reset are
		// skipped.
		if (scaleFactor == (float) 1.0) return;
		this.paragraph.scaleFonts (scaleFactor);
		clearCache();
	}

	public void replaceLinks (Hashtable replaceTable) {
		this.paragraph.replaceLinks (replaceTable);
	}

	public void resolveLinkIDs (VectorSelectableNode parent) {
		this.paragraph.resolveLinkIDs (parent);
	}

	public void resolveNavigationLinks (VisualCanvasGroup parent, VisualCanvas root) {
		this.paragraph.resolveNavigationLinks (parent, root);
	}

	/**
	 * Order is x, y, width, height, four alignment floats, the delete-on-edit flag, then the
	 * paragraph; readObject reads in exactly this order, so any new field must go into both at the
	 * same position.
	 */
	private void writeObject (ObjectOutputStream o) throws IOException {
		double x = bounds.getX();
		double width = bounds.getWidth();
		double y = bounds.getY();
		double height = bounds.getHeight();
		o.writeDouble (x);
		o.writeDouble (y);
		o.writeDouble (width);
		o.writeDouble (height);
		o.writeFloat (getHorizontalAlignment());
		o.writeFloat (getVerticalAlignment());
		o.writeFloat (getHorizontalJustification());
		o.writeFloat (getVerticalJustification());
        o.writeBoolean(isDeleteTextWhenEditingBegins());
		o.writeObject (paragraph);
	}

	/**
	 * The alignment setters run before the paragraph is read, so updateParagraphAlignment may
	 * create a placeholder paragraph; the paragraph read afterwards replaces it.
	 */
	private void readObject (ObjectInputStream o) throws IOException, ClassNotFoundException {
		double x = o.readDouble();
		double y = o.readDouble();
		double width = o.readDouble();
		double height = o.readDouble();
		this.bounds = new Rectangle2D.Double (x, y, width, height);
		this.setHorizontalAlignment (o.readFloat());
		this.setVerticalAlignment (o.readFloat());
		this.setHorizontalJustification (o.readFloat());
		this.setVerticalJustification (o.readFloat());
        this.setDeleteTextWhenEditingBegins(o.readBoolean());
		this.paragraph = (Paragraph) o.readObject();
		// Neither spell flag is written and shouldDoSpellCheck is transient, so both are set
		// explicitly; mouseIndex -1 means no character is hovered.
		this.spellEnabled = true;
		this.shouldDoSpellCheck = true;
		this.mouseIndex = - 1;
	}
    
	/**
	 * Maps the point to a character index by layout hit testing; returns null on a miss, otherwise
	 * whatever Hyperlink value the attributes at that index hold, which can itself be null.
	 */
	public Object getHyperlink (Point2D point) {
		LayoutHitInfo h = getLayoutHit (point);
		if (h == null) return null;

		int index = h.index;
		AttributeSet attributes = this.paragraph.getAttributes (index);
		return attributes.getAttribute (BasicElement.Hyperlink);
	}

	/**
	 * Character index under the pointer, -1 when none; passed to createAttributedString so the
	 * hovered link run can be drawn in mouseLinkColor.
	 */
	int mouseIndex = - 1;
	Color mouseLinkColor;
	/**
	 * Last pointer state, kept so repeated events of the same kind do not force a redraw.
	 */
	boolean wasPressed = false;
	boolean wasRolled = false;

	/**
	 * Returns true, after clearing the cache, when the rendering must change. Example: a hover
	 * move (mode 2) from a plain character into a link run makes hyp true and hyp2 false, so
	 * changed is set and mouseLinkColor comes from the run's HyperlinkForeground or falls back to
	 * blue. Drag events return at once and leave all state untouched.
	 */
	public boolean setMouse (Point2D point, int id, boolean autoColor) {
		// h is the link colour mode passed to HTMLUtils.autoColorLink
		int h, oldIndex = mouseIndex;
		boolean changed = false;
	
		// A press uses mode 0 and forces a redraw only on the first press in a row, dropping the
		// rolled state.
		if (id == MouseEvent.MOUSE_PRESSED) {
			h = 0;
			if (!wasPressed) {
				changed = true;
				wasRolled = false;
			}
			wasPressed = true;
	
		} else if (id == MouseEvent.MOUSE_DRAGGED) {
			return false;
	
		} else if (id == MouseEvent.MOUSE_EXITED) {
			// Exit uses mode 1, always redraws and clears both states.
			h = 1;
			wasPressed = false;
			wasRolled = false;
			changed = true;
	
		} else {
			// Every other event id is treated as hover, mode 2.
			h = 2;
	
			// Redraw if we were pressed and are now rolled, if we were just pressed
			// and are now just rolled, or if we weren't rolled and now are
			if (wasPressed || !wasRolled) changed = true;
	
			wasPressed = false;
			wasRolled = true;
		}
	
		// A null point is handled like a miss, leaving no hovered index.
		LayoutHitInfo hit = (point != null ? getLayoutHit (point) : null);
		if (hit == null) {
			mouseIndex = - 1;
		} else {
			mouseIndex = hit.index;
		}
	
		// Skips element lookups when neither the index nor the press/roll state changed, which is
		// the common case on small pointer moves.
		if (mouseIndex == oldIndex && !changed) return false;
	
		BasicElement e = this.paragraph.getBasicElementAt (mouseIndex);
		BasicElement e2 = this.paragraph.getBasicElementAt (oldIndex);
		boolean hyp = false;
		if (e != null) hyp = e.getAttribute (BasicElement.Hyperlink) != null;
	
		boolean hyp2 = false;
		if (e2 != null) hyp2 = e2.getAttribute (BasicElement.Hyperlink) != null;
	
		// An empty-string link counts as no link, as it does in exportHTML.
		if (hyp && e.getAttribute (BasicElement.Hyperlink) instanceof String) {	
			hyp = !((String) e.getAttribute (BasicElement.Hyperlink)).equals ("");
		}
	
		if (hyp2 && e2.getAttribute (BasicElement.Hyperlink) instanceof String) {
			hyp2 = !((String) e2.getAttribute (BasicElement.Hyperlink)).equals ("");
		}
	
		// Redraws when entering a link from a non-link, leaving a link, or moving between two link
		// runs with different offsets; moving within the same run needs no redraw.
		if (e2 == null || !hyp2) {	
			if (hyp) changed = true;
		} else if (!hyp) {
			changed = true;
	 } else if (e.getStartOffset() != e2.getStartOffset() || e.getEndOffset() != e2.getEndOffset()) {
			changed = true;
		}
	
		if (changed) {
			clearCache();
			// Reset to null when the pointer is not over a link, so the rebuilt string carries no
			// hover colour.
			mouseLinkColor = null;
			if (hyp) {
				mouseLinkColor = (Color) e.getAttribute (BasicElement.HyperlinkForeground);
	
				if (mouseLinkColor == null) {	
					mouseLinkColor = Color.blue;
				}
	
				if (autoColor) mouseLinkColor = HTMLUtils.autoColorLink (mouseLinkColor, h);
			}
			return true;
		} else {
			return false;
		}
	}

	public synchronized String getText() {
		return this.paragraph.getText();
	}

	/**
	 * Locked boxes ignore content replacement here; setDocument has no lock check and rejects a
	 * null document instead.
	 */
	public synchronized void setAttributedString (AttributedString string) {
		if (this.locked) return;
		this.paragraph = new Paragraph (string);
		clearCache();
	}

	public synchronized void setDocument (Document document) {
		if (document == null) throw new NullPointerException ("No document was provided.");
		// shouldCollapse hands the box's current run-collapsing setting to the new paragraph.
		this.paragraph = new Paragraph (document , this.shouldCollapse);
		clearCache();
	}

	public synchronized void setText (String newString) {
		if (this.locked) return;
		this.paragraph.setText (newString);
		clearCache();
	}

	public synchronized DefaultStyledDocument createDocument (boolean emptyIfNoImages) {
		return this.paragraph.createDocument (emptyIfNoImages);
	}

	/**
	 * Two boxes are equal only if the superclass comparison passes and their paragraphs are equal.
	 */
	public boolean equals (Object o) {
		if (!(o instanceof StyledTextBox)) {
			return false;
		} else if (o == this) {
			return true;
		} else {
			boolean result = super.equals (o);
			if (!result) return false;
			StyledTextBox oo = (StyledTextBox) o;
			if (!oo.paragraph.equals (this.paragraph)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Builds a new Paragraph from the source's, copies the bounds into a new Rectangle2D.Float so
	 * the rectangle object is not shared, and restores the selection through setSelection, which
	 * can trigger a spell check.
	 */
	public StyledTextBox (StyledTextBox toCopy) {
		super (toCopy);
		setParagraph (new Paragraph (toCopy.paragraph), true);
		this.bounds = new Rectangle2D.Float();
		this.bounds.setRect (toCopy.bounds);
		this.setEditing (toCopy.isEditing());
		this.setSelection (toCopy.getSelectionStart(), toCopy.getSelectionEnd());
        this.deleteTextWhenEditingBegins = toCopy.deleteTextWhenEditingBegins;
	}

	public void setParagraph (Paragraph newParagraph) {
		setParagraph (newParagraph, true);
	}

	/**
	 * The outgoing paragraph's alignment (1 when there is none) is copied onto the new one when
	 * preserveOldAlignment is true, so swapping content keeps the layout.
	 */
	public void setParagraph (Paragraph newParagraph, boolean preserveOldAlignment) {
		int oldAlignment = 1;
		if (this.paragraph != null) {
			oldAlignment = this.paragraph.getAlignment();
		}
		this.paragraph = newParagraph;
		if (preserveOldAlignment) {
			this.paragraph.setAlignment (oldAlignment);
		}
		clearCache();
	}

	public StyledTextBox() {}

	public Object clone() {
		return new StyledTextBox (this);
	}

	/**
	 * Builds a fresh string of the whole text with the current hover state applied;
	 * getAttributedString reuses it until the next cache clear.
	 */
	public synchronized AttributedString createAttributedString() {
		return this.paragraph.createAttributedString (0, getTextLength(), this.mouseIndex, this.mouseLinkColor);
	}

	/**
	 * Drops this class's cached string before the superclass clears its own caches.
	 */
	protected synchronized void clearCache() {
		cachedString = null;
		super.clearCache();
	}

	protected AttributedString cachedString = null;

	/**
	 * Rebuilt lazily and valid until the next clearCache, so any path that edits the paragraph
	 * without calling clearCache leaves the display stale.
	 */
	public synchronized AttributedString getAttributedString() {
		if (cachedString == null) {
			cachedString = createAttributedString();
		}
		return cachedString;
	}

	public synchronized int getTextLength() {
		return this.paragraph.getLength();
	}

	public synchronized void setAttributes (int start, int end, Paint background, Paint foreground, String fontName,
		float fontSize, Boolean bold, Boolean italics, Boolean subscript, Boolean superscript, Boolean strikethrough,
		Boolean underline, AffineTransform fontTransform, Object hyperlink, Paint linkColor, Boolean linkUnderlined,
		Object misspellings) {
		if (this.locked) return;
		this.paragraph.setAttributes (start, end, background, foreground, fontName, fontSize, bold, italics, subscript,
			superscript, strikethrough, underline, fontTransform, hyperlink, linkColor, linkUnderlined, misspellings);
		clearCache();
	}

	public synchronized void setAttributes (int start, int end, AttributeSet newAttributes) {
		if (this.locked) return;
		this.paragraph.setAttributes (start, end, newAttributes);
		clearCache();
	}

	public String toString() {
		return new StringBuffer ("StyledTextBox[paragraph=").append (paragraph).append ("]").toString();
	}

	/**
	 * Chooses the attributes the next typed character should inherit. Example: a bare caret at 5
	 * (selection2 -1) returns those at 4, the character before it, and a caret at 0 returns
	 * position 0; a range starting at the end of a 10-character text uses 9; no caret uses 0.
	 */
	public synchronized AttributeSet getAttributes() {
		if (this.selection1 == - 1) {
			return getAttributes (0);
	 } else if (this.selection2 == - 1) {
			if (this.selection1 == 0) {
				return getAttributes (0);
			}
			return getAttributes (this.selection1 - 1);
	 } else if (this.selection1 == getTextLength() && this.selection1 > 0) {
			return getAttributes (this.selection1 - 1);
		} else {
			return getAttributes (this.selection1);
		}
	}

	public boolean setEditing (boolean isEditing) {
		// The last character's attributes are copied before super.setEditing, which may change the
		// text; if the length changes they are reapplied at 0..0 so new text keeps that style, and
		// the font size sets the default cursor size.
		AttributeSet last = new SimpleAttributeSet (getAttributes (Math.max (0, getTextLength() - 1)));
		if (last.isDefined (BasicElement.FontSize)) {
			this.defaultCursorSize = ((Number) last.getAttribute (BasicElement.FontSize)).floatValue();
		}
	
		int oldLength = getTextLength();
	
		boolean b = super.setEditing (isEditing);
		if (getTextLength() != oldLength) {
			this.setAttributes (0, 0, last);
		}
		// Spell checking runs only when editing successfully ends.
		if (b && !isEditing) checkSpelling (true);
		return b;
	}

	public synchronized AttributeSet getAttributes (int position) {
		return this.paragraph.getAttributes (position);
	}

	/**
	 * Example: going from a 100x50 to a 200x50 box yields a transform scaling x by 2, applied to
	 * the paragraph before the bounds are replaced because it is derived from the old bounds. A
	 * zero width or height skips the text transform but the bounds still update.
	 */
	public void setBounds (Rectangle2D newBounds) {
		AffineTransform transform = null;
	
		// If we have a valid height/width we can create a transform from our current bounds
		if (this.bounds.getHeight() != 0 && this.bounds.getWidth() != 0) {
			transform = AffineTransformUtils.createTransform (bounds, newBounds);
		}
	
		// Time to transform the text
		if (transform != null && !transform.isIdentity()) {
			if (this.paragraph.transform (transform, this.bounds)) {
				clearCache();
			}
			
		}
		this.bounds.setRect (newBounds);
	}

	/**
	 * Bounds are replaced by a translated copy; the cache is cleared only when the paragraph
	 * reports a change.
	 */
	public void translate (double x, double y) {
		this.bounds = (Rectangle2D) MiscAWT.translate (bounds, x, y);
		if (this.paragraph.translate (x, y)) {
			clearCache();
		}
	}

	/**
	 * Paired with restoreFromSVG around SVG output; both clear the cache.
	 */
	public void prepForSVG (Rectangle2D pageSize) {
		this.paragraph.prepForSVG (pageSize);
		clearCache();
	}

	public void restoreFromSVG() {
		this.paragraph.restoreFromSVG();
		clearCache();
	}

	/**
	 * Unlike the other mutators, this one does not check the locked flag.
	 */
	public synchronized void addAttribute (Object name, Object value, int start, int end) {
		this.paragraph.addAttribute (name, value, start, end);
		clearCache();
	}

	/**
	 * Each character goes through insert(char), following the caret and selection rules, then that
	 * character's attributes are applied to the range just before the caret, which is the
	 * character just inserted. Example: with the caret at 3, 'a' lands at 3, the caret moves to 4,
	 * and its attributes go on 3..4.
	 */
	public synchronized void insert (AttributedString a) {
		AttributedCharacterIterator iter = a.getIterator();
		for (char c = iter.first(); c != AttributedCharacterIterator.DONE; c = iter.next()) {
			this.insert (c);
			Map map = iter.getAttributes();
			Set set = map.keySet();
			Iterator i = set.iterator();
			while (i.hasNext()) {
				Object key = i.next();
				this.addAttribute (key, map.get (key), this.selection1 - 1, this.selection1);
			}
		}
		clearCache();
	}

	/**
	 * Example: with selection 2..5 and a 4-character paragraph, 2..5 is deleted, the paragraph is
	 * inserted at 2, and the caret ends at 6.
	 */
	public synchronized void insert (Paragraph p) {
		/* If no caret exists, insert at end */
		if (this.selection1 == - 1) {
			setSelection (getTextLength(), - 1);
			
		/* If a selection exists, remove and update caret */ 
	 } else if (this.selection2 != - 1) {
			delete (Math.min (this.selection1, this.selection2), Math.max (this.selection1, this.selection2));
			this.selection1 = Math.min (this.selection1, this.selection2);
			this.selection2 = - 2;
		}

		/* Run the insertion */
		this.paragraph.insert (p, this.selection1);

		/* Update the caret to an acceptable state */
		setSelection (this.selection1 + p.getLength(), - 1);
		clearCache();
	}

	/**
	 * Inserted one character at a time, each advancing the caret.
	 */
	public synchronized void insert (String s) {
		for (int a = 0; a < s.length(); a++) {
			this.insert (s.charAt (a));
		}
	}

	public synchronized void append (Paragraph p) {
		this.paragraph.append (p);
		clearCache();
	}

	public synchronized void append (String s) {
		append (new Paragraph (s));
	}

	/**
	 * Appends a clone rather than the other box's paragraph object itself.
	 */
	public synchronized void appendContents (StyledTextBox p) {
		append ((Paragraph) p.paragraph.clone());
		clearCache();
	}

	/**
	 * Each alignment setter forwards to the superclass, then maps the resulting floats onto the
	 * paragraph's discrete alignment.
	 */
	public synchronized void setHorizontalAlignment (float alignment) {
		super.setHorizontalAlignment (alignment);
		updateParagraphAlignment();
	}

	public synchronized void setHorizontalJustification (float justification) {
		super.setHorizontalJustification (justification);
		updateParagraphAlignment();
	}

	public synchronized boolean setAlignment (int align) {
		boolean result = super.setAlignment (align);
		updateParagraphAlignment();
		return result;
	}

	/**
	 * Example: justification 0.6 gives justified whatever the alignment; justification 0.2 with
	 * alignment 0.5 gives centre, since 0.25 <= 0.5 < 0.75. An empty paragraph is created first if
	 * none exists.
	 */
	private void updateParagraphAlignment() {
		if (this.paragraph == null) {
			setParagraph (new Paragraph(), false);
		}

		float alignment = getHorizontalAlignment();
		float justification = getHorizontalJustification();

		// Paragraph alignment: 0 left, 1 center, 2 right, 3 justified
		if (justification > 0.5) {
			this.paragraph.setAlignment (3);
		} else {
			if (alignment < 0.25) {
				this.paragraph.setAlignment (0);
			} else if (alignment < 0.75) {
				this.paragraph.setAlignment (1);
			} else {
				this.paragraph.setAlignment (2);
			}
		}
	}

	/**
	 * With no caret, the caret is moved to the end and the method recurses once into the caret
	 * branch. With a range, delete() removes it and moves the caret to its lower end, which is
	 * where the character then goes.
	 */
	public synchronized void insert (char c) {
		if (this.locked) return;
		if (this.selection1 != - 1) { /* A caret or selection exists */
			if (this.selection2 == - 1) { /* Insert one letter at cursor position */
				this.insert (this.selection1, c);
				setSelection (this.selection1 + 1, - 1);
			} else { /* Replace the selection with the letter.  Cursor to following char. */
				this.delete(); /* Delete the selection */
				this.insert (this.selection1, c);
				setSelection (this.selection1 + 1, - 1);
			}
		} else { /* Otherwise append the character */
			setSelection (getTextLength(), - 1);
			this.insert (c);
		}
	}

	/**
	 * With no caret, the caret moves to the end and the call recurses, removing the last
	 * character. A caret at 0 removes nothing and returns false.
	 */
	public synchronized boolean delete() {
		if (this.locked) return false;
		if (this.selection1 == - 1) { /* Delete one letter backwards */
			setSelection (getTextLength(), - 1);
			return this.delete();
	 } else if (this.selection2 == - 1) { /* Delete one letter before the cursor */
			if (this.selection1 > 0) {
				this.delete (this.selection1 - 1, this.selection1);
				setSelection (this.selection1 - 1, - 1);
				return true;
			} else {
				return false;
			}
		} else { /* Delete selection */
			this.delete (Math.min (this.selection1, this.selection2), Math.max (this.selection1, this.selection2));
			setSelection (Math.min (this.selection1, this.selection2), - 1);
			return true;
		}
	}

	public synchronized void insert (int index, String s) {
		if (this.locked) return;
		this.paragraph.insert (index, s);
		clearCache();
	}

	public synchronized void insert (int index, char c) {
		if (this.locked) return;
		this.paragraph.insert (index, c);
		clearCache();
	}

	/**
	 * The index-based mutators change only the text; insert(char), delete() and insert(Paragraph)
	 * adjust the caret themselves.
	 */
	public synchronized void delete (int start, int end) {
		if (this.locked) return;
		this.paragraph.delete (start, end);
		clearCache();
	}

	/**
	 * Spell checking is switched off first, which strips Misspelling attributes, so the marks are
	 * absent when each run's attributes are registered as a style class. Each element in range
	 * becomes a span with the key from the style manager, wrapping an anchor when it has a
	 * non-empty hyperlink; checking is re-enabled at the end without re-running a check.
	 */
	public void exportHTML (BufferedWriter output, String indent, StyleSheetManager styles, ResourceManager resources) throws IOException {
	
		shouldRunSpellcheck (false);
	
		this.paragraph.collapseDataStructure();
		ParagraphElement elements = (ParagraphElement) this.paragraph.getElement();
		String text = getText();
		int alignment = this.getAlignment();
	
		// The indent plus one tab is written once before the first run; all runs follow on that
		// line.
		output.write (new StringBuffer (String.valueOf (indent)).append ("\t").toString());
	

		int count = elements.getElementCount();
		for (int i = 0; i < count; i++) {
			BasicElement e = (BasicElement) elements.getElement (i);
	
			// Get important info about the run
			SimpleAttributeSet attributes = (SimpleAttributeSet) e.getAttributes();
			int element_start = e.getStartOffset();
			int element_end = e.getEndOffset();
			String key;
	
			// If the element doesn't start past the end of the text
			if (element_start < text.length()) {
	
				// Make sure the element doesn't go past the internal array bounds
				if (element_end > text.length()) {
					element_end = text.length();
				}
	
				// Add the classname and other info to the document
				key = styles.add (attributes);
	
				// Get the run
				String writeThis = null;		
				try {
					writeThis = text.substring (element_start, element_end);
				} catch (IndexOutOfBoundsException ie) {
					ie.printStackTrace();
				}
				// writeThis stays null if the substring throws; the encoded != null check below
				// decides whether the run is written.
				String encoded = HTMLUtils.encode (writeThis);
	
				// Check to see if this has a hyperlink
				Object link = attributes.getAttribute (BasicElement.Hyperlink);
				String tmp = null;
				if (link != null) {
					if (!link.equals ("")) {
						tmp = HTMLUtils.formatLinking (link, resources);
					}
				}
	
				// Now print that run
				if (encoded != null) {
					output.write (new StringBuffer ("<span class=\"").append (key).append ("\">").toString());
	
					// Print the start anchor
					if (tmp != null) {
						output.write (tmp);
					}
	
					// Print the piece
					if (tmp != null) {
						output.write (new StringBuffer (String.valueOf (encoded)).append ("</a>").toString());
					} else {
						output.write (encoded);
					}
	
					// Print the end span
					output.write ("</span>");
				}
			}
		}
	
		shouldRunSpellcheck (true);
	}

	public void cache() {
		this.paragraph.cache();
	}

	public void uncache() {
		this.paragraph.uncache();
	}

	public boolean hasFancyFills() {
		return this.paragraph.hasFancyFills();
	}

	public boolean transform (AffineTransform t, Rectangle2D bounds) {
		return this.paragraph.transform (t, bounds);
	}

	public void makeWebSafe() {
		this.paragraph.makeWebSafe();
		clearCache();
	}

	public boolean isWebSafe() {
		return this.paragraph.isWebSafe();
	}

	public Object[] getLinks (Class linkType) {
		return this.paragraph.getLinks (linkType);
	}


	// ************************* //
	//         Run Eater         //
	// ************************* // 
	transient boolean shouldCollapse = true;
	/**
	 * Stored so setDocument can pass it to later paragraphs, and applied to the current one now;
	 * the field is transient, so it is not kept through serialization.
	 */
	public void shouldCollapseRuns (boolean should) {
		this.shouldCollapse = should;
		this.paragraph.shouldCollapseRuns (should);
	}

	// ********************** //
	//      Spell Checker     //
	// ********************** //
	boolean spellEnabled = true;
	/**
	 * Per-box switch driven by shouldRunSpellcheck, separate from spellEnabled, which
	 * setSpellCheckEnabled controls; both must be true, along with the static flag, for checking
	 * to run.
	 */
	transient boolean shouldDoSpellCheck = true;
    
    /**
     * Indicates if spell check should ever process this text element
     * @param should A boolean value that specifies whether or not this text element can ever be spell checked.
     */
	public void shouldRunSpellcheck (boolean should) {
		this.shouldDoSpellCheck = should;

		// If we are told not to run spell checker anymore, then we should clear 
		// out any red squiggly lines
		if (!should) {
			this.paragraph.removeAttribute (0, this.paragraph.getLength(), BasicElement.Misspelling);
		}
	}

	/**
	 * checkSpelling calls this first and then isSpellCheckEnabled, so spellEnabled is tested twice
	 * on that path.
	 */
	protected boolean isSpellCheckActive() {
		if (this.shouldDoSpellCheck && INLINE_SPELLCHECK_ENABLED && this.spellEnabled) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isSpellCheckEnabled() {
		return this.spellEnabled;
	}

	public void setSpellCheckEnabled (boolean enabled) {
		this.spellEnabled = enabled;
	}


}
