/*
 * Swaps the whole paragraph of one text box for a new one and sets a new selection, keeping the
 * previous paragraph and selection for undo. The old state is captured only on the first doWork.
 * concatenateAfter lets consecutive edits that share an event key merge into one undo step, which
 * returns to the state before the earliest of them.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.text.Paragraph;
import com.t4l.visual.VisualTextBox;

import java.text.AttributedString;

public class ReplaceTextAction extends Action
{
  int newSelectionStart = -1;
  int newSelectionEnd = -1;
  int oldSelectionStart = -1;
  int oldSelectionEnd = -1;
  Paragraph newText;
  Paragraph oldText;

  /**
   * Edits with equal non-null keys merge in concatenateAfter; a null key never merges.
   */
  Object eventKey;

  public ReplaceTextAction(DocumentEditor docEditor, VisualTextBox object, AttributedString newText) throws LockedException
  {
    // Passes -1, -1 as the selection to set after the change.
    this(docEditor, object, newText, -1, -1, null);
  }

  public ReplaceTextAction(DocumentEditor docEditor, VisualTextBox object, AttributedString newText, Object eventKey) throws LockedException
  {
    this(docEditor, object, newText, -1, -1, eventKey);
  }

  public ReplaceTextAction(DocumentEditor docEditor, VisualTextBox object, AttributedString newText, int newSelectionStart, int newSelectionEnd, Object eventKey) throws LockedException
  {
    this(docEditor, object, new Paragraph(newText), newSelectionStart, newSelectionEnd, eventKey);
  }
  
  public ReplaceTextAction(DocumentEditor docEditor, VisualTextBox object, Paragraph newText, int newSelectionStart, int newSelectionEnd, Object eventKey) throws LockedException
  {
    super(docEditor, new Object[] {object});
    // Stored as a copy, so later changes to the caller's paragraph do not alter what this action
    // applies.
    this.newText = (Paragraph)newText.clone();
    this.eventKey = eventKey;
    this.newSelectionStart = newSelectionStart;
    this.newSelectionEnd = newSelectionEnd;
  }

  protected void doWork() throws Exception
  {
    VisualTextBox textBox = (VisualTextBox)getChangedObjects()[0];
    // Only the first run captures the old state, so a redo does not overwrite it with the new
    // text. The bounds are ordered so start is at most end; a selection dragged from 8 back to 3
    // is saved as 3 to 8.
    if(oldText == null)
    {
      oldText = (Paragraph)textBox.getTextBox().getParagraph().clone();
      int[] i = textBox.getSelection();
      oldSelectionStart = Math.min(i[0], i[1]);
      oldSelectionEnd = Math.max(i[0], i[1]);
    }

    // The selection is cleared before the paragraph is replaced and is set only afterwards.
    textBox.setSelection(-1, -1);
    textBox.getTextBox().setParagraph(newText);
    textBox.setSelection(newSelectionStart, newSelectionEnd);
  }

  protected void undoWork() throws Exception
  {
    VisualTextBox textBox = (VisualTextBox)getChangedObjects()[0];
    textBox.setSelection(-1, -1);
    textBox.getTextBox().setParagraph(oldText);
    textBox.setSelection(oldSelectionStart, oldSelectionEnd);
  }

  protected boolean concatenateAfter(Action earlierAction)
  {
    ReplaceTextAction r = (ReplaceTextAction)earlierAction;

    if(r.eventKey != null && eventKey != null && eventKey.equals(r.eventKey))
    {
      // Taking the earlier action's old state makes this one undo back past both edits, and
      // returning true reports that they were merged.
      oldText = r.oldText;
      oldSelectionStart = r.oldSelectionStart;
      oldSelectionEnd = r.oldSelectionEnd;
      return true;
    }
    else
      return false;
  }
  
}
