package com.t4l.swing;

import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider whose thumb jumps straight to a click on the track, instead of moving a block at a
 * time towards it; the press then goes on as a drag of the thumb.
 */
public class BetterSlider extends JSlider {

	public BetterSlider() {
		super();
	}

	public BetterSlider(int min, int max) {
		super(min, max);
	}

	public BetterSlider(int orientation, int min, int max, int value) {
		super(orientation, min, max, value);
	}

	protected void processMouseEvent(MouseEvent e) {
		// Only BasicSliderUI offers valueForXPosition and valueForYPosition to turn a pixel into a
		// value; any other UI keeps its own click handling.
		if (e.getID() == MouseEvent.MOUSE_PRESSED && isEnabled() && getUI() instanceof BasicSliderUI
				&& javax.swing.SwingUtilities.isLeftMouseButton(e)) {
			BasicSliderUI ui = (BasicSliderUI) getUI();
			int v;
			if (getOrientation() == HORIZONTAL) {
				v = ui.valueForXPosition(e.getX());
			} else {
				v = ui.valueForYPosition(e.getY());
			}
			setValue(v);
		}
		// The press is still passed on, so the UI finds the thumb under the pointer and starts a
		// drag.
		super.processMouseEvent(e);
	}
}
