/*
 * Edits the vertical alignment of selected text boxes. Each selected object is mapped to a text
 * box: a button-style VisualGroup gives one of its text boxes, a VisualScrollPane gives its first
 * child, and a text box gives itself. The mapped boxes, without repeats, go into one
 * TextVerticalAlignmentAction performed on the selected document editor, and the constructor's
 * listener refreshes the panel after such an action.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingConstants;

public abstract class TextVerticalAlignmentEditor extends Editor {

    DocumentManager docManager;

    public TextVerticalAlignmentEditor(ApplicationFrame frame) {
      super(frame.getSelectionModel());
      docManager=frame.getDocumentManager();
      docManager.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (e.getSource() instanceof TextVerticalAlignmentAction)
            updatePanel();
        }
      });
    }

    /**
     * Unlike the leaf-based checks elsewhere, this uses the top-level selection and gives false
     * for an empty one.
     */
    public boolean shouldShow() {
      Object[] obj=getSelectionModel().getSelection();
      for (int index=0;index<obj.length;index++)
        if (!acceptsObject(obj[index]))
          return false;
      if (obj.length>0)
        return true;
      return false;
    }

    public boolean acceptsObject(Object obj) {
      obj = getTextBox(obj);
      if (obj instanceof VisualTextBox)
          return true;
      return false;
    }

    /**
     * A button group is scanned from its last real child down, so the text box with the highest
     * index wins, unwrapping a scroll pane child. A group that is not a button, or a button group
     * with no text box, falls through and gives null.
     */
    protected VisualTextBox getTextBox(Object obj)
    {
        if (obj instanceof VisualGroup)
        {
            VisualGroup vg=(VisualGroup)obj;
            if (vg.isButton())
            {
                for (int index=vg.getRealChildCount()-1;index>=0;index--)
                {
                    VisualMember m=(VisualMember)vg.getChildAt(index);
                    if (m instanceof VisualScrollPane)
                        m=(VisualMember)m.getChildAt(0);
                    if (m instanceof VisualTextBox)
                        return (VisualTextBox)m;
                }
            }
        }
        if (obj instanceof VisualScrollPane)
            obj=((VisualScrollPane)obj).getChildAt(0);
        if (obj instanceof VisualTextBox)
            return (VisualTextBox)obj;
        return null;
    }

    /**
     * Each entry is mapped to its text box and set to null when unmapped or equal to an earlier
     * entry; e.g. [pane wrapping B, B, plain shape] becomes [B, null, null], giving the array [B].
     */
    public VisualTextBox[] getTextBoxes() {
        Object[] obj=getSelectionModel().getSelection();
        int ctr=0;
        for (int index=0;index<obj.length;index++)
        {
            obj[index]=getTextBox(obj[index]);
            for (int b=0;b<index;b++)
                if (obj[index]==obj[b])
                    obj[index]=null;
            if (obj[index]!=null)
                ctr++;
        }
        VisualTextBox[] tb=new VisualTextBox[ctr];
        ctr=0;
        for (int index=0;index<obj.length;index++)
        {
            if (obj[index]!=null)
                tb[ctr++]=(VisualTextBox)obj[index];
        }

      return tb;

    }

    /**
     * With no text box resolved nothing is done; an alignment the action rejects raises
     * IllegalArgumentException, which is printed rather than passed on.
     */
    public void setVerticalTextAlignment(int alignment) {
        VisualTextBox[] tb=getTextBoxes();
        if (tb.length==0)
            return;
        DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
        try
        {
          TextVerticalAlignmentAction action = new TextVerticalAlignmentAction(docEditor, tb, alignment);
          docEditor.getActionManager().perform(action);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
  /**
   * Returns the vertical alignment of the text box in the leading selection,
   * or else of the first text box in the selection, or TOP if there is none.
   */
  public int getVerticalTextAlignment() {
    Object obj=getSelectionModel().getLeadingSelection();
    // The leading selection may be a button group or scroll pane, so it is mapped through
    // getTextBox before use.
    obj=getTextBox(obj);
    if (obj==null)
    {
        Object[] t=getTextBoxes();
        if (t.length>0)
            obj=t[0];
    }
    if (obj==null)
      return SwingConstants.TOP;
    return ((VisualTextBox)obj).getVerticalAlignment();
  }
}
