/*
 * An undoable action that sets one vertical alignment on a fixed set of text boxes. The first
 * doWork saves each box's alignment keyed by its ID, then every run applies the new alignment, and
 * undoWork puts each saved value back.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualTextBox;

import java.util.Hashtable;

import javax.swing.SwingConstants;

class TextVerticalAlignmentAction extends Action {

    /**
     * Alignment that doWork applies to every box; the constructor limits it to four accepted
     * values.
     */
    int newAlignment;
    /**
     * Box ID (as Long) to its alignment before the first doWork; null until then.
     */
    Hashtable originals;

    /**
     * Create a text vertical alignment action that updates the textboxes to use the specified alignment.
     * @param alignment One of SwingConstants.TOP, SwingConstants.BOTTOM, SwingConstants.CENTER, VisualTextBox.ALIGN_VERTICAL_JUSTIFIED
     */
    public TextVerticalAlignmentAction(DocumentEditor docEditor, VisualTextBox[] tb, int alignment) throws LockedException {
        super(docEditor,tb);

        // Any value other than the four listed throws IllegalArgumentException before the action
        // can be performed.
        if (alignment!=SwingConstants.TOP && alignment!=SwingConstants.BOTTOM && alignment!=SwingConstants.CENTER && alignment!=VisualTextBox.ALIGN_VERTICAL_JUSTIFIED)
            throw new IllegalArgumentException("The alignment must be SwingConstants.TOP, SwingConstants.BOTTOM, SwingConstants.CENTER, or VisualTextBox.ALIGN_VERTICAL_JUSTIFIED.");
        newAlignment=alignment;
    }

    /**
     * Returns false for any earlier action, whatever its type.
     */
    protected boolean concatenateAfter(Action earlierAction) {
        return false;
    }

    protected void doWork() throws Exception {
        Object[] obj = getChangedObjects();

        // Originals are captured only on the first run, so a redo after undo does not overwrite
        // them with already-changed values.
        if (originals==null)
        {
            originals=new Hashtable();
            for (int index=0;index<obj.length;index++)
            {
                VisualTextBox tb=(VisualTextBox)obj[index];
                originals.put(new Long(tb.getID()),new Integer(tb.getVerticalAlignment()));
            }
        }

        for (int index = 0; index < obj.length; index++) {
            VisualTextBox tb = (VisualTextBox) obj[index];
            tb.setVerticalAlignment(newAlignment);

        }
    }

    protected void undoWork() throws Exception {
        Object[] obj = getChangedObjects();
        for (int index=0;index<obj.length;index++)
        {
            VisualTextBox tb=(VisualTextBox)obj[index];
            // Each changed box must have an entry, which holds once doWork has run at least once.
            Number original=(Number)originals.get(new Long(tb.getID()));
            tb.setVerticalAlignment(original.intValue());
        }
    }
}
