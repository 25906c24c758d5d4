/*
 * Shows a modal dialog with a message, a one-line text field pre-filled with input, and OK and
 * Cancel buttons. The constructor builds both panels, packs, centers and localizes the window,
 * then shows it; because the dialog is modal, the constructor returns only after it is hidden.
 * Either button hides it and records 1 for OK or 0 for Cancel, while closing the window another
 * way leaves -1. Callers then read getText and getReturnVal.
 */
package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.resources.Messages;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class CustomInputDialog extends JDialog implements Localizable
 {
	JTextField text;
	JButton okButton;
	JButton cancelButton;
	/**
	 * Stays -1 until a button is pressed.
	 */
	int returnVal = -1;
	TextContextualMenu popup;

	public CustomInputDialog(Frame f, String title, String message,
			String input) {
		this(f, title, true, message, input);
	}

	/**
	 * buttonAlignment true puts Cancel before OK; false puts OK first.
	 */
	public CustomInputDialog(Frame f, String title, boolean buttonAlignment,
			String message, String input) {
		super(f, title);
		this.setModal(true);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JPanel tpanel = textPanel(message, input);
		JPanel bpanel = buttonPanel(buttonAlignment);

		// Built after textPanel because it wraps the text field created there.
		popup = new TextContextualMenu(text);
		
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		getContentPane().add(tpanel, gbc);

		gbc.gridy++;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.BOTH;
		getContentPane().add(bpanel, gbc);
		// Fixes the button row's preferred width at 250 before pack, which sets the dialog width
		// unless the text panel is wider.
		Dimension d = bpanel.getPreferredSize();
		d.width = 250;
		bpanel.setPreferredSize(d);
		pack();

		setResizable(false);

		WindowManager.centerWindow(this);

		// Runs only after the buttons and popup exist, since it relabels them.
		updateLocale(null);
		show();
	}
	public void updateLocale(Locale locale) {
		// A null locale means the JVM default locale.
		if (locale == null) {
			locale = Locale.getDefault();
		}
		Messages.updateLocale(locale);
		okButton.setText(Messages.getString("MessageDialog.OK"));
		cancelButton.setText(Messages.getString("MessageDialog.Cancel"));
		popup.updateLocale(locale);
	}
	public JPanel textPanel(String message, String input) {
		JPanel p = new JPanel(new GridBagLayout());
		SimpleTextBoxComponent msg = new SimpleTextBoxComponent(message, 200f);
		// The message font size comes from the roaming preference "dialog.font.size", 14 when
		// unset.
		Font font = new Font("Dialog", Font.PLAIN, PreferenceManager.roaming.getInt(
				"dialog.font.size", 14));
		msg.setFont(font);
		msg.setAlignment(SwingConstants.CENTER);

		text = new JTextField(10);
		
		KeyListener keylistener = new KeyListener() {
			public void keyTyped(KeyEvent event) {
			}
			public void keyPressed(KeyEvent e) {
				// Enter and Escape in the field click OK and Cancel, so the shared button listener
				// records the result; consuming the key stops further handling of it.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					okButton.doClick();
					e.consume();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					cancelButton.doClick();
					e.consume();
				}
			}
			public void keyReleased(KeyEvent event) {
			}
		};
		text.addKeyListener(keylistener);
		text.setText(input);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.BOTH;
		p.add(msg, gbc);
		gbc.gridy++;
		gbc.gridy++;
		gbc.weightx = 1.0;
		p.add(text, gbc);
		return p;
	}

	public JPanel buttonPanel(boolean align) {

		JPanel p1 = new JPanel(new GridBagLayout());

		okButton = new JButton(Messages.getString("MessageDialog.OK")); //$NON-NLS-1$
		cancelButton = new JButton(Messages.getString("MessageDialog.Cancel")); //$NON-NLS-1$

		// Makes OK the root pane's default button.
		getRootPane().setDefaultButton(okButton);
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				// Hiding a modal dialog ends its blocking show, letting the constructor return.
				setVisible(false);
				// 0 = cancelled, 1 = confirmed
				if (obj == cancelButton) {
					returnVal = 0;
				} else if (obj == okButton) {
					returnVal = 1;
				}
			}
		};
		okButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		// An empty panel with weightx 1 takes the spare width, pushing the buttons to the right
		// edge.
		p1.add(new javax.swing.JPanel(), gbc);
		gbc.weightx = 0.0;
		gbc.gridx++;
		if (align)
			p1.add(cancelButton, gbc);
		else
			p1.add(okButton, gbc);
		gbc.gridx++;
		if (align)
			p1.add(okButton, gbc);
		else
			p1.add(cancelButton, gbc);
		return p1;
	}
	public String getText() {
		return text.getText();
	}
	public int getReturnVal() {
		return returnVal;
	}
}
