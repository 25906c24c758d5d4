/*
 * Edits the horizontal alignment of text boxes in the selection, treating a VisualScrollPane as
 * its first child. Changes go through SetAlignmentAction on the selected document editor, and the
 * listener added in the constructor refreshes the panel after such an action. recordAlignment
 * stores each box's alignment in the document editor under "alignment." plus a class name, walking
 * tree children, and getVisualTextBox calls it for the leading selection.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetAlignmentAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public abstract class TextAlignmentEditor extends Editor {

    DocumentManager docManager;
    /**
     * Class names passed to recordAlignment, each stored once; it is created on first use and lets
     * a null record clear every stored key.
     */
    private Vector registeredTypes;

    public TextAlignmentEditor(ApplicationFrame frame) {
      super(frame.getSelectionModelDelegate());
      docManager=frame.getDocumentManager();
      docManager.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (e.getSource() instanceof SetAlignmentAction)
            updatePanel();
        }
      });
    }

    /**
     * Every leaf object must be accepted; an empty leaf array gives true.
     */
    public boolean shouldShow() {
      Object[] obj=getSelectionModel().getLeafObjects();
      for (int index=0;index<obj.length;index++)
        if (!acceptsObject(obj[index]))
          return false;
      return true;
    }

    /**
     * A scroll pane is replaced by its first child before the test, so a pane wrapping a text box
     * is accepted.
     */
    public boolean acceptsObject(Object obj) {
      if (obj instanceof VisualScrollPane)
        obj=((VisualScrollPane)obj).getChildAt(0);
      return obj instanceof VisualTextBox;
    }

    /**
     * The key uses the class of the object as passed, before a scroll pane is unwrapped, so a pane
     * wrapping a box stores the box's alignment under "alignment." plus the pane's class name.
     * Nothing is stored or cleared when no document is selected, and in that case the children are
     * not visited either. Recursion walks the children of the unwrapped object.
     */
    public void recordAlignment(Object obj)
    {
        if (registeredTypes==null)
            registeredTypes=new Vector();

        String key=null;
        if (obj!=null)
        {
            key=obj.getClass().getName();
            if (!registeredTypes.contains(key))
              registeredTypes.add(key);
        }
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane) obj).getChildAt(0);

        if (obj instanceof VisualTextBox)
        {
            DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
            if (docEditor==null)
                return;

            docEditor.set("alignment."+key,new Integer(((VisualTextBox)obj).getAlignment()));
        }
        else if (obj==null)
        {
            DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
            if (docEditor==null)
                return;

            for (int index=0;index<registeredTypes.size();index++)
            {
                key=(String)registeredTypes.get(index);
                docEditor.set("alignment."+key,null);
            }

        }
        if (obj instanceof TreeNode)
        {
            TreeNode t=(TreeNode)obj;
            int i=t.getChildCount();
            if (t instanceof VectorSelectableNode)
            i=((VectorSelectableNode)t).getRealChildCount();
            for (int index=0;index<i;index++)
            recordAlignment(t.getChildAt(index));
        }
    }

    /**
     * Gives 0 when the selection holds no text box.
     */
    public int getAlignment() {
      return getAlignment(getVisualTextBox());
    }

    public int getAlignment(VisualTextBox tb) {
      if (tb==null)
        return 0;
      return tb.getAlignment();
    }

    /**
     * Returns the one alignment shared by the VisualTextBoxes in the selection.
     * If at least two of the boxes have different alignments (or there is no
     * VisualTextBox in the selection) then -1 is returned.
     */
    public int getSharedAlignment() {
      // Starts at -1 so the first box found sets the value and any later mismatch resets it to -1
      // and stops.
      int alignment=-1;
      Vector boxes=new Vector();
      Object[] obj=selectionModel.getSelection();
      for (int i=0;i<obj.length;i++) {
        // A scroll pane is unwrapped only when its first child is a text box.
        if (obj[i] instanceof VisualScrollPane && ((VisualScrollPane)obj[i]).getChildAt(0) instanceof VisualTextBox)
          obj[i]=((VisualScrollPane)obj[i]).getChildAt(0);
        if (obj[i] instanceof VisualTextBox) {
          int boxAlignment=((VisualTextBox)obj[i]).getAlignment();
          if (alignment==-1)
            alignment=boxAlignment;
          else if (alignment!=boxAlignment) {
            alignment=-1;
            break;
          }
        }
      }
      return alignment;
    }

    /**
     * This looks for one visual text box in the selection and returns it
     * if it finds one, otherwise returns null.
     */
    protected VisualTextBox getVisualTextBox() {
        // The leading selection is checked first and its alignment recorded; only when it is not a
        // text box are the leaf objects searched, and the first text box there is returned without
        // recording.
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane) obj).getChildAt(0);
        if (obj instanceof VisualTextBox) {
            recordAlignment(obj);
            VisualTextBox t=(VisualTextBox) obj;
            return t;
        }

        Object[] leaves=selectionModel.getLeafObjects();
        for (int index=0;index<leaves.length;index++) {
            if (leaves[index] instanceof VisualScrollPane)
                leaves[index] = ((VisualScrollPane) leaves[index]).getChildAt(0);
            if (leaves[index] instanceof VisualTextBox)
                return (VisualTextBox) leaves[index];
        }
        return null;
    }

    /**
     * Returns a count of the number of VisualTextBoxes in the entire selection.
     */
    protected int getVisualTextBoxCount() {
      // The boxes vector is searched before each add so a box reached twice, directly and through
      // its scroll pane, counts once.
      Vector boxes=new Vector();
      Object[] obj=selectionModel.getSelection();
      for (int i=0;i<obj.length;i++) {
        if (obj[i] instanceof VisualScrollPane && ((VisualScrollPane)obj[i]).getChildAt(0) instanceof VisualTextBox)
          obj[i]=((VisualScrollPane)obj[i]).getChildAt(0);
        if (obj[i] instanceof VisualTextBox && ! boxes.contains(obj[i]))
          boxes.add(obj[i]);
      }
      return boxes.size();
    }

    /**
     * Any exception, including one from having no selected document, is silently dropped.
     */
    public void setAlignment(int alignment) {
      try {
          DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
          SetAlignmentAction action = new SetAlignmentAction(docEditor,alignment);
          docEditor.getActionManager().perform(action);
      }
      catch (Exception e) {
      }
    }

}
