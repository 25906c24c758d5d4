/*
 * A ToolbarButton that keeps a Strings table and key so its caption, tooltip and popup menu can be
 * relocalized. The constructors only store the table and key, so the text and tip passed to the
 * superclass stay until updateLocale runs, for example when Localization.update reaches this
 * Localizable component.
 */
package com.t4l.i18n;

import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * A toolbar button that provides some Strings-"aware" housekeeping
 */
public class LocalizedToolbarButton extends ToolbarButton implements Localizable {
  Strings strings;
  String key;
  
  public LocalizedToolbarButton(Action action, Strings strings, String key)
  {
    super(action);
    this.strings = strings;
    this.key = key;
  }
  
  public LocalizedToolbarButton(Action action,
      int inset,
      boolean borderAlwaysPainted,
      boolean toggle, Strings strings, String key) {
    super(action, inset, borderAlwaysPainted, toggle);
    this.strings = strings;
    this.key = key;
  }
  public LocalizedToolbarButton(String imageFile, String text, 
  		String tip, Strings strings, String key)
  {
    super(imageFile, text, tip);
    this.strings = strings;
    this.key = key;
  }
  
  public LocalizedToolbarButton(String imageFile, String text,
    String tip, int inset, boolean borderAlwaysPainted,
    boolean toggle, Strings strings, String key)
  {
    super(imageFile, text, tip, inset, borderAlwaysPainted, toggle);
    this.strings = strings;
    this.key = key;
  }

	public LocalizedToolbarButton(Icon icon, String tip, Strings strings, String key) {
    super(icon, tip);
    this.strings = strings;
    this.key = key;
	}
	
	/**
	 * Constructor for buttons which use a label (that is, constructors taking a String parameter).
	 */
	public LocalizedToolbarButton(Icon icon, String text, String tip, Strings strings, String key) {
    super(icon, text, tip);
    this.strings = strings;
    this.key = key;
	}
	
  /**
	 * Constructor for buttons which use a label (that is, constructors
	 * taking a String parameter).
	 */
  public LocalizedToolbarButton(Icon icon, 
      String text,
      String tip,
      int inset,
      boolean borderAlwaysPainted,
      boolean toggle, Strings strings, String key) {
    super(icon, text, tip, inset, borderAlwaysPainted, toggle);
    this.strings = strings;
    this.key = key;
  }
  
  public void updateLocale(Locale l)
  {
    if (strings == null || key == null) return;
    
    strings.setLocale(l);
    // Looks up key+"Button", then key+"Menu", then the plain key; if none exists the current text
    // is kept.
    String buttonName = strings.get(key + "Button");
    if (buttonName == null) 
    {
    	buttonName = strings.get(key + "Menu");
    }
    if (buttonName == null) 
    {
    	buttonName = strings.get(key);
    }
    if (buttonName != null) 
    {
    	setText(buttonName);
    }
    
    String toolTipText = strings.get(key + "Tip");
    // Without a key+"Tip" entry the action's short description is used instead.
    if (toolTipText == null)
    {    
      Action action = this.getAction();
      if (action != null)
      {
        toolTipText = (String)action.getValue(Action.SHORT_DESCRIPTION);
      }
    }
    
    // Called even when both lookups fail, so the tooltip is then set to null, which turns it off.
    setToolTipText(toolTipText);
    
    if (this.getPopupMenu() != null)
    {
    	// The button's popup menu is passed to Localization.update, which relocalizes each of its
    	// menu elements.
    	Localization.update(this.getPopupMenu(), l);
    }
   
  }
}
