/*
 * Adds lock and unlock items to the object menu and to the right-click menu, and keeps their
 * enabled state in step with the selection. Both menus end in setLocked, which builds a
 * SetLockAction for the selected document and performs it through its action manager. A listener
 * on the document manager calls updatePanel after every SetLockAction, and updatePanel enables
 * lock only when no selected component is locked and unlock only when at least one is. Contextual
 * items are created on first use and act on the clicked object by selecting it first.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A LockEditor adds menu options which allow a member to be locked or
 * unlocked.
 */
public abstract class LockEditor extends Editor {

  /**
   * Shared by both object-menu items: the lock item locks, and any other source unlocks.
   */
  ActionListener menuActionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == lockItem) {
        setLocked(true);
      }
      else {
        setLocked(false);
      }
    }
  };

  LocalizedMenuItem lockItem = new LocalizedMenuItem(strings, "LockEditor.LockMenu");
  LocalizedMenuItem unlockItem = new LocalizedMenuItem(strings, "LockEditor.UnlockMenu");

  DocumentManager docManager;
  /**
   * If building the action throws LockedException, the trace is printed and nothing is performed.
   */
  public void setLocked(boolean locked) {
    SetLockAction action;
    try {
      action = new SetLockAction(docManager.getSelectedDocumentEditor(), locked);
    }
    catch (LockedException e) {
      e.printStackTrace();
      return;
    }
    docManager.getSelectedDocumentEditor().getActionManager().perform(action);
  }

  public abstract JPanel getUnlockPanel();

  public LockEditor(SelectionModel model, DocumentManager docManager) {
    super(model);
    // Both arguments are required; the document manager is used by every lock query and action.
    if (model == null || docManager == null)
    throw new NullPointerException();
    this.docManager = docManager;
    lockItem.addActionListener(menuActionListener);
    unlockItem.addActionListener(menuActionListener);
    // Refreshes the enabled state of the items whenever a lock change is performed.
    docManager.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof SetLockAction) {
          updatePanel();
        }
      }
    });
  }

  public void updateObjectMenu(JMenu menu) {
    if (!shouldShow()) {
      return;
    }
    try {
      // A separator is added only when other editors have already put items in the menu.
      if (menu.getItemCount() > 0) {
        menu.addSeparator();
      }
      menu.add(lockItem);
      menu.add(unlockItem);
    }
    catch (Exception e) {
      System.err.println("Error setting up lock menu options...");
      ErrorManager.println(e);
    }
  }

  public void updateEditorLocale(Locale l) {
    lockItem.updateLocale(l);
    unlockItem.updateLocale(l);
    // Contextual items exist only after the first contextual menu and are created together, so one
    // check covers both.
    if (lockContextualItem != null) {
      lockContextualItem.updateLocale(l);
      unlockContextualItem.updateLocale(l);
    }
  }

  public JMenuItem getUnlockMenuItem() {
    return unlockItem;
  }

  public JMenuItem getLockMenuItem() {
    return lockItem;
  }

  public boolean shouldShow() {
    if (docManager.getRootFrame() instanceof ApplicationFrame) {
      VisualCanvasPanel vcp = ((ApplicationFrame)docManager.getRootFrame()).getVisualCanvasPanel();
      if (vcp != null) {
        int mode =  vcp.getMode();
        // In marquee mode the lock items are hidden whatever is selected.
        if (mode == VisualCanvasPanel.MARQUEE_MODE) {return false;}
      }
    }
    Object obj = getLeadingSelection();
    return acceptsObject(obj);
  }

  public boolean acceptsObject(Object obj) {
    return obj instanceof VisualComponent;
  }

  public JPanel getPanel() {
    return null;
  }

  public void updatePanel() {
    while (lockItem == null) {
      try {Thread.sleep(50);} catch (Exception e){Thread.yield();}
    }
    // Example: no document editor makes both queries true, disabling both items; an empty
    // selection enables lock and disables unlock.
    lockItem.setEnabled(!isSelectionLocked());
    unlockItem.setEnabled(!isSelectionUnlocked());
  }

  Object [] contextualArray = new Object[0];
  LocalizedMenuItem lockContextualItem;
  LocalizedMenuItem unlockContextualItem;

  public void updateContextualMenu(JPopupMenu menu, Object clickedObject, Point2D p) {
    // Remembered so the contextual listener acts on the object that was clicked.
    this.contextualArray = new Object[]{clickedObject};

    if (lockContextualItem == null) {
      lockContextualItem = new LocalizedMenuItem(strings, "LockEditor.LockMenu");
      unlockContextualItem = new LocalizedMenuItem(strings, "LockEditor.UnlockMenu");
      ActionListener actionListener = new ActionListener(){
        public void actionPerformed(ActionEvent e) {
          Object src = e.getSource();
          // The clicked object is selected first so the lock action built from the current
          // selection targets it.
          select(contextualArray, false);
          if (src == lockContextualItem) {
            setLocked(true);
          }
          else {
            setLocked(false);
          }
        }
      };
      lockContextualItem.addActionListener(actionListener);
      unlockContextualItem.addActionListener(actionListener);
    }
    
    SelectionModel s = getSelectionModel();

    boolean canLock;
    boolean canUnlock;
    // When the clicked object is in the selection, the whole selection decides: one locked and one
    // unlocked component enable both items.
    if (s.contains(contextualArray)) {
      Object[] selection = s.getSelection();
      canLock = false;
      canUnlock = false;
      for (int i=0; i<selection.length; i++) {
        if (selection[i] instanceof VisualComponent) {
          VisualComponent c = (VisualComponent)selection[i];
          if (c.isLocked()) {
            canUnlock = true;
          }
          else {
            canLock = true;
          }
        }
      }
    }
    else {
      // Otherwise the clicked object alone decides, and it must be a VisualComponent.
      VisualComponent c = (VisualComponent)clickedObject;
      canUnlock = c.isLocked();
      canLock = !canUnlock;
    }
    
    // Items are added for a canvas only when the subclass allows it.
    if (!(clickedObject instanceof VisualCanvas) || showContextualItemsForCanvas()) {
      lockContextualItem.setEnabled(canLock); 
      unlockContextualItem.setEnabled(canUnlock);
      
      if (menu.getComponentCount() > 0) {
        menu.addSeparator();
      }
      menu.add(lockContextualItem);
      menu.add(unlockContextualItem);
    }
  }
  
  public abstract boolean showContextualItemsForCanvas();

  /**
   * True if any selected component is locked, and also when no document is selected; false for an
   * empty selection.
   */
  public static boolean isSelectionLocked(DocumentManager docManager) {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    if (docEditor == null) {return true;}
    Object[] obj = docEditor.getSelectionModel().getSelection();
    if (obj.length == 0) {return false;}
    boolean result = false;
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualComponent && ((VisualComponent)obj[i]).isLocked()) {
        result = true;
      }
    }
    return result;
  }

  public boolean isSelectionLocked() {
    if (docManager == null) {
      // If the manager is not yet set, polls it every 50 ms for up to about one second.
      long startTime = System.currentTimeMillis();
      while (System.currentTimeMillis() - startTime < 1000 && (docManager == null)) {
        try {Thread.sleep(50);} catch (Exception e){Thread.yield();}
      }
    }

    return isSelectionLocked(docManager);
  }


  /**
   * True when no selected component is locked, including an empty selection and no selected
   * document.
   */
  public static boolean isSelectionUnlocked(DocumentManager docManager) {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    if (docEditor == null) {return true;}
    Object[] obj = docEditor.getSelectionModel().getSelection();
    boolean result = true;
    for (int i = 0; i < obj.length; i++) {
      if (obj[i] instanceof VisualComponent && ((VisualComponent)obj[i]).isLocked()) {
        result = false;
      }
    }
    return result;
  }

  public boolean isSelectionUnlocked() {
    return isSelectionUnlocked(docManager);
  }

  private VisualComponent getVisualComponent() {

    Object obj = selectionModel.getLeadingSelection();
    VisualComponent vc = null;
    if (obj instanceof VisualComponent) {
      vc = (VisualComponent) obj;
    }
    if (vc == null) {
      // Fall back to the first VisualComponent in the selection
      Object[] s = selectionModel.getSelection();
      for (int i=0; i<s.length; i++) {
        if (s[i] instanceof VisualComponent) {
          vc = (VisualComponent) s[i];
          i = s.length;
        }
      }
      return vc;
    }
    return vc;
  }
}
