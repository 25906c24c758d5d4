package com.t4l.awt;

import java.io.IOException;

/**
 * Encodings for sending data over the network.
 */
public class Encrypt {

	/** The Base64 text of the bytes, as HTTP basic authentication needs it. */
	public static String base64Encode(byte[] data) throws IOException {
		// Null is reported as an IOException rather than a NullPointerException.
		if (data == null)
			throw new IOException("There is no data to encode.");
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
