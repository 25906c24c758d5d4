/*
 * Wraps a FloatTextField with up and down arrow buttons that add or subtract the field's step
 * size. Both arrows go through getFloat and setFloat, so typed text is committed first and the
 * result is clamped to the field's range. Value setters and format setters pass straight through
 * to the field, and its change events are re-sent to this panel's listeners.
 */
package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A number field with up and down arrows that step the value. Change events name this panel as
 * their source.
 */
public class FloatPanel extends JPanel {
	/**
	 * Holds the value; every value method delegates to it.
	 */
	FloatTextField field;
	JButton up, down;
	Vector listeners = new Vector();

	/**
	 * Starts at the minimum with a step of 1.
	 */
	public FloatPanel(int columns, float min, float max) {
		this(columns, min, max, min, 1);
	}

	public FloatPanel(int columns, float min, float max, float value, float step) {
		super(new BorderLayout());
		field = new FloatTextField(columns, min, max, value);
		field.setStepSize(step);
		up = new BasicArrowButton(SwingConstants.NORTH);
		down = new BasicArrowButton(SwingConstants.SOUTH);
		up.setMargin(new Insets(0, 0, 0, 0));
		down.setMargin(new Insets(0, 0, 0, 0));
		JPanel arrows = new JPanel(new GridLayout(2, 1));
		// 16 pixels wide and as tall as the field, so the two arrows split the field's height.
		arrows.setPreferredSize(new Dimension(16, field.getPreferredSize().height));
		arrows.add(up);
		arrows.add(down);
		add(field, BorderLayout.CENTER);
		add(arrows, BorderLayout.EAST);
		up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clamped by the field: with value 9.5, step 1 and maximum 10, up gives 10, not
				// 10.5.
				field.setFloat(field.getFloat() + field.getStepSize());
			}
		});
		down.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				field.setFloat(field.getFloat() - field.getStepSize());
			}
		});
		field.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// A new event with the panel as source, so listeners never see the inner field.
				ChangeEvent e2 = new ChangeEvent(FloatPanel.this);
				for (int a = 0; a < listeners.size(); a++) {
					((ChangeListener) listeners.get(a)).stateChanged(e2);
				}
			}
		});
	}

	/** The text field, for focus listeners and formatting. */
	public JComponent getComponent() {
		return field;
	}

	public float getFloat() {
		return field.getFloat();
	}

	public void setFloat(float f) {
		field.setFloat(f);
	}

	public void setMinimum(float f) {
		field.setMinimum(f);
	}

	public void setMaximum(float f) {
		field.setMaximum(f);
	}

	public void setStepSize(float f) {
		field.setStepSize(f);
	}

	/** With decimals off, whole numbers are shown; otherwise up to digits decimals. */
	public void setShowDecimals(boolean b, int digits) {
		// When b is false, digits is ignored and no decimals are shown.
		field.setMaximumFractionDigits(b ? digits : 0);
	}

	public void setNumberFormat(NumberFormat f) {
		field.setNumberFormat(f);
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	/**
	 * Passed on so the field and both arrows are disabled along with the panel.
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		field.setEnabled(b);
		up.setEnabled(b);
		down.setEnabled(b);
	}

	public void setToolTipText(String s) {
		super.setToolTipText(s);
		// Also set on the field, which covers most of the panel.
		field.setToolTipText(s);
	}
}
