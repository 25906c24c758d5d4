/*
 * Binds the shared image converter editor to an application frame, passing it the frame's
 * selection model and document manager.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ImageConverterEditor;

public class IBImageConverterEditor extends ImageConverterEditor {

   ApplicationFrame f;
   
   public IBImageConverterEditor(ApplicationFrame f) {
      super(f.getSelectionModel(), f.getDocumentManager());
      this.f = f;
   }

}
