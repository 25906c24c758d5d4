package com.t4l.doc;

import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * A document shown in a VisualCanvasPanel.
 */
public interface VisualDocumentEditor extends DocumentEditor {

   /**
    * Null when the document has no panel; the frame's callers treat null as no panel.
    */
   public VisualCanvasPanel getVisualCanvasPanel();
   public void setVisualCanvasPanel(VisualCanvasPanel vcp);

}
