package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualMember;

/**
 * Undoable replacement of a member by another one, which takes its place (same parent, same
 * index) and ends up selected.
 */
public class ReplaceMemberAction extends Action {

	VisualMember replacement;
	ChildRecord oldRecord, newRecord;

	public ReplaceMemberAction(DocumentEditor docEditor, VisualMember member, VisualMember replacement) throws LockedException {
		super(docEditor, new Object[] {member});
		this.replacement = replacement;
	}

	protected boolean isConsideringTree() {
		return false;
	}

	public boolean isVCPCacheDirty() {
		return true;
	}

	protected void doWork() {
		// A redo swaps the two records again instead of building new ones.
		if (newRecord != null) {
			// redo
			oldRecord.remove();
			newRecord.reinsert();
			return;
		}
		VisualMember member = (VisualMember)getChangedObjects()[0];
		VectorSelectableNode parent = (VectorSelectableNode)member.getParent();
		oldRecord = new ChildRecord(this, member);
		oldRecord.remove();
		// The replacement is taken from any parent it has, so it sits in one place only.
		if (replacement.getParent() != null)
			replacement.removeFromParent();
		// This is the old member's index, which is free because the member was removed first.
		ChildRecord.insert(parent, replacement, oldRecord.index);
		newRecord = new ChildRecord(this, replacement);
		// The record keeps the replacement by ID and as a saved copy from now on.
		replacement = null;
		// The selection is looked up by ID, because the field no longer holds the replacement.
		setSelectionAfterAction(new Object[] {getDocumentRoot().getObjectID(newRecord.childID)});
	}

	protected void undoWork() {
		newRecord.remove();
		oldRecord.reinsert();
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
