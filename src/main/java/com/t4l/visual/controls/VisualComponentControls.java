/*
 * Base for per-component editors that the canvas consults for hit testing, painting, event
 * handling and editing commands. Subclasses must supply the four abstract methods; every other
 * method is a default that declines: boolean commands return false, bounds and cursor return null,
 * and adjacent control bounds come back unchanged.
 */
package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.awt.Transform;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public abstract class VisualComponentControls {

	public Rectangle getBounds(VisualComponent c) {
		return null;
	}

	public boolean drop(Object[] obj, VisualMember[] m, Point2D p)
			throws LockedException {
		return false;
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		return null;
	}
	
	public Rectangle2D getAdjacentControlBounds(Rectangle2D originalBounds, com.t4l.visual.VisualComponent vc, com.t4l.awt.Transform t) {
	    return originalBounds;
	}
	
	public abstract boolean contains(VisualComponent c, Point2D p);
	/**
	 * Subclasses here return true once they have acted on the event, false to let it pass.
	 */
	public abstract boolean processEvent(AWTEvent e, VisualMember m, Point2D p,
			AffineTransform screenTransform, AffineTransform abstractTransform);
	public abstract boolean paint(Graphics2D g, VisualComponent c,
			AffineTransform screenTransform, AffineTransform abstractTransform);
	public abstract void eventWasConsumed(AWTEvent e);

	
	public boolean copySelection() {
		return false;
	}

	public boolean cutSelection() {
		return false;
	}

	public boolean translate(double dx, double dy, Object eventKey) {
		return false;	}
	
	
	public boolean pasteFromClipboard() {
		return false;
	}
	
	public boolean selectAll() {
		return false;
	}

	public boolean deleteSelection() {
		return false;
	}

	public boolean unselect() {
		return false;
	}
	
	public boolean duplicateSelection() {
		return false;
	}

}
