/*
 * A file chooser accessory: when the selected file changes, a thumbnail is built from the file as
 * an image, or else from the preview image it keeps, and is drawn centred.
 */
package com.t4l.swing;

import com.t4l.image.ImageUtilities;
import com.t4l.io.IFileChooser;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * A file chooser accessory that shows a thumbnail of the selected image file, or of the preview a
 * document file keeps.
 */
public class JFileChooserImagePreview extends JComponent implements PropertyChangeListener {
	/** The width the preview takes in the chooser. */
	public static final int width = 160;

	/**
	 * Null when nothing can be shown; painting then draws nothing.
	 */
	BufferedImage thumbnail;

	public JFileChooserImagePreview(IFileChooser chooser) {
		setPreferredSize(new Dimension(width, width));
		// Listens only when the chooser is a JComponent; otherwise no thumbnail ever appears.
		if (chooser instanceof JComponent) {
			((JComponent) chooser).addPropertyChangeListener(this);
		}
	}

	public void propertyChange(PropertyChangeEvent e) {
		if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName())) {
			File f = (File) e.getNewValue();
			thumbnail = null;
			if (f != null && f.isFile()) {
				// Files ImageUtilities does not accept, or cannot decode, fall back to their
				// stored preview.
				BufferedImage bi = ImageUtilities.accepts(f) ? ImageUtilities.createBufferedImage(f) : null;
				if (bi == null) {
					bi = ImageUtilities.getLargePreviewImage(f);
				}
				if (bi != null) {
					// Scaled to fit 150 by 150, leaving a margin inside the 160-pixel area.
					thumbnail = ImageUtilities.createScaledImage(bi, width - 10, width - 10, true, false);
				}
			}
			repaint();
		}
	}

	protected void paintComponent(Graphics g) {
		if (thumbnail != null) {
			// Centred: a 150×100 thumbnail in a 160×160 area is drawn at (5, 30).
			g.drawImage(thumbnail, (getWidth() - thumbnail.getWidth()) / 2,
					(getHeight() - thumbnail.getHeight()) / 2, null);
		}
	}
}
