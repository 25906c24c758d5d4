package com.t4l.io;

/**
 * The pressure of a drawing tablet's pen, read through the native library
 * "Tablet". Where that library is not installed there is no tablet:
 * getTabletPressure() returns -1 and eraser stays false.
 */
public class Tablet {
	/** Whether the pen's eraser end was in use at the last reading. */
	public static boolean eraser = false;

	private static boolean initialized = false;
	private static boolean available = false;

	private Tablet() {
	}

	/** Loads the native tablet library, once; without it there is no tablet. */
	public static synchronized void initialize() {
		if (initialized)
			return;
		initialized = true;
		try {
			System.loadLibrary("Tablet");
			available = true;
		} catch (Throwable t) {
			available = false;
		}
	}

	/**
	 * The pen pressure, from 0 to 1, or -1 if there is no tablet (or the
	 * library failed); also updates eraser.
	 */
	public static float getTabletPressure() {
		if (!available)
			return -1f;
		try {
			float p = getPressure();
			eraser = isEraser();
			return p;
		} catch (Throwable t) {
			available = false;
			eraser = false;
			return -1f;
		}
	}

	private static native float getPressure();

	private static native boolean isEraser();
}
