/*
 * Provides the settings panel for the liquify tool: one slider, from 10 to 200, that writes each
 * change to the Liquify.liquify_size roaming preference. updateSettings copies the stored size
 * back into the slider, defaulting to 50, whenever getPanel or updatePanel is called. The editor
 * applies only while the canvas panel is in GOO_MODE and the leading selection is a VisualImage.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Liquify;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An IBLiquifyEditor modifies attributes of the Liquify tools. 
 * 
 */
public class IBLiquifyEditor extends Editor {
	// titles
	String SIZE = "Size:";
	
	/**
	 * Built during field initialization, before the constructor body. Its constructor assigns the
	 * size slider on this editor.
	 */
	SimplePanel simplePanel = new SimplePanel(this);
	FloatSlider size;
	
	private boolean adjustingControls = false;
	ApplicationFrame appFrame;
	
	public IBLiquifyEditor(ApplicationFrame appFrame) {
		super(appFrame.getSelectionModel());
		this.appFrame = appFrame;
	} 
	  
	static class SimplePanel extends JPanel {
		final IBLiquifyEditor owner;
		
		public SimplePanel(final IBLiquifyEditor editor) {
			super(new GridBagLayout());
			owner = editor;
			
			// size of the liquify tool
			owner.size = new FloatSlider(10f, 200f);
			owner.size.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent event) {
					// editor and owner are the same instance, so reading editor.size here matches
					// owner.size.
					float v = editor.size.getFloatValue();
					PreferenceManager.roaming.setFloat(Liquify.liquify_size, v);
				}
			});
			setOpaque(false);
		
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weighty = 0;
			c.gridwidth = 1;
			c.insets = IBLiquifyEditor.normalInsets;
			c.anchor = GridBagConstraints.WEST;
			
			c.gridx = 0;
			c.weightx = 0;
			// An empty placeholder panel fills row 0, which puts the label and slider on row 1.
			add(new JPanel(), c);
			
			c.gridy++;
			add(new JLabel(owner.SIZE), c);	
				
			// Only the slider gets weightx 1 and HORIZONTAL fill, so it absorbs the extra width
			// while the label keeps its preferred size.
			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			add(owner.size, c);
		}
	}
 
	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);	 
	}
	
	
	public boolean acceptsObject(Object obj) {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		int mode = vcp.getMode();
		if (mode == ImageBlenderPreview.GOO_MODE) {
			return (obj instanceof VisualImage);
		} else {
			return false;
		}
	}
	
	/**
	 * An exception from reading or applying the preference is swallowed, leaving the slider
	 * unchanged.
	 */
	private void updateSettings() {
		try {
			float f = PreferenceManager.roaming.getFloat(Liquify.liquify_size, 50);
			size.setFloatValue(f);
		} catch (Exception e) {
		}
	}
	
	public JPanel getPanel() {
		updateSettings();
		return simplePanel;
	}
	
	public void updatePanel() {
		updateSettings();
	}

}
