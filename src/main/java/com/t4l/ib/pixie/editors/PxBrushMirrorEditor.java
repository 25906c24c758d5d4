/*
 * Offers a small panel for brush mirroring: a Mirror checkbox and a combo box of mirror counts,
 * both kept in the roaming preferences under the Brush keys. The panel listeners write a
 * preference whenever the user changes a control, and updateSettings reads the preferences back
 * into the controls. The editor shows only while the canvas panel is in brush mode and the leading
 * selection is a VisualImage. updatePanel refreshes the controls only when a canvas panel exists.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Brush;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class PxBrushMirrorEditor extends Editor {

	ApplicationFrame appFrame;

	SimplePanel simplePanel = new SimplePanel(this);

	static class SimplePanel extends JPanel {

		JCheckBox mirrorButton;

		JComboBox comboBox;

		/**
		 * Set while updateSettings pushes preference values into the controls, so the listeners
		 * ignore the events that setSelected and setSelectedIndex fire and don't write the same
		 * values straight back.
		 */
		boolean adjustingControls;

		ActionListener actionListener;

		ItemListener itemListener;
		
		final PxBrushMirrorEditor editor;

		public SimplePanel(final PxBrushMirrorEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			
			adjustingControls = false;
			actionListener = new ActionListener(){
				public void actionPerformed(ActionEvent e){
					if(adjustingControls) return;
					Object obj = comboBox.getSelectedItem();
					// The items are the strings 2 through 32, so parseInt gives the mirror count
					// directly, e.g. selecting "16" stores 16.
					int count = Integer.parseInt(obj.toString());
					PreferenceManager.roaming.setInt(Brush.brush_mirror_count, count);
				}
			};
			itemListener = new ItemListener(){
				public void itemStateChanged(ItemEvent e){
					if(adjustingControls) return;
					PreferenceManager.roaming.setBoolean(Brush.brush_mirror, mirrorButton.isSelected());
					// The count only matters while mirroring is on, so the combo box is enabled
					// exactly when the checkbox is ticked.
					comboBox.setEnabled(mirrorButton.isSelected());
				}
			};
			// Item order matters: updateSettings maps each count to its index in this list, from 2
			// at index 0 to 32 at index 5.
			comboBox = new JComboBox();
			comboBox.addItem("2");
			comboBox.addItem("4");
			comboBox.addItem("6");
			comboBox.addItem("8");
			comboBox.addItem("16");
			comboBox.addItem("32");
			
			
			GridBagConstraints c = new GridBagConstraints();

			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;
			c.anchor = GridBagConstraints.WEST;
			c.insets = normalInsets;
			mirrorButton = new JCheckBox("Mirror");

			add(mirrorButton, c);
			c.gridx ++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 1;
			
			add(comboBox,c);

			// Listeners are attached after both controls exist, because each listener reads the
			// other control.
			mirrorButton.addItemListener(itemListener);
			comboBox.addActionListener(actionListener);
		}

		public void updateSettings() {
			adjustingControls = true;

			boolean mirror = PreferenceManager.roaming.getBoolean(Brush.brush_mirror, false);
			this.mirrorButton.setSelected(mirror);
			comboBox.setEnabled(mirror);
			// The default of 4 selects index 1. A stored count that isn't in the list matches none
			// of the checks below, so the combo box keeps whatever selection it already had.
			int count = PreferenceManager.roaming.getInt(Brush.brush_mirror_count, 4);
			if(count == 2) comboBox.setSelectedIndex(0);
			if(count == 4) comboBox.setSelectedIndex(1);
			if(count == 6) comboBox.setSelectedIndex(2);
			if(count == 8) comboBox.setSelectedIndex(3);
			if(count == 16) comboBox.setSelectedIndex(4);
			if(count == 32) comboBox.setSelectedIndex(5);

			adjustingControls = false;
		}
	}

	public PxBrushMirrorEditor(ApplicationFrame appFrame) {
		super(appFrame.getSelectionModel());
		this.appFrame = appFrame;
	}

	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(Object obj) {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		int mode = vcp.getMode();
		if (mode == ImageBlenderPreview.BRUSH_MODE) {

			return obj instanceof VisualImage;
		}
		return false;
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	/**
	 * Does nothing without a canvas panel; otherwise it resyncs the controls from the preferences.
	 */
	public void updatePanel() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if (vcp == null)
			return;

		simplePanel.updateSettings();

	}
}
