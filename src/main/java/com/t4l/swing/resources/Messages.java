/*
 * Looks up localized strings by key from one shared Strings bundle, and updateLocale changes the
 * locale for every later lookup.
 */
package com.t4l.swing.resources;

import com.t4l.util.Strings;

import java.util.Locale;

public class Messages {
	private static final String BUNDLE_NAME = "com.t4l.swing.resources.messages"; //$NON-NLS-1$

	private static Strings strings = Strings.getStrings(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		String v = strings.get(key);
		if (v == null) {
			// A missing key comes back visibly marked, so "title" gives "!title!".
			return '!' + key + '!';
		} else {
			return v;
		}
	}

	public static void updateLocale(Locale locale) {
		strings.setLocale(locale);
	}

}
