package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A text field holding a float between a minimum and a maximum. Typed text is taken when Enter is
 * pressed or the field loses focus; with constraining steps on, values are rounded to the nearest
 * multiple of the step size. Change listeners hear of every change of value.
 */
public class FloatTextField extends JTextField {
	float value, min, max;
	float step = 1;
	boolean constrainingSteps = false;
	NumberFormat format;
	Vector listeners = new Vector();

	public FloatTextField(int columns, float min, float max, float value) {
		super(columns);
		this.min = min;
		this.max = max;
		// At most two decimals, with no trailing zeros: 2.50 shows as "2.5", 3.0 as "3".
		format = new DecimalFormat("0.##");
		setHorizontalAlignment(RIGHT);
		// The starting value is constrained too. No change event can fire, since no listener is
		// added yet.
		this.value = constrain(value);
		setText(format.format(this.value));
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commit();
			}
		});
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commit();
			}
		});
	}

	float constrain(float f) {
		// A step of zero or less turns rounding off.
		if (constrainingSteps && step > 0) {
			// For example, step 0.5 turns 1.3 into 1.5. Clamping comes after rounding, so a bound
			// that is not a multiple of step is kept as is.
			f = Math.round(f / step) * step;
		}
		return Math.max(min, Math.min(max, f));
	}

	/** Takes the typed text as the value; text that is not a number puts the old value back. */
	void commit() {
		try {
			// parse reads only a leading number, so "12abc" gives 12. Empty or non-numeric text
			// throws.
			setFloat(format.parse(getText().trim()).floatValue());
		} catch (ParseException e) {
			setText(format.format(value));
		}
	}

	public float getFloat() {
		// Reading the value also takes any typed text, and that can fire a change event.
		commit();
		return value;
	}

	public void setFloat(float f) {
		f = constrain(f);
		// Listeners hear only real changes. The text is left alone when it already reads the same.
		boolean changed = f != value;
		value = f;
		String t = format.format(f);
		if (!t.equals(getText())) {
			setText(t);
		}
		if (changed) {
			fireStateChanged();
		}
	}

	public void setMinimum(float f) {
		// The current value is not clamped again. The new bound applies from the next setFloat or
		// commit.
		min = f;
	}

	public void setMaximum(float f) {
		max = f;
	}

	public void setStepSize(float f) {
		step = f;
	}

	public float getStepSize() {
		return step;
	}

	public void setConstrainingSteps(boolean b) {
		constrainingSteps = b;
	}

	public void setMaximumFractionDigits(int i) {
		format.setMaximumFractionDigits(i);
		// The text is reformatted at once so it matches the new digit count.
		setText(format.format(value));
	}

	public void setNumberFormat(NumberFormat f) {
		format = f;
		setText(format.format(value));
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	protected void fireStateChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < listeners.size(); a++) {
			((ChangeListener) listeners.get(a)).stateChanged(e);
		}
	}
}
