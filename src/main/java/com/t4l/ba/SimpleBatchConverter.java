/*
 * Builds a non-modal dialog where the user picks a source folder, a destination folder, a file
 * type and optional largest width and height, then converts the folder's images on a background
 * thread. start checks both folders and reads the settings on the event thread. It then starts one
 * worker thread that walks the folder's files and calls convert for each file ImageUtilities
 * accepts. The thread field blocks a second run while one is going. The worker hands progress back
 * to the event thread through setStatus and re-enables Convert when it finishes.
 */
package com.t4l.ba;

import com.t4l.image.ImageUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Converts every image in a folder to another file type, optionally shrinking each to fit a
 * largest width and height, and writes the results to another folder.
 */
public class SimpleBatchConverter {

	JDialog dialog;
	JTextField source = new JTextField(24);
	JTextField destination = new JTextField(24);
	JComboBox type = new JComboBox(ImageUtilities.getWriteableFileTypes());
	/**
	 * Both spinners run from 0 to 10000 in steps of 10, and 0 means that side has no limit.
	 */
	JSpinner maxWidth = new JSpinner(new SpinnerNumberModel(0, 0, 10000, 10));
	JSpinner maxHeight = new JSpinner(new SpinnerNumberModel(0, 0, 10000, 10));
	JProgressBar progress = new JProgressBar();
	JLabel status = new JLabel(" ");
	JButton convert = new JButton("Convert");
	JButton close = new JButton("Close");
	/**
	 * The running worker, or null when none runs; start returns at once while it is set.
	 */
	Thread thread;

	/** Builds and shows the converter's (non-modal) window. */
	public static JDialog makeDialog(JFrame owner, String title, String message) {
		SimpleBatchConverter c = new SimpleBatchConverter(owner, title, message);
		c.dialog.setVisible(true);
		return c.dialog;
	}

	SimpleBatchConverter(JFrame owner, String title, String message) {
		dialog = new JDialog(owner, title, false);
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// One set of constraints is shared by every row, and addRow advances gridy, so rows appear
		// in the order they are added.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		p.add(new JLabel(message), c);
		c.gridwidth = 1;
		addFolderRow(p, c, "Images from:", source);
		addFolderRow(p, c, "Save into:", destination);
		addRow(p, c, "File type:", type);
		addRow(p, c, "Largest width (0 keeps it):", maxWidth);
		addRow(p, c, "Largest height (0 keeps it):", maxHeight);
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		p.add(progress, c);
		c.gridy++;
		p.add(status, c);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);
		buttons.add(convert);
		convert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				start();
			}
		});
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		dialog.getContentPane().add(p, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(convert);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
	}

	/** A new row of the grid: the label, then the control. */
	void addRow(JPanel p, GridBagConstraints c, String label, JComponent control) {
		c.gridy++;
		c.gridx = 0;
		p.add(new JLabel(label), c);
		c.gridx = 1;
		p.add(control, c);
	}

	/** A row with a text field and a button that chooses a folder for it. */
	void addFolderRow(JPanel p, GridBagConstraints c, String label, final JTextField field) {
		addRow(p, c, label, field);
		c.gridx = 2;
		JButton choose = new JButton("Choose...");
		choose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(field.getText());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION)
					field.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
		p.add(choose, c);
	}

	/** Converts on its own thread, reporting each file on the progress bar. */
	void start() {
		// A second click on Convert during a run does nothing.
		if (thread != null)
			return;
		final File from = new File(source.getText());
		final File to = new File(destination.getText());
		if (!from.isDirectory() || source.getText().length() == 0) {
			status.setText("Choose the folder of images to convert.");
			return;
		}
		// A missing destination folder is created along with any missing parents; if that fails,
		// no run starts.
		if (destination.getText().length() == 0 || (!to.isDirectory() && !to.mkdirs())) {
			status.setText("Choose the folder to save the converted images into.");
			return;
		}
		// The settings are read here on the event thread and captured as finals, so the worker
		// never reads the Swing controls.
		final String suffix = (String) type.getSelectedItem();
		final int w = ((Number) maxWidth.getValue()).intValue();
		final int h = ((Number) maxHeight.getValue()).intValue();
		final File[] files = from.listFiles();
		convert.setEnabled(false);
		// The bar counts every listed file, not just images: with 10 files, the 4th file sets the
		// bar to 3 and the end sets it to 10.
		progress.setMaximum(files.length);
		thread = new Thread("batch converter") {
			public void run() {
				int done = 0, failed = 0;
				for (int i = 0; i < files.length; i++) {
					final int index = i;
					// Files that aren't accepted are skipped and counted neither as done nor as
					// failed.
					if (ImageUtilities.accepts(files[i])) {
						setStatus(files[i].getName(), index);
						try {
							// A null result, meaning the image couldn't be read, counts as a
							// failure just as an exception does.
							if (convert(files[i], to, suffix, w, h) != null)
								done++;
							else
								failed++;
						} catch (IOException e) {
							failed++;
							System.err.println("SimpleBatchConverter: " + files[i] + ": " + e);
						}
					}
				}
				setStatus(done + " converted, " + failed + " failed.", files.length);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						convert.setEnabled(true);
					}
				});
				// Clearing the field lets Convert start a new run.
				thread = null;
			}
		};
		thread.start();
	}

	/**
	 * The worker calls this method, so both updates are posted to the event thread.
	 */
	void setStatus(final String text, final int value) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				status.setText(text);
				progress.setValue(value);
			}
		});
	}

	/**
	 * Reads the image, shrinks it (keeping its proportions) to fit maxWidth x maxHeight where
	 * those are above 0, and writes it into the folder as the given type, under its own name with
	 * the new suffix (adding " 2", " 3"... rather than replacing a file).
	 * @return the file written, or null if the image couldn't be read.
	 */
	static File convert(File file, File folder, String type, int maxWidth, int maxHeight) throws IOException {
		BufferedImage bi = ImageUtilities.createBufferedImage(file);
		if (bi == null)
			return null;
		// A limit of 0 falls back to the image's own size on that side: maxWidth 800 and maxHeight
		// 0 on a 1600x1200 image gives a box of 800x1200, which proportional shrinking fills as
		// 800x600.
		int w = maxWidth > 0 ? maxWidth : bi.getWidth();
		int h = maxHeight > 0 ? maxHeight : bi.getHeight();
		bi = ImageUtilities.createScaledImage(bi, w, h, true, false);
		String name = file.getName();
		// Because dot must be above 0, "photo.jpg" becomes "photo" while ".hidden" keeps its whole
		// name.
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			name = name.substring(0, dot);
		File out = new File(folder, name + "." + type);
		// If "photo.png" exists, the loop tries "photo 2.png", then "photo 3.png", and so on until
		// a name is free.
		for (int n = 2; out.exists(); n++)
			out = new File(folder, name + " " + n + "." + type);
		// writeImage reports failure as a message, which becomes an IOException that the worker
		// counts as failed.
		String error = ImageUtilities.writeImage(bi, out, type, null);
		if (error != null)
			throw new IOException(error);
		return out;
	}
}
