package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Vectorizer;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;

/**
 * The Action when a point is an added to a VisualShape.
 * 
 * @see com.t4l.visual.VisualShape
 * @see com.t4l.action.Action
 */
public class AddPointAction extends Action {

	/**
	 * -1 in both means the insertion position has not been fixed yet.
	 */
	int thePath = -1;
	int thePoint = -1;
	Point2D point;
	Point2D origPoint;

	File originalShape;
	boolean bestFit;

	Object eventKey;

	/**
	 * Construct a AddPointAction action.
	 * 
	 * @param docEditor
	 *            The document editor that initiated this change.
	 * @param vm
	 *            The VisualShape that has been changed by this action.
	 * @param thePoint
	 *            The reference to the point.
	 * @param eventKey
	 *            when concatting... this must match another addPoint object.
	 * @throws LockedException
	 *             This object is locked
	 */
	public AddPointAction(DocumentEditor docEditor, VisualShape vm, Point2D thePoint, boolean bestFit, Object eventKey) throws LockedException {
		super(docEditor, new Object[] { vm });
		this.bestFit = bestFit;
		this.point = thePoint;
		// origPoint is where the point is inserted; point is where it ends up after the canvas
		// constraint is applied.
		this.origPoint = thePoint;
		this.eventKey = eventKey;
	}

	public VisualShape getVisualShape() {
		return ((VisualShape) getChangedObjects()[0]);
	}

	public boolean concatenateAfter(Action a) {
		// The event key is an Object given by the agent of the action. To
		// concatenate this after another action, the keys must be equal; null
		// keys never concatenate.

		AddPointAction apa = (AddPointAction) a;
		// Actions with a null key never merge.
		if (apa.eventKey == null || eventKey == null)
			return (false);
		if (!apa.eventKey.equals(eventKey))
			return (false);

		if (bestFit != apa.bestFit)
			return false;

		// If a position hasn't been determined for thePath/ thePoint then one
		// must have been determined.
		if ((thePath == -1 && thePoint == -1) || (thePath == apa.thePath && thePoint == apa.thePoint)) {

			thePath = apa.thePath;
			thePoint = apa.thePoint;
			origPoint = apa.origPoint;
			originalShape = apa.originalShape;
			return true;
		} else {
			return false;
		}
	}

	public int getPath() {
		return thePath;
	}

	public int getPoint() {
		return thePoint;
	}

	boolean undone = false;

	public void doWork() {
		Object[] changed = getChangedObjects();
		VisualShape vm = (VisualShape) changed[0];
		try {

			forceConcatenation();
			// The first run saves the shape; a redo after undo restores it and clears the position
			// so the point is added again.
			if (originalShape == null) {
				originalShape = writeObject(vm);
			} else if (undone == true) {
				undone = false;
				vm.assign(readObject(originalShape));
				thePath = -1;
				thePoint = -1;
			}

			// determine the position / add the point...
			if (thePath == -1) {
				if (bestFit) {
					// hit[1] is the segment start, so the point goes after it; for example hit {0,
					// 3} inserts at index 4 on path 0.
					int[] hit = vm.getHitInfo(origPoint);
					thePath = hit[0];
					thePoint = hit[1];

					vm.addPoint(thePath, thePoint + 1, (float) origPoint.getX(), (float) origPoint.getY(), true);
					thePoint++;
				} else {
					thePath = 0;
					thePoint = vm.addPoint(0, (float) origPoint.getX(), (float) origPoint.getY());
				}
			}

			// Set the point... its already added to correct position.
			vm.setPoint(thePoint, thePath, point);

		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}

		VisualCanvas vc = vm.getCanvas();

		if (vc != null && vc.isConstrainingChildren()) {

			// The field r is stored here so isValid can test against the same canvas rectangle.
			r = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());
			if (!r.contains(MiscAWT.getBounds(vm.getOutline(true), null, null))) {

				Point2D orig = (Point2D) origPoint.clone();
				Point2D last = (Point2D) point.clone();
				Point2D t = null;
				Point2D tempQuick = null;

				// Starts halfway between origPoint (0) and the requested point (1), then steps by
				// 1/4, 1/8 and so on.
				float displace = 1 / 2.0f;
				float step = 1 / 4.0f;
				Point2D p = new Point2D.Double();
				p.setLocation(orig.getX() * (1 - displace) + last.getX() * displace, orig.getY() * (1 - displace) + last.getY() * displace);

				// Binary search between the original and the requested point
				// for the farthest position that keeps the shape inside the
				// canvas, until successive guesses differ by at most 1e-9.
				while (t == null || t.distance(p) > .000000001) {

					// isValid moves the point in the shape as a side effect, so setPoint runs
					// again after the loop.
					if (isValid(vm, p)) {
						orig.setLocation(p);

						displace += step;
					} else {
						last.setLocation(p);

						displace -= step;
					}

					step = step / 2.0f;
					point = p;
					// Two Point2D objects alternate between t and p so that no new point is
					// allocated each pass.
					tempQuick = t;
					t = p;
					p = tempQuick;
					if (p == null)
						p = new Point2D.Double();
					p.setLocation(orig.getX() * (1 - displace) + last.getX() * displace, orig.getY() * (1 - displace) + last.getY() * displace);

				}

				try {
					vm.setPoint(thePoint, thePath, point);
				} catch (NoninvertibleTransformException e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		}
	}

	private GeneralPath path;
	private Rectangle2D r2;
	private Rectangle r;

	private boolean isValid(VisualShape vm, Point2D p2) {

		// The path and rectangle are created once and reused across calls.
		if (path == null) {
			path = new GeneralPath();
			r2 = new Rectangle2D.Double();
		}

		try {
			vm.setPoint(thePoint, thePath, p2);
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}

		return (r.contains(MiscAWT.getBounds(vm.getOutline(true, path), null, r2)));
	}

	public void undoWork() throws Exception {
		Object[] changed = getChangedObjects();
		VisualShape vm = (VisualShape) changed[0];
		if (vm == null)
			return;

		Vectorizer vectorizer = vm.getVectorizer();

		// Deletes the point only if it still exists; an unfinished shape drops its last vectorized
		// point instead.
		if (vm.isFinished() && thePoint < vm.getPointCount(thePath)) {
			vm.deletePoint(thePoint, thePath);
		} else if (!vm.isFinished() && vectorizer != null) {
			vectorizer.removePoint();
		}

		// Restoring the saved shape is what actually reverts the change; the deletion above runs
		// before it.
		vm.assign(readObject(originalShape));
		undone = true;
	}

}
