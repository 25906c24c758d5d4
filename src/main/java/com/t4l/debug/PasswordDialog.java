/*
 * Modal password prompt: the constructor builds and packs it, the caller shows it, which blocks
 * until it is hidden, and then reads getPassword. OK, Enter in the field and the default button
 * accept; Cancel or closing the window does not.
 */
package com.t4l.debug;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * A modal dialog that asks for a password. getPassword returns what was typed, or "" when the
 * dialog was cancelled.
 */
public class PasswordDialog extends JDialog {

	JPasswordField field = new JPasswordField(16);
	/**
	 * Set only by OK or Enter, so a cancelled or closed dialog yields "".
	 */
	boolean accepted = false;

	public PasswordDialog(JFrame host) {
		super(host, "Password", true);
		JPanel p = new JPanel(new BorderLayout(6, 6));
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		p.add(new JLabel("Password:"), BorderLayout.WEST);
		p.add(field, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton("OK");
		JButton cancel = new JButton("Cancel");
		buttons.add(cancel);
		buttons.add(ok);
		p.add(buttons, BorderLayout.SOUTH);
		ActionListener okListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				accepted = true;
				setVisible(false);
			}
		};
		ok.addActionListener(okListener);
		// Enter in the field accepts, just like OK.
		field.addActionListener(okListener);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		getContentPane().add(p);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(host);
	}

	public String getPassword() {
		if (!accepted)
			return "";
		return new String(field.getPassword());
	}
}
