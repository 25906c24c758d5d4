/*
 * Makes FloatPanel step by whole numbers: values round to multiples of the step and show no
 * decimals.
 */
package com.t4l.swing;

/**
 * A FloatPanel for whole numbers.
 */
public class IntegerPanel extends FloatPanel {

	public IntegerPanel(int min, int max, int value, int step) {
		super(5, min, max, value, step);
		field.setConstrainingSteps(true);
		setShowDecimals(false, 0);
	}

	public int getInt() {
		return Math.round(getFloat());
	}

	public void setInt(int i) {
		setFloat(i);
	}
}
