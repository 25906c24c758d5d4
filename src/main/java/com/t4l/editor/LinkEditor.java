/*
 * Reports and changes the hyperlink of the members selected in the current document. getLink walks
 * the leaf selection and reduces every member's link, or the link type for navigation links, to a
 * single value, which becomes MULTIPLE_LINKS as soon as two differ. setLink wraps the change in a
 * SetLinkAction run through the document's action manager. A listener on the document manager
 * refreshes the panel whenever such an action runs. Default color and underline come from values
 * stored on the canvas group, with fallbacks when they cannot be read.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.Links;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetLinkAction;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;

/**
 * This Editor can set links on the selected members. 
 */
public abstract class LinkEditor extends Editor {

  SelectionModel selectionModel;
  DocumentManager docManager;

  public static final String TEXT_LINK_EDITOR_KEY = "text link editor key";

  /**
   * Returned by getLink in place of a link when the selected members disagree.
   */
  protected static final String MULTIPLE_LINKS = "mulitple.links";
  
  public LinkEditor(SelectionModel model, DocumentManager docManager) {
    super(model);
    this.selectionModel = model;
    this.docManager = docManager;
    // The cast below requires every event source from the document manager to be an Action; only
    // SetLinkAction events trigger a refresh.
    docManager.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Action action = (Action)e.getSource();
        if (action instanceof SetLinkAction) {
          updatePanel();
        }
      }
    });
  }

  protected Paint getDefaultPaint() {
    Paint defaultColor = Color.blue;
    // Any failure along the chain, such as a root frame that is not an ApplicationFrame, keeps the
    // blue fallback.
    try {
      Object dColor = ((ApplicationFrame)docManager.getRootFrame()).getCanvas().getCanvasGroup().getValue("hyperlink.color");
      if (dColor instanceof Paint) {
        defaultColor = (Paint)dColor;
      }      
    }
    catch (Exception e) {
    }
    return defaultColor;
  }

  /**
   * Mirrors getDefaultPaint: TRUE unless the canvas group stores a Boolean under
   * "hyperlink.underline".
   */
  protected Boolean getDefaultUnderline() {
    Boolean d = Boolean.TRUE;
    try {
      Object o = ((ApplicationFrame)docManager.getRootFrame()).getCanvas().getCanvasGroup().getValue("hyperlink.underline");
      if (o instanceof Boolean) {
        d = (Boolean)o;
      }
    }
    catch (Exception e){
    }
    return d;
  }


  public Object getLink() {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    if (docEditor == null) {return null;}
    Object[] sel = docEditor.getSelectionModel().getLeafObjects();
    if (sel == null || sel.length == 0) return null;
    Object link = null;
    boolean linkDefined = false;
    for (int i=0; i<sel.length; i++) {
      if (sel[i] instanceof VisualMember) {
        VisualMember c = (VisualMember)sel[i];

        // A member inside a button group reports the group's link, so the button is treated as the
        // linked object.
        VisualGroup g = c.getParentGroup(c);
        if (g != null && g.isButton())
        c = g;

        if (c instanceof VisualScrollPane && ((VisualScrollPane)c).getChildAt(0) instanceof VisualTextBox) {
          c = (VisualMember)((VisualScrollPane)c).getChildAt(0);
        }
        String[] t = null;
        Object[] l = null;
        // A text box that is not being edited may hold several links in its text; a single link
        // different from the box's own link is ignored in favour of the box's own link.
        if (c instanceof VisualTextBox && !((VisualTextBox)c).isEditing()) {
          l = ((VisualTextBox)c).getLinks(null);
          if (l.length != 1 || l[0].equals(c.getLink())) {
            t = new String[l.length];
            for (int j=0; j<l.length; j++) {
              t[j] = Links.getLinkType(l[j]);
            }
          }
          else {
            t = new String[]{c.getLinkType()};
            l = new Object[]{c.getLink()};
          }
        }
        else {
          t = new String[]{c.getLinkType()};
          l = new Object[]{c.getLink()};
        }
        // A text box with no links yields one null entry, so it still takes part in the comparison
        // as "no link".
        if (t.length == 0) {
          t = new String[1];
          l = new Object[1];
        }
        for (int j=0; j<l.length; j++) {
          Object mylink = null;
          // Navigation links are compared by their type string rather than by the link object.
          if (t[j] != null && 
              (t[j].equals(Links.LINK_BACK) || t[j].equals(Links.LINK_FIRST) || 
               t[j].equals(Links.LINK_FORWARD) || t[j].equals(Links.LINK_LAST) || 
               t[j].equals(Links.LINK_NEXT) || t[j].equals(Links.LINK_PREVIOUS)) ) {
            mylink = t[j];
          }
          else {
            mylink = l[j];
          }

          // Example: links "a" then "a" keep "a"; "a" then null, or "a" then "b", give
          // MULTIPLE_LINKS. Two nulls count as equal. Setting i to sel.length also ends the outer
          // loop.
          if (!linkDefined) {link = mylink; linkDefined = true;}
          else if ( (link != null || mylink != null ) && (link == null || mylink == null || !link.equals(mylink)) ) {
            link = MULTIPLE_LINKS;
            i = sel.length;
            break;              
          }
        }
      }
    }
    return link;
  }

  public Paint getLinkColor() {
    // Colors apply only to text boxes; any other lead, a missing link, or a box without its own
    // color gives the default paint.
    if (getLink() == null) {return getDefaultPaint();}
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    if (docEditor == null) {return getDefaultPaint();}
    Object obj = docEditor.getSelectionModel().getLeadingSelection();
    if (obj instanceof VisualScrollPane) {
      obj = ((VisualScrollPane)obj).getChildAt(0);
    }
    if (obj != null && obj instanceof VisualTextBox) {
      VisualTextBox c = (VisualTextBox)obj;
      Paint p = c.getLinkColor();
      if (p == null) {
        return getDefaultPaint();
      }
      return p;
    }
    return getDefaultPaint();
  }
  
  public boolean setLink(Object newLink) {
    return setLink(newLink, null);
  }
  
  public DocumentEditor getDocumentEditor() {
    return docManager.getSelectedDocumentEditor();
  }

  public boolean setLink(Object newLink, Object eventKey) {
    return setLink(newLink, eventKey, null, null);
  }
  
  /**
   * Returns false when there is no document editor, when a text box is being edited with selection
   * end -1, or when the document is locked; otherwise true after the action is performed.
   */
  public boolean setLink(Object newLink, Object eventKey, Paint foreground, Boolean underline) {
    try {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      if (docEditor == null) {return false;}
      // This runs before the editing check below, so it happens even when the method later returns
      // false.
      docEditor.set("link", newLink);

      if (foreground != null) {
        // A non-null foreground also becomes the canvas-wide hyperlink color read by
        // getDefaultPaint.
        try {
          ((ApplicationFrame)docManager.getRootFrame()).getCanvas().getCanvasGroup().setValue("hyperlink.color", foreground);
        }
        catch (Exception e) {
        }
      }

      Object lead = docEditor.getSelectionModel().getLeadingSelection();
      if (lead instanceof VisualScrollPane) {
        lead = ((VisualScrollPane)lead).getChildAt(0);
      }

      if (lead instanceof VisualTextBox) {
        VisualGroup g = ((VisualTextBox)lead).getParentGroup((VisualTextBox)lead);
        if (g != null && g.isButton())
        lead = g;
      }

      boolean isEditingText = lead instanceof VisualTextBox && ((VisualTextBox)lead).isEditing() && ((VisualTextBox)lead).getSelection()[1] == -1;
      if (isEditingText) {return false;}
     
      SetLinkAction action = new SetLinkAction(docEditor, newLink, eventKey, foreground, underline);
      docEditor.getActionManager().perform(action);
      return true;
    }
    catch (LockedException e) {
      return false;
    }
  }
  public boolean shouldShow() {
    Object obj = getLeadingSelection();
    if (obj instanceof VisualScrollPane) {
      obj = ((VisualScrollPane)obj).getChildAt(0);
    }
    // Canvas and box are tested before the broader VisualShape and VisualComponent checks so they
    // are excluded first.
    if (obj instanceof VisualCanvas) {
      return false;
    }
    if (obj instanceof VisualBox) {
      return false;
    }
    if (obj instanceof VisualTextBox) {
      return true;
    }
    if (obj instanceof VisualShape) {
      return true;
    }
    if (obj instanceof VisualComponent) {
      return true;
    }
    return false;
  }
  
}
