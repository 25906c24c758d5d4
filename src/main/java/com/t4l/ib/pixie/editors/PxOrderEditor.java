/*
 * Restricts stacking-order changes so that the main and background images stay put and nothing
 * sinks below the main image. Each check wraps the superclass rules, and moving to back stops just
 * above the main image.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.OrderEditor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import javax.swing.tree.TreeNode;

public class PxOrderEditor extends OrderEditor {
    ApplicationFrame frame;

    public PxOrderEditor(ApplicationFrame f) {
	super(f);
	frame = f;
    }

    public boolean canMoveDown(Object[] obj) {
	boolean canMoveDown = super.canMoveDown(obj);
	VisualCanvas c = frame.getCanvas();

	// Refused when the lowest selected child sits directly above the main image: with the main
	// image at index 1 and selected children at 2 and 5, the minimum is 2, so the answer is false.
	if (canMoveDown) {
	    int minidx = Integer.MAX_VALUE;
	    for (int i = 0; i < obj.length; i++) {
		int idx = c.getIndex((TreeNode) obj[i]);
		if (idx < minidx) {
		    minidx = idx;
		}
	    }

	    if (minidx > 0) {
		Object test = c
		    .getObjectAtPosition(new int[] { minidx - 1 });
		if (Pixie.isMainImage(test)) {
		    canMoveDown = false;
		}
	    }
	}

	return canMoveDown;
    }

    public boolean canMoveUp(Object[] obj) {
	boolean canMoveUp = true;
	// Any main or background image in the selection blocks the move before the superclass is
	// asked.
	for (int i = 0; i < obj.length; i++) {
	    if ((obj[i] instanceof VisualComponent)) {
		if (Pixie.isMainImage(obj[i])
		    || Pixie.isBackgroundImage(obj[i])) {
		    // The main and background images stay in place.
		    canMoveUp = false;
		}
	    }
	}

	if (canMoveUp) {
	    return super.canMoveUp(obj);
	} else {
	    return false;
	}
    }

    /**
     * Move the objects to the back of the canvas, but just in front of
     * the main image.
     */
    public void moveToBack() {
	DocumentEditor docEditor = frame.getDocumentManager()
	    .getSelectedDocumentEditor();
	VisualCanvas c = frame.getCanvas();
	TreeNode main = Pixie.getMainImage(c);
	int idx = c.getIndex(main);

	try {
	    // idx + 1 is the slot just above the main image; a LockedException leaves the order
	    // unchanged with no message.
	    ChangeOrderAction action = new ChangeOrderAction(
                frame, 4, idx + 1);

	    docEditor.getActionManager().perform(action);
	} catch (LockedException e) {
        }
    }

    public boolean shouldShow() {
	Object[] obj = getSelectionModel().getSelection();
	for (int i = 0; i < obj.length; i++) {
	    if (obj[i] instanceof VisualComponent) {
		if (Pixie.isMainImage(obj[i])
		    || Pixie.isBackgroundImage(obj[i])) {
		    // The main and background images stay in place.
		    return false;
		}
	    }
	}

	return super.shouldShow();
    }
}
