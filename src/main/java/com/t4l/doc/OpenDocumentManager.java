package com.t4l.doc;

import com.t4l.error.ErrorManager;
import com.t4l.registrar.Registrar;

import java.io.File;
import java.util.Vector;

/**
 * Passes files the system asks the running program to open (a document double-clicked on the
 * Mac) to the program. Each program registers its main class, whose constructor taking a File[]
 * opens the files in its window. A program whose registration is locked down opens nothing and
 * shows its registration dialog instead.
 */
public class OpenDocumentManager {

   /** Entries are Object[] {Registrar, Class}, in the order they were added. */
   static Vector openers = new Vector();
   /**
    * The Mac listener is installed once, however many openers are added.
    */
   static boolean listening = false;

   public static synchronized void addDocumentOpener(Registrar registrar, Class c) {
      openers.add(new Object[] {registrar, c});
      if(JVMConsolidator.usingMac && !listening) {
         // MacOpenFileHandler is built only here, so the com.apple.eawt classes load only on the
         // Mac. A failure is logged, and the next add tries again.
         try {
            new MacOpenFileHandler();
            listening = true;
         } catch (Throwable t) {
            ErrorManager.println(t);
         }
      }
   }

   /** Hands the files to the first opener; returns false if there is none or it failed. */
   public static boolean openDocuments(File[] files) {
      Object[] opener;
      synchronized(OpenDocumentManager.class) {
         // Only the lookup holds the class lock. The constructor runs outside it, so opening files
         // does not block addDocumentOpener.
         if(openers.size() == 0) return false;
         opener = (Object[])openers.get(0);
      }
      Registrar registrar = (Registrar)opener[0];
      Class c = (Class)opener[1];
      // A null registrar means no registration check.
      if(registrar != null && registrar.isLockedDown()) {
         registrar.showDialog(null);
         return false;
      }
      try {
         // The class needs a public constructor taking File[]. The array is wrapped in Object[] so
         // it is passed as a single argument.
         c.getConstructor(new Class[] {File[].class}).newInstance(new Object[] {files});
         return true;
      } catch (Exception e) {
         ErrorManager.println(e);
         return false;
      }
   }

   /** Loaded only on the Mac, where the com.apple.eawt classes work. */
   static class MacOpenFileHandler {
      MacOpenFileHandler() {
         com.apple.eawt.Application.getApplication().addApplicationListener(new com.apple.eawt.ApplicationAdapter() {
            public void handleOpenFile(com.apple.eawt.ApplicationEvent e) {
               // Tells the system whether the file was opened.
               e.setHandled(openDocuments(new File[] {new File(e.getFilename())}));
            }
         });
      }
   }
}
