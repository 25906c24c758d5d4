/*
 * Undoable record of edits already made to an image: the constructor snapshots the image before
 * the edit, and the first doWork snapshots it after without changing it. Later doWork calls load
 * the after snapshot into the image and undoWork loads the before snapshot, both through assign on
 * the same object.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.TreePosition;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.io.File;

class ReplaceImageAction extends Action {
	public final static long	serialVersionUID	= -825719350L;

	File				originalFile;

	File				newFile;

	public ReplaceImageAction(DocumentEditor docEditor, VisualImage vi,
			ImageSelection is) throws LockedException {
		// The selection before the action is the image selection when it has a shape and belongs
		// to this image, otherwise the image itself.
		super(docEditor, new Object[] { vi }, (is != null && is.getShape() != null && is.getParent() == vi) ? new Object[] { is } : new Object[] { vi }, new Object[] { vi });
		originalFile = writeObject(vi);
		setSelectionAfterAction(getSelectionBeforeAction());
       if (getChangedObjects().length == 0) {
            System.err.println("vi==null: " + (vi==null));
            if (vi != null) {
                System.err.println("vi.isLocked(): " + vi.isLocked());
                TreePosition.println(vi.getRoot(), System.err);
            }
            throw new RuntimeException("Missing image.");
        }
	}

	public boolean concatenateAfter(Action a) {
		return false;
	}

	public void doWork() {
		setActionMode(com.t4l.visual.swing.VisualCanvasPanel.MARQUEE_MODE);
		VisualImage vi = (VisualImage) getChangedObjects()[0];
		if (newFile == null)
			newFile = writeObject(vi);
		else
			vi.assign(readObject(newFile));
	}

	public void undoWork() {
		VisualImage vi = (VisualImage) getChangedObjects()[0];
		VisualImage original = (VisualImage) readObject(originalFile);
		vi.assign(original);
	}
}
