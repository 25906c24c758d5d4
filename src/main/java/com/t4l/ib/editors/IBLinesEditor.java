/*
 * Provides the settings panel for the line tool: the line end (no arrow, one arrow or two arrows)
 * and the stroke width, both kept in the roaming preferences under the Lines keys. The three
 * toggle buttons write a pair of arrow booleans, and the slider writes the width on each change.
 * updateSettings reads those preferences back into the controls each time getPanel or updatePanel
 * is called, so the panel reflects values changed elsewhere. The editor applies only while the
 * canvas panel is in line mode and the leading selection is a VisualImage.
 */
package com.t4l.ib.editors;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Lines;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An IBLinesEditor modifies properties of the Line attributes 
 * for Lines tools. 
 * 
 */
public class IBLinesEditor extends Editor {
	// titles
	String SHAPE = "End:";
	String STROKEWIDTH = "Width:";
	
	// buttons in the top group
	JToggleButton lineButton;
	JToggleButton singleArrowButton;
	JToggleButton doubleArrowButton;
	/**
	 * Built during field initialization, before the constructor body runs. Its constructor assigns
	 * the three buttons and thicknessSlider on this editor, so those fields are set once
	 * construction finishes. appFrame is still null at that point, and the panel does not use it.
	 */
	SimplePanel simplePanel = new SimplePanel(this);
	FloatSlider thicknessSlider;
	boolean adjustingControls = false;
	
	ApplicationFrame appFrame;
	
	public IBLinesEditor(ApplicationFrame appFrame) {
		super(appFrame.getSelectionModel());
		this.appFrame = appFrame;
	} 
	  
	/**
	 * Shared cache of the ImageBlender class, filled by the first SimplePanel built. getResource
	 * resolves the relative "resources/..." names against that class's package, so the icons load
	 * from beside ImageBlender.
	 */
	static Class imageBlenderClass;
	
	static class SimplePanel extends JPanel {
		final IBLinesEditor owner;
		
		public SimplePanel(final IBLinesEditor editor) {
			super(new GridBagLayout());
			this.owner = editor;
			
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// Each button maps to one pair of preferences. Plain line sets both false,
					// single arrow sets only beginarrow, and double arrow sets both true. A source
					// matching none of them writes nothing.
					if (ae.getSource().equals(owner.lineButton)) {
						PreferenceManager.roaming.setBoolean(Lines.beginarrow, false);
						PreferenceManager.roaming.setBoolean(Lines.endarrow, false);
					}					
					else if (ae.getSource().equals(owner.singleArrowButton)) {
						PreferenceManager.roaming.setBoolean(Lines.beginarrow, true);
						PreferenceManager.roaming.setBoolean(Lines.endarrow, false);				
					}					
					else if (ae.getSource().equals(owner.doubleArrowButton)) {
						PreferenceManager.roaming.setBoolean(Lines.beginarrow, true);
						PreferenceManager.roaming.setBoolean(Lines.endarrow, true);				
					}
			
					if (owner.adjustingControls)  
						return;
				}					
			};
				
			Class blenderClass = imageBlenderClass;
			if (blenderClass == null) {
				try {
					blenderClass = Class.forName("com.t4l.ib.ImageBlender");
				} catch (ClassNotFoundException cnfe) {
					// A missing ImageBlender class is rethrown as a NoClassDefFoundError, so
					// building the panel fails instead of continuing with null icons.
					throw new NoClassDefFoundError(cnfe.getMessage());
				}
				imageBlenderClass = blenderClass;
			}
			
			ImageIcon lineButtonIcon = ImageUtilities.getIcon(
					blenderClass.getResource( "resources/line_noarrows.png" ));
			
			blenderClass = imageBlenderClass;
			if (blenderClass == null) {
				try {
					blenderClass = Class.forName("com.t4l.ib.ImageBlender");
				} catch (ClassNotFoundException cnfe) {
					throw new NoClassDefFoundError(cnfe.getMessage());
				}
				imageBlenderClass = blenderClass;
			}
			
			ImageIcon singleArrowButtonIcon = ImageUtilities.getIcon(
					blenderClass.getResource( "resources/line_endarrow.png" ));
		
			blenderClass = imageBlenderClass;
			if (blenderClass == null) {
				try {
					blenderClass = Class.forName("com.t4l.ib.ImageBlender");
				} catch (ClassNotFoundException cnfe) {
					throw new NoClassDefFoundError(cnfe.getMessage());
				}
				imageBlenderClass = blenderClass;
			}
			
			ImageIcon doubleArrowButtonIcon = ImageUtilities.getIcon(
					blenderClass.getResource( "resources/line_botharrows.png" ));
		
			owner.lineButton = new JToggleButton(lineButtonIcon);
			owner.singleArrowButton = new JToggleButton(singleArrowButtonIcon);
			owner.doubleArrowButton = new JToggleButton(doubleArrowButtonIcon);
					
			owner.lineButton.addActionListener(actionListener);
			owner.singleArrowButton.addActionListener(actionListener);
			owner.doubleArrowButton.addActionListener(actionListener);
			
			owner.lineButton.setOpaque(false);
			owner.singleArrowButton.setOpaque(false);
			owner.doubleArrowButton.setOpaque(false);
			
			owner.lineButton.setRolloverEnabled(true);
			owner.singleArrowButton.setRolloverEnabled(true);
			owner.doubleArrowButton.setRolloverEnabled(true);
			
			// The group makes the buttons mutually exclusive, so selecting one in updateSettings
			// clears the other two.
			ButtonGroup g = new ButtonGroup();
			g.add(owner.lineButton);
			g.add(owner.singleArrowButton);
			g.add(owner.doubleArrowButton);
			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);			
			weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);		
			weeToolbar.add(owner.lineButton);		
			weeToolbar.add(owner.singleArrowButton);
			weeToolbar.add(owner.doubleArrowButton);	
			MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);
			 
			// The width range is 1 to 50. Every slider change is written straight to
			// Lines.widthsetting, with no separate apply step.
			owner.thicknessSlider = new FloatSlider(1f, 50f); 
			owner.thicknessSlider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent event) {
					float v = owner.thicknessSlider.getFloatValue();
					PreferenceManager.roaming.setFloat(Lines.widthsetting, v);
				}
			});
			setOpaque(false);
		
			// Row 0 holds the right-aligned "End:" label and the arrow toolbar. Row 1 holds the
			// width label and the slider, which alone gets weightx 1 and HORIZONTAL fill, so it
			// takes the extra width.
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.gridwidth = 1;
			c.insets = IBLinesEditor.normalInsets;
			c.anchor = GridBagConstraints.EAST;
			add(new JLabel(owner.SHAPE), c);	
			
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			add(weeToolbar, c);
				
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.EAST;
			c.gridx = 0;
			c.weightx = 0;	
			c.gridy++;
			add(new JLabel(owner.STROKEWIDTH), c);	
				
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			add(owner.thicknessSlider, c);
		}
	}
 
	public boolean shouldShow() {
		Object obj = getLeadingSelection();
		return acceptsObject(obj);	 
	}
	
	 
	/**
	 * Takes the mode from the frame's canvas panel. Outside LINE_MODE nothing is accepted, and in
	 * that mode only a VisualImage is.
	 */
	public boolean acceptsObject(Object obj) {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		int mode = vcp.getMode();
		if (mode == ImageBlenderPreview.LINE_MODE) {
			return (obj instanceof VisualImage);
		} else {
			return false;
		}
	}

	/**
	 * The end-arrow flag is checked first. endarrow true selects the double button whatever
	 * beginarrow holds, beginarrow alone selects the single button, and neither selects the plain
	 * line. For example, begin=true and end=false selects singleArrowButton. An unset width
	 * defaults to 2. Any exception is swallowed, which leaves the controls as they were.
	 */
	private void updateSettings() {
		try {
			if (PreferenceManager.roaming.getBoolean(Lines.endarrow, false)) {
				doubleArrowButton.setSelected(true);
			}
			else if (PreferenceManager.roaming.getBoolean(Lines.beginarrow, false)) {
				singleArrowButton.setSelected(true);
			} else {
				lineButton.setSelected(true);
			}
			float f = PreferenceManager.roaming.getFloat(Lines.widthsetting, 2);
			thicknessSlider.setFloatValue(f);
		} catch (Exception e) {
		}
	}

	/**
	 * Refreshes the controls from the preferences before handing out the single shared panel
	 * instance.
	 */
	public JPanel getPanel() {
		updateSettings();
		return simplePanel;
	}
	
	public void updatePanel() {
		updateSettings();
	}
}
