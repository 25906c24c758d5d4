package com.t4l.qt;

/**
 * QuickTime helpers that do not fit elsewhere.
 */
public class QTUtils {
	/**
	 * QuickTime reads Windows Media files only through a third party component, and none is
	 * there to ask for, so WMV is never offered.
	 */
	public static boolean supportsWMV() {
		// This is a constant false, so anything gated on it never shows WMV.
		return false;
	}
}
