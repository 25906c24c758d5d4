package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.prefs.PreferenceManager;

import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * A document editor that keeps its selection, actions, preferences and properties, and belongs
 * to a DocumentManager. Subclasses say how it is named and saved.
 */
public abstract class SimpleDocumentEditor implements DocumentEditor {

   protected DocumentManager manager;
   protected SelectionModel selectionModel;
   protected ActionManager actionManager;
   protected PreferenceManager preferences;
   protected Repaintable repaintable;

   Hashtable properties = new Hashtable();

   public SimpleDocumentEditor(DocumentManager manager, SelectionModel selectionModel, ActionManager actionManager, PreferenceManager preferences, Repaintable repaintable) {
      this.manager = manager;
      this.selectionModel = selectionModel;
      this.actionManager = actionManager;
      this.preferences = preferences;
      this.repaintable = repaintable;
      // Claims the action manager only if no editor owns it yet, so a shared manager keeps its
      // first editor.
      if(actionManager != null && actionManager.getDocumentEditor() == null) actionManager.setDocumentEditor(this);
   }

   public SelectionModel getSelectionModel() {return selectionModel;}
   public ActionManager getActionManager() {return actionManager;}
   public PreferenceManager getPreferenceManager() {return preferences;}
   public Repaintable getRepaintable() {return repaintable;}
   public void setRepaintable(Repaintable r) {repaintable = r;}
   public DocumentManager getDocumentManager() {return manager;}

   public JFrame getRootFrame() {
      if(manager == null) return null;
      return manager.getRootFrame();
   }

   public boolean isRenameable() {return true;}

   /** A null value removes the key; returns true if the stored value changed. */
   public boolean set(Object key, Object val) {
      Object old = (val == null) ? properties.remove(key) : properties.put(key, val);
      // The same object, or null for an absent key on removal, counts as no change. For example,
      // set(k, null) on a missing k returns false.
      if(old == val) return false;
      // Equal but distinct values also count as unchanged.
      return old == null || !old.equals(val);
   }

   public Object get(Object key, Object defaultVal) {
      Object obj = properties.get(key);
      // No null value is ever stored, so null here means the key is absent.
      if(obj == null) return defaultVal;
      return obj;
   }

   /**
    * undo, redo, reset and release need a non-null action manager.
    */
   public boolean undo() {return actionManager.undo();}
   public boolean redo() {return actionManager.redo();}

   /** Forgets the document's history of changes. */
   public void reset() {
      actionManager.reset();
      actionManager.setForcedDirty(false);
   }

   /** Closes the document: it leaves its manager and its history is dropped. */
   public void release() {
      // Only a SimpleDocumentManager is left; any other manager keeps the document.
      if(manager instanceof SimpleDocumentManager) ((SimpleDocumentManager)manager).removeDocumentEditor(this);
      actionManager.reset();
   }

}
