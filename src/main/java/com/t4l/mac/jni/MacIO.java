package com.t4l.mac.jni;

/**
 * Mac file calls made through a native library (libMacIO.jnilib). Off a Mac, or without the
 * library, the calls throw UnsatisfiedLinkError.
 */
public class MacIO {
	static {
		// A failure is printed, not thrown, so the class still loads; the native call then throws
		// UnsatisfiedLinkError.
		try {
			System.loadLibrary("MacIO");
		} catch (Throwable t) {
			System.out.println("MacIO: the native library is not available: " + t);
		}
	}

	/**
	 * Writes the Finder's icon for the file at path into dest as TIFF data.
	 * @return the number of bytes written
	 */
	public static native int getIcon(String path, byte[] dest);
}
