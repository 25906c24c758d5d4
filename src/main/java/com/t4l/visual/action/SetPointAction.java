package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Undoable move of one point of a VisualShape. Inside a canvas that constrains children, the move
 * is shortened so the outline stays on the canvas.
 */
public class SetPointAction extends Action {
	
	public SetPointAction(DocumentEditor docEditor, VisualShape shape, int pointIndex, int pathIndex, Point2D newPoint, Object eventKey) throws LockedException {
		super(docEditor, new Object[] {shape});
		// We only support VisualShapes currently
		this.oldPoint = shape.getPoint(pointIndex, pathIndex, new Point2D.Double());
		// The caller's point is cloned so later changes to it do not alter this action.
		this.newPoint = (Point2D)newPoint.clone();
		this.eventKey = eventKey;
		this.pointIndex = pointIndex;
		this.pathIndex = pathIndex;
	}

	int pointIndex,pathIndex;
	Point2D oldPoint, newPoint;
	Object eventKey;
	
	/**
	 * Merges only when both actions carry equal, non-null event keys and target the same path and
	 * point. The earliest old point is kept so undo returns to where the drag began.
	 */
	public boolean concatenateAfter(Action earlierAction) {
		SetPointAction other = (SetPointAction)earlierAction;
		// Make sure both of them have event keys
		if (this.eventKey != null && other.eventKey != null) {
			// Make sure all event keys match
			if (!other.eventKey.equals(this.eventKey)) return false;
			// Make sure we're talking about the same path
			if (other.pathIndex != this.pathIndex) return false;
			// Make sure we're talking about the same point
			if (other.pointIndex != this.pointIndex) return false;
			// If all of this still holds, we can concatenate
			this.oldPoint = other.oldPoint;
			return true;
		} else return false;
	}


	public void doWork() throws NoninvertibleTransformException {
		VisualShape shape = (VisualShape)getChangedObjects()[0];
		try {
			shape.setPoint(pointIndex, pathIndex, newPoint);
		} catch (RuntimeException e) {
			System.err.println("pointIndex=" + pointIndex + " pathIndex=" + pathIndex);
			throw e;
		}
		VisualCanvas vc = shape.getCanvas();
		if (vc != null && vc.isConstrainingChildren()) {
			r = new Rectangle(0,0,vc.getWidth(),vc.getHeight());
			// The full move pushed the outline past the canvas, so a bisection between the old and
			// new point searches for the farthest position that still fits.
			if (!r.contains(MiscAWT.getBounds(shape.getOutline(true),null,null))) {
				// We have a problem.  Let's shorten our distance and try again.
				// definitely out, so let's back down until we can find a point that fits!
				Point2D p1 = (Point2D)oldPoint.clone(),p2 = (Point2D)newPoint.clone();
				// The search starts halfway, at fraction 0.5, and each step moves by a step that
				// halves: 0.25, then 0.125, and so on.
				float fraction = 0.5f,incrementSize = 0.25f;
				Point2D pZ = new Point2D.Double(),lastT = null;
				pZ.setLocation(	p1.getX()*(1-fraction) + p2.getX()*(fraction),
								p1.getY()*(1-fraction) + p2.getY()*(fraction));
				// Look for our fraction, but only as precisely as we have to.
				while (lastT == null || lastT.distance(pZ) > 0.000000001) {
					// isValid moves the shape to pZ as a side effect. The final setPoint below
					// puts it at the chosen point.
					if (isValid(shape,pZ)) {
						p1.setLocation(pZ);
						// raise value of fraction by the increment size
						fraction += incrementSize;
					} else {
						p2.setLocation(pZ);
						// lower value of fraction by the increment size
						fraction -= incrementSize;
					}
					// cut the increment size in half
					incrementSize /= 2.0f;
					// Save our previous Z data so we can make sure we have the level of precision we need.
					newPoint = pZ;
					// Swap the point objects so the old one can be reused.
					Point2D temp = lastT;
					lastT = pZ;
					pZ = temp;
					if (pZ == null) pZ = new Point2D.Double();
					// Set the interpolated point in between.
					pZ.setLocation(	p1.getX()*(1-fraction) + p2.getX()*(fraction),
									p1.getY()*(1-fraction) + p2.getY()*(fraction));
				}
				shape.setPoint(pointIndex, pathIndex, newPoint);
			}
		}
	}
	
	private GeneralPath path;
	private Rectangle2D r2;
	/**
	 * Canvas bounds set by doWork. isValid reads it, so isValid must only run after doWork has
	 * assigned it.
	 */
	private Rectangle r;
	
	/** This method determines the validity of a point by moving the point there and checking
	 *  whether the shape's outline still lies inside the canvas bounds.  Control points are not
	 *  checked separately.
	 * 
	 * @param shape the shape being edited
	 * @param pZ the candidate point
	 * @return whether the outline fits inside the canvas bounds
	 */
	private boolean isValid(VisualShape shape, Point2D pZ) {
		// The path and rectangle are created once and reused on every bisection step to avoid
		// allocating per test.
		if (path == null) {
			path = new GeneralPath();
			r2 = new Rectangle2D.Double();
		}
		try {
			shape.setPoint(pointIndex, pathIndex, pZ);
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}
		return r.contains(MiscAWT.getBounds(shape.getOutline(true,path),null,r2));
	}

	
	public void undoWork() throws NoninvertibleTransformException {
		VisualShape shape = (VisualShape)getChangedObjects()[0];
		try {
			shape.setPoint(pointIndex, pathIndex, oldPoint);
		} catch (RuntimeException e) {
			System.err.println("pointIndex=" + pointIndex + " pathIndex=" + pathIndex);
			throw e;
		}
	}

}
