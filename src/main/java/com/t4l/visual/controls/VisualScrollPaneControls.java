/*
 * Handles mouse interaction with scroll panes on a canvas. A press the pane's own scrollbar
 * accepts starts a capture; until the next release, drags go only to that pane and a timed
 * runnable repaints it when its position changes. Dragging outside the pane's outline schedules
 * repeated scroll steps toward that side. mouseIsDown, clickedScrollPane and lastPosition are
 * shared by processEvent, mouseEvent, eventWasConsumed and the runnables. Painting and hit-testing
 * are left to other controls, since paint and contains return false.
 */
package com.t4l.visual.controls;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class VisualScrollPaneControls extends VisualComponentControls
{
	public boolean paint(Graphics2D graphics2D, VisualComponent comp, AffineTransform t, AffineTransform abstractTransform)
	{
		return false;
	}
	public VisualScrollPaneControls(VisualCanvasPanel vcp, DocumentEditor docEditor)
	{
		this.vcp = vcp;
		this.docEditor = docEditor;
	}

	public boolean contains(VisualComponent comp, Point2D p)
	{
		return false;
	}
	/**
	 * Each scroll runnable reads clickedScrollPane when it runs, so a run still scheduled after
	 * releaseScrollers has nulled it does nothing; otherwise it scrolls one step and repaints the
	 * pane.
	 */
	private Runnable scrollUp = new Runnable()
	{
		public void run() {
			VisualScrollPane vsp = clickedScrollPane;
			if (vsp != null) {
				vsp.scrollUp();
				vcp.getRepaintable().repaint(vsp);
			}
		}};

	private Runnable scrollDown = new Runnable()
	{
		public void run() {
			VisualScrollPane vsp = clickedScrollPane;
			if (vsp != null) {
				vsp.scrollDown();
				vcp.getRepaintable().repaint(vsp);
			}
		}};
	private Runnable scrollRight = new Runnable()
	{
		public void run() {
			VisualScrollPane vsp = clickedScrollPane;
			if (vsp != null) {
				vsp.scrollRight();
				vcp.getRepaintable().repaint(vsp);
			}
		}};
	private Runnable scrollLeft = new Runnable()
	{
		public void run() {
			VisualScrollPane vsp = clickedScrollPane;
			if (vsp != null) {
				vsp.scrollLeft();
				vcp.getRepaintable().repaint(vsp);
			}
		}};
	/**
	 * States of mouseIsDown: NOT_CONSUMED means no capture, SCROLLBAR_CONSUMING means
	 * clickedScrollPane accepted the last press.
	 */
	private static final int NOT_CONSUMED = 0;
	private static final int CONTROLS_CONSUMING = 1;
	private static final int SCROLLBAR_CONSUMING = 2;
	int mouseIsDown;
	VisualScrollPane clickedScrollPane;
	Point2D lastPosition;
	/**
	 * Ends the capture and stops all five runnables, scrollingRepaint included.
	 */
	private void releaseScrollers() {
		mouseIsDown= NOT_CONSUMED;
		clickedScrollPane = null;
		ActionManager.stopRunnable(scrollUp);
		ActionManager.stopRunnable(scrollDown);
		ActionManager.stopRunnable(scrollLeft);
		ActionManager.stopRunnable(scrollRight);
		ActionManager.stopRunnable(scrollingRepaint);				
	}
	public boolean processEvent(AWTEvent e,
		VisualMember m, Point2D p, 
		AffineTransform screenTransform, AffineTransform abstractTransform)
	{
	
	// A release over no member still ends a capture, so auto-scrolling stops when the button is
	// let go outside every shape.
	if (m == null) {
			if (e instanceof MouseEvent && 
						((MouseEvent)e).getID() == MouseEvent.MOUSE_RELEASED) {
				releaseScrollers();
			}
		return false;
		}
		//if we aren't a scrollpane, return false
	if (m instanceof VisualScrollPane == false) return false;
	if (p!= null) {
		if (((MouseEvent)e).getID() == MouseEvent.MOUSE_PRESSED) {
			// A new press clears any earlier state, so only this press's result in mouseEvent
			// decides whether a capture starts.
			mouseIsDown = NOT_CONSUMED;
		}
		//are we being consumed by the scrollbar?
		if (mouseIsDown == SCROLLBAR_CONSUMING) {
			// While captured, events reach only the captured pane; events over any other pane
			// return false.
			if (m == clickedScrollPane) {//still in the same scrolling pane?
				mouseEvent((MouseEvent)e, 
						clickedScrollPane, p, 
						abstractTransform.getScaleX(), abstractTransform.getScaleY());
				// Climbs to the ancestor directly under the VisualCanvas, then repaints and
				// selects it, keeping the top-level shape that holds the pane selected during a
				// scrollbar drag.
				while (!(m.getParent() instanceof VisualCanvas)) {
					m = (VisualMember) m.getParent();
				}
				vcp.getRepaintable().repaint(m);
				vcp.getSelectionModel().addObjects(new Object[] {m});
				return true;
			} else {
				return false;
			}
		} else return mouseEvent((MouseEvent)e, 
			(VisualScrollPane)m, p, 
			abstractTransform.getScaleX(), abstractTransform.getScaleY());
	}

	return false;			
	}
/**
 * Repaints only when the pane's position differs from the one seen on the previous run; with
 * lastPosition null the first run always repaints.
 */
Runnable scrollingRepaint = new Runnable()
{
	public void run() {
		if (clickedScrollPane != null) {
			Point2D newPosition = clickedScrollPane.getPosition();
			if (lastPosition ==  null ||
				lastPosition.equals(newPosition) == false) {
				vcp.getRepaintable().repaint(clickedScrollPane);
			}
			lastPosition = newPosition;
		}

	}};

	DocumentEditor docEditor;
	VisualCanvasPanel vcp;

	//pass in all event scale factors 
	protected boolean mouseEvent(MouseEvent e, VisualScrollPane v, Point2D p, double sf, double sfy) {
			
			// Drags without a capture are refused before reaching the pane, so dragging across a
			// pane that was not pressed does not scroll it.
			if (e.getID() == MouseEvent.MOUSE_DRAGGED && 
							mouseIsDown != SCROLLBAR_CONSUMING) {
				return false;
			}			
			boolean b = v.mouseEvent(e, p, sf, sfy);
			// A press the pane accepts starts the capture and the repaint runnable; a release, or
			// a press the pane refuses, ends it.
			if (b && e.getID() == MouseEvent.MOUSE_PRESSED) {
				mouseIsDown = SCROLLBAR_CONSUMING;
				this.clickedScrollPane = v;
				ActionManager.scheduleTimedRunnable(scrollingRepaint, 100);
			} else if ((e.getID() == MouseEvent.MOUSE_RELEASED) ||
						(b == false && (e.getID() == MouseEvent.MOUSE_PRESSED))) {
				mouseIsDown = NOT_CONSUMED;
				this.clickedScrollPane = null;
				releaseScrollers();
			}
			return b;
		}

	public void eventWasConsumed(AWTEvent e) {
		//stop the scrolling repaint runnable as soon as the mouse
		//is released, no matter where we are.
		if (e instanceof MouseEvent) {
			MouseEvent m = (MouseEvent) e;
			if ( m.getID() == MouseEvent.MOUSE_RELEASED) {
				// This nulls clickedScrollPane, so the block below is skipped on a release.
				releaseScrollers();
					

			} 
		}
		// Maps the mouse point to canvas, then pane-local coordinates. With the vertical bar
		// visible and an outline spanning y 0 to 100, a local y of -5 schedules scrollUp, 120
		// schedules scrollDown, and 50 stops both; x works the same way.
		if (clickedScrollPane != null && e instanceof MouseEvent) {
			Point2D p = ((MouseEvent)e).getPoint();
			p = vcp.transformToAbstract(p);
			Rectangle2D r = (Rectangle2D) clickedScrollPane.getMemberOutline(false);
			AffineTransform inverse = null;
			// Throws a RuntimeException, after printing the transform, if the pane's transform
			// cannot be inverted.
			try {
				inverse = clickedScrollPane.getTransform().createInverse();
				} catch (NoninvertibleTransformException e2) {
				System.err.println(clickedScrollPane.getTransform());
				throw new RuntimeException();
			}
			Point2D p2 = inverse.transform(p, null);

			if (clickedScrollPane.isVerticalScrollBarVisible()) {
				double y = p2.getY();
				if ( y < r.getY()) {
					ActionManager.stopRunnable(scrollDown);
					ActionManager.scheduleTimedRunnable(scrollUp, 200);
				} else if (y > r.getY()+ r.getHeight()) {
					ActionManager.stopRunnable(scrollUp);
					ActionManager.scheduleTimedRunnable(scrollDown, 200);
				} else {
					ActionManager.stopRunnable(scrollUp);
					ActionManager.stopRunnable(scrollDown);
				}
			} 
			if (clickedScrollPane.isHorizontalScrollBarVisible()) {
				double x = p2.getX();
				if (x < r.getX()) {
					ActionManager.stopRunnable(scrollRight);
					ActionManager.scheduleTimedRunnable(scrollLeft, 200);
				} else if (x > r.getX()+ r.getWidth()) {
					ActionManager.stopRunnable(scrollLeft);
					ActionManager.scheduleTimedRunnable(scrollRight, 200);
				} else {
					ActionManager.stopRunnable(scrollLeft);
					ActionManager.stopRunnable(scrollRight);
				}
			}
		}
	}
}
