package com.t4l.i18n;

import java.util.Locale;

/**
 * Something whose texts can be switched to another language while the program runs.
 */
public interface Localizable {

	public void updateLocale(Locale l);
}
