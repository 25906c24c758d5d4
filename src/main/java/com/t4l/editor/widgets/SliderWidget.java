/*
 * Wraps a JLabel and a slider: the constructor picks a FloatSlider or a plain JSlider, and a relay
 * re-sends each slider change to the listeners with this widget as source. getFloatValue and
 * setFloatValue hide which kind was chosen, and addToPanel lays the pair out in one column.
 */
package com.t4l.editor.widgets;

import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A label over a slider. A FLOAT_SLIDER takes any value in its range; any other type steps
 * through whole numbers. Listeners are ChangeListeners and hear the widget as the source.
 */
public class SliderWidget implements Widgets {
	public static final int FLOAT_SLIDER = 1;

	JLabel jlabel;
	JSlider slider;
	Vector listeners = new Vector();

	public SliderWidget(String label, int min, int max, int value, int type) {
		jlabel = new JLabel(label);
		if (type == FLOAT_SLIDER) {
			FloatSlider f = new FloatSlider(min, max);
			f.setFloatValue(value);
			slider = f;
		} else {
			slider = new JSlider(min, max, value);
		}
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				ChangeEvent e2 = new ChangeEvent(SliderWidget.this);
				for (int a = 0; a < listeners.size(); a++) {
					((ChangeListener) listeners.get(a)).stateChanged(e2);
				}
			}
		});
	}

	public float getFloatValue() {
		if (slider instanceof FloatSlider) {
			return ((FloatSlider) slider).getFloatValue();
		}
		return slider.getValue();
	}

	public void setFloatValue(float f) {
		if (slider instanceof FloatSlider) {
			((FloatSlider) slider).setFloatValue(f);
		} else {
			// A whole-number slider rounds to the nearest value, so 2.5 sets 3 and 2.4 sets 2.
			slider.setValue(Math.round(f));
		}
	}

	public void addToPanel(JPanel panel, GridBagConstraints gbc, int orientation) {
		// Only fill and anchor are restored at the end; gridx and gridy stay on the slider's cell,
		// so the next widget is placed after it.
		GridBagConstraints saved = (GridBagConstraints) gbc.clone();
		if (orientation == SwingConstants.HORIZONTAL) {
			gbc.gridx++;
			gbc.gridy = 0;
		} else {
			gbc.gridx = 0;
			gbc.gridy++;
		}
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		panel.add(jlabel, gbc);
		gbc.gridy++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(slider, gbc);
		gbc.fill = saved.fill;
		gbc.anchor = saved.anchor;
	}

	/**
	 * The relay casts each entry to ChangeListener, so any other object fails there on the first
	 * change.
	 */
	public void addListener(Object listener) {
		listeners.add(listener);
	}
}
