/*
 * Keeps a TiffImageToolkitEditor's print width, height and constrain-proportions setting in step
 * with its SimplePanel's width field, height field and constrain box. Each change event is
 * validated and clamped, then written into the editor's print fields and announced through
 * fireListeners. When proportions are on, the other dimension is recomputed from the original
 * aspect ratio and written back into its field. The editor's adjustingValues flag is held for the
 * whole handler, so the field updates made here do not re-enter it.
 */
package com.t4l.image.editors;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listener that responds to changes and updates values as appropriate
 */
final class SimplePanelChangeListener implements ChangeListener {
    final TiffImageToolkitEditor.SimplePanel panel;

    SimplePanelChangeListener(TiffImageToolkitEditor.SimplePanel panel) {
      this.panel = panel;
    }

    public void stateChanged(ChangeEvent e) {
      // Setting a field below fires this listener again; the flag makes those nested events return
      // without effect.
      if (panel.editor.adjustingValues) {
        return;
      }
      panel.editor.adjustingValues = true;
      // Clears the old message first, so only validateInput's verdict on this edit is shown.
      panel.errorMessage.setText(null);
      panel.validateInput(true);
      // Read after validateInput, which may have put the previous values back into the fields.
      float wField = panel.widthField.getFloat();
      float hField = panel.heightField.getFloat();
      
      // Only the local copies are clamped to the 3000 limit; the field itself is not rewritten
      // here.
      if(wField>panel.editor.maxWidth){
        wField = (float)panel.editor.maxWidth;
      }
      if(hField>panel.editor.maxHeight){
        hField = (float)panel.editor.maxHeight;
      }
      
      if (e.getSource() == panel.widthField) {
        if (panel.editor.proportions) {
          // Keeps the original aspect ratio; e.g. orgWidth 612, orgHeight 792 and width 17 give
          // height 792 / 612 × 17 = 22.
          panel.editor.printheight = panel.editor.orgHeight / panel.editor.orgWidth *
                  wField;
          panel.heightField.setFloat( (float) panel.editor.printheight);

        }
        panel.editor.printwidth = wField;
        panel.editor.fireListeners(panel.widthField);
      }
      else if (e.getSource() == panel.heightField) {
        if (panel.editor.proportions) {
          panel.editor.printwidth = panel.editor.orgWidth / panel.editor.orgHeight *
                  hField;
          panel.widthField.setFloat( (float) panel.editor.printwidth);

        }
        panel.editor.printheight = hField;
        panel.editor.fireListeners(panel.heightField);
      }
      else if ( (e.getSource() == panel.constrain) && (panel.editor.proportions !=
              panel.constrain.isSelected())) {
        // Reached only when the box's selection differs from proportions, because a check box also
        // fires change events for press and rollover.
        panel.editor.proportions = panel.constrain.isSelected();
        if (panel.editor.proportions) {
          // Turning the constraint on refits the height to the current width; the width is left as
          // it is.
          panel.editor.printheight = panel.editor.orgHeight / panel.editor.orgWidth *
                  wField;
          panel.heightField.setFloat( (float) panel.editor.printheight);

        }
        panel.editor.fireListeners(panel.constrain);
      }
      panel.editor.adjustingValues = false;
    }
  }
