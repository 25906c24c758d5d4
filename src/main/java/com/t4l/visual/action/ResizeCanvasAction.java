package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.geom.AffineTransform;

/**
 * Undoable change of the size of a canvas.  The size may be in any units; it is turned into
 * pixels at the canvas's resolution.  With scaleContents the members are scaled (from the
 * top left corner) to match, an image by redrawing its pixels, so it keeps no transform of its
 * own; otherwise they stay where they are.  Changes sharing a non-null key merge.
 */
public class ResizeCanvasAction extends Action {

	int newWidth, newHeight;
	/**
	 * -1 means the old size has not been taken yet; the first doWork takes it, and a redo does
	 * not.
	 */
	int oldWidth = -1, oldHeight = -1;
	/** The scaled images as they were, put back on undo. */
	ChangeImageAction.State[] oldImages;
	boolean scaleContents;
	Object eventKey;

	public ResizeCanvasAction(DocumentEditor docEditor, VisualCanvas canvas, MeasuredDimension2D size,
			boolean scaleContents, Object eventKey) throws LockedException {
		super(docEditor, new Object[] {canvas});
		MeasuredDimension2D d = (MeasuredDimension2D)size.clone();
		d.setUnits(MeasuredDimension2D.PIXELS, canvas.getResolution());
		// Rounded to the nearest pixel and at least 1: 12.5 becomes 13, and 0.3 becomes 1.
		newWidth = Math.max(1, (int)(d.getWidth() + 0.5));
		newHeight = Math.max(1, (int)(d.getHeight() + 0.5));
		this.scaleContents = scaleContents;
		this.eventKey = eventKey;
	}

	protected boolean isConsideringTree() {
		return false;
	}

	public boolean isVCPCacheDirty() {
		return true;
	}

	private static void resize(VisualCanvas vc, int fromWidth, int fromHeight, int toWidth, int toHeight, boolean scaleContents) {
		vc.setWidth(toWidth);
		vc.setHeight(toHeight);
		if (!scaleContents) return;
		// Scales from the current size to the target size; 200 to 300 pixels wide gives a factor
		// of 1.5.
		AffineTransform t = AffineTransform.getScaleInstance(
				((double)toWidth) / fromWidth, ((double)toHeight) / fromHeight);
		for (int i = 0; i < vc.getRealChildCount(); i++) {
			if (vc.getChildAt(i) instanceof VisualMember)
				((VisualMember)vc.getChildAt(i)).transform(t);
			// An image then has its new transform redrawn into its pixels, which leaves it with no
			// transform.
			if (vc.getChildAt(i) instanceof VisualImage)
				SetIdentityTransformAction.bake((VisualImage)vc.getChildAt(i), ((VisualImage)vc.getChildAt(i)).getTransform());
		}
	}

	protected void doWork() {
		VisualCanvas vc = (VisualCanvas)getChangedObjects()[0];
		if (oldWidth == -1) {
			oldWidth = vc.getWidth();
			oldHeight = vc.getHeight();
			// One slot per child index.  It holds images only, and only when contents are scaled,
			// so undo expects the same children at the same indices.
			oldImages = new ChangeImageAction.State[vc.getRealChildCount()];
			for (int i = 0; scaleContents && i < oldImages.length; i++) {
				if (vc.getChildAt(i) instanceof VisualImage)
					oldImages[i] = new ChangeImageAction.State((VisualImage)vc.getChildAt(i));
			}
		}
		// Resizing starts from the current size, so a redo, or a step merged into this one, scales
		// from wherever the canvas is now.
		resize(vc, vc.getWidth(), vc.getHeight(), newWidth, newHeight, scaleContents);
	}

	protected void undoWork() {
		VisualCanvas vc = (VisualCanvas)getChangedObjects()[0];
		// After scaling back, the saved images replace the redrawn ones, because redrawing pixels
		// twice does not return the original pixels.
		resize(vc, vc.getWidth(), vc.getHeight(), oldWidth, oldHeight, scaleContents);
		for (int i = 0; i < oldImages.length; i++) {
			if (oldImages[i] != null)
				oldImages[i].restore((VisualImage)vc.getChildAt(i));
		}
	}

	protected boolean concatenateAfter(Action earlierAction) {
		// Only steps with the same key and the same scaling mode merge.  The earliest old size and
		// images are kept, so one undo goes back to before the first step.
		ResizeCanvasAction other = (ResizeCanvasAction)earlierAction;
		if (eventKey == null || other.eventKey == null || !eventKey.equals(other.eventKey))
			return false;
		if (scaleContents != other.scaleContents)
			return false;
		oldWidth = other.oldWidth;
		oldHeight = other.oldHeight;
		oldImages = other.oldImages;
		return true;
	}
}
