/*
 * Provides the settings panel for the clone paint tool. Two sliders write brush size and softness
 * straight into roaming preferences. Each time the panel is fetched or refreshed, the sliders are
 * reloaded from those preferences. The editor is offered only while the canvas panel is in clone
 * mode and the leading selection is an image.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.painttools.Clone;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.Brushes;
import com.t4l.swing.FloatSlider;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IBCloneEditor
	extends Editor
{
	/**
	 * These labels must stay declared above simplePanel, because field initializers run in textual
	 * order and SimplePanel reads them while it is being built.
	 */
	String SIZE = "Size:";
	String SOFTNESS = "Softness:";
	SimplePanel simplePanel = new SimplePanel(this);
	FloatSlider size;
	FloatSlider softness;
	private boolean adjustingControls = false;
	ApplicationFrame appFrame;

	public IBCloneEditor(ApplicationFrame appFrame) {
		super(appFrame.getSelectionModel());
		this.appFrame=appFrame;
	}

	static class SimplePanel
		extends JPanel
	{
		final IBCloneEditor owner;

		public SimplePanel(final IBCloneEditor owner) {
			super(new GridBagLayout());
			this.owner=owner;

			// Size is stored as the slider's raw value, in the range 1 to 200.
			owner.size=new FloatSlider(1.0f,200.0f);
			owner.size.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					float v=owner.size.getFloatValue();
					PreferenceManager.roaming.setFloat(Clone.clone_size, v);
				}
			});

			// Softness is shown as a percentage but stored as a fraction, so a slider value of 50
			// is saved as 0.5.
			owner.softness=new FloatSlider(1.0f,100.0f);
			owner.softness.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					float v=owner.softness.getFloatValue()/100.0f;
					PreferenceManager.roaming.setFloat(Clone.clone_softness, v);
				}
			});

			setOpaque(false);
			GridBagConstraints c = new GridBagConstraints();

			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weighty = 0.0;
			c.gridwidth = 1;
			c.insets = normalInsets;
			c.anchor = GridBagConstraints.WEST;

			// Row 0 holds only an empty spacer panel. The label column has no horizontal weight,
			// while each slider fills its cell and takes all the extra width.
			c.gridx = 0;
			c.weightx = 0.0;
			add(new JPanel(), c);

			c.gridy++;
			add(new JLabel(owner.SIZE), c);

			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			add(owner.size, c);

			c.gridx = 0;
			c.weightx = 0.0;
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			add(new JLabel(owner.SOFTNESS), c);

			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			add(owner.softness, c);
		}
	}
	public boolean shouldShow()
	{
		Object obj=getLeadingSelection();
		return acceptsObject(obj);
	}

	public boolean acceptsObject(Object obj)
	{
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		int mode=vcp.getMode();
		if (mode==ImageBlenderPreview.CLONE_MODE) {
			return obj instanceof VisualImage;
		}
		else {
			return false;
		}
	}

	/**
	 * Each preference read sits in its own try, so a failure loading size still lets softness
	 * load. A stored softness of 0.5 becomes slider value 50.
	 */
	private void updateSettings() {
		try {
			adjustingControls=true;

			try {
				float f=PreferenceManager.roaming.getFloat(Clone.clone_size,100.0f);
				size.setFloatValue(f);
			}
			catch (Exception e) { /* who cares */ }

			try {
				float f2=PreferenceManager.roaming.getFloat(Clone.clone_softness,Brushes.DEFAULT_SOFTNESS);
				softness.setFloatValue(f2*100.0f);
			}
			catch (Exception e) { /* who cares */ }
		}
		catch (Exception e) { /* who cares */ }
		finally {
			adjustingControls=false;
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
