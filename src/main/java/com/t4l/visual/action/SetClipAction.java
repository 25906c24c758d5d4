package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * Undoable change of the clipping of members.  Three forms: a member clipped by a shape (the
 * shape's outline becomes the clipping and the shape leaves the document); members whose
 * clipping is removed; a member given a clipping shape.  Changes sharing a non-null key merge.
 */
public class SetClipAction extends Action {

	/** The clipping set, in the parent's space if includeTransform is true; null removes it. */
	Shape clip;
	boolean includeTransform;
	Object eventKey;
	/** The shape used up as the clipping, or null. */
	long shapeID = -1;
	ChildRecord shapeRecord;
	/** The clippings before and after, in each member's own space. */
	Shape[] oldClips, newClips;

	/** Clips the member by the outline of the shape, which is taken out of the document. */
	public SetClipAction(DocumentEditor docEditor, VisualMember member, VisualShape shape) throws LockedException {
		// The outline is in the parent's space, so includeTransform is true.
		this(docEditor, new Object[] {member}, shape.getOutline(false), true, null);
		// Only the ID is kept.  The shape is looked up when the work is done, and left alone if it
		// is gone by then.
		shapeID = shape.getID();
	}

	/**
	 * Removes the clipping of the members in the selection.  The flag is the includeTransform
	 * flag of the other forms, which a removal does not need.
	 */
	public SetClipAction(DocumentEditor docEditor, Object[] selection, boolean includeTransform) throws LockedException {
		this(docEditor, selection, null, includeTransform, null);
	}

	/**
	 * Sets the clipping of a member; with includeTransform the shape is in the parent's space,
	 * otherwise in the member's own space.
	 */
	public SetClipAction(DocumentEditor docEditor, VisualMember member, Shape clip, boolean includeTransform, Object eventKey) throws LockedException {
		this(docEditor, new Object[] {member}, clip, includeTransform, eventKey);
	}

	private SetClipAction(DocumentEditor docEditor, Object[] obj, Shape clip, boolean includeTransform, Object eventKey) throws LockedException {
		super(docEditor, SetTransformAction.isolateVisualMembers(obj));
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("There are no members to clip.");
		// Copied, so later changes to the caller's shape do not reach this action.
		this.clip = (clip == null) ? null : new GeneralPath(clip);
		this.includeTransform = includeTransform;
		this.eventKey = eventKey;
	}

	protected boolean isConsideringTree() {
		return false;
	}

	public boolean isVCPCacheDirty() {
		return true;
	}

	private static Shape copy(Shape s) {
		return (s == null) ? null : new GeneralPath(s);
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		// newClips is null on the first run only; a redo applies the stored result instead.
		if (newClips == null) {
			// Kept if already set, since a merge brings in the earlier action's old clippings.
			if (oldClips == null) {
				oldClips = new Shape[obj.length];
				for (int i = 0; i < obj.length; i++)
					oldClips[i] = copy(((VisualMember)obj[i]).getClipping());
			}
			newClips = new Shape[obj.length];
			for (int i = 0; i < obj.length; i++) {
				VisualMember m = (VisualMember)obj[i];
				// Each member gets its own copy, so no two members share a path.
				m.setClipping(copy(clip), includeTransform);
				// The result is read back in the member's own space, which is why redo and undo
				// pass false.
				newClips[i] = copy(m.getClipping());
			}
		} else {
			for (int i = 0; i < obj.length; i++)
				((VisualMember)obj[i]).setClipping(copy(newClips[i]), false);
		}
		if (shapeID != -1) {
			if (shapeRecord == null) {
				// The shape may have left the document already; then nothing is removed, and undo
				// reinserts nothing.
				VisualShape shape = (VisualShape)getDocumentRoot().getObjectID(shapeID);
				if (shape != null) shapeRecord = new ChildRecord(this, shape);
			}
			if (shapeRecord != null) shapeRecord.remove();
		}
	}

	protected void undoWork() {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			((VisualMember)obj[i]).setClipping(copy(oldClips[i]), false);
		if (shapeRecord != null) shapeRecord.reinsert();
	}

	protected boolean concatenateAfter(Action earlierAction) {
		// A merge keeps the earliest old clippings, so one undo goes back to before the first
		// change.
		SetClipAction other = (SetClipAction)earlierAction;
		if (eventKey == null || other.eventKey == null || !eventKey.equals(other.eventKey))
			return false;
		oldClips = other.oldClips;
		return true;
	}
}
