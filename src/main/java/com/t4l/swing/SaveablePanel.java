package com.t4l.swing;

import com.t4l.swing.resources.Messages;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A panel of settings that loads its values, tells whether they were changed and saves them.
 * showDialog puts it in a dialog with OK and Cancel (and a revert button when getRevertText gives
 * a label): OK saves the panel and returns 1, Cancel or closing returns 2.
 */
public abstract class SaveablePanel extends JPanel {
	public static final int OK = 1;
	public static final int CANCEL = 2;

	public static String ok = Messages.getString("MessageDialog.OK");
	public static String cancel = Messages.getString("MessageDialog.Cancel");

	/** The result of the last showing, 0 while none has ended. */
	protected int returnValue = 0;

	JButton okButton, cancelButton;

	/** Fills the controls from the current values. */
	public abstract void load() throws Exception;

	/** Stores the values; false when they were not stored and the dialog should stay open. */
	public abstract boolean save() throws Exception;

	public abstract boolean isDirty();

	/** The label of a button that loads the values again, or null for no such button. */
	protected String getRevertText() {
		return null;
	}

	/**
	 * The labels are static, so this changes them for every panel and also switches the locale of
	 * Messages.
	 */
	public static void updateStaticLocale(Locale locale) {
		Messages.updateLocale(locale);
		ok = Messages.getString("MessageDialog.OK");
		cancel = Messages.getString("MessageDialog.Cancel");
	}

	public void updateLocale(Locale locale) {
		updateStaticLocale(locale);
		// The buttons exist only once showDialog has run; before that, only the shared labels
		// change.
		if (okButton != null) {
			okButton.setText(ok);
			cancelButton.setText(cancel);
		}
	}

	public int showDialog(Window host, String title) {
		return showDialog(host, title, true, false);
	}

	/**
	 * Shows this panel in a dialog over host. A modal dialog returns OK or CANCEL once it closes;
	 * a modeless one returns 0 at once.
	 */
	public int showDialog(Window host, String title, boolean modal, boolean resizable) {
		final JDialog dialog;
		if (host instanceof Frame) {
			dialog = new JDialog((Frame) host, title, modal);
		} else if (host instanceof Dialog) {
			dialog = new JDialog((Dialog) host, title, modal);
		} else {
			dialog = new JDialog((Frame) null, title, modal);
		}
		// Cleared so that a panel shown again does not report the result of its previous showing.
		returnValue = 0;
		final Frame frame = host instanceof Frame ? (Frame) host : null;

		okButton = new JButton(ok);
		cancelButton = new JButton(cancel);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// When save returns false, the dialog stays open and returnValue is left at 0.
					if (save()) {
						returnValue = OK;
						dialog.dispose();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// frame is null unless host is a Frame. String.valueOf gives "null" when the
					// exception has no message.
					MessageDialog.showErrorDialog(frame, String.valueOf(ex.getMessage()));
				}
			}
		});
		final AbstractAction cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				returnValue = CANCEL;
				dialog.dispose();
			}
		};
		cancelButton.addActionListener(cancelAction);
		// Closing from the title bar counts as Cancel. The button and Escape set the same value
		// through cancelAction.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				returnValue = CANCEL;
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		String revertText = getRevertText();
		if (revertText != null) {
			JButton revert = new JButton(revertText);
			revert.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						load();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			buttons.add(revert);
		}
		buttons.add(cancelButton);
		buttons.add(okButton);

		JPanel content = new JPanel(new BorderLayout(0, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Adding the panel to this content takes it out of any container it was in before.
		content.add(this, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		// Enter presses OK.
		dialog.getRootPane().setDefaultButton(okButton);
		// Escape runs the same action as the Cancel button.
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		dialog.getRootPane().getActionMap().put("cancel", cancelAction);
		dialog.setResizable(resizable);
		dialog.pack();
		dialog.setLocationRelativeTo(host);
		setVisible(true);
		// For a modal dialog this blocks until the dialog is disposed or hidden. A modeless one
		// returns at once, and its buttons set returnValue later.
		dialog.show();
		if (modal) {
			// the panel leaves the dialog so that it can be shown again elsewhere
			content.remove(this);
			return returnValue;
		}
		return 0;
	}
}
