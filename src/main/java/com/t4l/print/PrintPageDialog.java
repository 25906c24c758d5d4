/*
 * Shows a modal dialog whose controls start from the roaming preferences. On "Print" it writes the
 * choices back to those same keys and then calls Print.printPaintable, which takes the options
 * from the preferences rather than from arguments. The constructor builds and lays out every
 * control, and saveOptions turns their state into preference values. Cancel closes the dialog
 * without touching the preferences.
 */
package com.t4l.print;

import com.t4l.awt.Paintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The page options of printing: orientation, and either each page fitted to
 * the paper (or, for several pages, several per sheet in columns and rows)
 * or printed at a given scale. The options are kept in the preferences
 * that Print reads; "Print" then prints the pages through Print.
 */
public class PrintPageDialog extends JDialog {
	/**
	 * Kept so the Print listener can pass the same owner and pages to Print.printPaintable.
	 */
	ApplicationFrame owner;
	Paintable[] pages;
	/**
	 * When true, the columns, rows and collapse controls are never added, and saveOptions stores
	 * one column and one row whatever the spinners hold.
	 */
	boolean singlePage;

	JRadioButton portrait, landscape, fit, scaled;
	JSpinner columns, rows, scale;
	JCheckBox collapse;

	/**
	 * @param owner the program's window, or null
	 * @param pages the pages to print
	 * @param singlePage true when only the current page is printed, so there
	 * is no choice of several pages per sheet
	 */
	public PrintPageDialog(ApplicationFrame owner, Paintable[] pages, boolean singlePage) {
		super(owner, "Print", true);
		this.owner = owner;
		this.pages = pages;
		this.singlePage = singlePage;

		PreferenceManager prefs = PreferenceManager.roaming;
		// Any stored orientation other than PORTRAIT, the LANDSCAPE default included, selects the
		// landscape button.
		int orientation = prefs.getInt(Print.ORIENTATION, PageFormat.LANDSCAPE);
		boolean scaling = prefs.getBoolean(Print.SCALING, false);
		float s = prefs.getFloat(Print.SCALE, 1f);
		// saveOptions stores -1 as the scale when "Fit to page" is chosen, so on the next opening
		// this resets the spinner to 100%.
		if (s <= 0)
			s = 1f;

		portrait = new JRadioButton("Portrait", orientation == PageFormat.PORTRAIT);
		landscape = new JRadioButton("Landscape", orientation != PageFormat.PORTRAIT);
		ButtonGroup g1 = new ButtonGroup();
		g1.add(portrait);
		g1.add(landscape);

		fit = new JRadioButton("Fit to page", !scaling);
		scaled = new JRadioButton("Scale (%):", scaling);
		ButtonGroup g2 = new ButtonGroup();
		g2.add(fit);
		g2.add(scaled);
		// The stored scale is a fraction and the spinner shows a percentage: a stored 1.25 appears
		// as 125, stepping by 5.
		scale = new JSpinner(new SpinnerNumberModel(Math.round(s * 100), 1, 1000, 5));
		columns = new JSpinner(new SpinnerNumberModel(prefs.getInt(Print.COLUMNS, 1), 1, 10, 1));
		rows = new JSpinner(new SpinnerNumberModel(prefs.getInt(Print.ROWS, 1), 1, 10, 1));
		collapse = new JCheckBox("Collapse space between pages", prefs.getBoolean(Print.COLLAPSESPACE, true));

		JPanel options = new JPanel(new GridBagLayout());
		options.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);
		options.add(new JLabel("Orientation:"), c);
		c.gridx = 1;
		options.add(portrait, c);
		c.gridx = 2;
		options.add(landscape, c);

		// Each gridy++ starts a new grid row, so "Scale" lands right below "Fit to page" when
		// singlePage leaves out the columns, rows and collapse rows.
		c.gridy++;
		c.gridx = 0;
		options.add(fit, c);
		if (!singlePage) {
			c.gridx = 1;
			options.add(new JLabel("Columns:"), c);
			c.gridx = 2;
			options.add(columns, c);
			c.gridy++;
			c.gridx = 1;
			options.add(new JLabel("Rows:"), c);
			c.gridx = 2;
			options.add(rows, c);
			c.gridy++;
			c.gridx = 1;
			c.gridwidth = 2;
			options.add(collapse, c);
			c.gridwidth = 1;
		}
		c.gridy++;
		c.gridx = 0;
		options.add(scaled, c);
		c.gridx = 1;
		options.add(scale, c);

		JButton print = new JButton("Print");
		JButton cancel = new JButton("Cancel");
		print.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// saveOptions must run before printPaintable, because Print reads orientation,
				// scale and layout from the preferences, not from this dialog.
				saveOptions();
				setVisible(false);
				try {
					Print.printPaintable(PrintPageDialog.this.owner, PrintPageDialog.this.pages, false);
				} catch (Exception ex) {
					ErrorManager.println(ex);
					// A failure is logged and shown, using toString when the exception has no
					// message; dispose follows either way.
					ErrorManager.showErrorDialog(ex.getMessage() == null ? ex.toString() : ex.getMessage());
				}
				dispose();
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(print);
		getRootPane().setDefaultButton(print);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(options, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Stores the options where Print reads them. */
	void saveOptions() {
		PreferenceManager prefs = PreferenceManager.roaming;
		prefs.setInt(Print.ORIENTATION, portrait.isSelected() ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE);
		prefs.setBoolean(Print.SCALING, scaled.isSelected());
		// A percentage of 150 is saved as 1.5.
		prefs.setFloat(Print.SCALE, scaled.isSelected() ? ((Number) scale.getValue()).floatValue() / 100f : -1f);
		// Several pages per sheet apply only when fitting; scaling or a single page always saves a
		// 1 by 1 grid.
		prefs.setInt(Print.COLUMNS, fit.isSelected() && !singlePage ? ((Number) columns.getValue()).intValue() : 1);
		prefs.setInt(Print.ROWS, fit.isSelected() && !singlePage ? ((Number) rows.getValue()).intValue() : 1);
		prefs.setBoolean(Print.COLLAPSESPACE, collapse.isSelected());
	}
}
