package com.t4l.util;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;

import javax.swing.Timer;

/**
 * The color the user paints with. Observers of <code>immediate</code> hear of every change;
 * observers of <code>delayed</code> hear of a change only once it settles: at once when it was not
 * made by dragging the mouse, otherwise when the mouse has rested for DELAY milliseconds.
 */
public class ColorObservable extends Observable {

	public static final ColorObservable immediate = new ColorObservable();
	public static final ColorObservable delayed = new ColorObservable();

	/** How long a mouse-made color must stay before delayed observers hear of it. */
	public static int DELAY = 400;

	Paint color = Color.black;
	Object eventKey;

	private Timer timer;

	public Paint getColor() {
		return color;
	}

	public void setColor(Paint p) {
		setColor(p, false);
	}

	/**
	 * Sets the color and tells the observers, unless it is the color already set. fromMouseEvent
	 * tells that the change comes from a drag that may go on.
	 */
	public void setColor(Paint p, boolean fromMouseEvent) {
		// Null is ignored. An equal color is neither stored nor announced, which also stops
		// repeated forwarding to delayed.
		if (p == null || p.equals(color))
			return;
		color = p;
		setChanged();
		notifyObservers(p);
		// Only immediate passes changes on to delayed.
		if (this == immediate) {
			if (fromMouseEvent)
				scheduleDelayed();
			else {
				// A pending mouse-made update is cancelled, since this color reaches delayed at
				// once.
				if (timer != null)
					timer.stop();
				delayed.setColor(p, false);
			}
		}
	}

	private synchronized void scheduleDelayed() {
		if (timer == null) {
			// DELAY is read only when the timer is first made. Later changes to it do not apply.
			timer = new Timer(DELAY, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					delayed.setColor(immediate.getColor(), false);
				}
			});
			timer.setRepeats(false);
		}
		// Each drag step pushes the one-shot deadline back by DELAY.
		timer.restart();
	}

	/** What the last change came from, such as the time of the mouse press; may be null. */
	public Object getEventKey() {
		return eventKey;
	}

	public void setEventKey(Object key) {
		eventKey = key;
	}
}
