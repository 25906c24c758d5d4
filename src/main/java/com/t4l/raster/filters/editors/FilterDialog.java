/*
 * Runs a modal dialog that shows a filter's editor beside a preview of the filter applied to a
 * shrunken copy of a picture. showDialog saves the filter's settings as text (and a CoolEdge's
 * src) before showing the dialog, and puts them back unless OK was pressed. Each change reported
 * by the editor redraws the preview from a fresh copy of that shrunken image.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.CoolEdge;
import com.t4l.raster.filters.ImageFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A modal dialog with the filter's editor and a preview of the filter applied to a picture.
 * The settings chosen with OK stay in the filter; otherwise it gets back the settings it had.
 */
public class FilterDialog extends JDialog {

	static final int PREVIEW_SIZE = 300;

	ImageFilter filter;
	BufferedImage source;
	BufferedImage preview;
	/**
	 * 1 after OK; stays 0 after Cancel or when the window is closed any other way, which
	 * showDialog treats as a cancel.
	 */
	int result = 0;

	JPanel previewPanel = new JPanel() {
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// The preview is drawn centred in the panel; while there is none, only the background
			// is painted.
			if (preview != null)
				g.drawImage(preview, (getWidth() - preview.getWidth()) / 2, (getHeight() - preview.getHeight()) / 2, null);
		}
	};

	/**
	 * Shows the dialog until it is closed.
	 * @return 1 if the user pressed OK, else 0.
	 */
	public static int showDialog(Frame owner, BufferedImage image, ImageFilter filter) {
		// Taken before the dialog can change the filter, so the settings can be restored on
		// cancel.
		String settings = filter.toString();
		Object src = (filter instanceof CoolEdge) ? ((CoolEdge) filter).getSrc() : null;
		FilterDialog d = new FilterDialog(owner, image, filter);
		// The dialog is modal, so this returns only once a button hides it or the window is
		// closed.
		d.setVisible(true);
		d.dispose();
		if (d.result != 1) {
			filter.fromString(settings);
			if (filter instanceof CoolEdge)
				((CoolEdge) filter).setSrc(src);
		}
		return d.result;
	}

	FilterDialog(Frame owner, BufferedImage image, ImageFilter filter) {
		super(owner, filter.getLocalizedName(), true);
		this.filter = filter;
		// Filtering runs only on this copy, never on the caller's image.
		source = scaled(image);
		filter.setFrame(owner);
		updatePreview();

		JPanel main = new JPanel(new BorderLayout(10, 10));
		main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		previewPanel.setPreferredSize(new Dimension(PREVIEW_SIZE, PREVIEW_SIZE));
		main.add(previewPanel, BorderLayout.CENTER);

		// The editor is pointed at this filter and filled with its current values before it is
		// shown; a filter without an editor gets only the preview.
		ImageFilterEditor editor = filter.getEditor();
		if (editor != null) {
			editor.setImageFilter(filter);
			editor.updatePanel();
			editor.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					updatePreview();
				}
			});
			main.add(editor.getPanel(), BorderLayout.EAST);
		}

		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any command other than "OK" counts as a cancel.
				result = (e.getActionCommand().equals("OK")) ? 1 : 0;
				setVisible(false);
			}
		};
		ok.setActionCommand("OK");
		cancel.setActionCommand("Cancel");
		ok.addActionListener(l);
		cancel.addActionListener(l);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		main.add(buttons, BorderLayout.SOUTH);
		// Enter presses OK.
		getRootPane().setDefaultButton(ok);
		getContentPane().add(main);
		pack();
		setLocationRelativeTo(owner);
	}

	/** A copy of the image, shrunk to fit the preview. */
	static BufferedImage scaled(BufferedImage image) {
		int w = Math.max(1, image.getWidth()), h = Math.max(1, image.getHeight());
		// The picture is only ever shrunk, never enlarged: 600 x 400 gives min(0.5, 0.75) = 0.5,
		// so 300 x 200; 100 x 50 gives ratio 1 and stays 100 x 50.
		double ratio = Math.min(1, Math.min(PREVIEW_SIZE / (double) w, PREVIEW_SIZE / (double) h));
		// Each side is kept at least 1 pixel, so a very thin picture still gives a valid image.
		int nw = Math.max(1, (int) (w * ratio)), nh = Math.max(1, (int) (h * ratio));
		BufferedImage bi = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, nw, nh, null);
		g.dispose();
		return bi;
	}

	/** Filters a fresh copy of the picture and shows it. */
	void updatePreview() {
		// A fresh copy each time keeps one change's filtering from piling onto the last.
		BufferedImage bi = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(source, 0, 0, null);
		g.dispose();
		try {
			filter.filter(bi);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		preview = bi;
		previewPanel.repaint();
	}
}
