package com.t4l.doc;

import com.t4l.tree.VectorSelectableNode;

import javax.swing.event.ChangeListener;

/**
 * The selected objects of a document. One of them may be the leading selection, the object the
 * user acted on last.
 */
public interface SelectionModel {

   /** Listeners told after the selection changed. */
   public void addChangeListener(ChangeListener l);
   public void removeChangeListener(ChangeListener l);

   /** Listeners told just before the selection changes. */
   public void addPreChangeListener(ChangeListener l);
   public void removePreChangeListener(ChangeListener l);

   public int getSelectionSize();

   /** True if every one of the objects is selected. */
   public boolean contains(Object[] objects);

   /** Replaces the selection (null clears it); returns true if it changed. */
   public boolean setSelection(Object[] objects);
   public Object[] getSelection();

   /** The selected nodes with each one that has real children replaced by its leaves. */
   public VectorSelectableNode[] getLeafObjects();

   public Object getLeadingSelection();
   /** Makes the object the leading selection, selecting it if needed; returns true if it changed. */
   public boolean setLeadingSelection(Object object);

   public void addObjects(Object[] objects);
   public void removeObjects(Object[] objects);

}
