package com.t4l.util.resources;

import com.t4l.util.Strings;

/**
 * A class for using resource bundles to translate internationalized strings.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.t4l.util.resources.messages"; //$NON-NLS-1$

    private static Strings strings = Strings.getStrings(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
    	String r = strings.get(key);
    	// A missing key comes back wrapped in exclamation marks, so "title" becomes "!title!" and
    	// never null.
    	if(r == null)
    		return new StringBuffer().append('!').append(key).append('!').toString();
    	else
    		return r;
    }
}
