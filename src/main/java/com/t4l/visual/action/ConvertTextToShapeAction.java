/*
 * Replaces each selected text box, or a scroll pane holding one, with the shape made by its
 * toShape, as one undoable step. The constructor filters the selection through isolateTextBoxes.
 * doWork detaches each original through a ChildData record that saves its index and a serialized
 * copy, then inserts the new shape on the canvas at the index of the original's top-level
 * ancestor. undoWork removes the shapes and rebuilds the originals from their saved copies in the
 * reverse of the order they were removed, so every recorded index is valid again.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.io.File;

import javax.swing.tree.TreeNode;

public class ConvertTextToShapeAction extends Action{

  /**
   * Counts matches in a first pass so the result array is sized exactly, then fills it in a second
   * pass that keeps input order. With no match it throws only when the flag is set; otherwise it
   * returns an empty array.
   */
  public static VisualMember[] isolateTextBoxes(Object[] obj, boolean throwExceptionIfNoneFound){
    int ctr = 0;

    for(int a = 0; a < obj.length; a++){
      if(obj[a] instanceof VisualTextBox || obj[a] instanceof VisualScrollPane)
        ctr++;
    }

    if(ctr == 0 && throwExceptionIfNoneFound)
      throw new RuntimeException("No shapes with active strokes were found in the current selection.");

    VisualMember[] s = new VisualMember[ctr];

    ctr = 0;
    for(int a = 0; a < obj.length; a++){
      if(obj[a] instanceof VisualTextBox || obj[a] instanceof VisualScrollPane)
        s[ctr++] = (VisualMember)obj[a];
    }

    return s;
  }


  public ConvertTextToShapeAction(DocumentEditor docEditor)throws LockedException{
    // isolateTextBoxes throws here when the selection holds no text box or scroll pane, so the
    // action is never built empty.
    super(docEditor, isolateTextBoxes(docEditor.getSelectionModel().getLeafObjects(), true));
  }

  protected void doWork() throws Exception {
    
    Object[] obj = getChangedObjects();

    VisualCanvas parent = ((VisualMember)obj[0]).getCanvas();

    obj = parent.sortChildren(obj);

    Object[] newSelection = new Object[obj.length];

    originals = new ChildData[obj.length];

    //go from the last to the first

    for(int a = obj.length - 1; a >= 0; a--){

      // A text box inside a scroll pane is not a direct canvas child, so its index is -1 and the
      // scroll pane takes its place. For deeper nesting, the loop below climbs to the ancestor
      // that sits on the canvas and uses that ancestor's index for the new shape, while obj[a]
      // itself is what gets removed.
      int i = parent.getIndex((TreeNode)obj[a]);
      
      if(i == -1 && ((TreeNode)obj[a]).getParent() instanceof VisualScrollPane){
        obj[a] = ((TreeNode)obj[a]).getParent();
        i = parent.getIndex((TreeNode)obj[a]);
      }

      TreeNode top = (TreeNode)obj[a];
      while(i == -1 && top.getParent() != null){
        top = top.getParent();
        i = parent.getIndex(top);
      }

      // The record must be built before remove, because it reads the parent while the child is
      // still attached. Removal runs from the last element down and undoWork reinserts from the
      // first up, which is the exact reverse, so each saved index points at the same slot again.
      originals[a] = new ChildData((SelectableTreeNode)obj[a]);
      originals[a].remove();

      double dx = 0;
      double dy = 0;

      // The scroll pane was removed whole; its first child is taken as the text box to convert.
      if(obj[a] instanceof VisualScrollPane)
        obj[a] = ((VisualScrollPane)obj[a]).getChildAt(0);

      VisualTextBox textBox= (VisualTextBox)obj[a];

      VisualShape s = textBox.toShape();
      s.translate(dx, dy);
      // The new shape starts with its stroke turned off.
      s.setStrokeActive(false);

      // The shape goes back at the canvas index the original (or its enclosing group) held, so stacking order is kept.
      parent.insert(s, i, false);

      newSelection[a] = s;

    }

    // undoWork reads these shapes back to know what to remove.
    setSelectionAfterAction(newSelection);
  }

  protected void undoWork() throws Exception {
    Object[] obj = getSelectionAfterAction();

    VisualCanvas parent = ((VisualMember)obj[0]).getCanvas();

    parent.sortChildren(obj);

    for(int a = 0; a < obj.length; a++){
      parent.remove((VisualShape)obj[a]);
    }

    //now, we have to reinsert the original shapes

    for(int a = 0; a < originals.length; a++){
      originals[a].reinsert();
    }


  }

  protected boolean concatenateAfter(Action earlierAction) {
    // Each conversion stays its own undo step.
    return false;
  }

  ChildData[] originals;

  /**
   * Keeps a removed node as IDs, an index and a file instead of an object reference, so it can be
   * rebuilt after the tree has changed.
   */
  class ChildData {
    long parentID;
    long childID;

    File childFile;
    int index;

    /** Records the IDs of the child and its parent; this must be called while the child is still in the parent*/
    public ChildData(SelectableTreeNode child){
      parentID = ((VectorSelectableNode)child.getParent()).getID();
      childID = ((VectorSelectableNode)child).getID();
    }

    /** Removes the child, also stores a file so we don't need to keep
     *  a reference to the object.
     */
    public void remove(){
      // Nodes are looked up by ID, and a parent that no longer resolves falls back to the document
      // root. If the child is not found in that parent, the index from an earlier call is kept.
      // The file is written only on the first removal, and later calls reuse it.
      VectorSelectableNode child = getDocumentRoot().getObjectID(childID);
      VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);

      if(parent == null)
        parent = getDocumentRoot();

      int i = parent.getIndex(child);

      if(i != -1)
        index = i;

      child.removeFromParent();

      if(childFile == null)
        childFile = writeObject(child);
    }

    public SelectableTreeNode reinsert(){

      VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);
      if(parent == null)
        parent = getDocumentRoot();

      // A fresh copy is read from the saved file, so the node put back is a new instance, not the
      // one removed.
      VectorSelectableNode child = (VectorSelectableNode)readObject(childFile);

      if(parent instanceof VisualCanvas)
        ((VisualCanvas)parent).insert(child, index, false);
      else
        parent.insert(child, index);

      // The node asks for its old ID and then records whichever ID it ends up with, so a later
      // remove still finds it.
      child.requestID(childID);
      childID = child.getID();

      return child;
    }
  }

}
