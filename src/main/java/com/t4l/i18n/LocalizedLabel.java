/*
 * A JLabel showing the Strings entry for its key, optionally followed by a fixed suffix;
 * updateLocale switches the table's locale and rebuilds the text.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JLabel;

/**
 * Enhancements of a JLabel that will auto-key into a strings semantic.
 */
public class LocalizedLabel extends JLabel implements Localizable
{
  Strings strings;
  String key;
  String suffix;

  public LocalizedLabel(com.t4l.util.Strings strings, String key)
  {
    super(strings.get(key));
    this.strings = strings;
    this.key = key;
  }
  
  public LocalizedLabel(com.t4l.util.Strings strings, String key, String suffix)
  {
    this(strings, key);
    this.suffix = suffix;
    // The delegated constructor already set the plain text, so it is replaced when a suffix is
    // given; e.g. entry "Name" with suffix ":" shows "Name:".
    if (suffix != null)
      setText(strings.get(key) + suffix);
  }
  
  public LocalizedLabel(com.t4l.util.Strings strings, String key, int horizontalAlignment)
  {
    super(strings.get(key), horizontalAlignment);
    this.strings = strings;
    this.key = key;
  }
  
  public void updateLocale(Locale l)
  {
    if (this.strings == null || this.key == null) return;
    
    strings.setLocale(l);
    if (suffix!= null) 
    {
    	setText(this.strings.get(key)+suffix);
    }
    else
    	setText(this.strings.get(key));
  }
}
