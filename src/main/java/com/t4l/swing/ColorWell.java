/*
 * Shows the field color as a 24 by 16 swatch; each press opens a SimpleColorChooserPanel preset to
 * that colour, and only OK with a different colour stores it and passes the press on to action
 * listeners.
 */
package com.t4l.swing;

import com.t4l.swing.resources.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * A button that shows a colour. Pressing it opens a colour chooser; action listeners hear of it
 * only when a different colour was chosen.
 */
public class ColorWell extends JButton {
	Color color;

	public ColorWell(Color c) {
		color = c;
		setIcon(new Icon() {
			public int getIconWidth() {
				return 24;
			}
			public int getIconHeight() {
				return 16;
			}
			// Reads the field at paint time, so setColor's repaint alone updates the swatch.
			public void paintIcon(Component comp, Graphics g, int x, int y) {
				g.setColor(isEnabled() ? color : Color.lightGray);
				g.fillRect(x, y, 24, 16);
				g.setColor(Color.darkGray);
				g.drawRect(x, y, 23, 15);
			}
		});
		setMargin(new java.awt.Insets(2, 2, 2, 2));
		setPreferredSize(new Dimension(34, 24));
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		color = c;
		repaint();
	}

	protected void fireActionPerformed(ActionEvent e) {
		SimpleColorChooserPanel chooser = new SimpleColorChooserPanel();
		chooser.setColor(color);
		int r = chooser.showDialog(SwingUtilities.getWindowAncestor(this),
				Messages.getString("ColorWell.ChooserTitle"));
		// Cancel or an unchanged colour ends here, so listeners never hear of a press that changed
		// nothing.
		if (r == SaveablePanel.OK && !chooser.getColor().equals(color)) {
			setColor(chooser.getColor());
			super.fireActionPerformed(e);
		}
	}
}
