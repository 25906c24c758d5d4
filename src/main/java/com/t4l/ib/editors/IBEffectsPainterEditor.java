/*
 * Provides the settings panel for the effects paint tool. A scrolling list picks the effect type
 * and two sliders set size and softness, with each change written at once to roaming preferences.
 * The panel is built during field initialization, from parallel arrays of effect types, icons and
 * names that share list positions. Fetching the panel reloads the controls from preferences. The
 * editor is offered only in effects mode, with an image as the leading selection.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.widgets.ScrollingListWidget;
import com.t4l.editor.widgets.SliderWidget;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Effects;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IBEffectsPainterEditor
	extends Editor
{
	String BRUSH = "Effect";
	String BRUSHSIZE = "Size";
	String BRUSHSOFTNESS = "Softness";

	/**
	 * intArray, effectTypes, effectImages and effectNames are parallel arrays indexed by list
	 * position, and intArray just holds the positions 0 to n-1. None of them has an initializer,
	 * so what initLists stores during panel creation is kept.
	 */
	Integer[] intArray;

	int[] effectTypes;
	ImageIcon[] effectImages;
	String[] effectNames;

	/**
	 * These have no initializer, so the values createPanel stores in them while panel is being
	 * initialized are kept.
	 */
	ScrollingListWidget effectList;
	SliderWidget size;
	SliderWidget softness;

	/**
	 * Runs before the constructor body, so appFrame is still null here and createPanel cannot rely
	 * on it. The label strings above are already set because they are declared earlier.
	 */
	JPanel panel = createPanel();
	private boolean adjustingControls = false;
	int mode;
	ApplicationFrame appFrame;

	public IBEffectsPainterEditor(ApplicationFrame appFrame) {
		super(appFrame.getSelectionModel());
		this.appFrame=appFrame;
	}

	public JPanel createPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		if (intArray == null || effectImages == null || effectNames == null) {
			initLists();
		}

		JLabel[] labels = new JLabel[effectImages.length];
		for (int i = 0; i < effectImages.length; i++) {
			JLabel l = new JLabel();
			l.setIcon(effectImages[i]);
			l.setText(effectNames[i]);
			l.setToolTipText(effectNames[i]);
			labels[i] = l;
		}
		effectList = new ScrollingListWidget(BRUSH, labels);
		effectList.addListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					JList list = (JList)e.getSource();
					// The selected row is mapped back to its effect type id before it is stored,
					// and intermediate adjusting events are ignored.
					int b = effectTypes[list.getSelectedIndex()];
					PreferenceManager.roaming.setInt(Effects.effects_type, b);
				}
			}
		});

		size = new SliderWidget(BRUSHSIZE, 1, 200, 100, SliderWidget.FLOAT_SLIDER);
		size.addListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				float v = size.getFloatValue();
				PreferenceManager.roaming.setFloat(Effects.effects_size, v);
			}
		});

		// The softness slider runs from 0 to 100 and is stored as a fraction, so 50 is saved as
		// 0.5.
		softness = new SliderWidget(BRUSHSOFTNESS, 0, 100, 50, SliderWidget.FLOAT_SLIDER);
		softness.addListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				float v = softness.getFloatValue() / 100.0f;
				PreferenceManager.roaming.setFloat(Effects.effects_softness, v);
			}
		});

		new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls)
					return;
			}
		};

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		// All three widgets are passed the same constraints, whose bottom inset is 12.
		c.insets = new Insets(0, 0, 12, 0);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		effectList.addToPanel(panel, c, 1);
		size.addToPanel(panel, c, 1);
		softness.addToPanel(panel, c, 1);
		return panel;
	}

	private void initLists() {
		effectTypes = Effects.getAllTypes();
		intArray = new Integer[effectTypes.length];
		effectImages = new ImageIcon[effectTypes.length];
		effectNames = new String[effectTypes.length];
		for (int i = 0; i < effectTypes.length; i++) {
			intArray[i] = new Integer(i);
			effectImages[i] = Effects.getIcon(effectTypes[i]);
			effectImages[i].setDescription(Effects.getName(effectTypes[i]));
			effectNames[i] = Effects.getName(effectTypes[i]);
		}
	}

	static class ComboBoxRenderer
		extends JLabel
		implements ListCellRenderer
	{
		private Font uhOhFont;
		final IBEffectsPainterEditor owner;
		public ComboBoxRenderer(final IBEffectsPainterEditor owner) {
			this.owner=owner;
			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
		}

		public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The list value is a position index into the owner's arrays, not an effect type id.
			int selectedIndex = ((Integer)value).intValue();
			if (isSelected) {
				setBackground(ImageBlender.MID_BLUE);
				setForeground(list.getSelectionForeground());
			}
			else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			ImageIcon icon = owner.effectImages[selectedIndex];
			String pet = owner.effectNames[selectedIndex];
			setIcon(icon);
			setText(pet);
			setFont(list.getFont());
			return this;
		}
	}

	public boolean acceptsObject(Object obj) {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp ==null) {
			return false;
		}

		int mode=vcp.getMode();
		if (mode==ImageBlenderPreview.EFFECTS_MODE) {
			return obj instanceof VisualImage;
		}
		else {
			return false;
		}
	}

	public boolean shouldShow()
	{
		Object obj=getLeadingSelection();
		return acceptsObject(obj);
	}

	private void updateSettings() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp ==null) {
			return;
		}
		
		mode = vcp.getMode();

		try {
			// With no stored type the first effect is assumed. Every row whose type matches
			// triggers setSelectionInterval, and with no match the list is left untouched.
			int br=PreferenceManager.roaming.getInt(Effects.effects_type,effectTypes[0]);
			for (int i = 0; i < effectImages.length; i++) {
				if (br == effectTypes[i]) {
					effectList.setSelectionInterval(i, i);
				}
			}
		}
		catch (Exception e) { /* who cares */ }
		// Each read has its own try, so one failure does not stop the others.
		try {
			float f=PreferenceManager.roaming.getFloat(Effects.effects_size,100.0f);
			size.setFloatValue(f);
		}
		catch (Exception e) { /* who cares */ }
		try {
			// stored as a fraction, shown on the slider as a percentage
			float f2=PreferenceManager.roaming.getFloat(Effects.effects_softness,0.8f);
			softness.setFloatValue(f2*100.0f);
		}
		catch (Exception e) { /* who cares */ }
	}

	public JPanel getPanel() {
		updateSettings();
		return panel;
	}

	public void updatePanel() {
		// Only toggles the flag under a lock on panel; unlike getPanel, it reloads no preferences.
		synchronized (panel) {
			adjustingControls = true;
			adjustingControls = false;
		}
	}

}
