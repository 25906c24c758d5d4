/*
 * Records one keystroke or paste on a VisualTextBox as an undoable edit. A constructor works out
 * the range to replace from the key and the current selection and keeps any removed text, doWork
 * replays the change on the box, and undoWork deletes the inserted text and reinserts the removed
 * text. concatenateAfter merges a later action into this one when the two are close in time, so
 * that a run of typed or deleted characters undoes as a single step. Across these calls,
 * selectionEnd == -1 means a caret with no range, and both ends -1 means there is no cursor.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.html.Links;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * An Action performed upon a VisualTextBox in response to a key event.
 * Example: Typing into the middle of a textbox, backspace...
 */

public class VisualTextBoxKeyAction extends Action {
    /**
     * Kinds of edit: INSERT adds text at a caret, REMOVE only deletes a range, and REPLACE deletes
     * a range before adding new text.
     */
    public static final int TYPE_INSERT = 0;
    public static final int TYPE_REMOVE = 1;
    public static final int TYPE_REPLACE = 2;

    /**
     * Set at the end of doWork; concatenateAfter refuses to merge until this action has run once.
     */
    boolean performedOnce = false;
    /**
     * Tells Backspace (true) from Delete (false), which decides the order in which removed text is
     * joined when two removals merge.
     */
    boolean removedWithBackspace = false;

    /**
     * The text removed by this action.
     */
    Paragraph removedText = null;

    /**
     * One of the TYPE_ constants; concatenateAfter reads it to decide which kinds of action can
     * merge.
     */
    int type;

    /**
     * The start of the selection in this textbox.
     */
    int selectionStart;

    /**
     * The end of the selection in this textbox.
     */
    int selectionEnd;

    /**
     * Only the new text must be stored; the original text can easily be derived from the original <code>selectionStart</code>,
     * <code>selectionEnd</code>, and the VisualTextBox's text.
     */
    AttributedString newTextS = null;
    /**
     * Paragraph form of the new text, set instead of newTextS by the Paragraph paste constructor;
     * code that handles new text checks newTextS first and uses this only when that is null.
     */
    Paragraph newTextP = null;

    /**
     * Only for paste.
     */
    public VisualTextBoxKeyAction(DocumentEditor docEditor, VisualTextBox t, int selectionStart, int selectionEnd, AttributedString pastedString) throws LockedException {
        // The box is passed as the only changed object, and the check below rejects the action
        // when the base class reports no changed objects.
        super(docEditor, new Object[] {t});

        Object[] obj = getChangedObjects();
        if(obj.length == 0)
            throw new IllegalArgumentException();

        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
        // A paste is always recorded as a replace; doWork skips the delete step when selectionEnd
        // is -1 or equals selectionStart.
        this.type = TYPE_REPLACE;

        newTextS = pastedString;
    }

    public VisualTextBoxKeyAction(DocumentEditor docEditor, VisualTextBox t, int selectionStart, int selectionEnd, Paragraph pastedString) throws LockedException {
        super(docEditor, new Object[] {t});

        Object[] obj = getChangedObjects();
        if(obj.length == 0)
            throw new IllegalArgumentException();

        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
        this.type = TYPE_REPLACE;

        newTextP = pastedString;
    }

    /**
     * Builds the action from a key event. Delete and Backspace become removals of one character or
     * of the selected range, Escape is refused, and any other key inserts its character styled
     * with the given attributes.
     */
    public VisualTextBoxKeyAction(DocumentEditor docEditor, VisualTextBox t, KeyEvent e, AttributeSet attributes) throws LockedException, InvalidKeyActionException {
        super(docEditor, new Object[] {t});

        Object[] obj = getChangedObjects();
        if(obj.length == 0)
            throw new IllegalArgumentException("t==null: " + (t == null) + " " + t.getParent() + " " + t.getParent().getParent());
    
        // Marks the box as being edited before its selection is read.
        t.setEditing(true);

        int[] selection = t.getSelection();
        selectionStart = selection[0];
        selectionEnd = selection[1];

        if(e.getKeyCode() == KeyEvent.VK_DELETE) {
            removedWithBackspace = false;

            // With no cursor, Delete targets the last character: for a length of 10, start becomes
            // 9 and end becomes 10 below.
            if(selectionEnd == -1 && selectionStart == -1)
                selectionStart = t.getTextLength() - 1;

            type = TYPE_REMOVE;
            if(selectionEnd == -1) {
                // A caret at the end has no character after it, so the keystroke is rejected
                // instead of making an empty action.
                if(selectionStart == t.getTextLength())
                    throw new InvalidKeyActionException("The cursor is at the end of the text box; there is nothing to delete.");
                selectionEnd = selectionStart + 1;
            }
        }
        else if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            removedWithBackspace = true;

            // With no cursor, Backspace acts as if the caret were after the last character.
            if(selectionEnd == -1 && selectionStart == -1)
                selectionStart = t.getTextLength();

            type = TYPE_REMOVE;
            if(selectionEnd == -1) {
                if(selectionStart == 0)
                    throw new InvalidKeyActionException("The cursor is at the beginning of the text box; there is nothing to delete.");
                // Caret at 7 becomes the range 6 to 7, removing the character before the caret.
                selectionStart--;
                selectionEnd = selectionStart + 1;
            }

        }
        else if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            throw new InvalidKeyActionException("Escape Key is being pressed.......");
        }
        else {
            // A selected range is overwritten by the typed character; a plain caret only inserts.
            if(selectionEnd != -1)
                type = TYPE_REPLACE;
            else
                type = TYPE_INSERT;            

            // Builds a one-character string, with the Swing attributes converted by getMap.
            newTextS = new AttributedString("" + e.getKeyChar(), getMap(attributes));
        }

        // If something has been selected, or backspace/delete marked a character, etc...
        if((selectionEnd != -1 && selectionEnd != selectionStart)) {
            // Store the text that will be removed.
            removedText = new Paragraph(t.getTextBox().getParagraph(), Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
        }
        else if (selectionEnd==-1 && selectionStart==-1)  {      // no cursor: insert at the end of the text
                selectionEnd=-1;
                // Without a cursor, typed text is appended: start is set to the text length and
                // end stays -1.
                selectionStart=t.getTextLength();
        }
    }

    /**
     * Converts a Swing AttributeSet into a map keyed by java.awt.font TextAttribute, as
     * AttributedString needs. Bold TRUE becomes WEIGHT_BOLD and any other Bold value becomes
     * WEIGHT_REGULAR; Italic maps to POSTURE the same way. Keys with no mapping are copied
     * unchanged.
     */
    public static Map getMap(AttributeSet s) {
        Enumeration e = s.getAttributeNames();
        Hashtable t = new Hashtable();

        while(e.hasMoreElements()) {
            Object obj = e.nextElement();
            Object v = s.getAttribute(obj);

            // Translate Swing style attributes into their TextAttribute equivalents.
            if(obj.equals(StyleConstants.FontFamily))
                t.put(TextAttribute.FAMILY, v);
            else if(obj.equals(StyleConstants.Foreground))
                t.put(TextAttribute.FOREGROUND, v);
            else if(obj.equals(StyleConstants.Italic))
                if(v.equals(Boolean.TRUE))
                    t.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
                else
                    t.put(TextAttribute.POSTURE, TextAttribute.POSTURE_REGULAR);
            else if(obj.equals(StyleConstants.FontSize))
                t.put(TextAttribute.SIZE, v);
            else if(obj.equals(StyleConstants.Underline))
                t.put(TextAttribute.UNDERLINE, v);
            else if(obj.equals(StyleConstants.Bold))
                if(v.equals(Boolean.TRUE))
                    t.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
                else
                    t.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
            else
                t.put(obj, v);
        }

        return t;
    }

    /**
     * Set when a following action must not be concatenated onto this one.
     */
    private boolean cannotConcatenateWith = false;

    /**
     * Called on the later action with the earlier one as the argument, and folds the earlier one
     * into this one. Returns true only when the two merge, which happens for two removals made
     * with the same key, or for an insert following an insert or replace, and only within the
     * textTypingDelay preference (default 1000) of each other.
     */
    public boolean concatenateAfter(Action action) {
        if(!performedOnce)
            return false;

        VisualTextBoxKeyAction a = (VisualTextBoxKeyAction) action;

        if(a.cannotConcatenateWith)
            return false;

        // An earlier action holding one form of new text cannot merge into a later one that lacks
        // that form.
        if(a.newTextS != null && newTextS == null)
            return false;
        if(a.newTextP != null && newTextP == null)
            return false;

        long difference = when - a.when;
        if(difference > getDocumentEditor().getPreferenceManager().getLong("textTypingDelay", 1000))
            return false;
		
        if(a.type == TYPE_REMOVE && type == TYPE_REMOVE) {
	    
            // Removing nothing or a single space marks this action so that any later removal will
            // not merge onto it, which splits undo steps at spaces.
            String s = removedText == null ? null : removedText.getText();
            if(s == null)
                cannotConcatenateWith = true;
            else if(s.equals(" "))
                cannotConcatenateWith = true;

            if(removedText == null)
                return false;
            if(a.removedText == null)
                return false;

            if(a.removedWithBackspace != removedWithBackspace)
                return false;
	    
            // Backspace moves leftward, so this action's text comes first; Delete stays in place,
            // so the earlier text comes first. Example: Backspace removes char 6 and then char 5,
            // giving start 5 and end 5 + 2 = 7.
            if(removedWithBackspace)
                removedText = new Paragraph(removedText, a.removedText);
            else
                removedText = new Paragraph(a.removedText, removedText);
	    
            // The merged range starts at the smaller start and spans all the removed text.
            selectionStart = Math.min(selectionStart, a.selectionStart);
            selectionEnd = selectionStart + removedText.getLength();
	    
            return true;
        }
        else if((a.type == TYPE_INSERT || a.type == TYPE_REPLACE) && type == TYPE_INSERT) {
            // Not allow concatenation if the string begins with a space--these should be followed by another Action.
            String s;
            // Typed text that begins with a space starts a new undo step; otherwise the earlier
            // text is put in front of this action's text.
            if(newTextS != null) {
                s = MiscAWT.getString(newTextS);
                if(s.startsWith(" "))
                    return false;
                newTextS = MiscAWT.concatenate(a.newTextS, newTextS);
            }
            else {
                s = newTextP.getText();
                if(s.startsWith(" "))
                    return false;
                newTextP = new Paragraph(a.newTextP, newTextP);
            }
            // The earlier action's removed text is kept so undo can restore it.
            removedText = a.removedText;

            // Two inserts at 5 and then 6 merge to start 5; the end stays -1 because max(-1, -1)
            // is -1, so the merged action is still a plain caret insert.
            selectionStart = Math.min(selectionStart, a.selectionStart);
            selectionEnd = Math.max(selectionEnd, a.selectionEnd);

            return true;
        }
        else
            return false;
    }

    /**
     * Copies the characters of the string one at a time through its iterator, and gives null for a
     * null input.
     */
    public static String getString(AttributedString s) {
        if(s == null)
            return null;

        CharacterIterator iter = s.getIterator();
        StringBuffer sb = new StringBuffer();
        for(char c = iter.first(); c != CharacterIterator.DONE; c = iter.next())
            sb.append(c);

        return sb.toString();
    }

    /**
     * Joins two attributed strings and keeps the attributes of each character. The attributes of
     * the second string are shifted by the length of the first: for "ab" and "c", the attributes
     * of "c" go on the range 2 to 3.
     */
    public static AttributedString concatenate(AttributedString as1, AttributedString as2) {
        String s1 = getString(as1);
        String s2 = getString(as2);
        AttributedString as = new AttributedString(s1 + s2);

        AttributedCharacterIterator i1 = as1.getIterator();
        AttributedCharacterIterator i2 = as2.getIterator();

        i1.setIndex(i1.getBeginIndex());
        for(int i = i1.getBeginIndex(); i < i1.getEndIndex(); i++)
            {
                i1.setIndex(i);
                // Offsets are taken relative to the iterator's begin index, so the attributes of
                // each character land on its position in the new string.
                as.addAttributes(i1.getAttributes(), i - i1.getBeginIndex(), i - i1.getBeginIndex() + 1);
            }
        i2.setIndex(i2.getBeginIndex());
        for(int i = i2.getBeginIndex(); i < i2.getEndIndex(); i++)
            {
                i2.setIndex(i);
                as.addAttributes(i2.getAttributes(), i - i2.getBeginIndex() + s1.length(), i - i2.getBeginIndex() + s1.length() + 1);
            }

        return as;
    }

    /**
     * Applies the edit: finds the text box, deletes any range, inserts the new text at the lower
     * end, then moves the caret after it.
     */
    public void doWork() {
        getDocumentEditor();

        VisualTextBox t = null;

        Object[] changed = getChangedObjects();
        int a;
        Object obj = null;

        for(a = 0; a < changed.length; a++)
            {
                obj = changed[a];
                // A changed object may be a scroll pane; its first child is taken as the text box.
                if(obj instanceof VisualScrollPane) {
                    obj = ((VisualScrollPane) obj).getChildAt(0);
                }

                if(obj instanceof VisualTextBox) {
                    t = (VisualTextBox) obj;
                    break;
                }
            }

        t.setEditing(true);

        // If anything is selected, delete it.
        if(selectionEnd != -1 && selectionEnd != selectionStart) {
            t.setSelection(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
            t.delete();
            // After the deletion the caret sits where the range began, which is where new text
            // goes.
            t.setSelection(Math.min(selectionStart, selectionEnd), -1);
        }

        // If there is something to add, do so.
        if(newTextS != null || newTextP != null) {
            // Set the selection to cursor.
            int insertStart = selectionEnd == -1 ? selectionStart : Math.min(selectionStart, selectionEnd);
            t.setSelection(insertStart, -1);

            int addedLength;

            if(newTextS != null) {
                // The length is measured before inserting, because the offsets below depend on it.
                addedLength = MiscAWT.getString(newTextS).length();
                t.insert(newTextS);
                // Give the inserted text the hyperlink of the text that follows it, if any.
                if (insertStart+addedLength+1 < t.getTextLength()) {
                        
                    // Reads the hyperlink attributes at the caret placed one past the end of the
                    // new text, then selects the new text so that it gets that link, or gets no
                    // link.
                    t.setSelection(insertStart + addedLength + 1, -1);
                    AttributeSet s = t.getAttributes();
                    Object existingLink = s.getAttribute(BasicElement.Hyperlink);
                    Object existingHyperForeground = s.getAttribute(BasicElement.HyperlinkForeground);
                    Object existingHyperUnderline = s.getAttribute(BasicElement.HyperlinkUnderline);

                    t.setSelection(insertStart, insertStart + addedLength);

                    if(existingLink != null && !existingLink.equals("")) {
                        t.setLinkType(Links.getLinkType(existingLink));
                        t.setLink(existingLink);

                        SimpleAttributeSet u = new SimpleAttributeSet();
                        if(existingHyperForeground != null)
                            u.addAttribute(BasicElement.HyperlinkForeground, existingHyperForeground);
                        if(existingHyperUnderline != null)
                            u.addAttribute(BasicElement.HyperlinkUnderline, existingHyperUnderline);
                        t.setAttributes(u);
                    }
                    else {
                        t.setLinkType(null);
                        t.setLink(null);
                    }
                } else {
                        // Near the end of the text there is nothing following to copy a link from,
                        // so the new text is given no link.
                        t.setSelection(insertStart, insertStart + addedLength);
                        t.setLinkType(null);
                        t.setLink(null);
                    }                                                                            
            }
            else {
                t.insert(newTextP);
                addedLength = newTextP.getLength();
            }

            // Make the cursor appear after the inserted text.
            int caret = Math.min(selectionStart, selectionEnd) + addedLength;
            // Special case when there is no selection.
            if(selectionEnd == -1) {
                // With no range, min would pick the -1 end, so the caret is computed from
                // selectionStart: inserting 3 characters at 5 puts it at 8.
                caret = selectionStart + addedLength;
            }

            t.setSelection(caret, -1);
        }
		
        // Allows concatenateAfter to merge later keystrokes into this action.
        performedOnce = true;
    }

    /**
     * Reverses doWork by using the stored positions to locate the added text, removing it, and
     * reinserting the saved removed text.
     */
    public void undoWork() {
        Object obj = getChangedObjects()[0];

        VisualTextBox t;
        if(obj instanceof VisualScrollPane)
            t = (VisualTextBox) (((VisualScrollPane) obj).getChildAt(0));
        else
            t = (VisualTextBox) obj;

        int addedLength;

        // The length of the inserted text is found again from whichever form was stored; a pure
        // removal has 0, so nothing is deleted.
        if(newTextS != null)
            addedLength = MiscAWT.getString(newTextS).length();
        else if(newTextP != null)
            addedLength = newTextP.getLength();
        else
            addedLength = 0;

        if(addedLength > 0) {
            // New text began at the lower end of the range, or at selectionStart for a caret, so
            // exactly addedLength characters are selected from there.
            if(selectionEnd == -1)
                t.setSelection(selectionStart, selectionStart + addedLength);
            else
                t.setSelection(Math.min(selectionStart, selectionEnd), Math.min(selectionStart, selectionEnd) + addedLength);

            t.delete();
        }

        if(removedText != null) {
            // Removed text goes back at the lower end of the selection.
            t.setSelection(Math.min(selectionStart, selectionEnd), -1);
            // Putting the removed text back at the lower end returns the box to its state before
            // doWork.
            t.insert(removedText);
        }

        // Restores the stored selection, so undoing a replace selects the original range again.
        t.setSelection(selectionStart, selectionEnd);
    }
}
