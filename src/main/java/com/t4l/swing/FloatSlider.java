package com.t4l.swing;

import java.awt.event.MouseEvent;

/**
 * A slider over a range of floats. The float range is spread over the slider's int steps; made
 * with int bounds, the int value and the float value are the same. A double click puts the slider
 * back to the value it started with, and getReason() then tells the change listeners so.
 */
public class FloatSlider extends BetterSlider {
	/** getReason() during an ordinary change. */
	public static final int STATE_CHANGED_REASON = 0;
	/** getReason() while the slider is being put back to its starting value. */
	public static final int STATE_CHANGED_RESET = 1;

	/**
	 * Float ranges are mapped onto int values 0..1000, so one step is (max - min) / 1000.
	 */
	static final int STEPS = 1000;

	float min, max;
	int initialValue;
	int reason = STATE_CHANGED_REASON;

	public FloatSlider(float min, float max) {
		super(0, STEPS);
		this.min = min;
		this.max = max;
		// The slider starts at int 0, which is the float min. Double click returns here.
		setValue(0);
		initialValue = 0;
	}

	public FloatSlider(int orientation, int min, int max, int value) {
		super(orientation, min, max, value);
		this.min = min;
		this.max = max;
		initialValue = value;
	}

	public float getFloatValue() {
		int range = getMaximum() - getMinimum();
		if (range == 0) {
			return min;
		}
		// For example, min 0, max 2 and int value 250 over 0..1000 give 0 + 2 * 250 / 1000 = 0.5.
		return min + (max - min) * (getValue() - getMinimum()) / range;
	}

	public void setFloatValue(float f) {
		// An empty float range would divide by zero, so the slider goes to its minimum.
		if (max == min) {
			setValue(getMinimum());
			return;
		}
		float fraction = (f - min) / (max - min);
		// Rounded to the nearest int step. For example, 0.5 in 0..2 gives 500.
		setValue(getMinimum() + Math.round(fraction * (getMaximum() - getMinimum())));
	}

	public int getReason() {
		return reason;
	}

	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2 && isEnabled()) {
			// Set before the change is fired so listeners can read it. The finally restores it
			// even if a listener throws.
			reason = STATE_CHANGED_RESET;
			try {
				// setValue fires nothing when the value is unchanged, so the event is fired here
				// to let listeners still hear the reset.
				if (getValue() == initialValue) {
					fireStateChanged();
				} else {
					setValue(initialValue);
				}
			} finally {
				reason = STATE_CHANGED_REASON;
			}
		}
		// The event still reaches the normal handling, so the slider and mouse listeners see the
		// click too.
		super.processMouseEvent(e);
	}
}
