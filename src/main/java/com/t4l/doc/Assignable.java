package com.t4l.doc;

/**
 * An object that can take on the state of another object of its kind, so that an undo can put an
 * edited object back as it was without replacing it in the tree.
 */
public interface Assignable extends Cloneable {

   /** Makes this object equal to obj. */
   public void assign(Object obj);

   /**
    * Redeclared public and returning Object so callers can copy through this interface, since
    * Object.clone is protected.
    */
   public Object clone();

}
