/*
 * Switches the running application to a new locale. updateAll sets the JVM default locale and
 * pushes the locale into a fixed list of static string tables and helpers. It then walks every AWT
 * frame, and each JFrame's menu bar, through update. update recurses depth-first, visiting a text
 * component's contextual menu, any Localizable component, container children, menu items, popup
 * menu elements and owned windows. Each window it reaches is given the locale and repacked.
 */
package com.t4l.i18n;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.text.JTextComponent;

public class Localization {

    /** Used to update UI elements with new locale */
    public static void updateAll(Locale locale) {
        // Set first, so the updates that follow in this method already run with the new default
        // locale.
        Locale.setDefault(locale);
        com.t4l.util.Strings.updateLocale(locale);
        com.t4l.Tech4Learning.strings.setLocale(locale);
        // tell JOptionPane to update its locale and text
        javax.swing.UIManager.put("OptionPane.okButtonText",
                com.t4l.Tech4Learning.strings.get("okButton")); // bit of a hack
        com.t4l.io.MiscIO.updateLocale(locale);
        com.t4l.exit.ExitManager.strings.setLocale(locale);
        com.t4l.swing.MessageDialog.updateLocale(locale);
        com.t4l.spell.SpellCheck.updateLocale(locale);
        com.t4l.audio.AudioUtilities.strings.setLocale(locale);
        com.t4l.swing.SaveablePanel.updateStaticLocale(locale);
        com.t4l.swing.FontAttributeSetChooser.updateStaticLocale(locale);
        com.t4l.about.AboutDialogManager.strings.setLocale(locale);
        com.t4l.html.HTMLUtils.strings.setLocale(locale);
        com.t4l.image.editors.ImageToolkitEditor.strings.setLocale(locale);
        // Frame.getFrames returns every frame the application has created, including hidden ones,
        // so frames not on screen are relocalized too.
        Frame[] frames = Frame.getFrames();

        for (int i = 0; i < frames.length; i++) {
            update(frames[i], locale);
            if (frames[i] instanceof JFrame)
                update(
                        ((JFrame) frames[i]).getJMenuBar(),
                        locale);
        }
    }

    /** Used to update UI elements with new locale */
    public static void update(Component component, Locale locale) {
        // Returns early for null, e.g. a JFrame with no menu bar or a menu slot with no item.
        if (component == null) {
            return;
        }

        if (component instanceof JTextComponent) {
            // The menu is read from a client property stored under its class name; a value of
            // another type would fail this cast.
            com.t4l.swing.TextContextualMenu m = (com.t4l.swing.TextContextualMenu) (
                    (JTextComponent) component).getClientProperty(
                            "com.t4l.swing.TextContextualMenu");
            if (m != null)
                m.updateLocale(locale);
        }

        if (component instanceof com.t4l.i18n.Localizable) {
            ((com.t4l.i18n.Localizable) component).updateLocale(locale);
            // Invalidation marks the layout stale so the pack done for the enclosing window
            // recomputes sizes for the new text.
            component.invalidate();
        }

        if (component instanceof Container) {
            Container container = (Container) component;
            for (int i = 0; i < container.getComponentCount(); ++i) {
                update(container.getComponent(i), locale);
            }
        }
        // A JMenu's items live in its popup menu rather than among its own children, so they are
        // visited by index; getItem yields null for separators, which the null check above
        // absorbs.
        if (component instanceof JMenu) {
            final JMenu m = (JMenu) component;
            // update the menu's components directly
            for (int i = 0; i < m.getItemCount(); i++) {
                update(m.getItem(i), locale);
            }
        }

        if (component instanceof JPopupMenu) {
            final JPopupMenu m = (JPopupMenu) component;
            // update the menu's components directly
            MenuElement[] menuElements = m.getSubElements();
            for (int i = 0; i < menuElements.length; i++) {
                // Each MenuElement is cast to Component, so every sub-element is expected to be a
                // component.
                update((Component) menuElements[i], locale);
            }
        }

        if (component instanceof Window) {
            Window w = (Window) component;

            w.setLocale(locale);

            // Dialogs owned by this window are reached here even when they are not frames.
            Window[] ownedWindows = w.getOwnedWindows();
            for (int i = 0; i < ownedWindows.length; i++) {
                update(ownedWindows[i], locale);
            }

            // The frame's size is saved before pack, which may resize the window to fit the new
            // text.
            if (w instanceof com.t4l.doc.swing.ApplicationFrame) {
                ((com.t4l.doc.swing.ApplicationFrame) w).saveWindowSize();
            }

            w.pack();
        }

    }
}
