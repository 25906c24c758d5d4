package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.util.Vector;

/**
 * Undoable alignment: each object moves by its own offset, so one undo puts them all back.
 * Locked objects stay where they are; the offsets are kept matched to the objects that move.
 * Each alignment is its own step, so the event key is not kept.
 */
public class AlignmentAction extends Action {

	double[] dx, dy;

	public AlignmentAction(DocumentEditor docEditor, Object[] obj, double[] dx, double[] dy, Object eventKey) throws LockedException {
		// Only unlocked VisualMembers become changed objects; anything else in obj is left out and
		// does not move.
		super(docEditor, isolateMovable(obj, obj));
		// The offsets pass the same test as obj, so offset i belongs to changed object i. dx and
		// dy must be at least as long as obj.
		Object[] keptDX = isolateMovable(obj, box(dx));
		Object[] keptDY = isolateMovable(obj, box(dy));
		this.dx = new double[keptDX.length];
		this.dy = new double[keptDX.length];
		for (int i = 0; i < keptDX.length; i++) {
			this.dx[i] = ((Double)keptDX[i]).doubleValue();
			this.dy[i] = ((Double)keptDY[i]).doubleValue();
		}
	}

	private static Object[] box(double[] d) {
		Object[] t = new Object[d.length];
		for (int i = 0; i < d.length; i++)
			t[i] = new Double(d[i]);
		return t;
	}

	/** The elements of values whose objects are unlocked VisualMembers, in order. */
	private static Object[] isolateMovable(Object[] obj, Object[] values) {
		Vector v = new Vector();
		for (int i = 0; i < obj.length; i++) {
			if (!(obj[i] instanceof VisualMember)) continue;
			if (((VisualComponent)obj[i]).isLocked()) continue;
			v.add(values[i]);
		}
		return v.toArray();
	}

	protected boolean isConsideringTree() {
		return false;
	}

	/**
	 * Object i moves by sign times (dx[i], dy[i]); for example, dx 5 with sign -1 moves it 5 back.
	 */
	private void move(double sign) {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			((VisualMember)obj[i]).translate(sign * dx[i], sign * dy[i]);
	}

	protected void doWork() {
		move(1);
	}

	protected void undoWork() {
		move(-1);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
