/*
 * Applies affine transforms to the visual members in a selection as an undoable Action, in one of
 * two modes. With transforms given, doWork first checks that each member on a canvas that
 * constrains its children would stay inside the canvas bounds, then resets each member from a
 * stored original copy and either replaces or composes its transform; undoWork resets members from
 * those copies matched by ID. With no transforms, doWork serializes each object into originals and
 * removes its transform, and undoWork reads the object back. concatenateAfter passes originals
 * along so merged edits undo to the first state.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.File;

public class SetTransformAction extends Action {
	
	AffineTransform[] newTransform;
	Object eventKey;
	Object[] originals;
	boolean replace;
	
	/**
	 * Builds the transform-removal mode: newTransform stays null, so doWork serializes the objects
	 * and removes their transforms.
	 */
	public SetTransformAction(DocumentEditor docEditor, Object[] selection) throws LockedException {
		this(docEditor, isolateVisualMembers(selection));
	}
	
	private SetTransformAction(DocumentEditor docEditor, VisualMember[] selection) throws LockedException {
		super(docEditor, selection);
		if (selection.length == 0) throw new IllegalArgumentException("Illegal attempt to construct an action when there were no visual members selected.");
		if (newTransform != null) newTransform = clone(newTransform);
	}
	
	public static AffineTransform[] clone(AffineTransform[] t) {
		// Copies each transform so later changes to the caller's transforms do not reach this
		// action.
		AffineTransform[] z = new AffineTransform[t.length];
		for (int i = 0 ; i < t.length ; i++) {
			z[i] = (AffineTransform)t[i].clone();
		}
		return z;
	}
	
	/**
	 * Gives every member its own copy of one transform; for arraySize 3 the result holds three
	 * distinct, equal transforms.
	 */
	public static AffineTransform[] clone(AffineTransform t, int arraySize) {
		AffineTransform[] z = new AffineTransform[arraySize];
		for (int i = 0 ; i < z.length ; i++) {
			z[i] = (AffineTransform)t.clone();
		}
		return z;
	}
	
	/**
	 * Keeps only VisualMember entries, in input order, counting first so the result is exactly
	 * sized.
	 */
	public static VisualMember[] isolateVisualMembers(Object[] obj) {
		int ctr = 0;
		for (int i = 0 ; i < obj.length ; i++) {
			if (obj[i] instanceof VisualMember) ctr++;
		}
		VisualMember[] members = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0 ; i < obj.length ; i++) {
			if (obj[i] instanceof VisualMember) members[ctr++] = (VisualMember)obj[i];
		}
		return members;
	}

	public static VisualMember[] cloneVisualMembers(VisualMember[] m) {
		VisualMember[] m2 = new VisualMember[m.length];
		for (int i = 0 ; i < m.length ; i++) {
			m2[i] = (VisualMember)m[i].clone();
		}
		return m2;
	}

	public SetTransformAction(DocumentEditor docEditor, Object[] selection, Object[] originals, AffineTransform newTransform, boolean replace, Object eventKey) throws LockedException {
		this(docEditor, isolateVisualMembers(selection), isolateVisualMembers(originals), newTransform, replace, eventKey);
	}
	
	public SetTransformAction(DocumentEditor docEditor, Object[] selection, AffineTransform newTransform, boolean replace, Object eventKey) throws LockedException {
		// The originals are clones of the members as they are at construction, so they record the
		// state before the change.
		this(docEditor, isolateVisualMembers(selection), cloneVisualMembers(isolateVisualMembers(selection)), newTransform, replace, eventKey);
	}
				
	private SetTransformAction(DocumentEditor docEditor, VisualMember[] selection, VisualMember[] originals, AffineTransform newTransform, boolean replace, Object eventKey) throws LockedException {
		// Expands the single transform to one copy per original so the lengths match in the
		// constructor below.
		this(docEditor, selection, originals, clone(newTransform,originals.length), replace, eventKey);
	}
	
	public SetTransformAction(DocumentEditor docEditor, VisualMember[] selection, VisualMember[] originals, AffineTransform[] newTransform, boolean replace, Object eventKey) throws LockedException {
		super(docEditor, selection);
		// The three arrays are indexed together: selection[i], originals[i] and newTransform[i]
		// describe the same member.
		if (selection.length != originals.length) throw new IllegalArgumentException("The number of elements in the selection array doesn't match the number of elements in the originals array.  (" + selection.length + "!=" + originals.length + ")");
		if (selection.length != newTransform.length) throw new IllegalArgumentException("The number of elements in the selection array doesn't match the number of elements in the transform array.  (" + selection.length + "!=" + newTransform.length + ")");
		if (selection.length == 0) throw new IllegalArgumentException("Illegal attempt to construct an action when there were no visual members selected.");
		this.eventKey = eventKey;
		this.newTransform = clone(newTransform);
		this.replace = replace;
		this.originals = cloneArray(originals);
		// Make sure all the originals have the same ID as the cloned members (when we look them up they'll be different)
		for (int i = 0 ; i < originals.length ; i++) {
			long id = selection[i].getID();
			((VisualMember)this.originals[i]).requestID(id);
		}
		// Report details if the arrays don't match
		if (originals.length != selection.length) {
			System.out.println("originals.length: " + originals.length + " selection.length: " + selection.length);
			for (int i = 0 ; i < Math.max(selection.length,originals.length) ; i++) {
				String message = "";
				if (i < originals.length) {
					if (originals[i] == null) {
						message = "\toriginals[" + i + "] = null";
					} else {
						message = "\toriginals[" + i + "] = " + originals[i].getClass().getName();
					}
				} else {
					message = "\t\t\t";
				}
				if (i < selection.length) {
					if (selection[i] == null) {
						message += "\tselection[" + i + "] = null";
					} else {
						message += "\tselection[" + i + "] = " + selection[i].getClass().getName();
					}
				}
				System.out.println(message);
			}
			throw new IllegalArgumentException("The original states of the objects was not correctly recorded.");
		}
	}

	/**
	 * Both actions need non-null, equal event keys; the merged action then keeps the earlier
	 * originals, so doWork starts from the state before the first edit and one undo restores it.
	 */
	public boolean concatenateAfter(Action earlierAction) {
		SetTransformAction other = (SetTransformAction)earlierAction;
		if (other.eventKey != null && this.eventKey != null) {
			if (!other.eventKey.equals(this.eventKey)) return false;
			this.originals = other.originals;
			return true;
		}
		return false;
	}
	
	public void doWork() {
		Object[] obj = getChangedObjects();
		if (newTransform != null) {
			// Check to make sure this change wouldn't cause any problems with the containment w/i the canvas.
			boolean constrain = false;
			for (int i = 0 ; i < obj.length ; i++) {
				VisualMember m = (VisualMember)obj[i];
				VisualCanvas vc = m.getCanvas();
				if (vc != null && vc.isConstrainingChildren()) {
					constrain = true;
					break;
				}
			}
			// Every member is checked before any is changed, so a ConstraintsException leaves all
			// members as they were.
			if (constrain) {
				GeneralPath outline = new GeneralPath();
				for (int j = 0 ; j < obj.length ; j++) {
					VisualMember m = (VisualMember)obj[j];
					VisualCanvas vc = m.getCanvas();
					if (vc == null || !vc.isConstrainingChildren()) continue;
					outline.reset();
					if (replace) {
						m.getMemberOutline(false,outline);
						AffineTransform x = newTransform[j];
						if (m instanceof VisualShape) {
							// A copy is made so concatenating the inverse does not alter the
							// stored newTransform entry.
							x = new AffineTransform(x);
							try {
								// Remove the transforms from the outline
								x.concatenate(((VisualShape)m).getAppliedTransform().createInverse());
							} catch (Exception e) {
								ErrorManager.println(e);
								// A non-invertible applied transform cannot be taken out of the
								// outline, so the check cannot go on.
								throw new ArithmeticException();
							}
						}
						Rectangle2D r = MiscAWT.getBounds(outline,x,null);
						// Allows a 0.0001 tolerance around the canvas bounds.
						if (!MiscAWT.contains(vc.getBounds(),r,0.0001f)) {
							throw new ConstraintsException("This transformation would make a member lie outside a constrained canvas: " + r);
						}
					} else {
						// Composing mode checks the current outline mapped through the new
						// transform.
						m.getOutline(false,outline);
						Rectangle2D r = MiscAWT.getBounds(outline,newTransform[j],null);
						if (!MiscAWT.contains(vc.getBounds(),r,0.0001f)) {
							throw new ConstraintsException("This transformation would make a member lie outside a constrained canvas: " + r);
						}
					}
				}
			}
			// Apply the transforms
			for (int j = 0 ; j < obj.length ; j++) {
				VisualMember m = (VisualMember)obj[j];
				AffineTransform t = newTransform[j];
				if (replace) {
					// Avoid reacting to changes in the VisualMember, but simply set the transform of the VisualMember.
					VisualMember match = (VisualMember)getID(m.getID());
					if (match == null) match = (VisualMember)originals[j];
					m.assign(match);
					m.setTransform(t);
				} else {
					VisualMember match = (VisualMember)getID(m.getID());
					if (match == null) match = (VisualMember)originals[j];
					m.assign(match);
					m.transform(t);
				}
			}
		} else {
			// In this mode originals is rebuilt on every run from writeObject's results, replacing
			// any member copies.
			originals = new Object[obj.length];
			for (int i = 0 ; i < obj.length ; i++) {
				originals[i] = writeObject(obj[i]);
				if (obj[i] instanceof VisualMember) {
					VisualMember m = (VisualMember)obj[i];
					m.removeTransform();
				}
			}
		}
	}
	
	/**
	 * Linear search of originals for the entry with the given ID; returns null when none matches.
	 */
	private VectorSelectableNode getID(long id) {
		for (int i = 0 ; i < originals.length ; i++) {
			VectorSelectableNode t = (VectorSelectableNode)originals[i];
			if (t.getID() == id) return t;
		}
		for (int i = 0 ; i < originals.length ; i++) {
			VectorSelectableNode t = (VectorSelectableNode)originals[i];
		}
		return null;
	}

	public void undoWork() {
		Object[] obj = getChangedObjects();
		for (int i = 0 ; i < obj.length ; i++) {
			VisualMember m2 = (VisualMember)obj[i];
			// Transform-removal mode restores from the serialized file, then gives the member back
			// the ID it had before assign.
			if (originals[i] instanceof File) {
				long id = m2.getID();
				m2.assign(readObject((File)originals[i]));
				m2.requestID(id);
			} else {
				// Transform mode restores the stored copy whose ID matches the member.
				m2.assign(getID(m2.getID()));
			}
		}
	}

	protected boolean isConsideringTree() {
		return false;
	}

}
