/*
 * Builds a Swing panel of GIF export settings and keeps it in step with the roaming preferences
 * under PREFIX. getPanel makes the controls on first use, then calls updatePanel to load the
 * stored values. Each user change runs one shared listener, which stores every control through
 * getSettings and then tells the listeners. The static transparencyOption is shared by all
 * instances and read when the panel is built, so the last constructor run decides whether the
 * checkbox is shown.
 */
package com.t4l.image.editors;

import com.t4l.awt.ColorTree;
import com.t4l.awt.Paintable;
import com.t4l.image.ImageToolkit;
import com.t4l.image.SuperGifImageToolkit;
import com.t4l.prefs.PreferenceManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * GIF settings: the number of colors, a gray or a fixed basic palette, diffusion dithering and
 * (if offered) transparency, kept under "gifimagetoolkit.gifFrameExport.".
 */
public class GifImageToolkitEditor extends AbstractToolkitEditor {

	static final String PREFIX = "gifimagetoolkit.gifFrameExport.";
	/**
	 * The color-count choices, powers of two from 2 to 256; the combo shows these strings and
	 * preferences keep them as ints.
	 */
	static final String[] COLORS = new String[] { "2", "4", "8", "16", "32", "64", "128", "256" };

	/** Set by the last editor made: false means transparency is not a choice but always on. */
	static boolean transparencyOption = true;

	public static boolean isTransparencyOption() {
		return transparencyOption;
	}

	SuperGifImageToolkit toolkit;
	Paintable paintable;
	JPanel panel;
	JComboBox colors;
	JCheckBox grays, basic, diffusion, transparency;
	/**
	 * True while updatePanel sets controls from preferences; the combo's setSelectedItem fires an
	 * action event, and without this flag that event would write half-loaded values back.
	 */
	boolean adjusting = false;

	public GifImageToolkitEditor(SuperGifImageToolkit toolkit, boolean offerTransparency) {
		this.toolkit = toolkit;
		transparencyOption = offerTransparency;
	}

	static String label(String key, String def) {
		String s = ImageToolkitEditor.strings.get("GifImageToolkitEditor." + key);
		return s == null ? def : s;
	}

	public String getTitle() {
		return "GIF";
	}

	public ImageToolkit getToolkit() {
		return toolkit;
	}

	public JPanel getPanel() {
		if (panel == null) {
			panel = new JPanel(new GridBagLayout());
			colors = new JComboBox(COLORS);
			grays = new JCheckBox(label("Grays", "Grayscale"));
			basic = new JCheckBox(label("Basic", "Basic colors"));
			diffusion = new JCheckBox(label("Diffusion", "Diffusion dither"));
			transparency = new JCheckBox(label("Transparency", "Transparency"));
			// The checkbox is hidden, not left out, so getSettings still stores its state, which
			// updatePanel loads with a default of true.
			transparency.setVisible(transparencyOption);
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (adjusting)
						return;
					// Grayscale and basic colors exclude each other: selecting one clears the
					// other, but clearing one leaves the other alone.
					if (e.getSource() == grays && grays.isSelected())
						basic.setSelected(false);
					if (e.getSource() == basic && basic.isSelected())
						grays.setSelected(false);
					// Stores the values before listeners are told, so a listener that reads the
					// preferences sees the new state.
					getSettings();
					fireListeners(e.getSource());
				}
			};
			colors.addActionListener(l);
			grays.addActionListener(l);
			basic.addActionListener(l);
			diffusion.addActionListener(l);
			transparency.addActionListener(l);
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			c.insets = normalInsets;
			panel.add(new JLabel(label("Colors", "Colors:")), c);
			c.gridx = 1;
			panel.add(colors, c);
			c.gridx = 0;
			c.gridwidth = 2;
			c.gridy++;
			panel.add(grays, c);
			c.gridy++;
			panel.add(basic, c);
			c.gridy++;
			panel.add(diffusion, c);
			c.gridy++;
			panel.add(transparency, c);
			c.gridy++;
			c.weighty = 1;
			c.weightx = 1;
			panel.add(new JPanel(), c);
			updatePanel();
		}
		return panel;
	}

	public void updatePanel() {
		if (panel == null)
			return;
		adjusting = true;
		colors.setSelectedItem(String.valueOf(PreferenceManager.roaming.getInt(PREFIX + "colors", 256)));
		grays.setSelected(PreferenceManager.roaming.getBoolean(PREFIX + "grays", false));
		basic.setSelected(PreferenceManager.roaming.getBoolean(PREFIX + "basic", false));
		diffusion.setSelected(PreferenceManager.roaming.getBoolean(PREFIX + "diffusion", false));
		transparency.setSelected(PreferenceManager.roaming.getBoolean(PREFIX + "transparency", true));
		adjusting = false;
	}

	/** Stores the panel's values; the toolkit reads them under the returned prefix. */
	public Object getSettings() {
		if (panel != null) {
			// The combo holds only the strings of COLORS, so parseInt turns, say, "16" into 16.
			PreferenceManager.roaming.setInt(PREFIX + "colors", Integer.parseInt((String) colors.getSelectedItem()));
			PreferenceManager.roaming.setBoolean(PREFIX + "grays", grays.isSelected());
			PreferenceManager.roaming.setBoolean(PREFIX + "basic", basic.isSelected());
			PreferenceManager.roaming.setBoolean(PREFIX + "diffusion", diffusion.isSelected());
			PreferenceManager.roaming.setBoolean(PREFIX + "transparency", transparency.isSelected());
		}
		// Returned even before a panel exists; in that case the values already stored are left
		// unchanged.
		return "gifimagetoolkit";
	}

	public void setPreviewMode(boolean mode) {
	}

	public void setPaintable(Paintable p) {
		paintable = p;
	}

	public void setColorTree(ColorTree tree) {
		super.setColorTree(tree);
		// Keeps the tree here and also hands it to the toolkit.
		toolkit.setColorTree(tree);
	}

	/** An estimate: about half a byte a pixel. */
	public int calculateFileSize() {
		if (paintable == null)
			return 0;
		// For a 200 x 100 paintable this gives 20000 / 2 = 10000 bytes.
		return paintable.getWidth() * paintable.getHeight() / 2;
	}
}
