package com.t4l.exit;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Gives the program its way to quit: the Quit item of the Mac application menu, or an Exit action
 * for the File menu elsewhere. Both go through WindowManager.tryToQuit.
 */
public class ExitManager {

	private static final String BUNDLE_NAME = "com.t4l.exit.resources.messages";

	public static Strings strings = Strings.getStrings(BUNDLE_NAME);

	/**
	 * Set once the listener is added, so later calls add no second listener and still return null.
	 */
	private static boolean macHandlerInstalled = false;

	/**
	 * On a Mac, makes the application menu's Quit ask the WindowManager to quit and returns null.
	 * Elsewhere returns an Exit action that does the same.
	 */
	public static Action addExitHandler() {
		if (OSTricks.usingMac) {
			// Throwable is caught because, without the com.apple.eawt classes, the failure is a
			// linkage error rather than an exception. The Exit action is then used instead.
			try {
				if (!macHandlerInstalled) {
					com.apple.eawt.Application.getApplication().addApplicationListener(new com.apple.eawt.ApplicationAdapter() {
						public void handleQuit(com.apple.eawt.ApplicationEvent e) {
							// Not handled: the system must not end the program; tryToQuit does.
							e.setHandled(false);
							WindowManager.tryToQuit(true, true);
						}
					});
					macHandlerInstalled = true;
				}
				// Null means no Exit action is needed, because the application menu's Quit does
				// the job.
				return null;
			} catch (Throwable t) {
				ErrorManager.println(t);
			}
		}
		String name = strings.get("ExitManager.Exit");
		// If the bundle gives no text, the English name is used.
		if (name == null)
			name = "Exit";
		Action a = new AbstractAction(name) {
			public void actionPerformed(ActionEvent e) {
				WindowManager.tryToQuit(true, true);
			}
		};
		// Q with the platform's menu shortcut key, such as Ctrl+Q on Windows and Command+Q on a
		// Mac.
		a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		return a;
	}
}
