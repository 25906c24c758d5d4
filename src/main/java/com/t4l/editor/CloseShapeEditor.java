package com.t4l.editor;

/**
 * The editor of whether the selected shape is closed; the polygon tool finds
 * it in the document editor under "close editor key" and updates it when a
 * shape is closed or opened (see VisualCanvasPanel).
 */
public abstract class CloseShapeEditor extends Editor {
}
