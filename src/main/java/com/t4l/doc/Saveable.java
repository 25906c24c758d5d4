package com.t4l.doc;

/**
 * Something whose changes can be written out, such as a document or a preference.
 */
public interface Saveable {

   /** Writes the changes; returns false if nothing was saved (e.g. the user cancelled). */
   public boolean save() throws Exception;

   /** Whether there are changes that have not been saved. */
   public boolean isDirty();

}
