package com.t4l.registrar;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Base class for application registration: checks registration codes and
 * shows the registration dialog and menu.
 */
public abstract class Registrar {
   /**
    * Message bundle shared by the registrar and its dialog; filled by the static block further
    * down, so it can be used before any instance exists.
    */
   public static final Strings strings;
   /**
    * Holds the most recently shown dialog; stays null until showDialog's queued runnable has run
    * on the event thread.
    */
   RegistrationDialog d;

   /**
    * @return The image shown on the left of the registration dialog
    */
   public BufferedImage getImage() {
      return Tech4Learning.getImage("registrar/registration.png");
   }

   /**
    * Check what the user typed as a registration code.  Return null if
    * the registration is good.  Otherwise return a string describing
    * the error.
    * <p>
    * This method should NOT have UI side effects.
    * 
    * @param candidate String The code to be examined
    * @param extraInfo Additional registration information, may be null
    * @param commit Whether the result should be stored
    * @return null or an error explanation
    */
   public abstract String register(
      String candidate, 
      String extraInfo, 
      boolean commit
   );
   
   /**
    * 
    * @return String The URL to complete an online registration.  
    * The registration code is appended to it.
    */
   public abstract String getCompletionURL();
   /**
    * Also, set any persistent parameters that are
    * registrar-specific.
    */
   public abstract void unregister(); 
   /**
    * Opens the application's page in the default browser.
    */
   public void getCode(JFrame dialogHost) {
      // The address is built from the lower-cased application name, so a name with spaces or other
      // URL-unsafe characters goes into the path as it is.
      OSTricks.openURL(
         new StringBuffer().append(
            "http://www.vendor.example/"
         ).append(
            getApplicationName().toLowerCase()
         ).append("/").toString()
      );
   }
   
   /**
    * 
    * @return The large HTML doc shown as the prompt during registration
    */
   public abstract String getText();
   
   public abstract String getApplicationName();
   public abstract boolean isRegistered();
   public abstract boolean canRegister();
   public abstract boolean isLockedDown();
   
   public boolean isPurchasable() {
      return true;
   }
   
   public String registrationDialogTitle() {
      return new StringBuffer().append(getApplicationName()).append(" ")
         .append(strings.get("Registrar.RegistrationDialogTitle"))
         .toString();
   }
   private static final String BUNDLE_NAME = 
      "com.t4l.registrar.resources.messages"; //$NON-NLS-1$
   
   
   /**
    * Shows the dialog with no splash screen to hide.
    */
   public void showDialog(final JFrame host) {
       showDialog(null,host);
   }
   
   public void showDialog(final Window splashScreen, final JFrame host) {
      // Building and showing the dialog is queued on the event dispatch thread, so d is not set
      // when this method returns.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            d = new RegistrationDialog(host, Registrar.this);
            d.pack();
            
            // packed a second time so the layout settles
            d.pack();
            
            // an oversized dialog gets laid out once more
            if (d.getHeight() > 800) {
               // Reports the oversized bounds on stderr before the extra layout pass.
               System.err.println("Registration Dialog HUGE Bounds: " + d.getSize());
               d.invalidate();
               d.validate();
               d.pack();
            }
            
            WindowManager.centerWindow(d);
            if(splashScreen != null) {
                // The splash screen is hidden only just before the modal dialog appears, so the
                // user never sees a gap with no window.
                splashScreen.hide();
            }
            // The dialog is modal, so this call blocks the event thread until the dialog is
            // hidden.
            d.show();
         }
      });
   }
   
   public JDialog getDialog() {return d;}
   
   static {strings = Strings.getStrings(BUNDLE_NAME);}
   
   /**
    * Throws NullPointerException if called before showDialog's queued runnable has created d.
    */
   public boolean registerOnline() {
      return d.registerOnline();
   }
   public static JMenu makeRegisterMenu(final Registrar r, final JFrame host) {
       
      final AbstractAction showDialogAction = new AbstractAction(strings.get("Registrar.RegisterActionItem")) {
         public void actionPerformed(ActionEvent ae) {
            r.showDialog(host);
         }
      };
      final AbstractAction getCodeAction = new AbstractAction(strings.get("Registrar.GetRegistrationCode")) {
         public void actionPerformed(ActionEvent ae) {
            r.getCode(host);
         }
      };
      // Enabling or disabling the menu does the same to every item, so that items reached through
      // their accelerator follow the menu's state.
      JMenu registerMenu = new JMenu(strings.get("Registrar.RegisterMenuItem")) {
         public void setEnabled(boolean b) {
            super.setEnabled(b);
            for(int i = 0; i < getItemCount(); i++) {
               getItem(i).setEnabled(b);
            }
         }
      };
      JMenuItem registerItem = new JMenuItem(showDialogAction);
      registerItem.setAccelerator(
         KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())
      );
      registerMenu.add(registerItem);
      registerMenu.add(new JMenuItem(getCodeAction));
      // Enabled state is read once, when the menu is built; registering later does not disable it
      // here.
      registerMenu.setEnabled(!r.isRegistered());
      
      return registerMenu;
   }
}
