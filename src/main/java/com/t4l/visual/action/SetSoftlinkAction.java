/*
 * Adds or removes soft links between a set of visual members and one link member, found by ID on
 * the first member's canvas, as an undoable Action. doWork snapshots every member's links as IDs,
 * snapshots and clears the link member's own links when it exists, then links each member to it,
 * clears each member, or leaves members alone, depending on the flags. undoWork rebuilds all these
 * links from the ID snapshots.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

public class SetSoftlinkAction extends Action {
	
	/**
	 * The removeall constructor leaves this at -1.
	 */
	long linkID = -1;
	boolean remove = false, removeall = false;
	long[][] originalLinks;
	long[] linkMemberLinks;
	
	public SetSoftlinkAction(DocumentEditor docEditor, Object[] objects, VisualMember link, boolean remove) throws LockedException {
		super(docEditor, objects);
		this.linkID = link.getID();
		this.remove = remove;
	}
	
	public SetSoftlinkAction(DocumentEditor docEditor, Object[] objects, boolean removeall) throws LockedException {
		super(docEditor, objects);
		this.removeall = removeall;
		this.remove = true;
	}
	
	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		if (obj.length == 0) {
			throw new IllegalArgumentException("There are no changed objects in the Action.");
		}
		VisualCanvas vc = ((VisualMember)obj[0]).getCanvas();
		VisualMember linkMember = (VisualMember)vc.getObjectID(linkID);
		// Snapshots are retaken on every doWork, so a redo records the state it starts from.
		originalLinks = new long[obj.length][];
		for (int i = 0 ; i < obj.length ; i++) {
			VisualMember member = (VisualMember)obj[i];
			// Soft links may be held as members or as bare Long IDs; both are reduced to IDs so
			// undo can look them up again on the canvas.
			Object[] links = member.getSoftLinks();
			originalLinks[i] = new long[links.length];
			for (int j = 0 ; j < links.length ; j++) {
				Object link = links[j];
				if (link instanceof VisualMember) originalLinks[i][j] = ((VisualMember)link).getID();
				else originalLinks[i][j] = ((Long)link).longValue();
			}
		}
		// If there is a linkMember, save its links and clear them
		if (linkMember != null) {
			// Save the original linkMember state 
			Object[] links = linkMember.getSoftLinks();
			linkMemberLinks = new long[links.length];
			for (int j = 0 ; j < links.length ; j++) {
				Object link = links[j];
				if (link instanceof VisualMember) linkMemberLinks[j] = ((VisualMember)link).getID();
				else linkMemberLinks[j] = ((Long)link).longValue();
			}
			// clear everything this linkmember was linked to.
			linkMember.unSoftlinkAll();
		}
		// Now alter all the objects based on the state
		for (int i = 0 ; i < obj.length ; i++) {
			VisualMember member = (VisualMember)obj[i];
			// With remove set and removeall unset, nothing is done per member here; the only
			// change is the clearing of the link member's links above.
			if (removeall) {
				member.unSoftlinkAll();
			} else if (!remove) {
				member.addSoftlink(linkMember);
			}
		}
		
	}
	
	protected void undoWork() throws Exception {
		Object[] obj = getChangedObjects();
		VisualCanvas vc = ((VisualMember)obj[0]).getCanvas();
		VisualMember linkMember = (VisualMember)vc.getObjectID(linkID);
		// Restore the link member's original links
		if (linkMember != null) {
			// Clearing before re-adding keeps links made by doWork from remaining beside the
			// restored ones.
			linkMember.unSoftlinkAll();
			for (int j = 0 ; j < linkMemberLinks.length ; j++) {
				linkMember.addSoftlink((VisualMember)vc.getObjectID(linkMemberLinks[j]));
			}
		}
		for (int i = 0 ; i < obj.length ; i++) {
			VisualMember member = (VisualMember)obj[i];
			long[] storedLinks = originalLinks[i];
			// Before I restore them back to their original link status, I must unlink them so I can write back safely
			member.unSoftlinkAll();
			for (int j = 0 ; j < storedLinks.length ; j++) {
				member.addSoftlink((VisualMember)vc.getObjectID(storedLinks[j]));
			}
		}
	}

	/**
	 * Each soft-link change stays its own undo step.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

}
