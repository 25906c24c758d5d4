/*
 * Crops a canvas, as one undoable step, to an image's bounds or to where an image selection shows.
 * doWork saves the canvas to a file, runs a CropJob with the rectangle fixed at construction, and
 * for a selection removes the selection from its image and keeps that image's ID. undoWork loads
 * the saved canvas back into the same object and points the marquee listener at that image.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.job.CropJob;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Map;

class CropCanvasAction extends Action {
	public final static long	serialVersionUID	= -82571350L;

	File				originalFile;

	Rectangle			size;

	long				selectionID;

	final int			type;

	public final static int		TYPE_IMAGE			= 0;

	public final static int		TYPE_SELECTION		= 1;

	/**
	 * Image that held the cropped selection; set only for selection crops.
	 */
	long				imageID;

	public CropCanvasAction(DocumentEditor docEditor, VisualImage vi)
			throws LockedException {
		super(docEditor, new Object[] { vi.getCanvas() });
		type = TYPE_IMAGE;
		selectionID = vi.getID();
		setSelectionAfterAction(new Object[] { vi });
		size = com.t4l.awt.MiscAWT.round(vi.getBounds(), true);
	}

	public CropCanvasAction(DocumentEditor docEditor, ImageSelection is)
			throws LockedException {
		super(docEditor, new Object[] { is.getCanvas() });
		type = TYPE_SELECTION;
		size = is.getShape().getBounds();
		// A moved or transformed selection keeps where it shows as a transient offset; the crop
		// must use where the selection appears. A selection never moved shows where it is.
		Point2D p = (Point2D) is.getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET);
		if (p == null)
			p = size.getLocation();
		// Rounds the shown position to the nearest integer and moves the rectangle there, keeping
		// its size: bounds at (10,20) with offset (3.6,7.4) give floor(4.1)=4 and floor(7.9)=7, so
		// the rectangle moves by (-6,-13) to (4,7).
		size.translate((int) Math.floor(p.getX() + 0.5) - size.x, (int) Math.floor(p.getY() + 0.5) - size.y);
		selectionID = is.getID();
		setSelectionAfterAction(new Object[] { is.getParent() });
		addActionHook(new Runnable() {
			public void run() {
				CropCanvasAction.this.checkHandles();
			}
		});
	}

	public boolean concatenateAfter(Action a) {
		return false;
	}

	public void doWork() {
		VisualCanvas vc = (VisualCanvas) getChangedObjects()[0];
		originalFile = writeObject(vc);
		CropJob job = new CropJob(vc, size);
		job.run();
		if (type == TYPE_SELECTION) {
			ImageSelection is = (ImageSelection) vc.getObjectID(selectionID);
			if (is != null) {
				is.setTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET, new Point(0, 0));
				VisualImage image = (VisualImage) is.getParent();
				imageID = image.getID();
				image.remove(is);
			}
		}
	}

	public boolean isVCPCacheDirty() {
		return true;
	}

	/**
	 * Hook for selection crops; resets warp handles only when transform controls are registered
	 * and in image mode.
	 */
	private void checkHandles() {
		DocumentEditor docEditor = getDocumentEditor();
		VisualTransformControls vtc = (VisualTransformControls) docEditor.get("visualTransformControls", null);
		if (vtc != null)
			if (vtc.isImageMode())
				vtc.resetWarpHandles();
	}

	public void undoWork() {
		VisualCanvas vc = (VisualCanvas) getChangedObjects()[0];
		Map map = vc.getTransientValues();
		// Transient values are saved before assign and set back after it, so restoring the
		// snapshot keeps them.
		vc.assign(readObject(originalFile));
		vc.setTransientValues(map);
		MarqueeListener ml = (MarqueeListener) getDocumentEditor().get("com.t4l.visual.controls.MarqueeListener", null);
		ml.parentImage = (VisualImage) vc.getObjectID(imageID);
	}
}
