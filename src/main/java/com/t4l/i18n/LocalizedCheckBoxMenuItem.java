/*
 * Check box menu item whose text is the Strings entry for its key, first set by the constructor
 * through updateLocale with the table's current locale.
 */
package com.t4l.i18n;

import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.util.Strings;

import java.util.Locale;

/**
 * Enhancements of a check box menu item that will auto-key into a strings semantic.
 */
public class LocalizedCheckBoxMenuItem extends BetterCheckBoxMenuItem
        implements Localizable {
    protected Strings strings = null;
    protected String key = null;
    protected Locale locale = null;

    public LocalizedCheckBoxMenuItem(Strings strings, String key) {
        this.strings = strings;
        this.key = key;
        updateLocale(strings.getLocale());
    }

    public void updateLocale(Locale l) {
        // Remembering the applied locale makes a repeated call with the same locale a no-op; l
        // must not be null because equals is called on it.
        if (strings == null || key == null || l.equals(locale)) {
            return;
        }

        locale = l;

        strings.setLocale(l);
        setText(strings.get(key));
    }
}
