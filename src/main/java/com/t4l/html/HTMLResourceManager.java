package com.t4l.html;

import com.t4l.io.ResourceManager;

/**
 * Keeps the resources of a published site. They are stored in its "media"
 * folder, under names that are safe in a URL, and the names returned are
 * relative to the site's root, for example "media/photo.png".
 */
public class HTMLResourceManager extends ResourceManager {
	public static final String MEDIA_FOLDER = "media/";

	protected String getStoredName(String name) {
		// e.g. "My Photo.png" is stored as "media/MyPhoto.png".
		return MEDIA_FOLDER + HTMLUtils.strip(name);
	}

	/** The writers skip this entry; see AbstractHTMLWriter.placeHolder. */
	public Object getPlaceHolder() {
		return AbstractHTMLWriter.placeHolder;
	}
}
