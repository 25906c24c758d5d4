package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Undoable change of any visual members, made by the caller between the creation of this action
 * and its first run (or prep()).  The members are saved before and after; undo and redo assign
 * the saved copies back.  The pixels of images are kept as copies, since a saved image only
 * refers to its cache file.
 */
public class ChangeObjectsAction extends Action {

	File[] before, after;
	BufferedImage[] pixelsBefore, pixelsAfter;
	boolean undone = false;

	public ChangeObjectsAction(DocumentEditor docEditor, Object[] objects) throws LockedException {
		// Only visual members are kept. If there are none, the constructor throws below, so the
		// arrays are never empty.
		super(docEditor, SetTransformAction.isolateVisualMembers(objects));
		Object[] obj = getChangedObjects();
		if (obj.length == 0)
			throw new IllegalArgumentException("There are no visual members to change.");
		before = new File[obj.length];
		pixelsBefore = new BufferedImage[obj.length];
		save(obj, before, pixelsBefore);
	}

	private void save(Object[] obj, File[] files, BufferedImage[] pixels) {
		for (int i = 0; i < obj.length; i++) {
			files[i] = writeObject(obj[i]);
			if (obj[i] instanceof VisualImage)
				pixels[i] = ImageUtilities.copy(((VisualImage)obj[i]).getBufferedImage());
		}
	}

	private void restore(File[] files, BufferedImage[] pixels) {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			VisualMember m = (VisualMember)obj[i];
			// The ID is read before assign and requested back after it, so the member keeps its ID
			// across undo and redo.
			long id = m.getID();
			m.assign(readObject(files[i]));
			m.requestID(id);
			// pixels[i] is non-null only for images, so the cast holds.
			if (pixels[i] != null)
				((VisualImage)m).setBufferedImage(ImageUtilities.copy(pixels[i]));
		}
	}

	/** Saves the members as they are now as the state this action sets. */
	public void prep() {
		Object[] obj = getChangedObjects();
		after = new File[obj.length];
		pixelsAfter = new BufferedImage[obj.length];
		save(obj, after, pixelsAfter);
	}

	public boolean isVCPCacheDirty() {
		return true;
	}

	protected boolean isConsideringTree() {
		return false;
	}

	protected void doWork() {
		// The first run saves the state the caller made, unless prep() already did. After that,
		// redo restores only after an undo.
		if (after == null) {
			prep();
		} else if (undone) {
			restore(after, pixelsAfter);
		}
		undone = false;
	}

	protected void undoWork() {
		restore(before, pixelsBefore);
		undone = true;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
