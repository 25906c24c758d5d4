/*
 * Alignment editor built on the frame's selection model and document manager; it turns down the
 * main image and leaves all other objects to the inherited check.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.AlignmentEditor;
import com.t4l.ib.pixie.Pixie;

public class PxAlignmentEditor
		extends AlignmentEditor {
	
	ApplicationFrame frame;
	
	public PxAlignmentEditor(ApplicationFrame frame) {
		super(frame.getSelectionModel(), frame.getDocumentManager());
		this.frame = frame;
	}
	
	public boolean acceptsObject(Object obj) {
		if (Pixie.isMainImage(obj))
			return false;
		return super.acceptsObject(obj);
	}
}
