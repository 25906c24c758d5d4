package com.t4l.io;

import java.io.File;
import java.util.Hashtable;

/**
 * The MIME types of files, known by their suffixes.
 */
public class MimeTypes {
	/** The type of data that is not known. */
	public static final String UNKNOWN = "application/octet-stream";

	private static final Hashtable types = new Hashtable();

	static {
		String[][] t = new String[][] {
			{ "gif", "image/gif" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "jpe", "image/jpeg" },
			{ "png", "image/png" }, { "bmp", "image/bmp" }, { "tif", "image/tiff" }, { "tiff", "image/tiff" },
			{ "pict", "image/pict" }, { "pct", "image/pict" }, { "psd", "image/vnd.adobe.photoshop" },
			{ "svg", "image/svg+xml" }, { "ico", "image/x-icon" },
			{ "txt", "text/plain" }, { "text", "text/plain" }, { "rtf", "text/rtf" }, { "html", "text/html" },
			{ "htm", "text/html" }, { "css", "text/css" }, { "js", "text/javascript" }, { "xml", "text/xml" },
			{ "rss", "application/rss+xml" },
			{ "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" }, { "aif", "audio/x-aiff" }, { "aiff", "audio/x-aiff" },
			{ "au", "audio/basic" }, { "mid", "audio/midi" }, { "midi", "audio/midi" }, { "m4a", "audio/mp4" },
			{ "wma", "audio/x-ms-wma" },
			{ "mov", "video/quicktime" }, { "qt", "video/quicktime" }, { "mp4", "video/mp4" }, { "m4v", "video/mp4" },
			{ "mpg", "video/mpeg" }, { "mpeg", "video/mpeg" }, { "avi", "video/x-msvideo" }, { "wmv", "video/x-ms-wmv" },
			{ "swf", "application/x-shockwave-flash" }, { "dcr", "application/x-director" },
			{ "pdf", "application/pdf" }, { "zip", "application/zip" }, { "jar", "application/java-archive" },
		};
		for (int i = 0; i < t.length; i++)
			types.put(t[i][0], t[i][1]);
	}

	private MimeTypes() {
	}

	/** The MIME type of a file, by its suffix; UNKNOWN if the suffix is not known. */
	public static String getMimeType(File file) {
		return getMimeType(file.getName());
	}

	/** The MIME type of a file name or URL path, by its suffix; UNKNOWN if the suffix is not known. */
	public static String getMimeType(String name) {
		if (name == null)
			return UNKNOWN;
		int q = name.indexOf('?');
		if (q != -1)
			name = name.substring(0, q);
		int i = name.lastIndexOf('.');
		if (i == -1 || name.lastIndexOf('/') > i)
			return UNKNOWN;
		String type = (String) types.get(name.substring(i + 1).toLowerCase());
		return type == null ? UNKNOWN : type;
	}
}
