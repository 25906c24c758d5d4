/*
 * Renames the selected members through a text dialog opened from an object-menu item. changeName
 * prefills the dialog with the leading member's name, then applies the entered text to every
 * selected object through a SetNameAction performed by the document's action manager. A cancelled
 * dialog surfaces as UserCancelledException, which the menu listener absorbs. The dialog and menu
 * strings are localized but can be replaced through setters.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.CustomInputDialog;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetNameAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Editor for assigning names to selected members. 
 * <p>
 * NameEditor uses a dialog to ask the user for an object's name.
 */
public class NameEditor extends Editor {

  /**
   * Re-read on locale change, which overwrites any value set through the setters.
   */
  String DIALOG_MSG    = strings.getString("NameEditor.EditNameDialogLabel");
  String DIALOG_TITLE  = strings.getString("NameEditor.EditNameDialogTitle");
  String editMemberMenu = strings.getString("NameEditor.EditNameMenu");

  /**
   * Menu item that opens the name dialog.
   */
  LocalizedMenuItem editTag;

  DocumentManager docManager;

  SelectionModel selectionModel;

  /**
   * The ChangeOrderAction listener calls updatePanel, which does nothing in this class.
   */
  public NameEditor(SelectionModel selectionModel, DocumentManager docManager) {
    super(selectionModel);
    this.docManager = docManager;
    this.selectionModel = selectionModel;
    editTag = (LocalizedMenuItem)makeMenuItem(editMemberMenu, null, true, strings, "NameEditor.EditNameMenu");
    editTag.addActionListener(actionListener);
    docManager.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof ChangeOrderAction) {
          updatePanel();
        }
      }
    });
  }

  public void changeName() {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    Object[] objs = selectionModel.getSelection();
    // Nothing happens without a selection or when the lead is not a VisualComponent, even if other
    // selected objects are.
    if (objs.length<1) {return;}
    Object lead = selectionModel.getLeadingSelection();
    if (!(lead instanceof VisualComponent)) {return;}
    String oldValue = ((VisualComponent)lead).getName();
    String msg = DIALOG_MSG;
    String title = DIALOG_TITLE;
    CustomInputDialog nameEditorDialog = new CustomInputDialog(docEditor.getRootFrame(), title, msg, oldValue);
    Object newValue = nameEditorDialog.getText();

    // return values -1 and 0 mean the dialog was dismissed without accepting
    if (nameEditorDialog.getReturnVal() == -1 || nameEditorDialog.getReturnVal() == 0) {
      throw new UserCancelledException();
    }
    if (newValue == null)  {return;}
    try {
      // The current time serves as the action key passed to SetNameAction.
      Long key = new Long(System.currentTimeMillis());
      // The new name is applied to all selected objects, not only the lead whose name filled the
      // dialog.
      SetNameAction action = new SetNameAction(docEditor, objs, newValue.toString(), key);
      docEditor.getActionManager().perform(action);
    }
    catch (Exception e) {}
  }

  ActionListener actionListener = new ActionListener(){
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      if (src == editTag) {
        try {
          changeName();
        } catch (UserCancelledException ex) {
          // the user dismissed the dialog; nothing to do
        }
      }
    }
  };

  public boolean shouldShow() {
    Object obj = getLeadingSelection();
    return acceptsObject(obj);
  }

  public boolean acceptsObject(Object obj) {
    if (obj instanceof VisualComponent) {
      return true;
    }
    return false;
  }

  public JPanel getPanel() {
    return null;
  }

  public void updatePanel() {}

  public void updateObjectMenu(JMenu objectMenu) {
    if (objectMenu.getItemCount() > 0) {
      objectMenu.addSeparator();
    }
    objectMenu.add(editTag);
  }

  public void updateEditorLocale(Locale l) {
    // The menu text follows the locale through its localization key; the editMemberMenu field
    // itself is not re-read.
    editTag.updateLocale(l);
    DIALOG_MSG = strings.getString("NameEditor.EditNameDialogLabel");
    DIALOG_TITLE = strings.getString("NameEditor.EditNameDialogTitle");
  }

  public String getDialogMessage() {
    return DIALOG_MSG;
  }

  public void setDialogMessage(String dialogMessage) {
    this.DIALOG_MSG = dialogMessage;
  }

  public String getDialogTitle() {
    return DIALOG_TITLE;
  }

  public void setDialogTitle(String dialogTitle) {
    this.DIALOG_TITLE = dialogTitle;
  }
  
  public String getMenuString() {
    return editMemberMenu;
  }
  
  /**
   * Also updates the existing menu item's label so the change shows at once.
   */
  public void setMenuString(String s) {
    editMemberMenu = s;
    if (editTag != null) {
      editTag.setText(s);
    }
  }

}
