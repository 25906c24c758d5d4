package com.t4l;

import com.t4l.error.ErrorManager;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * What operating system this is, and ways to hand files and links to it.
 */
public class OSTricks {

	private static final String osName = System.getProperty("os.name").toLowerCase();
	/**
	 * Empty when unset, so the version tests below fail rather than throw.
	 */
	private static final String osVersion = System.getProperty("os.version", "");

	public static final boolean usingMac = osName.indexOf("mac") != -1;
	public static final boolean usingWindows = osName.indexOf("windows") != -1;
	public static final boolean usingLinux = osName.indexOf("linux") != -1;

	/** Mac OS X 10.2 exactly. */
	public static final boolean usingOSX102 = usingMac && osVersion.startsWith("10.2");
	/** Mac OS X 10.4 exactly. */
	public static final boolean usingTiger = usingMac && (osVersion.equals("10.4") || osVersion.startsWith("10.4."));
	/** Mac OS X 10.4 or any later Mac. */
	public static final boolean usingTigerOrLater = usingMac && getMacMinorVersion() >= 4;

	/**
	 * Codes returned by getOS. On a Mac the code is the minor version of Mac OS X (2 for 10.2,
	 * 3 for 10.3, and so on; later systems give MAC_LATER).
	 */
	public static final int UNKNOWN = 0, MAC_LATER = 9, WINDOWS = 10, WINDOWS_VISTA_OR_LATER = 11, LINUX = 20;

	public static int getOS() {
		// Capped so a Mac code stays below WINDOWS: 10.13 gives 13, capped to 9. A version that
		// cannot be read gives 0, which is UNKNOWN.
		if (usingMac)
			return Math.min(MAC_LATER, getMacMinorVersion());
		if (usingWindows) {
			// Vista is 6.0; later Windows have larger numbers.
			try {
				// Keeps major.minor only: "6.1.7601" gives 6.1. A version that does not parse
				// falls through to WINDOWS.
				float v = Float.parseFloat(osVersion.replaceAll("^(\\d+\\.\\d+).*$", "$1"));
				if (v >= 6.0f)
					return WINDOWS_VISTA_OR_LATER;
			} catch (Exception e) {
			}
			return WINDOWS;
		}
		if (usingLinux)
			return LINUX;
		return UNKNOWN;
	}

	private static int getMacMinorVersion() {
		try {
			String[] parts = osVersion.split("\\.");
			int major = Integer.parseInt(parts[0]);
			// Versions past 10 have no 10.x minor, so they all count as later.
			if (major > 10)
				return MAC_LATER;
			return Integer.parseInt(parts[1]);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Opens url in the user's browser or mail program. Returns false when that failed. */
	public static boolean openURL(String url) {
		try {
			if (Desktop.isDesktopSupported()) {
				Desktop d = Desktop.getDesktop();
				URI uri = new URI(url);
				if (url.startsWith("mailto:") && d.isSupported(Desktop.Action.MAIL)) {
					d.mail(uri);
					return true;
				} else if (d.isSupported(Desktop.Action.BROWSE)) {
					d.browse(uri);
					return true;
				}
			}
			// With no Desktop support, or no suitable action, the platform's open command is used.
			return exec(url);
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}

	/** Opens file with the program the system associates with it. Returns false when that failed. */
	public static boolean openFile(File file) {
		if (file == null || !file.exists())
			return false;
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(file);
				return true;
			}
			return exec(file.getAbsolutePath());
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Returns once the process starts; it does not wait, so true means only that it was launched.
	 */
	private static boolean exec(String target) throws Exception {
		String[] cmd;
		if (usingMac)
			cmd = new String[] { "open", target };
		else if (usingWindows)
			cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", target };
		else
			cmd = new String[] { "xdg-open", target };
		Runtime.getRuntime().exec(cmd);
		return true;
	}

	/** Runs an AppleScript through osascript. Only a Mac can do this; elsewhere it returns false. */
	public static boolean runAppleScript(String script) {
		if (!usingMac)
			return false;
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "osascript", "-e", script });
			// Blocks until osascript ends; true only when it exits with 0.
			return p.waitFor() == 0;
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}

	/** Returns the space left on the disk that holds path, in kilobytes, or -1 if unknown. */
	public static long getDiskFreeSpace(String path) {
		try {
			File f = new File(path);
			if (!f.exists())
				return -1;
			// getUsableSpace is in bytes and the division rounds down: 2047 bytes gives 1.
			return f.getUsableSpace() / 1024;
		} catch (Exception e) {
			return -1;
		}
	}
}
