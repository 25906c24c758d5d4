/*
 * Applies font changes to the selected objects that carry a font, and mirrors the leading
 * selection's font into the selected document editor's settings. Each setter first writes the new
 * value to the document editor under keys such as "fontSize" or "bold". It then strips duplicate
 * and null targets and asks the subclass hook postEvent whether to go on. If it may, it performs a
 * SetFontAction through the editor's action manager. Every instance adds itself to a Vector stored
 * on the DocumentManager under FONT_EDITOR_KEY, which lets the static update refresh all font
 * panels. Selection changes call updateSettings, and SetFontAction events call updatePanel.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasFont;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.FontAttributeSetChooser;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;

public abstract class FontEditor extends Editor {
    /**
     * DocumentManager key holding the shared Vector of font editors; the constructor appends to it
     * and update iterates over it.
     */
    public static final String FONT_EDITOR_KEY = "font editor ptr";
    
    /**
     * Computed once when the class loads: true when the lower-cased "os.name" system property
     * contains "mac".
     */
    public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
    
    /**
     * Records size, bold, italic and family from the given Font; underline is not recorded by this
     * path. The four settings are written before postEvent runs, so they stay changed even when
     * postEvent returns false.
     */
    public void setFont(HasFont[] array, Font font, Object eventKey) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        docEditor.set("fontSize", new Float(font.getSize2D()));
        docEditor.set("bold", new Boolean(font.isBold()));
        docEditor.set("italic", new Boolean(font.isItalic()));
        docEditor.set("fontFamily", font.getFamily());
        array = removeDuplicates(array);
        if(postEvent(array)) {
            try {
                // A LockedException from the constructor or from perform is swallowed, so a locked
                // target aborts the change without any message.
                SetFontAction action = new SetFontAction(docEditor, array, font, eventKey);
                docEditor.getActionManager().perform(action);
            } catch(LockedException le) {}
        }
    }

    /**
     * Copies every attribute of the set into the document editor under its own attribute key
     * object, so the stored keys follow the AttributeSet's names rather than the string keys the
     * other setters use.
     */
    public void setAttributes(HasFont[] array, AttributeSet set, Object eventKey) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        Enumeration e = set.getAttributeNames();
        while(e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = set.getAttribute(key);
            docEditor.set(key, value);
        }
        array = removeDuplicates(array);
        if(postEvent(array)) {
            try {
                SetFontAction action = new SetFontAction(docEditor, array, set, eventKey);
                docEditor.getActionManager().perform(action);
            } catch(LockedException le) {}
        }
    }

    /**
     * Two passes over the selection: the first counts HasFont entries so the result can be sized
     * exactly, and the second fills it in selection order. For example, a selection of [text box,
     * image, text box] gives an array of length 2.
     */
    public HasFont[] getHasFonts() {
        Object[] selection = selectionModel.getSelection();
        int size = 0;
        int a;
        for(a=0;a<selection.length;a++)
            if(selection[a] instanceof HasFont) size++;
        HasFont[] t = new HasFont[size];
        size = 0;
        for(a=0;a<selection.length;a++)
            if(selection[a] instanceof HasFont) t[size++] = (HasFont)selection[a];
        return t;
    }

    /**
     * Keeps the first occurrence of each object by identity (==) and drops nulls; it nulls later
     * duplicates in the caller's array in place. Trace for [A, B, A, null]: at a=0 it counts A and
     * nulls index 2, at a=1 it counts B, and the result is [A, B].
     */
    private HasFont[] removeDuplicates(HasFont[] array) {
        int ctr = 0;
        for(int a=0;a<array.length;a++) {
            if(array[a] != null) ctr++;
            for(int b=a+1;b<array.length;b++)
                if(array[b] != null) if(array[a] == array[b]) array[b] = null;
        }
        HasFont[] t = new HasFont[ctr];
        ctr = 0;
        for(int a=0;a<array.length;a++) if(array[a] != null) t[ctr++] = array[a];
        return t;
    }
    
    /**
     * Before deduplication, each scroll pane whose first child has a font is replaced in the array
     * by that child. A pane and its own text box that are both selected then collapse into one
     * target. Text boxes also get their default cursor size set to the new size.
     */
    public void setFontSize(HasFont[] array, float f, Object eventKey) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        docEditor.set("fontSize", new Float(f));
        for(int a=0;a<array.length;a++) {
            if(array[a] instanceof VisualScrollPane)
                if(((VisualScrollPane)array[a]).getChildAt(0) instanceof HasFont)
                    array[a] = (HasFont)((VisualScrollPane)array[a]).getChildAt(0);
            if(array[a] instanceof VisualTextBox)
                ((VisualTextBox)array[a]).setDefaultCursorSize(f);
        }
        array = removeDuplicates(array);
        if(postEvent(array)) {
            try {
                SetFontAction action = new SetFontAction(docEditor, array, f, eventKey);
                docEditor.getActionManager().perform(action);
            } catch(LockedException le) {}
        }
    }

    /**
     * Subclass hook that receives the deduplicated targets; returning false skips the
     * SetFontAction, although the document editor settings have already been written.
     */
    protected abstract boolean postEvent(HasFont[] d);

    /**
     * Bold, italic and underline use the boolean SetFontAction constructor with a type constant
     * and a null event key.
     */
    public void setFontBold(HasFont[] array, boolean b) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        docEditor.set("bold", new Boolean(b));
        array = removeDuplicates(array);
        if(postEvent(array)) {
            try {
                SetFontAction action = new SetFontAction(docEditor, array, b, SetFontAction.TYPE_BOLD, null);
                docEditor.getActionManager().perform(action);
            } catch(LockedException le) {}
        }
    }

    public void setFontItalic(HasFont[] array, boolean b) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        docEditor.set("italic", new Boolean(b));
        array = removeDuplicates(array);
        if(postEvent(array)) {
            try {
                SetFontAction action = new SetFontAction(docEditor, array, b, SetFontAction.TYPE_ITALIC, null);
                docEditor.getActionManager().perform(action);
            } catch(LockedException le) {}
        }
    }

    /**
     * Besides changing the targets, this flips the canvas-wide "hyperlink.underline" value when
     * the leading selection is a linked text box, after unwrapping a scroll pane. Any exception in
     * that lookup, including a root frame that is not an ApplicationFrame, is ignored, and the
     * font action still runs.
     */
    public void setFontUnderline(HasFont[] array, boolean b) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        docEditor.set("underline", new Boolean(b));
        array = removeDuplicates(array);
        if(postEvent(array)) {
            try {
                Object sel = selectionModel.getLeadingSelection();
                if(sel instanceof VisualScrollPane) sel = ((VisualScrollPane)sel).getChildAt(0);
                if(sel instanceof VisualTextBox) if(((VisualTextBox)sel).getLink() != null) {
                    // hyperlink, change the style of the hyperlink so all hyperlinks change!
                    try {
                        ((ApplicationFrame)docManager.getRootFrame()).
                            getCanvas().getCanvasGroup().setValue("hyperlink.underline", new Boolean(b));
                    } catch(Exception e) {}
                }
                SetFontAction action = new SetFontAction(docEditor, array, b, SetFontAction.TYPE_UNDERLINE, null);
                docEditor.getActionManager().perform(action);
            } catch(LockedException le) {}
        }
    }

    public void setFontFamily(HasFont[] array, String s, Object eventKey) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        docEditor.set("fontFamily", s);
        array = removeDuplicates(array);
        if(postEvent(array)) {
            try {
                SetFontAction action = new SetFontAction(docEditor, array, s, eventKey);
                docEditor.getActionManager().perform(action);
            } catch(LockedException le) {}
        }
    }

    /**
     * Prefers the leading selection and otherwise takes the first HasFont in selection order; it
     * returns null when nothing selected has a font. Scroll panes are not unwrapped here.
     */
    public AttributeSet getSelectedAttributeSet() {
        Object obj = selectionModel.getLeadingSelection();
        if(obj instanceof HasFont)
            return ((HasFont)obj).getAttributes();
        Object[] array = selectionModel.getSelection();
        for(int a=0;a<array.length;a++)
            if(array[a] instanceof HasFont)
                return ((HasFont)array[a]).getAttributes();
        return null;
    }

    /**
     * Same lookup order as getSelectedAttributeSet, but it returns the Font; null when no selected
     * object has a font.
     */
    public Font getSelectedFont() {
        Object obj = selectionModel.getLeadingSelection();
        if(obj instanceof HasFont)
            return ((HasFont)obj).getFont();
        Object[] array = selectionModel.getSelection();
        for(int a=0;a<array.length;a++)
            if(array[a] instanceof HasFont)
                return ((HasFont)array[a]).getFont();
        return null;
    }

    /**
     * The leading object is added first. A later object is added only when it differs from every
     * entry already in the list, so only distinct fonts are kept.
     */
    public HasFont[] getSelectedFonts() {
        Vector v = new Vector();
        Object obj = selectionModel.getLeadingSelection();
        if(obj instanceof HasFont)
            v.add((HasFont)obj);
        Object[] array = selectionModel.getSelection();
        for(int a=0;a<array.length;a++)
            if(array[a] instanceof HasFont) {
                HasFont ft = (HasFont)array[a];
                boolean found = false;
                for(int i=0;i<v.size();i++) {
                    // Similarity is judged by the private equals below, which ignores size, so two
                    // objects that differ only in point size count as one entry.
                    if(equals((HasFont)v.get(i), ft)) {
                        found = true;
                        i = v.size(); // break
                    }
                }
                if(!found)
                    v.add(ft);
            }
        return (HasFont[])v.toArray(new HasFont[v.size()]);
    }

    /**
     * Compares family, bold, italic and the object's underline flag, but not size. For example,
     * bold Arial at 12 and bold Arial at 18 compare equal, while bold and plain Arial do not.
     */
    private boolean equals(HasFont a, HasFont b) {
        Font f1 = a.getFont();
        Font f2 = b.getFont();
        if(!f1.getFamily().equals(f2.getFamily()))
            return false;
        if(f1.isBold() != f2.isBold())
            return false;
        if(f1.isItalic() != f2.isItalic())
            return false;
        if(a.isFontUnderline() != b.isFontUnderline())
            return false;
        return true;
    }

    /**
     * Source of the currently selected DocumentEditor for every setter, and owner of the shared
     * editor registry.
     */
    DocumentManager docManager;

    /**
     * Refreshes the panel of every font editor registered with this document editor's manager;
     * does nothing if none is registered.
     */
    public static void update(DocumentEditor docEditor) {
        Vector v = (Vector)docEditor.getDocumentManager().get(FONT_EDITOR_KEY, null);
        if(v == null) return;
        for(int a=0;a<v.size();a++) {
            // Entries are cast to Editor, so the registry must hold only editors; the constructor
            // is the only code here that adds to it.
            Editor e = (Editor)v.get(a);
            e.updatePanel();
        }
    }

    /**
     * Object-menu item, created lazily on the first updateObjectMenu and reused afterwards, so its
     * listener is attached only once.
     */
    LocalizedMenuItem item;

    public FontEditor(SelectionModel selectionModel, DocumentManager docManager) {
        super(selectionModel);
        this.docManager = docManager;
        // The first FontEditor for a manager creates and stores the Vector, and each later one
        // appends to it; nothing here removes entries.
        Vector v = (Vector)docManager.get(FONT_EDITOR_KEY, null);
        if(v == null) {
            v = new Vector();
            docManager.set(FONT_EDITOR_KEY, v);
        }
        v.add(this);
        selectionModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateSettings();
            }});
        // Any action event whose source is a SetFontAction, including ones from other font editors
        // on the same manager, refreshes this editor's panel.
        docManager.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();
                if(src instanceof SetFontAction) {
                    updatePanel();
                }
            }});
    }

    /**
     * A separator goes in only when the menu already has components, so the item never starts the
     * menu with a separator.
     */
    public void updateObjectMenu(JMenu menu) {
        if(item == null) {
            item = new LocalizedMenuItem(strings, "FontEditor.FontMenu");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Seeds the chooser with the current attributes; a null result skips
                    // setAttributes, and a non-null one is applied to all selected objects that
                    // have a font.
                    AttributeSet set = getSelectedAttributeSet();
                    set = FontAttributeSetChooser.getAttributeSet(docManager.getRootFrame(), 
                        set, strings.getString("FontEditor.FontDialogTitle"));
                    if(set != null) {
                        setAttributes(getHasFonts(),set,null);
                    }
                }});
        }
        if(menu.getComponentCount() > 0) menu.addSeparator();
        menu.add(item);
    }

    /**
     * Holds the object last right-clicked; the shared listener reads it when clicked, so it always
     * targets the most recent menu build.
     */
    Object[] contextualArray = new Object[0];
    LocalizedMenuItem contextualItem;
    
    public void updateContextualMenu(JPopupMenu menu, Object clickedObject, Point2D p) {
        // Adds nothing unless the clicked object has a font.
        if(!acceptsObject(clickedObject)) return;
        contextualArray = new Object[] { clickedObject };
        if(contextualItem == null) {
            contextualItem = new LocalizedMenuItem(strings, "FontEditor.FontMenu");
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object src = e.getSource();
                    select(contextualArray, false);
                    if(src == contextualItem) {
                        AttributeSet set = getSelectedAttributeSet();
                        set = FontAttributeSetChooser.getAttributeSet(docManager.getRootFrame(), 
                            set, strings.getString("FontEditor.FontDialogTitle"));
                        if(set != null) {
                            setAttributes(getHasFonts(),set,null);
                        }
                    }
                }};
                contextualItem.addActionListener(actionListener);
        }
        // If the selection model reports that the clicked object is not already contained, the
        // selection becomes just that object, so the dialog edits what was clicked.
        SelectionModel s = getSelectionModel();
        if(!s.contains(contextualArray))
            s.setSelection(contextualArray);
        // The item is reused, so it is re-enabled on every build before the locked check can
        // disable it again.
        contextualItem.setEnabled(true);
        if(clickedObject instanceof VisualComponent) if(((VisualComponent)clickedObject).isLocked())
            contextualItem.setEnabled(false);
        if(menu.getComponentCount() > 0) menu.addSeparator();
        menu.add(contextualItem);
    }
    
    /**
     * Only items already created are relabeled; a later lazy creation picks up the strings then in
     * use.
     */
    public void updateEditorLocale(Locale l) {
        if(item != null)
            item.updateLocale(l);
        if(contextualItem != null)
            contextualItem.updateLocale(l);
    }

    /**
     * Walks a group's children from last to first, recursing into nested groups and unwrapping a
     * scroll pane to its first child. It returns the first VisualTextBox found. A recursive call
     * that returns its own argument means that subgroup had no text box, so the search goes on. A
     * group with no text box, or any non-group, is returned unchanged.
     */
    private Object findTextInButton(Object obj) {
        if(obj instanceof VisualGroup) {
            VisualGroup g = (VisualGroup)obj;
            for(int a=g.getChildCount()-1;a>=0;a--) {
                VisualMember m = (VisualMember)g.getChildAt(a);
                if(m instanceof VisualGroup) {
                    Object t = findTextInButton(m);
                    if(t != m)
                        return t;
                } else
                if(m instanceof VisualScrollPane) {
                    m = (VisualMember)m.getChildAt(0);
                }
                if(m instanceof VisualTextBox)
                    return m;
            }
            return obj;
        } else
            return obj;
    }
            
    /**
     * A button group is resolved to its inner text, and a scroll pane to its child. Then, if the
     * result has a font, the five font settings are copied into the document editor. A null
     * leading selection clears all five to null. Any other object leaves the settings untouched.
     */
    public void updateSettings() {
        Object leading = selectionModel.getLeadingSelection();
        if(leading instanceof VisualGroup) if(((VisualGroup)leading).isButton()) {
            // a button's font is the font of the text inside it.
            leading = findTextInButton(leading);
        }
        if(leading instanceof VisualScrollPane) leading = ((VisualScrollPane)leading).getChildAt(0);
        boolean stop = false;
        if(leading instanceof HasFont) {
            Font f = ((HasFont)leading).getFont();
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if(docEditor != null) if(!stop) {
                docEditor.set("fontFamily", f.deriveFont(Font.PLAIN).getFontName()); // deriveFont to unbold/italic it
                docEditor.set("fontSize", new Float(f.getSize2D()));
                docEditor.set("bold", new Boolean(f.isBold()));
                docEditor.set("italic", new Boolean(f.isItalic()));
                docEditor.set("underline", new Boolean(((HasFont)leading).isFontUnderline()));
            }
        } else
        if(leading == null) {
            DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
            if(docEditor != null) if(!stop) {
                docEditor.set("fontFamily", null);
                docEditor.set("fontSize", null);
                docEditor.set("bold", null);
                docEditor.set("italic", null);
                docEditor.set("underline", null);
            }
        }
    }

    /**
     * True when every selected object has a font; an empty selection also returns true.
     */
    public boolean shouldShow() {
        Object[] obj = getSelectionModel().getSelection();
        for(int a=0;a<obj.length;a++) if(!acceptsObject(obj[a])) return false;
        return true;
    }
    public boolean acceptsObject(Object obj) {
        return obj instanceof HasFont;
    }

}
