/*
 * Undoable edit that gives the background-fillable objects among an editor's changed objects a new
 * fill colour, or turns their fill on or off. The first doWork snapshots each object's fill state
 * into originals, keyed by node ID. Later runs reuse that snapshot and undoWork restores from it,
 * so doWork must run before undoWork. Consecutive actions of the same type with equal event keys
 * merge, and the later action takes over the earlier snapshot.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;

import java.awt.Color;
import java.util.Hashtable;

public class SetBackgroundFillAction
    extends Action
{
  /**
   * Counts the matches first so the result array is sized exactly, then fills it in input order.
   * Returns an empty array when nothing matches.
   */
  public static BackgroundFillable[] isolateBackgroundFillables(Object[]
      selectedObjects)
  {
    int n = 0;
    for (int i = 0; i < selectedObjects.length; i++)
    {
      if (selectedObjects[i] instanceof BackgroundFillable)
        n++;
    }
    BackgroundFillable[] outs = new BackgroundFillable[n];
    int ctr = 0;
    for (int i = 0; i < selectedObjects.length; i++)
      if (selectedObjects[i] instanceof BackgroundFillable)
        outs[ctr++] = (BackgroundFillable) selectedObjects[i];
    return outs;
  }
  
  Color newFill;
  Object eventKey;
  /**
   * Chosen by the constructor: TYPE_SET_COLOR uses newFill and TYPE_SET_STATE uses newState.
   */
  public final int type;
  public static final int TYPE_SET_COLOR = 0;
  public static final int TYPE_SET_STATE = 1;
  boolean newState;
  /**
   * Maps node ID (as a Long) to an Entry holding the fill state from before this action, or from
   * before the earliest merged action.
   */
  Hashtable originals;
  
  public SetBackgroundFillAction(DocumentEditor docEditor,
                                 Object[] selectedNodes, Color newFill,
                                 Object eventKey)
      throws IllegalArgumentException, LockedException
  {
    super(docEditor, selectedNodes);
    this.newFill = newFill;
    this.eventKey = eventKey;
    type = TYPE_SET_COLOR;
  }
  
  public SetBackgroundFillAction(DocumentEditor docEditor,
                                 Object[] selectedNodes,
                                 boolean newState)
      throws IllegalArgumentException, LockedException
  {
    super(docEditor, selectedNodes);
    this.newState = newState;
    type = TYPE_SET_STATE;
  }
  
  /**
   * The argument must be a SetBackgroundFillAction or the cast throws. A null key on either side
   * blocks merging, so only actions sharing a non-null key merge.
   */
  public boolean concatenateAfter(Action action)
  {
    SetBackgroundFillAction setFillAction = (SetBackgroundFillAction)
        action;
    if (setFillAction.type != type)
      return false;
    if (setFillAction.eventKey == null || eventKey == null)
      return false;
    if (!setFillAction.eventKey.equals(eventKey))
      return false;
    // Adopting the earlier snapshot makes one undo return to the state before the whole merged
    // run.
    originals = setFillAction.originals;
    return true;
  }
  
  public void doWork()
  {
    Object[] objects = getChangedObjects();
    if (originals == null)
    {
      originals = new Hashtable();
      for (int i = 0; i < objects.length; i++)
        if (objects[i] instanceof BackgroundFillable)
        {
          Entry e = new Entry((BackgroundFillable) objects[i]);
          // Each background-fillable object must also be a VectorSelectableNode, since its ID is
          // the lookup key that undoWork uses.
          originals.put(new Long( ( (VectorSelectableNode) objects[i]).getID()), e);
        }
    }
    for (int i = 0; i < objects.length; i++)
    {
      if (objects[i] instanceof BackgroundFillable)
      {
        // Setting a colour also switches the fill on, so the new colour shows even where the fill
        // was off.
        if (type == TYPE_SET_STATE)
        {
          ( (BackgroundFillable) objects[i]).setBackgroundFillActive(newState);
        }
        else
        {
          ( (BackgroundFillable) objects[i]).setBackgroundFill(newFill);
          ( (BackgroundFillable) objects[i]).setBackgroundFillActive(true);
        }
      }
    }
  }

  public void undoWork()
  {
    Object[] objects = getChangedObjects();
    for (int i = 0; i < objects.length; i++)
      if (objects[i] instanceof BackgroundFillable)
      {
        Object key = new Long( ( (VectorSelectableNode) objects[i]).getID());
        // Relies on doWork having snapshotted every object here under the same ID.
        Entry e = (Entry) originals.get(key);
        e.restore( (BackgroundFillable) objects[i]);
      }
  }
  
  class Entry
  {
    boolean active;
    Color color;
    public Entry(BackgroundFillable b)
    {
      active = b.isBackgroundFillActive();
      color = b.getBackgroundFill();
    }
    
    public void restore(BackgroundFillable b)
    {
      // Restores both the on/off flag and the colour, so either action type is undone.
      b.setBackgroundFillActive(active);
      b.setBackgroundFill(color);
    }
  }

  protected boolean isConsideringTree()
  {
    return true;
  }
}
