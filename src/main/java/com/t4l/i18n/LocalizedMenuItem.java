/*
 * A JMenuItem whose accelerator, Windows mnemonic, caption, dialog suffix and tooltip are built
 * from Strings entries derived from one key, with an optional fixed suffix after the caption. Most
 * constructors store the table and key and call updateLocale at once; the name-only constructor
 * stores neither, so that item's text never changes through updateLocale. The locale last applied
 * is kept, returned by getLocale, and makes updateLocale do nothing when asked for the same locale
 * again.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Enhancements of a JMenuItem that will auto-key into a strings semantic.
 */
public class LocalizedMenuItem extends JMenuItem implements Localizable
{
  public static int shortcutKeyMask =
    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
  public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1;
  public static boolean usingWindows = System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1;

  /**
   * Null until the first successful updateLocale; it holds the locale the table reports after
   * setLocale, which later calls compare against.
   */
  Locale myLocale = null;
  Strings strings;
  String key;
  /**
   * Defaults to empty so the caption gets nothing appended unless a suffix is passed to the
   * constructor.
   */
  String suffix = "";

  public LocalizedMenuItem(String name)
  {
    super(name);
  }
  
  public LocalizedMenuItem(Strings strings, String key)
  {
    super(strings.get(key));
    this.strings = strings;
    this.key = key;
    updateLocale(strings.getLocale());
  }
  
  public LocalizedMenuItem(Icon icon, Strings strings, String key)
  {
    super(strings.get(key), icon);
    this.strings = strings;
    this.key = key;
    updateLocale(strings.getLocale());
  }
  public LocalizedMenuItem(Strings strings, String key, String suffix)
  {
    super(strings.get(key));
    this.strings = strings;
    this.key = key;
    this.suffix = suffix;
    updateLocale(strings.getLocale());
  }
  
  public LocalizedMenuItem(Action action, Strings strings, String key)
  {
    super(action);
    this.strings = strings;
    this.key = key;
    updateLocale(strings.getLocale());    
  }
  
  public LocalizedMenuItem(String text, Icon icon, Strings strings, String key)
  {
    super(text, icon);
    this.strings = strings;
    this.key = key;
    updateLocale(strings.getLocale());    
  }

	public LocalizedMenuItem(String text, int mnemonic, Strings strings, String key)
	{
    super(text, mnemonic);
    this.strings = strings;
    this.key = key;
    // updateLocale may replace the text and mnemonic passed to super when the table has entries
    // for the key.
    updateLocale(strings.getLocale());  
	}
  
  public String getKey()
  {
    return key;
  }
  
	public void setKey(String key)
	{
		this.key = key;
	}
	
  public Strings getStrings()
  {
    return strings;
  }
  
	public void setStrings(Strings strings)
	{
		this.strings = strings;
	}
  /**
   * Returns the locale last applied by updateLocale rather than the component's own locale, so it
   * is null before the first update.
   */
  public Locale getLocale()
  {
    return myLocale;
  }
	
  public void updateLocale(Locale l)
  {
    // The first update always proceeds because myLocale starts null; l must not be null because
    // equals is called on it.
    if (this.strings == null || this.key == null || l.equals(myLocale)) return;
    
    strings.setLocale(l);
    myLocale = strings.getLocale();
    
    String shortcutString = strings.get(key+"Shortcut");
    // Same shortcut format as LocalizedMenu: an optional leading '*', the key character, and any
    // further character to add Shift; e.g. "*P" gives modifier+P.
    if (shortcutString != null && shortcutString.length() > (shortcutString.startsWith("*") ? 1 : 0))
    {
      int j = 0;
      // skip a leading *
      if (shortcutString.charAt(0) == '*') { j++; }
      
      char shortcutKey = shortcutString.charAt(j);
      
      // assign a mnemonic so you can navigate the menu with keystrokes
      KeyStroke ks = KeyStroke.getKeyStroke(String.valueOf(shortcutKey));
      // Unlike LocalizedMenu there is no key+"Mnemonic" lookup, so on Windows the mnemonic comes
      // only from the shortcut.
      if (usingWindows && ks!= null)
      {
        int i = ks.getKeyCode();
        setMnemonic(i);
      }
      
      int extraMask = 0; 
     	if (shortcutString.length() > j+1) 
     	{
     		extraMask = KeyEvent.SHIFT_MASK;
     	}
      setAccelerator(KeyStroke.getKeyStroke(shortcutKey, shortcutKeyMask+extraMask));
    }
    
    String nameString = strings.get(key + "Menu");
    if (nameString == null) nameString = strings.get(key);
    // Text is set only when an entry exists, otherwise the constructor's text stays; e.g. a
    // "saveMenu" entry "Save As" with suffix "..." shows "Save As...".
    if (nameString != null) setText(nameString + suffix);

    
    // anything marked with "opensDialog" will have the openDialogSuffix
    // concatenated to the name of the menu item
    Action action = this.getAction();
    if (action != null && action.getValue("opensDialog")!=null
        && (Boolean)action.getValue("opensDialog")){
      String s = this.getText();
      String openDialogSuffix = strings.get("openDialogSuffix");
      // The endsWith check keeps the dialog suffix from being appended a second time to text that
      // already ends with it.
      if (!s.endsWith(openDialogSuffix))
      {
        s = s + openDialogSuffix;
        this.setText(s);
      }
    }
    
    // Only an existing non-empty tooltip is replaced; without a key+"Tip" entry it stays as it
    // was.
    if (getToolTipText() != null && (getToolTipText().length() > 0))
    {
      String toolTipText = strings.get(key + "Tip");
      if (toolTipText != null) setToolTipText(toolTipText);
    }
  } 
}
