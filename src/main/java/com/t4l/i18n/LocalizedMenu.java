/*
 * A JMenu whose caption, accelerator, Windows mnemonic, dialog suffix and tooltip all come from
 * Strings entries derived from one key. Each constructor stores the table and key and then calls
 * updateLocale, which can be called again with a new locale to rebuild all of them. The platform
 * flags are read from os.name once, when the class loads.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

/**
 * Enhancements of a JMenu that will auto-key into a strings semantic.
 */
public class LocalizedMenu extends JMenu implements Localizable
{
  /**
   * The platform's menu shortcut modifier, combined with the shortcut key in updateLocale.
   */
  public static int shortcutKeyMask =
    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
  public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1;
  public static boolean usingWindows = System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1;
  Strings strings;
  String key;
  
  public LocalizedMenu(Strings strings, String key)
  {
    super(strings.get(key));
    this.strings = strings;
    this.key = key;
    updateLocale(strings.getLocale());
  }
  
  public LocalizedMenu(Action action, Strings strings, String key)
  {
    super(action);
    this.strings = strings;
    this.key = key;
    updateLocale(strings.getLocale());    
  }
  
  public LocalizedMenu(String s, boolean b, Strings strings, String key)
  {
    super(s,b);
    this.strings = strings;
    this.key = key;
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
	
  public void updateLocale(Locale l)
  {
    if (this.strings == null || this.key == null) return;
    
    strings.setLocale(l);
    
    // The key+"Menu" entry wins, then the plain key; if neither exists the raw key is shown and a
    // message is printed.
    String nameString = strings.get(this.key + "Menu");
    if (nameString == null) nameString = strings.get(this.key);
    if (nameString != null)
    {
    	setText(nameString);
    }
    else 
    {
    	System.out.println("Missing resource key: " + this.key);
    	setText(this.key);
    }

    String shortcutString = strings.get(this.key+"Shortcut");
    // Requires a character after an optional leading '*': "*" alone is ignored, while "*S" and "S"
    // both use 'S'.
    if (shortcutString != null && shortcutString.length() > (shortcutString.startsWith("*") ? 1 : 0))
    {
     int j = 0;
      // skip a leading *
      if (shortcutString.charAt(0) == '*') { j++; }
      
      char shortcutKey = shortcutString.charAt(j);
      
      // assign a mnemonic so you can navigate the menu with keystrokes
      KeyStroke ks = KeyStroke.getKeyStroke(String.valueOf(shortcutKey));      
      // On Windows the shortcut key also becomes the mnemonic; getKeyStroke(String) returns null
      // for text it cannot parse, and then no mnemonic is set here.
      if (usingWindows && ks!= null)
      {
        int i = ks.getKeyCode();
        setMnemonic(i);
      }
      
      int extraMask = 0; 
     	// Any character after the key adds Shift, whatever it is: "S" and "*S" give modifier+S,
     	// while "Sx" gives modifier+Shift+S.
     	if (shortcutString.length() > j+1) 
     	{
     		extraMask = KeyEvent.SHIFT_MASK;
     	}
      // The char widens to the int key-code overload, so the character's value is used as the key
      // code; 'S' matches VK_S.
      setAccelerator(KeyStroke.getKeyStroke(shortcutKey, shortcutKeyMask+extraMask));
    }
    
    // Runs after the shortcut, so a key+"Mnemonic" entry, or else the caption's first character,
    // replaces any mnemonic taken from the shortcut.
    if (usingWindows)
    {
      String mnemonic = strings.get(this.key + "Mnemonic");
      KeyStroke ks = null;
      if (mnemonic != null)
      {
        ks = KeyStroke.getKeyStroke(mnemonic);
      }
      else if (getText() != null && !"".equals(getText()) )
      {
        // resort to using the first character in the menu name
        ks = KeyStroke.getKeyStroke(getText().substring(0,1));
      }
      if (ks!= null)
      {
        int i = ks.getKeyCode();
        setMnemonic(i);
      }
    }
    
    // anything marked with "opensDialog" will have the openDialogSuffix
    // concatenated to the name of the menu item
    Action action = this.getAction();
    // The "opensDialog" action value must be a Boolean; the endsWith check keeps repeated updates
    // from appending the suffix twice.
    if (action != null && action.getValue("opensDialog")!=null
    && (Boolean)action.getValue("opensDialog")){
      String s = this.getText();
      String openDialogSuffix = strings.get("openDialogSuffix");
      if (!s.endsWith(openDialogSuffix))
      {
        s = s + openDialogSuffix;
        this.setText(s);
      }
    }
    
    // Only a tooltip that is already set and non-empty is replaced, and a missing key+"Tip" entry
    // leaves it unchanged.
    if (getToolTipText() != null && (getToolTipText().length() > 0))
    {
      String toolTipText = strings.get(key + "Tip");
      if (toolTipText != null) setToolTipText(toolTipText);
    }
  }
}
