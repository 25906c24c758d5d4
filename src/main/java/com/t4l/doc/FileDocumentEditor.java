/*
 * Base editor for documents backed by a file on disk. It keeps the file, a shared lock on it, the
 * VisualCanvasPanel its children look up, and a display name. save() drops the lock for the
 * duration of the subclass's saveFile(), then marks the action manager as saved, frees action
 * memory, refreshes ApplicationFrame menus and takes the lock back. The name comes from the file
 * when there is one; otherwise an untitled name is generated once and kept.
 */
package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileSaveable;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Properties;

public abstract class FileDocumentEditor extends SimpleDocumentEditor implements FileSaveable, VisualDocumentEditor {

   private File file;
   private static final String BUNDLE_NAME = "com.t4l.doc.resources.messages"; //$NON-NLS-1$
   private static Strings strings = Strings.getStrings(BUNDLE_NAME);

/* visual space for children elements (e.g., VisualCanvas) to find me. */
   VisualCanvasPanel vcp;

/* a shared file lock */
   FileLock fileLock;

/* user-changable name for the document */
   private String theName;

   /**
    * New preferences start empty and fall back to the shared roaming preferences for any key they
    * lack.
    */
   public static PreferenceManager makeEmptyPreferences() {
      PreferenceManager filePrefs = new PreferenceManager("File Preferences", new Properties());
      filePrefs.addBackup(PreferenceManager.roaming);
      return filePrefs;
   }

   public FileDocumentEditor(DocumentManager manager, SelectionModel selectionModel, ActionManager actionManager, Repaintable repaintable, File file, VisualCanvasPanel vcp) {
      this(manager, selectionModel, actionManager, makeEmptyPreferences(), repaintable, file, vcp);
   }

   public FileDocumentEditor(DocumentManager manager, SelectionModel selectionModel, ActionManager actionManager, PreferenceManager preferences, Repaintable repaintable, File file, VisualCanvasPanel vcp) {
      super(manager, selectionModel, actionManager, preferences, repaintable);
      this.file = file;
      setVisualCanvasPanel(vcp);
   }

   public VisualCanvasPanel getVisualCanvasPanel() {return vcp;}
   public void setVisualCanvasPanel(VisualCanvasPanel vcp) { this.vcp = vcp;}

   public boolean isDirty() {
      return actionManager.isDirty();
   }
   public boolean save() {

      boolean wasLocked = false;
      if(fileLock != null && fileLock.isValid()) {
         wasLocked = true;
         setFileLocking(file, false);
      }

      try {
         if(!saveFile()) return false;
      } catch (IOException e) {return false;}

      actionManager.savePerformed();

      ActionManager.cleanMemory();

      Frame f = getRootFrame();

      if(f instanceof ApplicationFrame) ((ApplicationFrame)f).updateMenus();

      // The lock is taken again only if it was held before saving and is not valid now.
      if(wasLocked) {
         if(fileLock == null || !fileLock.isValid()) setFileLocking(file, true);
      }
      return true;
   }
   public abstract boolean saveFile() throws IOException;

   /** Writes the document as a file with the suffix ext; by default the same as saveFile(). */
   public boolean saveFile(String ext) throws IOException {
      return saveFile();
   }

   public File getSavedFile() {return file;}

   public void setSavedFile(File file) {
      // When the path is the same, the old lock is released before relocking. For a different
      // path, setFileLocking(true) itself releases the old lock before locking the new file.
      if(this.file != null && file != null && this.file.getAbsolutePath().equals(file.getAbsolutePath())) setFileLocking(this.file, false);
      this.file = file;
      setFileLocking(this.file, true);
   }

   /**
    * Synchronized so that lock and unlock calls on one editor do not interleave on the fileLock
    * field. A null or non-writable file is ignored in both directions.
    */
   protected synchronized void setFileLocking(File file, boolean lock) {

      if(file == null) return;
      if(!file.canWrite()) return;

      if(lock) {
         RandomAccessFile raf = null;
         try {
            if(fileLock != null && fileLock.isValid()) {
               fileLock.release();
               fileLock.channel().close();
            }

            raf = new RandomAccessFile(file,"rw");
            // Takes a shared lock over the whole file range; FileChannel.lock blocks until the
            // lock is granted.
            fileLock = raf.getChannel().lock(0L, Long.MAX_VALUE, true);
         } catch (IOException e) {
            ErrorManager.println(e);
            // On failure the channel opened above is closed and fileLock is cleared, so later
            // calls see no lock.
            if(raf != null)
               try {
                  raf.getChannel().close();
               } catch (IOException e1) {
                  ErrorManager.println(e1);
               }
            fileLock = null;
         }
      } else if(fileLock != null) {
         try {
            if(fileLock.isValid()) {
               fileLock.release();
               fileLock.channel().close();
            }
         } catch (IOException e) {
            ErrorManager.println(e);
         }
         finally {
            // Cleared even if release or close throws, so the editor never keeps a stale lock.
            fileLock = null;
         }
      }

   }

   protected FileLock getFileLock() {return fileLock;}

   public abstract void revertFile() throws IOException;

   /**
    * Returns false only when both names are null, and true when exactly one of them is null.
    * Otherwise it returns whether the old and new names are equal: "A" to "A" gives true, and "A"
    * to "B" gives false.
    */
   public boolean setName(String s) {
      if(s == null && theName == null) return false;
      String oldName = theName;
      theName = s;
      if(s == null || oldName == null) return true;
      return oldName.equals(s);
   }

   /**
    * Static, so the count is shared by all editors. The first untitled document gets the plain
    * label, and the next one gets the label followed by " 2".
    */
   static int untitledCtr = 1;
   public String getName() {
      if(file == null) {
         if(theName == null) {
            if(untitledCtr == 1)
               setName(strings.get("FileDocumentEditor.UntitledDocument")); //$NON-NLS-1$
            else
               setName(strings.get("FileDocumentEditor.UntitledDocument")+" "+untitledCtr); //$NON-NLS-1$
            // Incremented only when a name is first generated. Later calls return the stored
            // theName, so a document keeps its number.
            untitledCtr++;
         }
         return theName;
      }
      String fileName = MiscIO.getFileNameWithoutSuffix(file.getName());
      return fileName;
   }

   boolean template = false;
   public boolean isTemplate() {return template;}
   public void setTemplate(boolean b) {template = b;}

   /**
    * The lock is released before file is cleared, because setFileLocking needs the file. release()
    * unlocks the file but keeps the reference.
    */
   public void reset() {
      super.reset();
      setFileLocking(file, false);
      file = null;
   }

   public void release() {
      super.release();
      setFileLocking(file, false);
   }

}
