package com.t4l.swing;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.resources.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The suite's message box. Buttons are laid out left to right and the static show methods return
 * the index of the button pressed, or -1 when the window was closed. A dialog given a preference
 * key has a "don't show again" box; once that is ticked the answer is remembered under the key and
 * the dialog is not shown again.
 */
public class MessageDialog extends JDialog {

	public static final Icon INFORMATION_ICON = UIManager.getIcon("OptionPane.informationIcon");
	public static final Icon WARNING_ICON = UIManager.getIcon("OptionPane.warningIcon");
	public static final Icon QUESTION_ICON = UIManager.getIcon("OptionPane.questionIcon");
	public static final Icon ERROR_ICON = UIManager.getIcon("OptionPane.errorIcon");

	/** Button sets for the int forms: "Cancel", "OK"; "Cancel", "Try Again"; any other value "OK". */
	public static final int OK_CANCEL_OPTION = 2;
	public static final int RETRY_CANCEL_OPTION = 3;

	private static final String PREF_PREFIX = "MessageDialog.dontShow.";

	static String OK = Messages.getString("MessageDialog.OK");
	static String CANCEL = Messages.getString("MessageDialog.Cancel");
	static String TRY_AGAIN = Messages.getString("MessageDialog.TryAgain");
	static String DONT_SHOW = Messages.getString("MessageDialog.DontShowAgain");
	static String ERROR_TITLE = Messages.getString("MessageDialog.ErrorTitle");
	static String WARNING_TITLE = Messages.getString("MessageDialog.WarningTitle");
	static String QUESTION_TITLE = Messages.getString("MessageDialog.QuestionTitle");
	static String MESSAGE_TITLE = Messages.getString("MessageDialog.MessageTitle");

	/**
	 * This counts the dialogs on screen. It only changes on the event thread, where every dialog
	 * is shown.
	 */
	private static int showing = 0;

	int result = -1;
	JCheckBox dontShow;

	MessageDialog(Frame owner, String title, Icon icon, String message, Component accessory,
			String[] options, String defaultOption, String cancelOption, boolean askDontShow, boolean modal) {
		super(owner, title, modal);
		JPanel content = new JPanel(new BorderLayout(12, 12));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		if (icon != null) {
			JLabel l = new JLabel(icon);
			l.setVerticalAlignment(JLabel.TOP);
			content.add(l, BorderLayout.WEST);
		}
		JLabel text = new JLabel(toHTML(message));
		JPanel center = new JPanel(new BorderLayout(6, 6));
		center.setOpaque(false);
		center.add(text, BorderLayout.NORTH);
		if (accessory != null) {
			center.add(accessory, BorderLayout.CENTER);
		}
		if (askDontShow) {
			dontShow = new JCheckBox(DONT_SHOW);
			center.add(dontShow, BorderLayout.SOUTH);
		}
		content.add(center, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		for (int a = 0; a < options.length; a++) {
			final int index = a;
			JButton b = new JButton(options[a]);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// result is set before dispose(), which lets a modal show() return.
					result = index;
					dispose();
				}
			});
			buttons.add(b);
			// The default button is the option named, or else the last one, which is OK in
			// {Cancel, OK}. A name matching no option leaves no default button.
			if (options[a].equals(defaultOption) || (defaultOption == null && a == options.length - 1)) {
				getRootPane().setDefaultButton(b);
			}
		}
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// closing the window counts as the cancel option when one is named
		if (cancelOption != null) {
			for (int a = 0; a < options.length; a++) {
				if (options[a].equals(cancelOption)) {
					final int index = a;
					addWindowListener(new WindowAdapter() {
						public void windowClosing(WindowEvent e) {
							result = index;
						}
					});
				}
			}
		}
		setResizable(false);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Wraps the message at about 300 pixels, keeping its line breaks. */
	static String toHTML(String message) {
		// <, > and & are escaped, so the message is never read as markup. Line breaks become <br>,
		// and a null message gives an empty body.
		StringBuffer sb = new StringBuffer("<html><body style='width: 300px'>");
		if (message != null) {
			for (int i = 0; i < message.length(); i++) {
				char c = message.charAt(i);
				if (c == '<') {
					sb.append("&lt;");
				} else if (c == '>') {
					sb.append("&gt;");
				} else if (c == '&') {
					sb.append("&amp;");
				} else if (c == '\n') {
					sb.append("<br>");
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append("</body></html>").toString();
	}

	/** True while any message dialog is on screen. */
	public static boolean isMessageShowing() {
		return showing > 0;
	}

	public static void updateLocale(Locale locale) {
		Messages.updateLocale(locale);
		// Only dialogs built after this use the new strings; the icons stay as they are.
		OK = Messages.getString("MessageDialog.OK");
		CANCEL = Messages.getString("MessageDialog.Cancel");
		TRY_AGAIN = Messages.getString("MessageDialog.TryAgain");
		DONT_SHOW = Messages.getString("MessageDialog.DontShowAgain");
		ERROR_TITLE = Messages.getString("MessageDialog.ErrorTitle");
		WARNING_TITLE = Messages.getString("MessageDialog.WarningTitle");
		QUESTION_TITLE = Messages.getString("MessageDialog.QuestionTitle");
		MESSAGE_TITLE = Messages.getString("MessageDialog.MessageTitle");
	}

	static String[] getOptions(int buttons) {
		if (buttons == OK_CANCEL_OPTION) {
			// Cancel comes first, at the left, with index 0. Callers pass options[0] as the cancel
			// option, so closing the window reads as Cancel.
			return new String[] {CANCEL, OK};
		} else if (buttons == RETRY_CANCEL_OPTION) {
			return new String[] {CANCEL, TRY_AGAIN};
		}
		return new String[] {OK};
	}

	/**
	 * Shows a dialog and returns the index in options of the button pressed (-1 when closed). A
	 * null options array gives a single OK button. When prefKey is given and the user ticked
	 * "don't show again" before, the remembered index is returned at once.
	 */
	public static int showDialog(final Frame owner, final String title, final Icon icon,
			final String message, final Component accessory, String[] options,
			final String defaultOption, final String cancelOption, final String prefKey,
			final boolean modal) {
		if (options == null) {
			options = new String[] {OK};
		}
		// A remembered index is used only while it is in range for this options array. With no
		// roaming preferences, nothing is remembered.
		if (prefKey != null && PreferenceManager.roaming != null) {
			int remembered = PreferenceManager.roaming.getInt(PREF_PREFIX + prefKey, -1);
			if (remembered >= 0 && remembered < options.length) {
				return remembered;
			}
		}
		final String[] opts = options;
		// An array lets the Runnable, which may run on another thread, hand back the index. It
		// stays -1 if invokeAndWait() fails.
		final int[] answer = new int[] {-1};
		Runnable r = new Runnable() {
			public void run() {
				MessageDialog d = new MessageDialog(owner, title, icon, message, accessory, opts,
						defaultOption, cancelOption, prefKey != null, modal);
				showing++;
				try {
					d.show();
				} finally {
					showing--;
				}
				answer[0] = d.result;
				// A non-modal show() returns before any button is pressed, leaving result at -1,
				// so only modal dialogs remember. A closed window (-1) is never remembered.
				// dontShow exists here because it is created whenever prefKey is given.
				if (modal && prefKey != null && d.dontShow.isSelected() && d.result >= 0
						&& PreferenceManager.roaming != null) {
					PreferenceManager.roaming.setInt(PREF_PREFIX + prefKey, d.result);
				}
			}
		};
		// invokeAndWait() throws when called from the event thread itself, so there the dialog is
		// run directly.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return answer[0];
	}

	public static void showErrorDialog(Frame owner, String message) {
		showErrorDialog(owner, ERROR_TITLE, message);
	}

	public static void showErrorDialog(Frame owner, String title, String message) {
		showDialog(owner, title, ERROR_ICON, message, null, null, null, null, null, true);
	}

	/** A warning with a "don't show again" box remembered under prefKey. */
	public static void showWarningDialog(Frame owner, String message, String prefKey) {
		showDialog(owner, WARNING_TITLE, WARNING_ICON, message, null, null, null, null, prefKey, true);
	}

	/** Returns true when OK was pressed; with cancellable false only OK is offered. */
	public static boolean showWarningDialog(Frame owner, String message, boolean cancellable) {
		if (!cancellable) {
			showDialog(owner, WARNING_TITLE, WARNING_ICON, message, null, null, null, null, null, true);
			return true;
		}
		// OK is index 1 in {Cancel, OK}.
		return showWarningDialog(owner, message, OK_CANCEL_OPTION) == 1;
	}

	/** buttons is OK_CANCEL_OPTION or RETRY_CANCEL_OPTION (else OK alone); returns the button index. */
	public static int showWarningDialog(Frame owner, String message, int buttons) {
		String[] options = getOptions(buttons);
		return showDialog(owner, WARNING_TITLE, WARNING_ICON, message, null, options, null, options[0], null, true);
	}

	public static int showQuestionDialog(Frame owner, String message, int buttons) {
		return showQuestionDialog(owner, message, buttons, QUESTION_TITLE);
	}

	public static int showQuestionDialog(Frame owner, String message, int buttons, String title) {
		String[] options = getOptions(buttons);
		return showDialog(owner, title, QUESTION_ICON, message, null, options, null, options[0], null, true);
	}

	public static void showMessageDialog(Frame owner, String message) {
		showDialog(owner, MESSAGE_TITLE, INFORMATION_ICON, message, null, null, null, null, null, true);
	}
}
