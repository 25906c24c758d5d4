package com.t4l.util.jni;

import java.io.File;

/**
 * The bridge to the Windows helper library WinJNI (WinJNI.dll), which reads and writes the
 * registry and launches programs. Making a WinJNI loads the library and throws an
 * UnsatisfiedLinkError where it is missing, as it is everywhere but on an installed Windows
 * system.
 */
public class WinJNI {

	private static boolean loaded = false;

	/**
	 * Synchronized, so the library is loaded only once.
	 */
	private static synchronized void load() {
		if (!loaded) {
			// If loadLibrary throws, loaded stays false and a later call tries again.
			System.loadLibrary("WinJNI");
			loaded = true;
		}
	}

	public WinJNI() {
		// Throws UnsatisfiedLinkError where the library is missing.
		load();
	}

	public native String getRegistry(String root, String path, String value);

	public native String[] getSubkeys(String root, String path);

	public native boolean keyExists(String root, String path);

	public native void putRegistry(String root, String path, String value, String stringValue);

	private static native void nativeLaunchProcess(String program, String argument);

	/**
	 * Starts program with argument. Without the native library the program is started through
	 * the Java runtime instead.
	 */
	public static void launchProcess(File program, String argument) throws Exception {
		try {
			load();
			nativeLaunchProcess(program.getAbsolutePath(), argument);
		} catch (UnsatisfiedLinkError e) {
			Runtime.getRuntime().exec(new String[] { program.getAbsolutePath(), argument });
		}
	}
}
