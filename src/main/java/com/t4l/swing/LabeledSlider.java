package com.t4l.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A float slider with a label under it showing the value between a prefix and a suffix. A
 * continuous slider takes any value in its range and shows one decimal; otherwise values snap to
 * whole numbers. Change events name this LabeledSlider as their source.
 */
public class LabeledSlider extends JPanel {
	FloatSlider slider;
	JLabel label = new JLabel();
	String prefix = "";
	String suffix = "";
	boolean continuous;
	Vector listeners = new Vector();
	/**
	 * A counter rather than a flag, so nested setFloatValueSafely calls stay quiet until the
	 * outermost one ends.
	 */
	int adjusting = 0;

	public LabeledSlider(float min, float max) {
		this(min, max, true);
	}

	public LabeledSlider(float min, float max, boolean continuous) {
		super(new GridBagLayout());
		this.continuous = continuous;
		// The slider spreads min..max over 1000 int steps.
		slider = new FloatSlider(min, max);
		slider.setOpaque(false);
		label.setHorizontalAlignment(JLabel.CENTER);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(slider, c);
		c.gridy++;
		add(label, c);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateLabel();
				// The label always follows the slider. Listeners hear only changes made outside
				// setFloatValueSafely.
				if (adjusting == 0) {
					fireStateChanged();
				}
			}
		});
		updateLabel();
	}

	public JSlider getSlider() {
		return slider;
	}

	public JLabel getLabel() {
		return label;
	}

	public void setPrefix(String s) {
		prefix = s == null ? "" : s;
		updateLabel();
	}

	public void setSuffix(String s) {
		suffix = s == null ? "" : s;
		updateLabel();
	}

	public float getFloatValue() {
		float f = slider.getFloatValue();
		if (!continuous) {
			// Non-continuous values round to whole numbers: 2.6 gives 3.
			f = Math.round(f);
		}
		return f;
	}

	public void setFloatValue(float f) {
		slider.setFloatValue(f);
		updateLabel();
	}

	/** Moves the slider without telling the change listeners. */
	public void setFloatValueSafely(float f) {
		adjusting++;
		try {
			setFloatValue(f);
		} finally {
			adjusting--;
		}
	}

	/**
	 * i is a value in the float range, not a raw slider step.
	 */
	public void setValue(int i) {
		setFloatValue(i);
	}

	void updateLabel() {
		float f = getFloatValue();
		String v;
		if (continuous) {
			// One decimal: 3.14159 shows as "3.1".
			v = String.valueOf(Math.round(f * 10) / 10f);
		} else {
			// f is already whole here, so the cast drops only the ".0".
			v = String.valueOf((int) f);
		}
		label.setText(prefix + v + suffix);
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

	public void setToolTipText(String s) {
		super.setToolTipText(s);
		slider.setToolTipText(s);
		label.setToolTipText(s);
	}

	public void setRequestFocusEnabled(boolean b) {
		super.setRequestFocusEnabled(b);
		slider.setRequestFocusEnabled(b);
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		slider.setEnabled(b);
		label.setEnabled(b);
	}

	/** Key listeners go to the slider, which is the part that takes focus. */
	public synchronized void addKeyListener(KeyListener l) {
		slider.addKeyListener(l);
	}
}
