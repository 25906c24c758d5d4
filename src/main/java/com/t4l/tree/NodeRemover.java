/*
 * Detaches a batch of tree nodes from their parents. The constructor requires a non-empty array
 * whose entries are all non-null MutableTreeNodes, and copies it. run() removes each node through
 * the model when one is given, so listeners are notified. Without a model it edits the parents
 * directly: as one batch when every node shares the first node's parent, otherwise grouped per
 * parent.
 */
package com.t4l.tree;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

class NodeRemover implements Runnable {

  DefaultTreeModel model;

  MutableTreeNode[] node;

  public NodeRemover(DefaultTreeModel model, TreeNode[] node) {
    if (node == null || node.length == 0) {
      throw new NullPointerException("No nodes provided.");
    }

    for (int i = 0; i < node.length; i++) {
      if (node[i] == null) {
        throw new NullPointerException();
      }
      if (!(node[i] instanceof MutableTreeNode)) {
        System.err.println("node["+i+"].getClass().getName()="+node[i].getClass().getName());
        throw new ClassCastException("Cannot remove a node from its parent, because the node is not a MutableTreeNode.");
      }
    }

    this.model = model;
    // The array is copied into a MutableTreeNode[], so any TreeNode[] whose entries all passed the
    // check above is accepted.
    this.node = new MutableTreeNode[node.length];
    System.arraycopy(node, 0, this.node, 0, node.length);
  }

  public void run () {
    if (model == null) {
      // Without a model, the first node must still be attached; its parent decides whether the
      // simple case applies.
      TreeNode parent = node[0].getParent();
      if (parent == null) {
        throw new NullPointerException("No parent provided.");
      }
      if (!(parent instanceof MutableTreeNode)) {
        System.err.println("parent.getClass().getName()="+parent.getClass().getName());
        throw new ClassCastException("Cannot remove a node from its parent, because the parent is not a MutableTreeNode.");
      }

      boolean simpleCase = true;
      for (int i = 0; i < node.length; i++) {
        if (node[i].getParent() != parent) {
          simpleCase = false;
          break;
        }
      }
  
      if (simpleCase) {
        MutableTreeNode p = (MutableTreeNode)parent;
        // A VectorSelectableNode parent removes the whole list in one call; other parents remove
        // nodes one at a time. Either way, each node's parent link is then cleared.
        if (p instanceof VectorSelectableNode) {
          ((VectorSelectableNode)p).removeAll(Arrays.asList(node));
          for (int j = 0; j < node.length; j++) {
            node[j].setParent(null);
          }
        }
        else {
          for (int j = 0; j < node.length; j++) {
            p.remove(node[j]);
            node[j].setParent(null);
          }
        }
      }
      else {
        // Maps each distinct parent to a Vector of its nodes. Every parent here must be a
        // VectorSelectableNode, or the cast throws ClassCastException.
        Hashtable parents = new Hashtable();
        for (int j = 0; j < node.length; j++) {
          VectorSelectableNode nodeParent = (VectorSelectableNode)node[j].getParent();
          Object t = parents.get(nodeParent);
          if (t == null) {
            Vector v = new Vector();
            v.add(node[j]);
            parents.put(nodeParent, v);
          }
          else {
            ((Vector)t).add(node[j]);
          }
        }
        // Hashtable key order is unspecified, so parents are processed in no particular order;
        // each still receives exactly its own group.
        for (Enumeration e = parents.keys(); e.hasMoreElements(); ) {
          parent = (TreeNode)e.nextElement();
          Vector t = (Vector)parents.get(parent);
          ((VectorSelectableNode)parent).removeAll(t);
          for (int j = 0; j < t.size(); j++) {
            ((VectorSelectableNode)t.get(j)).setParent(null);
          }
        }
      }
    }
    else {
      for (int i = 0; i < node.length; i++) {
        // Nodes are removed one at a time in array order, each with its own removal event from the
        // model.
        model.removeNodeFromParent(node[i]);
      }
    }

  }

}
