/*
 * Text alignment editor for the frame that takes the base class's shouldShow answer only while the
 * canvas panel is in NO_MODE, so it stays hidden whenever any other canvas mode is active.
 */
package com.t4l.ib.editors;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicTextAlignmentEditor;
import com.t4l.visual.swing.VisualCanvasPanel;

public class IBTextAlignmentEditor extends BasicTextAlignmentEditor {
    SelectionModel selectionModel;
    DocumentManager docManager;
    ApplicationFrame frame;
    public IBTextAlignmentEditor(ApplicationFrame frame) {
        super(frame);
        this.docManager = frame.getDocumentManager();
        this.selectionModel = frame.getSelectionModel();
        this.frame = frame;
    }
    
    public boolean shouldShow() {
        boolean b = false;
        if (frame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.NO_MODE) {
            b = super.shouldShow();
        }
        return b;
    }
}
