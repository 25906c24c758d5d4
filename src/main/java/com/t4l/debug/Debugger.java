/*
 * Holds process-wide debug state in static fields: an on/off debugging switch, unlocked by a
 * password prompt, and a long bit mask of named debug flags. Each call that really changes the
 * switch or the mask notifies the registered ChangeListeners. setMask(long) ignores a value equal
 * to the current mask, so no event fires for it. setDebugging notifies even when the value is
 * unchanged.
 */
package com.t4l.debug;

import com.t4l.swing.MessageDialog;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Debugger {

   private static boolean isDebugging = false;

   /**
    * Seeds the flag sequence. Static initializers run in textual order, so each constant below
    * doubles the value left by the one before: DEBUG_MASK is 2, REPAINT_MASK is 4, and
    * WARP_IMAGE_MASK, the fifteenth, is 32768. Bit value 1 is never a flag.
    */
   private static long maskCtr = ( long )1;
   public static final long DEBUG_MASK                   = maskCtr = maskCtr * 2;
   public static final long REPAINT_MASK                 = maskCtr = maskCtr * 2;
   public static final long WINDOW_MANAGER_MASK          = maskCtr = maskCtr * 2;
   public static final long REPAINT_SLOWLY_MASK          = maskCtr = maskCtr * 2;
   public static final long CLIPBOARD_MASK               = maskCtr = maskCtr * 2;
   public static final long UNREGISTER_MASK              = maskCtr = maskCtr * 2;
   public static final long MEMORY_MASK                  = maskCtr = maskCtr * 2;
   public static final long ZIP_MASK                     = maskCtr = maskCtr * 2;
   public static final long ENLARGE_AND_CROP_MASK        = maskCtr = maskCtr * 2;
   public static final long IMAGE_OUTPUT_MASK            = maskCtr = maskCtr * 2;
   public static final long SHUTDOWN_CHECKOUT_IMAGE_MASK = maskCtr = maskCtr * 2;
   public static final long CLOSET_TIMER_DISABLED_MASK   = maskCtr = maskCtr * 2;
   public static final long ACTION_LOG_MASK              = maskCtr = maskCtr * 2;
   public static final long SELECTION_MASK               = maskCtr = maskCtr * 2;
   public static final long WARP_IMAGE_MASK              = maskCtr = maskCtr * 2;

   private static long mask = 0;

   public static void setMask(long newMask) {if(newMask == mask) return; mask = newMask; fireChangeListeners();}
   /**
    * Meant for a single flag constant: adding or subtracting the bit sets or clears it. For
    * example, with mask 6 and REPAINT_MASK (4), state false calls setMask(2), while state true
    * returns without change.
    */
   public static void setMask(long modifier, boolean state) {
      if((mask & modifier) > 0)
         {if(state) return; else setMask(mask - modifier);}
      else
         {if(!state) return; else setMask(mask + modifier);}
   }

   public static void println(Map map) {
      Iterator i = map.keySet().iterator();
      while(i.hasNext()) {
         Object key = i.next();
         // Every key and value must be non-null, because getClass() is called on both.
         System.out.println(""+key+" ("+key.getClass().getName()+") -> "+map.get(key)+" ("+map.get(key).getClass().getName()+")");
      }
   }

   public static boolean getMask(long modifier) {
      if((mask & modifier) > 0) return true;
      return false;
   }
   public static long getMask() {return mask;}

   public static boolean isDebugging() {return isDebugging;}

   public static void askPassword(JFrame host) {
      PasswordDialog d = new PasswordDialog(host);
      d.show();
      String password = d.getPassword();

      // Debugging turns on only when the entered text matches a fixed string, ignoring case; any
      // other text shows an error dialog.
      if(password.equalsIgnoreCase("xanadu")) setDebugging(true);
      else {
         MessageDialog.showErrorDialog(host, "The password you entered was incorrect.");
      }
   }

   public static void setDebugging(boolean b) {isDebugging = b; fireChangeListeners();}

   /**
    * Created lazily by the first addChangeListener, so remove and fire return early while it is
    * null.
    */
   private static Vector listeners;
   public static void addChangeListener(ChangeListener l) {
      if(listeners == null) listeners = new Vector();
      listeners.add(l);
   }

   public static void removeChangeListener(ChangeListener l) {
      if(listeners == null) return;
      listeners.remove(l);
   }

   private static void fireChangeListeners() {
      if(listeners == null) return;
      for(int index = 0; index < listeners.size(); index++) {
         ChangeListener l = (ChangeListener)listeners.get(index);
         try {
            // Each listener gets a new event whose source is a fresh Object, not this class. A
            // listener that throws is reported, and the remaining listeners are still called.
            l.stateChanged(new ChangeEvent(new Object()));
         }
         catch(Exception e) {
            e.printStackTrace();
         }
      }
   }

}
