/*
 * Inserts one or more tree nodes under a parent, after an optional sibling, and records where they
 * ended up in finalPosition. The constructor rejects a child that is its own target parent and a
 * null parent, but only logs null children. run() first checks whether the nodes already sit in
 * place, then refuses cycles. If the parent cannot accept them, it may climb the ancestors looking
 * for a level that can. Otherwise it detaches each child from its old parent and inserts it,
 * either through the model (which notifies listeners) or directly into the parent's list.
 */
package com.t4l.tree;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

class NodeInserter implements Runnable {

  DefaultTreeModel model;
  MutableTreeNode[] child;
  TreePosition position;
  boolean adjustToFit;


  /**
   * Null when the nodes could not be placed; the requested position when they were inserted or
   * were already there; or the position returned by an ancestor-level insert when adjustToFit
   * found one.
   */
  TreePosition finalPosition = null;

  public NodeInserter(DefaultTreeModel model, MutableTreeNode[] child, TreePosition position, boolean adjustToFit) {
    this.model = model;
    this.child = child;
    this.position = position;
    this.adjustToFit = adjustToFit;

    if (child != null) {
      // Every null entry is logged, but only the first one dumps a stack trace, so the log is not
      // flooded.
      boolean printedStackTrace = false;
      for (int i = 0; i < child.length; i++) {
        if (child[i] == null) {
          System.err.println("TreePosition: Attempt to insert a null child ("+i+")");
          if (!printedStackTrace) {
            printedStackTrace = true;
            Thread.dumpStack();
          }
        }
        else if (child[i] == position.parent) {
          System.err.println("TreePosition: Child/Parent: "+child[i]);
          TreePosition.println(child[i]);
          throw new RuntimeException("Attempt to insert a node into itself.");
        }
      }
    }
    else {
      System.err.println("TreePosition: Attempt to insert null child...");
      Thread.dumpStack();
    }
    if (position.parent == null) {
      throw new RuntimeException("The parent of a TreePosition should not be null.  It may be the root of a TreeModel, or any of its children.");
    }

  }

  public void run () {
    // If every entry is null, run() returns and finalPosition stays null.
    boolean exists = false;
    for (int i = 0; i < child.length; i++) {
      if (child[i] != null) {
        exists = true;
        break;
      }
    }
    if (!exists) {
      return;
    }

    // if the child is already here, just set finalPosition, and return
    boolean failed = false;
    for (int i = 0; i < child.length && !failed; i++) {
      if (child[i].getParent() != position.parent) {
        failed = true;
      }
    }
    if (!failed) {
      // index starts just after the sibling, or at 0 with no sibling, and drops by one for each
      // child already found at or before it. The shortcut applies only if the children then sit at
      // consecutive indexes from that value, in array order.
      int index = 0;
      if (position.sibling != null) {
        index = position.parent.getIndex(position.sibling) + 1;
      }
      for (int i = 0; i < child.length; i++) {
        int t = position.parent.getIndex(child[i]);
        if (t != -1) {
          if (t <= index) index--;
        }
      }
      failed = false;
      for (int i = 0; i < child.length; i++) {
        if (position.parent.getIndex(child[i]) != i+index) {
          failed = true;
          break;
        }
      }
      if (!failed) {
        finalPosition = position;
        return;
      }
    }

    // if one of the children is an ancestor of
    // the parent, then throw a RuntimeException:
    for (int i = 0; i < child.length; i++)
      if (TreePosition.parentContains(child[i], position.parent))
        throw new RuntimeException("Illegal attempt to insert a node into a subtree of itself.");

    // Checked only after the cycle test, so a subtree-of-itself insert throws even when
    // adjustToFit is on.
    if (!TreePosition.canAcceptChild(
          position.parent,
          child,
          true
    )) {
      if (adjustToFit) {
        MutableTreeNode tempParent = position.parent;
        // Walks upward one ancestor at a time. At each ancestor whose own parent accepts the
        // children, it tries to place them right after that ancestor, with adjustToFit off so the
        // nested insert cannot climb again. A failure there is logged and the climb continues.
        while (tempParent != null) {
          try {
            if (tempParent.getParent() instanceof MutableTreeNode &&
                TreePosition.canAcceptChild((MutableTreeNode)tempParent.getParent(), child, true)) {
              TreePosition p = TreePosition.forSibling(tempParent);
              p = p.insertNode(child, model, false);
              if (p != null) {
                finalPosition = p;
                return;
              }
            }
          }
          catch (Exception e) {
            System.err.println("TreePosition: Attempt to insert \""+child+"\" into \""+tempParent+"\" failed.");
          }
          if (tempParent.getParent() instanceof MutableTreeNode) {
            tempParent = (MutableTreeNode)tempParent.getParent();
          }
          else {
            tempParent = null;
          }
        }
        // at this point, insert has failed
        System.err.println("We're still in the insertNode() method, but no match was found.");
        finalPosition = null;
        return;
      }
      else {
        System.err.println("We're still in the insertNode() method, and adjustToFit wasn't on.");
        finalPosition = null;
        return;
      }
    }

    int index = 0;
    try {
      Vector suspendedNodes = new Vector();
  
      for (int i = 0; i < child.length; i++) {
  
        // Each child's current parent must be a VectorSelectableNode; otherwise the cast throws,
        // and the catch below logs and rethrows.
        VectorSelectableNode childParent = (VectorSelectableNode)child[i].getParent();
        if (childParent != null) {
          // Each distinct old parent is suspended once, so it is resumed once in the finally
          // block.
          boolean hit = suspendedNodes.contains(childParent);
          if (!hit) {
            suspendedNodes.add(childParent);
            childParent.suspendListDataEvents();
          }
  
          if (model != null && model.getIndexOfChild(childParent, child[i]) != -1) {
            TreePosition.removeNodeFromParent(model, child);
          }
        }
      }
  
      try {
        if (position.sibling != null) {
          // The index is taken after the removals above, so it reflects the sibling's current
          // slot. For example, with the sibling at index 2, the children go in at 3, 4 and so on,
          // in array order.
          index = position.sibling.getParent().getIndex(position.sibling)+1;
        }
        if (model != null) {
          for (int i = 0; i < child.length; i++) {
            model.insertNodeInto(child[i], position.parent, index + i);
          }
        }
        else {
          ((VectorSelectableNode)position.parent).addAll(
            index,
            Arrays.asList(child)
          );
        }
      }
      finally {
        // Runs even if an insert throws, so list events are always resumed on every suspended old
        // parent and on the target parent.
        for (int i = 0; i < suspendedNodes.size(); i++) {
          ((VectorSelectableNode)suspendedNodes.get(i)).resumeListDataEvents();
        }
        ((VectorSelectableNode)position.parent).resumeListDataEvents();
      }
  
      if (model != null) {
        int realChildCount = 0;
        if (position.parent instanceof VectorSelectableNode) {
          realChildCount = ((VectorSelectableNode)position.parent).getRealChildCount();
        }
        int childCount = position.parent.getChildCount();
        // Example: inserting one node into an empty root, with no sibling, leaves a child count of
        // 1, so the whole root structure is reported as changed.
        if (position.parent.getParent() == null && position.sibling == null && childCount == 1) {
          model.nodeStructureChanged(position.parent);
        }
      }
    }
    catch (RuntimeException e) {
      boolean describeError = false;
      describeError = true;
      if (describeError) {
        if (child != null && position.sibling != null && position.parent != null) {
          System.err.println("An error occurred while trying to insert "+child+" ("+child.getClass().getName()+") into "+position.parent+" ("+position.parent.getClass().getName()+") at index "+index+".  TreePosition = "+this+" sibling.getParent()="+position.sibling.getParent());
        }
        System.err.println("new trace:\n");
        TreePosition.println(position.parent);
      }
      // The exception propagates after logging, so finalPosition is not set to position on
      // failure.
      throw e;
    }

    finalPosition = position;
  }
}
