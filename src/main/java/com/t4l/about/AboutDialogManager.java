package com.t4l.about;

import com.t4l.OSTricks;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

/**
 * <p><strong>Provides the necessary framework for installing an 'about' menu item.</strong></p>
 * <p/>
 * <p>In order to provide the proper behavior under MacOS, the Apple application
 * extensions are used when they are present.</p>
 * <p/>
 */
public class AboutDialogManager {

  private static final String BUNDLE_NAME =
    "com.t4l.about.resources.messages";

  public static Strings strings =
    Strings.getStrings(BUNDLE_NAME);

  /**
   * Same as the full overload, with no strings and no menu name key.
   */
  public static JMenuItem createAboutMenuItem(JFrame host, BufferedImage bi, TrialPeriodRegistrar registrar, String menuItemName, String dialogTitle, String dialogText) {
    return createAboutMenuItem(host, bi, registrar, menuItemName, dialogTitle, dialogText, null, null);
  }

  /**
   * Set after the first call on a Mac; later Mac calls return null at once, so only one about
   * handler is ever registered there.
   */
  private static boolean calledBefore = false;

  /**
   * <p>Returns a JMenuItem that is ready for installation in an existing menu,
   * or null if the about item was installed in the Mac application menu instead.
   * On a Mac only the first call does anything.</p>
   *
   * @param host               The host frame.
   * @param bi                 The picture shown in the dialog.
   * @param registrar          The registrar for this product, or null.
   * @param menuItemName       The name to be associated with a menu.
   * @param dialogTitle        The title of the dialog.
   * @param dialogText         A description of the software, including a
   *                           copyright notice.
   * @param strings            Optional strings; if null, the default about strings are loaded.
   * @param menuItemNameKey    Optional key for the menu name.
   * @see com.t4l.about.Mac141AboutHandler
   * @see com.t4l.about.Mac131AboutHandler
   */
  public static JMenuItem createAboutMenuItem(JFrame host, BufferedImage bi, TrialPeriodRegistrar registrar, String menuItemName, String dialogTitle, String dialogText, Strings strings, String menuItemNameKey) {
    if (OSTricks.usingMac) {
      if (calledBefore)
        return null;
      // On a Mac the about item belongs to the application menu rather than to a window, so a new
      // hidden frame is used as the owner in place of the caller's host.
      host = new JFrame();
      calledBefore = true;
    }
    FrameAboutHandler h = new FrameAboutHandler(host, new SimpleAboutDialogHandler(host, bi, registrar, dialogTitle, dialogText), true);
    Action action = addAboutDialogHandler(h, menuItemName);
    // A null action means an Apple handler took the request, so there is no menu item to return.
    if (action != null) {
      if (strings == null)
        strings = Strings.getStrings(BUNDLE_NAME);
      return (new JMenuItem(action));
    } else
      return null;
  }

  /**
   * <p>Prefers the new Apple handler, if present on the system.
   * Otherwise, it will check for the existence of an older handler.
   * If neither is present, an action for a menu item is returned.</p>
   * <p/>
   * <p>Returns null if one of the Apple handlers was installed.</p>
   *
   * @param handler the handler that will be invoked if the menu item is selected.
   * @param name    what to name the menu item.
   * @see com.t4l.about.AboutDialogHandler
   */
  public static Action addAboutDialogHandler(AboutDialogHandler handler, String name) {
    // Each attempt fails with an Error or exception when its Apple classes are missing, which is
    // why Throwable is caught. Falling through ends in a plain Swing action.
    try {
      new Mac141AboutHandler(handler);
      return null;
    } catch (Throwable t) {
      try {
        new Mac131AboutHandler(handler);
        return null;
      } catch (Throwable t2) {
        Action aboutAction = new AbstractAction() {
          public void actionPerformed(ActionEvent e) {
            handler.aboutDialogRequested();
          }
        };
        aboutAction.putValue(Action.NAME, name);
        return aboutAction;
      }
    }
  }

}
