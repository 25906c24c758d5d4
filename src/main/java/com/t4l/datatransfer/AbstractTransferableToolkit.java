package com.t4l.datatransfer;

import java.awt.datatransfer.Transferable;

/**
 * Turns objects into Transferables and back, for one family of data
 * flavors. The kinds of object a caller wants are named by strings: "java
 * object", "plain text", "styled text", "image", "image files" and "files".
 */
public abstract class AbstractTransferableToolkit {

	/**
	 * The first object in the transferable that is of one of the preferred
	 * kinds, or null.
	 */
	public abstract Object decodeTransferable(Transferable transferable, String[] preference) throws Exception;

	/** A transferable holding the object, or null if this toolkit cannot hold it. */
	public abstract Transferable encodeTransferable(Object obj) throws Exception;

	/**
	 * Whether a kind is wanted: a null or empty list of preferences wants
	 * every kind.
	 */
	public static boolean supportsPreferredType(String[] preference, String type) {
		// A null or empty list wants every kind.
		if (preference == null || preference.length == 0)
			return true;
		for (int i = 0; i < preference.length; i++) {
			// Names match without regard to case. type must not be null.
			if (type.equalsIgnoreCase(preference[i]))
				return true;
		}
		return false;
	}
}
