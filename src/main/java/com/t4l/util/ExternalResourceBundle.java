package com.t4l.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * A resource bundle read from a properties file on disk, such as a library folder's
 * index.properties. For the file "index.properties" and the locale es_MX the files
 * "index_es_MX.properties" and "index_es.properties" beside it are looked for first, each falling
 * back to the next and finally to the file itself.
 */
public class ExternalResourceBundle extends ResourceBundle {

	Properties properties = new Properties();

	/**
	 * Keys not found in this file are looked up in parent.
	 */
	ExternalResourceBundle(File file, ResourceBundle parent) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		setParent(parent);
	}

	protected Object handleGetObject(String key) {
		return properties.getProperty(key);
	}

	public Enumeration getKeys() {
		// The keys of the whole chain are listed, each only once.
		Set keys = new HashSet(properties.keySet());
		if (parent != null) {
			for (Enumeration e = parent.getKeys(); e.hasMoreElements();)
				keys.add(e.nextElement());
		}
		return Collections.enumeration(keys);
	}

	public static ResourceBundle getBundle(File file) {
		return getBundle(file, Locale.getDefault());
	}

	/** Throws MissingResourceException when file cannot be read. */
	public static ResourceBundle getBundle(File file, Locale locale) {
		if (locale == null)
			locale = Locale.getDefault();
		ResourceBundle bundle;
		try {
			bundle = new ExternalResourceBundle(file, null);
		} catch (IOException e) {
			throw new MissingResourceException("Can't read " + file, ExternalResourceBundle.class.getName(), "");
		}
		String name = file.getName();
		// 11 is the length of ".properties", so "index.properties" gives "index".
		String base = name.endsWith(".properties") ? name.substring(0, name.length() - 11) : name;
		// Language comes before language_country. Each found file wraps the one before, so the
		// most specific file is asked first.
		String[] suffixes = { "_" + locale.getLanguage(), "_" + locale.getLanguage() + "_" + locale.getCountry() };
		for (int i = 0; i < suffixes.length; i++) {
			// A suffix ending in "_" comes from a locale with no language or no country, such as
			// "_es_". It names no file, so it is skipped.
			if (suffixes[i].endsWith("_"))
				continue;
			File f = new File(file.getParentFile(), base + suffixes[i] + ".properties");
			if (f.canRead()) {
				try {
					// An unreadable locale file is skipped, and the chain keeps the less specific
					// bundle.
					bundle = new ExternalResourceBundle(f, bundle);
				} catch (IOException e) {
				}
			}
		}
		return bundle;
	}
}
