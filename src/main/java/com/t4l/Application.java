package com.t4l;

import com.t4l.error.ErrorManager;
import com.t4l.plaf.PrefToolTipUI;

import java.awt.GridBagConstraints;

import javax.swing.UIManager;

/**
 * Base of the programs' main classes: their name and version, the look of the splash screen and
 * about dialog, and the look and feel. A subclass sets APPLICATION_NAME and APPLICATION_VERSION
 * in its static block.
 */
public class Application {

	/**
	 * Subclasses overwrite these in their static block, so a read before that class has loaded
	 * still sees these defaults.
	 */
	public static String APPLICATION_NAME = "Application";
	public static float APPLICATION_VERSION = 1.0f;

	/** Left inset of the splash screen's status text; at least 10 is used. */
	public static int SPLASH_SCREEN_TEXT_LEFT_INSET = 10;
	public static boolean SPLASH_SCREEN_CENTER_TEXT = false;

	/** When not null, where the about dialog places its text and its link over the picture. */
	public static GridBagConstraints ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS = null;
	public static GridBagConstraints ABOUT_DIALOG_LINK_CONSTRAINTS = null;

	static {
		// Throwables nothing else catches go to the ErrorManager, which reports them.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				ErrorManager.catchError(e);
			}
		});
	}

	/**
	 * Uses Quaqua on a Mac when it is there, otherwise the system look and feel, then installs
	 * the localized OK label and the tooltip UI.
	 */
	protected static void setLookAndFeel() {
		// Stays false when the Mac look and feel was not set, so the system one is tried next.
		boolean set = false;
		if (OSTricks.usingMac) {
			try {
				UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
				set = true;
			} catch (Throwable e) {
				System.err.println("Application: Quaqua is not available: " + e);
			}
		}
		if (!set) {
			try {
				String lf = UIManager.getSystemLookAndFeelClassName();
				System.out.println("Setting UIManager look and feel to " + lf);
				UIManager.setLookAndFeel(lf);
			} catch (Throwable e) {
				System.err.println("Application: Couldn't use the system look and feel: " + e);
			}
		}
		UIManager.put("OptionPane.okButtonText", Tech4Learning.strings.get("okButton"));
		try {
			// A failure here is only logged, leaving the default tooltips, so startup goes on.
			PrefToolTipUI.initialize();
		} catch (Throwable t) {
			ErrorManager.println(t);
		}
	}
}
