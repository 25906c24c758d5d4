/*
 * A JButton whose text is the Strings entry for its key; updateLocale switches that table to the
 * new locale and rereads the text, doing nothing when table or key is null.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JButton;

/**
 * A button that provides some Strings-"aware" housekeeping
 */
public class LocalizedButton extends JButton implements Localizable {
    Strings strings;
    String key;

    public LocalizedButton(Strings strings, String key) {
        super(strings.get(key));
        this.strings = strings;
        this.key = key;
    }

    public void updateLocale(Locale l) {
        if (strings == null || key == null) {
            return;
        }

        strings.setLocale(l);
        setText(this.strings.get(key));
    }
}
