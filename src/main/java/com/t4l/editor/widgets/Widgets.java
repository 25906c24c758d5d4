package com.t4l.editor.widgets;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

/**
 * A labelled control of an editor panel that places itself into a GridBagLayout panel and tells
 * its listeners of changes.
 */
public interface Widgets {

	/**
	 * Adds the label and the control to panel. HORIZONTAL starts a new column; otherwise the
	 * widget goes on the next rows.
	 */
	void addToPanel(JPanel panel, GridBagConstraints gbc, int orientation);

	/**
	 * Each widget decides which listener type it accepts; SliderWidget casts each one to
	 * ChangeListener.
	 */
	void addListener(Object listener);
}
