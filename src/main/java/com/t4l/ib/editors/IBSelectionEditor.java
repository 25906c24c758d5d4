/*
 * Provides the selection-tool controls: four toggle buttons choose rectangle, oval, lasso or
 * magic-wand selection, and a slider sets the wand's tolerance. Both the mode and the tolerance
 * are written to and read back from the roaming preferences, so the panel mirrors shared settings
 * instead of holding its own. getPanel creates the panel lazily, and its first call schedules a
 * background job that marks the editor initialised and then refreshes the panel on the Swing event
 * thread; updatePanel does nothing before that. Two Object-menu items, invert and erase outside,
 * act on the marquee listener held by the document editor.
 */
package com.t4l.ib.editors;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.SelectionEditor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.Selection;
import com.t4l.swing.FloatSlider;
import com.t4l.visual.VisualImage;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IBSelectionEditor extends SelectionEditor {

	SimplePanel simplePanel;

	boolean adjustingControls = false;
	ApplicationFrame appFrame;


	/**
	 * Controls write their changes straight to the preferences, and updateSettings copies the
	 * preferences back into the controls.
	 */
	static class SimplePanel extends JPanel {

		ActionListener actionListener;
		ChangeListener changeListener;
		
		String SELECTION = "Selection:";
		JToggleButton rectButton;
		JToggleButton ovalButton;
		JToggleButton lasoButton;
		JToggleButton wandButton;
		JSlider toleranceSlider;
		JLabel toleranceLabel;
		
		final IBSelectionEditor editor;

		public SimplePanel(final IBSelectionEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			actionListener = new ActionListener() {

				// Each button stores its mode and then calls updatePanel, which re-reads the
				// preferences so the wand-only tolerance controls are enabled or disabled to
				// match.
				public void actionPerformed(ActionEvent e) {
					if (e.getSource().equals(rectButton)) {
						PreferenceManager.roaming.setInt(
								Selection.TYPE_KEY, Selection.MODE_RECT);
					} else if (e.getSource().equals(ovalButton)) {
						PreferenceManager.roaming.setInt(
								Selection.TYPE_KEY, Selection.MODE_OVAL);
					} else if (e.getSource().equals(lasoButton)) {
						PreferenceManager.roaming.setInt(
								Selection.TYPE_KEY, Selection.MODE_LASSO);
					} else if (e.getSource().equals(wandButton)) {
						PreferenceManager.roaming.setInt(
								Selection.TYPE_KEY, Selection.MODE_WAND);
					}
					editor.updatePanel();
					if (editor.adjustingControls)
						return;
				}
			};
			changeListener = new ChangeListener() {
				// Maps the slider position linearly onto 0 to 1 before storing it. Example: with a
				// minimum of 0 and a maximum of 100, a value of 25 stores 0.25. Because fraction
				// is a float, the division keeps its fractional part.
				public void stateChanged(ChangeEvent e) {
					float fraction = toleranceSlider.getValue()
							- toleranceSlider.getMinimum();
					fraction /= (float) (toleranceSlider.getMaximum() - toleranceSlider
							.getMinimum());
					PreferenceManager.roaming.setFloat(
							Selection.WAND_TOLERANCE, fraction);
				}
			};
			toleranceSlider = new FloatSlider(0.0f, 1.0f);
			toleranceLabel = new JLabel("Tolerance:");
			// Each icon lookup reuses the cached ImageBlender class if it is already set, so only
			// the first one calls Class.forName; icon paths are relative to that class's package.
			Class blenderClass = imageBlenderClass;
			if (blenderClass == null) {
				try {
					blenderClass = Class.forName("com.t4l.ib.ImageBlender");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				imageBlenderClass = blenderClass;
			}
			ImageIcon rectButtonIcon = ImageUtilities.getIcon(blenderClass
					.getResource("resources/selectionRect.png"));
			blenderClass = imageBlenderClass;
			if (blenderClass == null) {
				try {
					blenderClass = Class.forName("com.t4l.ib.ImageBlender");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				imageBlenderClass = blenderClass;
			}
			ImageIcon ovalButtonIcon = ImageUtilities.getIcon(blenderClass
					.getResource("resources/selectionOval.png"));
			blenderClass = imageBlenderClass;
			if (blenderClass == null) {
				try {
					blenderClass = Class.forName("com.t4l.ib.ImageBlender");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				imageBlenderClass = blenderClass;
			}
			ImageIcon lasoButtonIcon = ImageUtilities.getIcon(blenderClass
					.getResource("resources/selectionLasso.png"));
			blenderClass = imageBlenderClass;
			if (blenderClass == null) {
				try {
					blenderClass = Class.forName("com.t4l.ib.ImageBlender");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				imageBlenderClass = blenderClass;
			}
			ImageIcon wandButtonIcon = ImageUtilities.getIcon(blenderClass
					.getResource("resources/selectionWand.png"));
			rectButton = new JToggleButton(rectButtonIcon);
			ovalButton = new JToggleButton(ovalButtonIcon);
			lasoButton = new JToggleButton(lasoButtonIcon);
			wandButton = new JToggleButton(wandButtonIcon);
			rectButton.addActionListener(actionListener);
			ovalButton.addActionListener(actionListener);
			lasoButton.addActionListener(actionListener);
			wandButton.addActionListener(actionListener);
			rectButton.setOpaque(false);
			ovalButton.setOpaque(false);
			lasoButton.setOpaque(false);
			wandButton.setOpaque(false);
			rectButton.setRolloverEnabled(true);
			ovalButton.setRolloverEnabled(true);
			lasoButton.setRolloverEnabled(true);
			wandButton.setRolloverEnabled(true);
			// The ButtonGroup keeps at most one mode button selected at a time.
			ButtonGroup group = new ButtonGroup();
			group.add(rectButton);
			group.add(ovalButton);
			group.add(lasoButton);
			group.add(wandButton);
			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
			weeToolbar.add(rectButton);
			weeToolbar.add(ovalButton);
			weeToolbar.add(lasoButton);
			weeToolbar.add(wandButton);
			MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);
			setOpaque(false);
			// Row 0 places the label and the toolbar side by side, and row 1 spans the full width
			// with the tolerance panel.
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.NONE;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.weighty = 0.0;
			constraints.gridwidth = 1;
			constraints.insets = normalInsets;
			constraints.anchor = GridBagConstraints.EAST;
			add(new JLabel(SELECTION), constraints);
			constraints.gridx = 1;
			constraints.anchor = GridBagConstraints.WEST;
			add(weeToolbar, constraints);
			constraints.gridx = 0;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.gridy = 1;
			constraints.fill = GridBagConstraints.BOTH;
			// Zero outer insets are used because the nested panel's own cells apply normalInsets.
			constraints.insets = new Insets(0, 0, 0, 0);

			JPanel tolerancePanel = new JPanel(new GridBagLayout());
			add(tolerancePanel, constraints);
			// The same constraints object is reused for the nested cells, so only the fields that
			// differ are reset; fill stays BOTH and weighty stays 0 from the outer row.
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.anchor = GridBagConstraints.EAST;
			constraints.gridwidth = 1;
			constraints.weightx = 0.0;
			constraints.insets = normalInsets;
			tolerancePanel.add(toleranceLabel, constraints);
			constraints.gridx = 1;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.weightx = 1.0;
			tolerancePanel.add(toleranceSlider, constraints);
			toleranceSlider.addChangeListener(changeListener);

		}

		/**
		 * The stored mode selects its button, with rectangle when none is stored. The stored
		 * tolerance, 0.1 by default, positions the slider. The tolerance label and slider are
		 * enabled only while the wand is selected.
		 */
		public void updateSettings() {
			try {
				int type = PreferenceManager.roaming.getInt(
						Selection.TYPE_KEY, Selection.MODE_RECT);
				rectButton.setSelected(type == Selection.MODE_RECT);
				ovalButton.setSelected(type == Selection.MODE_OVAL);
				lasoButton.setSelected(type == Selection.MODE_LASSO);
				wandButton.setSelected(type == Selection.MODE_WAND);
			} catch (Exception e) {
			}
			float tolerance = PreferenceManager.roaming.getFloat(
					Selection.WAND_TOLERANCE, 0.1f);
			// Inverse of the change listener's mapping, truncated to int. Example: with a range of
			// 0 to 100 and the default of 0.1, the slider is set to 10. A changed value fires the
			// change listener, which writes the fraction back.
			toleranceSlider.setValue((int) (toleranceSlider.getMinimum() + tolerance
					* (toleranceSlider.getMaximum() - toleranceSlider
							.getMinimum())));
			boolean wandSelected = wandButton.isSelected();
			toleranceLabel.setEnabled(wandSelected);
			toleranceSlider.setEnabled(wandSelected);
		}

	}

	/**
	 * Shown only while the canvas is in marquee mode; the mode constant is taken from
	 * ImageBlenderPreview.
	 */
	public boolean shouldShow() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		int mode = vcp.getMode();
		if (mode == ImageBlenderPreview.MARQUEE_MODE) {
			return true;
		}
		return false;
	}

	public boolean acceptsObject(Object obj) {
		return obj instanceof VisualImage;
	}

	public IBSelectionEditor(ApplicationFrame appFrame) {
		super(appFrame);
		this.appFrame = appFrame;
		// Both menu actions fetch the marquee listener from the document editor by class name at
		// the moment of the click.
		invertItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MarqueeListener ml = (MarqueeListener) IBSelectionEditor.this.appFrame
						.getDocumentEditor().get(
								"com.t4l.visual.controls.MarqueeListener",
								null);
				ml.invertSelection();
			}
		});

		eraseItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MarqueeListener ml = (MarqueeListener) IBSelectionEditor.this.appFrame
						.getDocumentEditor().get(
								"com.t4l.visual.controls.MarqueeListener",
								null);
				ml.eraseOutside();
			}
		});
	}
	Job job = null;

	boolean init = false;
	static Class imageBlenderClass;
	public JPanel getPanel() {
		if (simplePanel == null) {
			simplePanel = new SimplePanel(this);
		}
		// The job is scheduled only once: init stays false until it runs, but job is then
		// non-null, so later calls skip this block.
		if ((!init) && job == null) {
			// defer the first panel update to a background job
			job = new Job() {

				// Waits about 10 ms, yielding instead if the sleep throws. It then sets init on
				// the background thread and posts updatePanel to the event thread, so the panel
				// refresh runs there.
				public void run() {
					try {
						Thread.sleep(10);
					} catch (Exception e) {
						Thread.yield();
					}
					init = true;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							updatePanel();
						}
					});
				}

				public int getPriority() {
					return 50;
				}

			};
			JobManager.background.addJob(job);
		}
		return simplePanel;
	}

	/**
	 * Field initializers run before the constructor body even though these are declared after it,
	 * so the listeners added in the constructor attach to these items.
	 */
	JMenuItem invertItem = new JMenuItem("Invert Selection");
	JMenuItem eraseItem = new JMenuItem("Erase Outside");

	public void updateObjectMenu(JMenu menu) {
		if (menu.getItemCount() > 0) {
			menu.addSeparator();
		}
		menu.add(invertItem);
		menu.add(eraseItem);
	}

	/**
	 * Does nothing until the deferred job has set init. After that it refreshes the controls and
	 * enables erase and invert only when a document editor exists and its marquee listener reports
	 * a selection.
	 */
	public void updatePanel() {
		if (!init)
			return;
		if (simplePanel == null) {
			simplePanel = new SimplePanel(this);
		}
		simplePanel.updateSettings();
		DocumentEditor docEditor = appFrame.getDocumentEditor();
		boolean hasSelection = false;
		if (docEditor != null) {
			MarqueeListener ml = (MarqueeListener) docEditor.get(
					"com.t4l.visual.controls.MarqueeListener", null);
			hasSelection = ml.hasSelection();
		}
		eraseItem.setEnabled(hasSelection);
		invertItem.setEnabled(hasSelection);
	}

	/**
	 * Only the invert item follows this flag; the erase item's state is set in updatePanel.
	 */
	public void setSelectionExists(boolean exists) {
		invertItem.setEnabled(exists);
	}
}
