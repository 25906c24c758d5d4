package com.t4l.doc;

/**
 * An object a SelectionModel can select. Indicated means highlighted (e.g. under the mouse)
 * without being selected.
 */
public interface Selectable {

   public void setSelected(boolean value);
   public boolean isSelected();

   public void setIndicated(boolean value);
   public boolean isIndicated();

}
