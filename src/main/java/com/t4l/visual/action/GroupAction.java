/*
 * Wraps the selected visual members in one new group, placed on the canvas where the topmost
 * member was, and can mark that group as a button. doWork records each member in a ChildData,
 * detaches the members, builds the group and inserts it. For a button made from a single group, it
 * clones that group instead. undoWork removes the group and rebuilds the members from their saved
 * copies. The group keeps the same ID across redo, so later actions that refer to it by ID still
 * find it.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;

import java.io.File;

/** Creates a group out of the current selection*/
public class GroupAction extends Action{

  /** Excludes non-VisualMember elements from the array */
  public static VisualMember[] isolateVisualMembers(Object[] obj){
    int ctr = 0;

    for(int a = 0; a < obj.length; a++){
      if(obj[a] instanceof VisualMember)
        ctr++;
    }

    // Sized from the first counting pass; the second pass keeps the input order.
    VisualMember[] m = new VisualMember[ctr];

    ctr = 0;
    for(int a = 0; a < obj.length; a++){
      if(obj[a] instanceof VisualMember)
        m[ctr++] = (VisualMember)obj[a];
    }

    return m;
  }


  public GroupAction(DocumentEditor docEditor)throws LockedException{
    this(docEditor, docEditor.getSelectionModel().getSelection(), false);
  }

  public GroupAction(DocumentEditor docEditor, Object[] obj)throws LockedException{
    this(docEditor, obj, false);
  }

  boolean asButton = false;

  public GroupAction(DocumentEditor docEditor, Object[] obj, boolean asButton)throws LockedException{
    super(docEditor, isolateVisualMembers(obj));

    obj = getChangedObjects();
    
    // getChangedObjects holds the filtered members, so this rejects a selection with none.
    if(obj.length == 0)
      throw new IllegalArgumentException("There are no VisualMembers in the current selection.");

    this.asButton = asButton;
  }

  protected void doWork() throws Exception {

    Object[] obj = getChangedObjects();

    originals = new ChildData[obj.length];
    // Records are made while every member is still attached, as ChildData requires, in the order
    // the members were given.
    for(int a = 0; a < obj.length; a++){
      originals[a] = new ChildData((VisualMember)obj[a]);
    }

    VisualCanvas vc = ((VisualMember)obj[0]).getCanvas();

    obj = ((SelectableTreeNode)((SelectableTreeNode)obj[0]).getParent()).sortChildren(obj);
    // Removing the n members shifts the last one down by n-1 when all of them sit below it on the
    // canvas. Members at 2, 5 and 7 give 7 - 2 = 5, which after removal is the slot right after
    // the remaining items that lay under the topmost member.
    int highestIndex = vc.getIndex((VisualMember)obj[obj.length - 1]) - (obj.length - 1);

    //now remove all of the originals

    for(int a = originals.length - 1; a >= 0; a--){
      // Removal runs from the last record down and undoWork reinserts from the first up, which is
      // the exact reverse, so each index saved during removal is valid again on reinsertion.
      originals[a].remove();
    }


    VisualGroup newGroup = null;

    // A button built from a single group copies that group instead of nesting it inside another.
    if(asButton && obj.length == 1 && obj[0] instanceof VisualGroup){
      newGroup = (VisualGroup)((VisualGroup)obj[0]).clone();
    }else 
      newGroup = VisualGroup.createGroup(obj);


    // The first run keeps the new group's ID, and a redo asks for that same ID.
    if(newGuyID == -1)
      newGuyID = newGroup.getID();
    else
      newGroup.requestID(newGuyID);
                    

    //disable scroll bars, and make the group un-ungroupable
    if(asButton){
      disableScrollBars(newGroup);

      newGroup.setUngroupable(false);

      ((VectorSelectableNode)newGroup).setValue("button", Boolean.TRUE);

      newGroup.recalculateOutline();
    }

    vc.insert(newGroup, highestIndex, false);
    
    setSelectionAfterAction(new Object[]{newGroup});
  }

  long newGuyID = -1;

  /**
   * Walks nested groups recursively and hides both scroll bars on every scroll pane it finds,
   * using getRealChildCount as the child limit.
   */
  private void disableScrollBars(VisualGroup g) {
    for (int i = 0; i < g.getRealChildCount(); i++) {
      if (g.getChildAt(i) instanceof VisualScrollPane) {
        ((VisualScrollPane) g.getChildAt(i)).setVerticalScrollBarVisible(false);
        ((VisualScrollPane) g.getChildAt(i)).setHorizontalScrollBarVisible(false);
      } else if (g.getChildAt(i) instanceof VisualGroup) {
        disableScrollBars((VisualGroup) g.getChildAt(i));
      }
    }
  }

  protected void undoWork() throws Exception {
    Object[] theGroup = getSelectionAfterAction();

    VisualCanvas vc = ((VisualGroup)theGroup[0]).getCanvas();

    vc.remove((VisualGroup)theGroup[0]);

    Object[] newSelection = new Object[originals.length];

    for(int a = 0; a < originals.length; a++){
      // Each member comes back as a new instance read from its saved file, so those copies become
      // the selection recorded before the action.
      Object c = originals[a].reinsert();
      newSelection[a] = c;
    }
    
    setSelectionBeforeAction(newSelection);

    // doWork builds a fresh record array on every run.
    originals = null;
  }

  protected boolean concatenateAfter(Action earlierAction) {
    return false;
  }

  ChildData[] originals;

  /**
   * Holds a removed member as its IDs, an index and a serialized copy rather than an object
   * reference.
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
      // A parent that no longer resolves falls back to the document root. A -1 index leaves the
      // earlier index in place, and the file is written only on the first call.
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

      VectorSelectableNode child = (VectorSelectableNode)readObject(childFile);

      // Canvas parents use the three-argument insert; any other parent uses the plain one.
      if(parent instanceof VisualCanvas)
        ((VisualCanvas)parent).insert(child, index, false);
      else
        parent.insert(child, index);

      // Records the ID actually held after asking for the old one, so a later lookup finds the
      // node.
      child.requestID(childID);
      childID = child.getID();

      return child;
    }
  }
}
