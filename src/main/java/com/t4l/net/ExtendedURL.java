package com.t4l.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * A URL with a display name and any other properties a library listing gives it.
 */
public class ExtendedURL {

	URL url;
	String name;
	/**
	 * A Hashtable accepts no null keys or values.
	 */
	Hashtable properties = new Hashtable();

	public ExtendedURL(URL url) {
		this.url = url;
	}

	/** Throws IllegalArgumentException when spec is not a URL. */
	public ExtendedURL(String spec) {
		try {
			url = new URL(spec);
		} catch (MalformedURLException e) {
			IllegalArgumentException e2 = new IllegalArgumentException(e.getMessage());
			// Keeps the MalformedURLException as the cause.
			e2.initCause(e);
			throw e2;
		}
	}

	public URL getURL() {
		return url;
	}

	/** The display name, or null when none was given. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object get(Object key) {
		return properties.get(key);
	}

	/** Stores a property; a null value removes it. */
	public void put(Object key, Object value) {
		// Needed because a Hashtable throws on a null value.
		if (value == null)
			properties.remove(key);
		else
			properties.put(key, value);
	}

	public String toString() {
		// Gives "null" when built with a null URL.
		return String.valueOf(url);
	}
}
