package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualImage;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Undoable change of the pixels of a VisualImage.  The action is made before the pixels are
 * changed, and keeps a copy of them (with the image's bounds and transform); the new state is
 * copied when the action is first performed, or earlier by prep().
 */
public class ChangeImageAction extends Action {

	Object eventKey;
	State oldState, newState;
	/**
	 * This is true only between an undo and the next redo. Only then must redo put newState back,
	 * since the first run finds the pixels already changed.
	 */
	boolean undone = false;

	/** The pixels, bounds and transform of an image at one time. */
	static class State {
		BufferedImage pixels;
		Rectangle2D bounds;
		AffineTransform transform;

		State(VisualImage vi) {
			pixels = ImageUtilities.copy(vi.getBufferedImage());
			bounds = vi.getBounds(false, false);
			transform = vi.getTransform();
		}

		void restore(VisualImage vi) {
			// A copy goes in, so later painting on the image does not change this state.
			vi.setBufferedImage(ImageUtilities.copy(pixels));
			vi.setBounds(bounds);
			vi.setTransform(new AffineTransform(transform));
		}
	}

	public ChangeImageAction(DocumentEditor docEditor, VisualImage vi, Object eventKey) throws LockedException {
		super(docEditor, new Object[] {vi});
		this.eventKey = eventKey;
		// This is copied here, before the caller changes the pixels, so undo has the old image.
		oldState = new State(vi);
	}

	/** Takes the image as it is now as the state this action sets. */
	public void prep() {
		newState = new State(getImage());
	}

	private VisualImage getImage() {
		return (VisualImage)getChangedObjects()[0];
	}

	public boolean isVCPCacheDirty() {
		return true;
	}

	protected boolean isConsideringTree() {
		return false;
	}

	protected void doWork() {
		VisualImage vi = getImage();
		// The first run finds the pixels already changed by the caller.
		if (newState == null) {
			newState = new State(vi);
		} else if (undone) {
			newState.restore(vi);
		}
		undone = false;
	}

	protected void undoWork() {
		oldState.restore(getImage());
		undone = true;
	}

	/**
	 * Changes sharing a non-null key merge; undo then returns to the state before the first.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		// earlierAction must be a ChangeImageAction, or this cast throws.
		ChangeImageAction other = (ChangeImageAction)earlierAction;
		if (eventKey == null || other.eventKey == null || !eventKey.equals(other.eventKey))
			return false;
		// newState stays this action's own, so redo of the merged step gives the latest image.
		oldState = other.oldState;
		return true;
	}
}
