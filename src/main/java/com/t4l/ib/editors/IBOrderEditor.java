package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.OrderEditor;
import com.t4l.visual.ImageSelection;

/**
 * Order editor of the image editor: the floating selection of an image belongs to that image, so
 * it cannot be moved up or down among the layers.
 */
public class IBOrderEditor extends OrderEditor {

	public IBOrderEditor(ApplicationFrame frame) {
		super(frame);
	}

	public boolean acceptsObject(Object obj) {
		if (obj instanceof ImageSelection) return false;
		return super.acceptsObject(obj);
	}

	public boolean shouldShow() {
		// Hides the whole editor if any selected object is a floating selection, even when real
		// layers are selected with it.
		Object[] obj = getSelectionModel().getSelection();
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof ImageSelection) return false;
		}
		return super.shouldShow();
	}
}
