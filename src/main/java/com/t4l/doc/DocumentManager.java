package com.t4l.doc;

import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * The open documents of a window and which one of them is selected.
 */
public interface DocumentManager {

   /**
    * Valid indexes run from 0 to getDocumentEditorCount() - 1.
    */
   public int getDocumentEditorCount();
   public DocumentEditor getDocumentEditor(int index);

   /** The selected document, or null when none is open. */
   public DocumentEditor getSelectedDocumentEditor();
   /** The index of the selected document, or -1 when none is open. */
   public int getSelectedDocumentEditorIndex();
   /** Selects one of the open documents; returns true if the selection changed. */
   public boolean setSelectedDocumentEditor(DocumentEditor docEditor);

   /** The window that shows the documents. */
   public JFrame getRootFrame();

   /** Listeners told when a document is opened, closed or selected. */
   public void addChangeListener(ChangeListener l);

   /** Listeners told of every action performed, undone or redone in any of the documents. */
   public void addActionListener(ActionListener l);

   /* Get and set arbitrary properties shared by all the documents */
   public Object get(Object key, Object defaultVal);
   /**
    * In SimpleDocumentManager a null value removes the key, and true means the stored value
    * changed.
    */
   public boolean set(Object key, Object val);

}
