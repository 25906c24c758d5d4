package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JColorChooser;
import javax.swing.JPanel;

/**
 * A colour chooser that can be shown as a dialog (showDialog returns 1 for OK) or used as a panel.
 * getColor gives the colour now chosen in the controls; load() puts the colour last set back into
 * them.
 */
public class SimpleColorChooserPanel extends SaveablePanel {
	JColorChooser chooser = new JColorChooser();
	Color color = Color.black;

	public SimpleColorChooserPanel() {
		setLayout(new BorderLayout());
		// An empty JPanel as preview leaves the chooser without its sample area.
		chooser.setPreviewPanel(new JPanel());
		add(chooser, BorderLayout.CENTER);
		chooser.setColor(color);
	}

	public void setColor(Color c) {
		color = c;
		chooser.setColor(c);
	}

	public Color getColor() {
		return chooser.getColor();
	}

	public void load() {
		chooser.setColor(color);
	}

	public boolean save() {
		// Always true, so OK always closes the dialog and stores the chosen colour.
		color = chooser.getColor();
		return true;
	}

	public boolean isDirty() {
		// Compares the controls with the colour last set or saved.
		return !chooser.getColor().equals(color);
	}
}
