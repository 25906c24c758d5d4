/*
 * Starts the application and keeps one running instance that owns the main frame. main initializes
 * sessions, preferences and toolkits behind a splash screen, and exits early when JVMConsolidator
 * defers to another JVM. It then constructs the first instance, which builds the frame on the
 * event thread and opens the file arguments. Later constructions, made while a first instance
 * exists, open their files in that instance's frame or raise it instead. Several runnables and the
 * registration thread spin until the first instance's finishedConstruction flag is set before
 * touching its frame.
 */
package com.t4l.ib;

import com.t4l.Application;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Patterns;
import com.t4l.awt.StyledTextBox;
import com.t4l.debug.Debugger;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.SplashScreen;
import com.t4l.util.MemoryMonitor;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ImageBlender extends Application {
	/**
	 * True when the os.name property contains "mac" in any case. The static block then swaps in
	 * gold oranges and a paler blue.
	 */
	public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

	public static final String COLOR_KEY = "color.key";

	public static final String IMPORT_SCALING_KEY = "image.scaling";
	public static final String IMPORT_SCALING_SAVED_KEY = "image.scaling.saved";
	public static final int IMPORT_SCALING_ORIGINAL = 0;
	public static final int IMPORT_SCALING_LARGE = 1;
	public static final int IMPORT_SCALING_MEDIUM = 2;
	public static final int IMPORT_SCALING_SMALL = 3;

	public static final String DROP_FILE_KEY = "drop.key";
	public static final int DROP_ADD_TO_CURRENT = 0;
	public static final int DROP_CREATE_NEW_DOC = 1;

	public static final String FONT_DEFAULT = "font.default";
	public static final String FONTSIZE_DEFAULT = "fontsize.default";

	public static final String SHARE_APPLICATION_KEY = "share.application";
	public static final String SHARE_APPLICATION_WEBBLENDER = "share.application.webblender";
	public static final String SHARE_APPLICATION_SHARE = "share.application.share";

	public static final String CURSORS_KEY = "cursors.key";
	public static final int CURSORS_STANDARD = 0;
	public static final int CURSORS_PRECISE = 1;
	public static final int CURSORS_BRUSH = 2;

	public static Color LIGHT_BLUE = new Color(238, 242, 251);
	public static Color MID_BLUE = new Color(152, 184, 254);
	public static final Color BLUE = Color.blue;

	public static Color LIGHT_ORANGE = new Color(253, 236, 196);
	public static Color MID_ORANGE = new Color(254, 235, 192);
	public static final Color ORANGE = Color.orange;

	static {
		APPLICATION_NAME = "ImageBlender";
		APPLICATION_VERSION = 3.11f;

		if (usingMac) {
			MID_ORANGE = new Color(247, 220, 143); // Gold
			LIGHT_ORANGE = new Color(248, 230, 182); // Gold

			LIGHT_BLUE = new Color(224, 227, 243);
		}
	}

	/**
	 * Set by the first constructor call that finds it null. Every later instance and the static
	 * runnables reach the frame through it.
	 */
	private static ImageBlender runtimeInstance = null;
	ImageBlenderFrame frame;

	public ImageBlender(File[] f) {
		this(createStringArray(f));
	}

	private static String[] createStringArray(File[] f) {
		String[] s = new String[f.length];
		for (int a = 0; a < f.length; a++) {
			s[a] = f[a].getAbsolutePath();
		}

		return s;
	}

	public ImageBlender(String[] s) {
		this(s, true);
	}

	private boolean finishedConstruction = false;

	/**
	 * Queued on the event thread by a later instance. It polls the first instance's flag every 25
	 * ms, then raises and un-minimizes the frame and opens each file in order.
	 */
	class OpenFileRunnable implements Runnable {
		File[] file;

		public OpenFileRunnable(File[] f) {
			file = f;
		}

		public void run() {
			while (!runtimeInstance.finishedConstruction) {
				try {
					Thread.currentThread().sleep(25);
				} catch (Exception e) {
					Thread.yield();
				}
			}

			runtimeInstance.frame.toFront();
			runtimeInstance.frame.setState(JFrame.NORMAL);
			for (int i = 0; i < file.length; i++)
				runtimeInstance.frame.open(file[i]);
		}
	};

	/**
	 * Queued when a later instance gets no arguments. It only raises and restores the existing
	 * frame.
	 */
	Runnable showRunnable = new Runnable() {
		public void run() {
			while (!runtimeInstance.finishedConstruction) {
				Thread.currentThread().yield();
			}

			runtimeInstance.frame.toFront();
			runtimeInstance.frame.setState(JFrame.NORMAL);
		}
	};

	protected ImageBlender() {

	}

	public ImageBlender(String[] s, boolean showImmediately) {
		int startCtr = 0;
		if (s.length > 0 && s[0] != null && s[0].equals("-debug")) {
			Debugger.setDebugging(true);
			startCtr++;
		}

		// The first instance builds its frame on the event thread and then blocks below until
		// frameMade is set. This constructor must therefore run off the event thread, or the wait
		// never ends.
		if (runtimeInstance == null) {
			runtimeInstance = this;
			SwingUtilities.invokeLater(makeFrame);
		} else {
			// A later instance builds no frame. Paths that don't exist are dropped, the rest are
			// opened in the first instance's frame, and this instance marks itself finished at
			// once.
			if (s == null || (s.length < 1)) {
				SwingUtilities.invokeLater(showRunnable);
				finishedConstruction = true;
				return;
			}

			Vector files = new Vector();
			for (int i = 0; i < s.length; i++) {
				File file = new File(s[i]);

				if (file.exists())
					files.add(file);
			}

			if (files.size() > 0) {
				File[] f = (File[]) files.toArray(new File[files.size()]);
				SwingUtilities.invokeLater(new OpenFileRunnable(f));
			}

			finishedConstruction = true;
			return;
		}

		while (!frameMade) {
			try {
				Thread.currentThread().sleep(25);
			} catch (Exception e) {
				Thread.yield();
			}
		}

		// A null frame means ImageBlenderFrame construction threw inside makeFrame. Queued errors
		// are flushed and the process exits with status 1.
		if (frame == null) {
			ErrorManager.flush();
			System.exit(1);
		}

		// One try wraps the whole loop, so the first file that throws is logged and the remaining
		// arguments are skipped.
		try {
			if (s != null && s.length >= 1) {
				for (int i = 0; i < s.length; i++) {
					File file = new File(s[i]);
					if (file.exists())
						frame.open(file);
				}
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}

		if (showImmediately && frame != null)
			frame.show();

		finishedConstruction = true;
	}

	private boolean frameMade = false;
	/**
	 * frameMade is set in finally, so the waiting constructor is released even when the frame
	 * cannot be built.
	 */
	private Runnable makeFrame = new Runnable() {
		public void run() {
			try {
				frame = new ImageBlenderFrame(null);
			} catch (Throwable t) {
				frame = null;
				t.printStackTrace();
			} finally {
				frameMade = true;
			}
		}
	};

	private static SplashScreen splash;

	public static void main(String[] args) {
		if (args.length > 0 && args[0] != null && args[0].equals("-debug"))
			Debugger.setDebugging(true);

		SessionManager.initialize(APPLICATION_NAME, APPLICATION_VERSION, true);
		PreferenceManager.initialize("ImageBlender Prefs.pref", "sysclock.cfg");

		// A false result means another JVM took the arguments, so this process exits before
		// showing any window.
		if (!JVMConsolidator.initialize(ImageBlender.class, args)) {
			System.out.println("Deferred to an existing JVM.  Shutting down...");
			System.exit(0);

			return;
		}

		VisualTransformControls.useWhiteHandles = true;

		Image simage = Utilities.loadImage(ImageBlender.class.getResource("resources/ibSplash.png"));
		BufferedImage bi = Utilities.makeBufferedImage(simage);
		splash = new SplashScreen(bi);
		splash.show(true);

		SplashScreen.setDisplayText("Setting look and feel");
		setLookAndFeel();

		SplashScreen.setDisplayText("Initializing Image Toolkits");
		ImageUtilities.initialize(true);
		FileManager.initialize("ImageBlender tmp.log");

		OpenDocumentManager.addDocumentOpener(ImageBlenderRegistrar.global, ImageBlender.class);
		VisualTransformControls.SHOW_UNCLIPPED_SPACE = false;

		TranslateAction.ROUND_IMAGE_TRANSLATIONS = true;
		StyledTextBox.INLINE_SPELLCHECK_ENABLED = false;

		SplashScreen.setDisplayText("Initializing IO");
		MovieUtilities.initialize();
		MiscIO.initialize();

		SplashScreen.setDisplayText("Initializing Audio");

		AudioUtilities.initialize();

		SplashScreen.setDisplayText("Initializing TTS");

		Patterns.initialize();
		MemoryMonitor.initialize();

		SplashScreen.setDisplayText("Initializing Spell Check");
		SpellCheck.initialize();

		SplashScreen.setDisplayText("");
		SplashScreen.setDisplayText("Building Main Window");
		Tablet.initialize();
		// Constructing here also opens the command-line files and shows the frame. showWindow then
		// shows it again once construction is flagged finished.
		ImageBlender cli = new ImageBlender(args);
		SwingUtilities.invokeLater(showWindow);

		SplashScreen.setDisplayText("");

		// Registration runs on its own thread because it waits for construction and may open a
		// dialog. The splash is hidden at once only for registered copies; otherwise it is passed
		// to the registration dialog.
		Thread checkRegThread = new Thread() {
			public void run() {
				checkRegistration();
			}
		};

		checkRegThread.start();
		SplashScreen.setDisplayText("Finished Loading");
	}

	public static boolean isQTExportEnabled() {
		try {
			// Any Throwable, including errors from classes that fail to load, is reported as
			// false.
			return MovieUtilities.isAvailable("mov");
		} catch (Throwable t) {
			return false;
		}
	}

	public static void checkRegistration() {
		if (ImageBlenderRegistrar.global.isRegistered()) {
			splash.hide();
		}

		while (!((ImageBlender) runtimeInstance).finishedConstruction)
			Thread.currentThread().yield();

		if (!ImageBlenderRegistrar.global.isRegistered()) {
			ImageBlenderRegistrar.global.showDialog(splash, ((ImageBlender) runtimeInstance).frame);
		}

		MiscIO.showMissingFilesDialog(((ImageBlender) runtimeInstance).frame, "ImageBlender", new String[] { "Cool Shapes", "Blenders" });
	}

	static Runnable showWindow = new Runnable() {
		public void run() {
			while (!runtimeInstance.finishedConstruction) {
				Thread.currentThread().yield();
			}

			runtimeInstance.frame.show();
		}
	};
}
