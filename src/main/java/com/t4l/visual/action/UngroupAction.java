package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.util.Vector;

/**
 * Undoable ungrouping: each selected group on a canvas is replaced by its members, which end up
 * selected.  Undo takes the members out again and puts back a saved copy of each group.
 */
public class UngroupAction extends Action {

	ChildRecord[] groups;
	long[][] memberIDs;

	public UngroupAction(DocumentEditor docEditor, Object[] obj) throws LockedException {
		super(docEditor, isolateGroups(obj));
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("There are no groups to ungroup.");
	}

	/** Groups that sit directly on a canvas, the only ones VisualGroup.ungroup() can take apart. */
	private static Object[] isolateGroups(Object[] obj) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualGroup && ((VisualGroup)obj[i]).getParent() instanceof VisualCanvas)
				v.add(obj[i]);
		return v.toArray();
	}

	protected boolean isConsideringTree() {
		return false;
	}

	public boolean isVCPCacheDirty() {
		return true;
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		// There is no redo path: every doWork ungroups again and builds new records.
		groups = new ChildRecord[obj.length];
		memberIDs = new long[obj.length][];
		Vector newSelection = new Vector();
		for (int i = 0; i < obj.length; i++) {
			VisualGroup g = (VisualGroup)obj[i];
			groups[i] = new ChildRecord(this, g);
			// The group is saved before ungroup() takes it apart; undo puts back this copy.
			groups[i].file = writeObject(g);
			VisualMember[] m = g.ungroup();
			memberIDs[i] = new long[m.length];
			for (int j = 0; j < m.length; j++) {
				// Members are kept by ID.  Undo looks them up and skips any it cannot find.
				memberIDs[i][j] = m[j].getID();
				newSelection.add(m[j]);
			}
		}
		setSelectionAfterAction(newSelection.toArray());
	}

	protected void undoWork() {
		// Groups are handled in reverse order, the opposite of doWork.
		for (int i = groups.length - 1; i >= 0; i--) {
			for (int j = 0; j < memberIDs[i].length; j++) {
				VisualMember m = (VisualMember)getDocumentRoot().getObjectID(memberIDs[i][j]);
				if (m != null) m.removeFromParent();
			}
			groups[i].reinsert();
		}
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
