package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Nameable;

import javax.swing.JFrame;

/**
 * Editing context for one open document: selection, actions, preferences, repaint target, owning
 * manager and frame, plus per-document properties and undo/redo.
 */
public interface DocumentEditor extends Nameable, Saveable {

   public SelectionModel getSelectionModel();
   public ActionManager getActionManager();
   public PreferenceManager getPreferenceManager();
   public Repaintable getRepaintable();

   public DocumentManager getDocumentManager();

/* for interacting with menus and other window-level events */
   public JFrame getRootFrame();

/* Get and set arbitrary properties associated with the document */
   public Object get(Object key, Object defaultVal);
   public boolean set(Object key, Object val);

   public boolean undo();
   public boolean redo();

   public void reset();
   public void release();

}
