/*
 * Shows a dialog with a Colors tab and a Patterns tab above a right-aligned Cancel/OK pair, and
 * records how it was closed. OK, Cancel and the Escape key each set returnValue, hide the window
 * and set done, and Enter triggers OK as the default button. Once the dialog is hidden, callers
 * read getResults and then getColor, which reads only the Colors tab.
 */
package com.t4l.ib;

import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.swing.SimpleTexturePaintChooserPanel;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ColorPatternChooser extends JDialog {
	SimpleColorChooserPanel colors;
	SimpleTexturePaintChooserPanel patterns;
	JTabbedPane tabs;

	/**
	 * Both fields are only ever set, never reset, so a reused dialog keeps reporting the previous
	 * outcome until OK, Cancel or Escape fires again. Closing through the window frame sets
	 * neither field.
	 */
	boolean done = false;
	int returnValue = 0;

	public static final int OK = 1;
	public static final int CANCEL = 2;

	public ColorPatternChooser(Frame owner, String title, boolean modal) {
		super(owner, title, modal);

		colors = new SimpleColorChooserPanel();
		patterns = new SimpleTexturePaintChooserPanel();
		tabs = new JTabbedPane();
		tabs.setTabPlacement(JTabbedPane.TOP);

		tabs.add(colors, "Colors");
		tabs.add(patterns, "Patterns");

		Container c = getContentPane();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		c.setLayout(gbl);

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		c.add(tabs, gbc);

		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");

		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// One listener serves both buttons: comparing the event source with each button
				// picks the outcome, and the window hidden is the button's ancestor window.
				Window w = SwingUtilities.getWindowAncestor((Component) e.getSource());

				if (e.getSource() == ok) {
					returnValue = OK;
					w.hide();
					done = true;
				} else if (e.getSource() == cancel) {
					returnValue = CANCEL;
					w.hide();
					done = true;
				}
			}
		};

		// Add some blank space
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridy = 1;
		gbc.weighty = 0;
		// The blank panel sits in column 0 and still carries weightx 1.0 from the tabs'
		// constraints, so it absorbs the row's horizontal slack and pushes the buttons to the
		// right.
		c.add(new JPanel(), gbc);

		// Add buttons on right side
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridwidth = 1;
		gbc.gridy = 1;
		gbc.gridx = 1;
		gbc.weighty = 0;
		gbc.weightx = 0;
		JPanel p = new JPanel();
		// Zero rows and two columns give two equal-width cells with a 5-pixel gap, with Cancel on
		// the left and OK on the right.
		p.setLayout(new GridLayout(0, 2, 5, 0));
		p.add(cancel);
		p.add(ok);
		c.add(p, gbc);

		ok.addActionListener(actionListener);
		cancel.addActionListener(actionListener);

		ok.setDefaultCapable(true);
		getRootPane().setDefaultButton(ok);
		addCancelByEscapeKey();

		setResizable(false);
		pack();
		WindowManager.centerWindow(this);
	}

	private void addCancelByEscapeKey() {
		String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
		int noModifiers = 0;
		KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, noModifiers, false);
		// Binding through the root pane's ancestor-of-focused-component map makes Escape work
		// whichever child has focus. The false flag fires the binding on key press, not on
		// release.
		InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(escapeKey, CANCEL_ACTION_KEY);
		AbstractAction cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				returnValue = CANCEL;
				hide();
				done = true;
			}
		};
		getRootPane().getActionMap().put(CANCEL_ACTION_KEY, cancelAction);
	}

	public int getResults() {
		return returnValue;
	}

	public Color getColor() {
		return colors.getColor();
	}

	public void setColor(Color c) {
		colors.setColor(c);
	}
}
