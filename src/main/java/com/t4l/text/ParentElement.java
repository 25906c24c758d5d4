/*
 * Provides an abstract Swing Element that is also a mutable tree node, keeping its children in a
 * Vector that is created on the first insert. The tree accessors getChildAt and getChildCount call
 * getElement and getElementCount, so both views read the same list. The element's offsets come
 * from its first and last children, which assumes the children are stored in offset order.
 * Serialization writes only the children vector, and reading it back re-links each child to this
 * parent.
 */
package com.t4l.text;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

abstract public class ParentElement implements Element, MutableTreeNode, Serializable {

  /**
   * Stays null until the first insert. While it is null, getElementCount returns 0 and isLeaf
   * returns true, but getElement, getStartOffset and getEndOffset throw IllegalStateException.
   */
  protected Vector children = null;

  protected Document document;
  protected String name;

  protected MutableTreeNode parent;

  protected Object userObject;

  public String getChildString() {

    String result = "{";

    int i = 0;
    for (; i<children.size(); i++) {
      result = new StringBuffer().append(result).append(children.get(i)).append(", ").toString();
    }

    // Cuts the trailing ", " left by the loop. Math.max stops the cut index from going negative
    // when there are no children.
    result = result.substring(0,Math.max(0,result.length()-2));
    result = new StringBuffer().append(result).append("}").toString();

    return result;
  }

  public ParentElement(String name) {
    super();
    this.name = name;
    // The name also serves as the user object until setUserObject replaces it.
    this.setUserObject(name);
  }

  abstract public AttributeSet getAttributes();

  public void insert(MutableTreeNode elt, int index) {
    if (this.children == null)
      children = new Vector();
    // Vector.add shifts later children up by one, so index must be between 0 and the current size.
    children.add(index,elt);
  }

  public void remove(int index) {
    if (children == null)
      throw new IllegalStateException("Illegal attempt to remove element index "+index+
          " when no elements existed.");
    children.remove(index);
  }

  public void remove(MutableTreeNode node) {
    if (children == null)
      throw new IllegalStateException("Illegal attempt to remove an "+
          "when no elements existed.  Element = "+node);
    children.remove(node);
  }

  public void setUserObject(Object o) {
    userObject = o;
  }

  public Object getUserObject() {
    return userObject;
  }

  public Enumeration children() {
    return children.elements();
  }

  public boolean getAllowsChildren() {
    return true;
  }

  public TreeNode getChildAt(int index) {
    return (TreeNode) this.getElement(index);
  }

  public int getChildCount() {
    return this.getElementCount();
  }

  public int getIndex(TreeNode node) {
    if (children==null) return -1;
    int i = 0;
    for (; i<this.getElementCount(); i++) {
      // Matches by identity (==), not equals, so an equal but distinct node returns -1.
      if (this.getElement(i)==node)
        return i;
    }
    return -1;
  }

  public TreeNode getParent() {
    return parent;
  }

  public boolean isLeaf() {
    return (children==null || children.size()==0);
  }

  public void removeFromParent() {
    MutableTreeNode node = (MutableTreeNode) getParent();
    if (node==null)
      throw new NullPointerException("Illegal call to removeFromParent(): this node has no parent.");
    node.remove(this);
  }

  public void setParent(MutableTreeNode parent) {
    this.parent = parent;
  }

  public Document getDocument() {
    return document;
  }

  public Element getElement(int index) {
    if (children==null)
      throw new IllegalStateException("Illegal attempt to get a child of this paragraph when no children exist.");
    return (Element) children.get(index);
  }

  public int getElementCount() {
    if (children==null) return 0;
    return children.size();
  }

  public int getElementIndex(int offset) {
    if (offset < this.getStartOffset())
      throw new IllegalArgumentException("Index ("+offset+") is less than the start index of this paragraph ("+
        this.getStartOffset()+".");

    if (offset >= this.getEndOffset())
      throw new IllegalArgumentException("Index ("+offset+") is greater than or equal to the end index of this paragraph ("+
        this.getEndOffset()+".");

    Element elt = null;
    int i = 0;
    for (; i<this.getElementCount(); i++) {
      elt = this.getElement(i);
      // Ranges are half-open, so the match is the first child whose [start, end) holds the offset.
      // For children covering [0,5) and [5,9), offset 5 gives index 1. If no child matches because
      // of a gap, the last index is returned.
      if (offset >=elt.getStartOffset() && offset<elt.getEndOffset()) {
        return i;
      }
    }

    if (elt!=null)
      return this.getElementCount()-1;

    throw new IllegalStateException("Illegal attempt to get the offset "+offset+" within a paragraph: paragraph is undefined.");
  }

  public int getEndOffset() {
    if (children==null)
      throw new IllegalStateException("Illegal attempt to get the end index of an undefined paragraph.");
    // Only the last child is consulted, so this is correct only when children are kept in offset
    // order; getStartOffset likewise reads only the first child.
    Element elt = this.getElement(this.getElementCount()-1);
    return elt.getEndOffset();
  }

  public int getStartOffset() {
    if (children==null)
      throw new IllegalStateException("Illegal attempt to get the start index of an undefined paragraph.");
    Element elt = this.getElement(0);
    return elt.getStartOffset();
  }

  public String getName() {
    return name;
  }

  public Element getParentElement() {
    return (Element) this.getParent();
  }

  private void writeObject(ObjectOutputStream out)
    throws IOException {
      out.writeObject(children);
  }

    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
      children = (Vector) in.readObject();

      // Re-link the children to this parent after deserialization.
      int i = 0;
      // Parents are not part of the written data, so each child is pointed back at this element
      // here. Children that are neither ParentElement nor BasicElement are left without a parent.
      for(; i<this.getElementCount(); i++) {
        Element e = this.getElement(i);
        if (e instanceof ParentElement)
          ((ParentElement) e).setParent(this);
        else if (e instanceof BasicElement)
          ((BasicElement) e).setParent(this);
      }
  }

}
