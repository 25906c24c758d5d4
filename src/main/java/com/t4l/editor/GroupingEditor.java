/*
 * Offers Group and Ungroup commands in the object menu and the right-click menu for visual members
 * placed directly on the canvas. group takes the selection's leaf objects and replaces scroll-pane
 * contents with their panes. It drops locked members, showing an error or warning dialog, resets
 * the selection and calls VisualGroup.group. ungroup performs an UngroupAction on the leaf
 * objects. updatePanel and updateContextualMenu enable each command by counting unlocked members
 * and groups that can be ungrouped.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.UngroupAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class GroupingEditor extends Editor {
    
    /**
     * Created in the constructor and sharing actionListener, which tells them apart by event
     * source.
     */
    LocalizedMenuItem group;
    LocalizedMenuItem ungroup;
    
    Repaintable repaintable;
    
    /**
     * Example: with leaves [A, B, locked C], ctr is 2, so the filter produces [A, B], shows the
     * warning and groups those two. With [A, locked C], only an error is shown and nothing is
     * grouped.
     */
    public void group(boolean asButton) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        Object[] obj = docEditor.getSelectionModel().getLeafObjects(); // has all the leaves.
        int ctr = 0;
        for(int a=0;a<obj.length;a++)
            if(obj[a] instanceof VisualMember) {
                VisualMember m = (VisualMember)obj[a];
                TreeNode parent = m.getParent();
                // An unlocked member inside a scroll pane is replaced by the pane itself, so the
                // container is grouped, not its content. The lock is then checked again on the
                // pane.
                if(!m.isLocked())
                    if(parent instanceof VisualScrollPane) {
                        obj[a] = parent;
                        m = (VisualMember)parent;
                    }
                if(!m.isLocked())
                    ctr++;
            }
        // The count differs whenever an object is locked or is not a VisualMember, and only then
        // is the array rebuilt.
        if(obj.length != ctr) {
            Object[] t = new Object[ctr];
            ctr = 0;
            for(int a=0;a<obj.length;a++)
                if(obj[a] instanceof VisualMember) {
                    VisualMember m = (VisualMember)obj[a];
                    if(!m.isLocked())
                        t[ctr++] = m;
                }
            obj = t;
            if(obj.length == 0) {
                MessageDialog.showErrorDialog(docEditor.getRootFrame(), strings.get("GroupingEditor.Error0"));
                return;
            }
            if(obj.length == 1) {
                MessageDialog.showErrorDialog(docEditor.getRootFrame(), strings.get("GroupingEditor.Error1"));
                return;
            }
            MessageDialog.showWarningDialog(docEditor.getRootFrame(), strings.get("GroupingEditor.Error2"), "locked.group.objects");
        }
        docEditor.getSelectionModel().setSelection(obj); // bring the locked objects out of the selection so as to display results correctly!
        VisualGroup.group(docEditor,obj,asButton);
    }
    
    public void ungroup() {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        try {
            // Acts on the selection's leaf objects; a LockedException cancels it silently.
            UngroupAction action = new UngroupAction(docEditor, docEditor.getSelectionModel().getLeafObjects());
            docEditor.getActionManager().perform(action);
        } catch(LockedException le) {}
    }
    
    /**
     * Menu-bar grouping always creates an ordinary group, never a button group.
     */
    ActionListener actionListener = new ActionListener() { public void actionPerformed(ActionEvent e) {
            if(e.getSource() == group) group(false);
            else
            if(e.getSource() == ungroup) ungroup();
        }};
    
    public GroupingEditor(SelectionModel selectionModel, DocumentManager docManager, Repaintable repaintable, boolean everythingUngroupable) {
        super(selectionModel);
        // When true, updatePanel counts every accepted group as ungroupable whatever its
        // isUngroupable says.
        this.everythingUngroupable = everythingUngroupable;
        group = (LocalizedMenuItem)makeMenuItem(strings.get("GroupingEditor.Group"),
            strings.get("GroupingEditor.GroupShortcut"), 
            strings,
            "GroupingEditor.Group");
        ungroup = (LocalizedMenuItem)makeMenuItem(strings.get("GroupingEditor.Ungroup"),
            strings.get("GroupingEditor.UngroupShortcut"), 
            strings,
            "GroupingEditor.Ungroup");
        group.addActionListener(actionListener);
        ungroup.addActionListener(actionListener);
        this.repaintable = repaintable;
        this.docManager = docManager;
    }
    
    DocumentManager docManager;
    
    public void updateObjectMenu(JMenu objectMenu) {
        if(objectMenu.getItemCount() > 0) objectMenu.addSeparator();
        objectMenu.add(group);
        objectMenu.add(ungroup);
    }
    
    /**
     * The contextual items are plain JMenuItems, so they are relabeled by switching the strings'
     * locale and fetching the text again. Both items are created together, so checking one for
     * null covers both.
     */
    public void updateEditorLocale(Locale l) {
        group.updateLocale(l);
        ungroup.updateLocale(l);
        if(groupContextualItem != null) {
            strings.setLocale(l);
            groupContextualItem.setText(strings.get("GroupingEditor.Group"));
            ungroupContextualItem.setText(strings.get("GroupingEditor.Ungroup"));
        }
    }
    
    /**
     * Needs a non-empty selection in which every object is accepted.
     */
    public boolean shouldShow() {
        Object[] obj = getSelectionModel().getSelection();
        for(int a=0;a<obj.length;a++) if(!acceptsObject(obj[a])) return false;
        if(obj.length > 0) return true;
        return false;
    }
    
    /**
     * Accepts only members whose parent is the canvas, that are not inside a table, are not a
     * table themselves, and are not one of the netcast types.
     */
    public boolean acceptsObject(Object obj) {
        if(obj instanceof VisualMember) {
            VisualMember m = (VisualMember)obj;
            if(m.isChildOf(VisualTable.class)) // can't group within a table!
                return false;
            if(!(m.getParent() instanceof VisualCanvas)) return false; // ungroupable!
            if(m instanceof VisualTable) return false;
            if((m instanceof VisualNetcast) || (m instanceof VisualNetcastChannel) || (m instanceof VisualNetcastEpisode))
                return false;
            return true;
        } else return false;
    }
    
    /**
     * Group is enabled for at least two unlocked, accepted members. Ungroup is enabled for any
     * accepted group that may be ungrouped, and locks are not checked for ungroup here. Example:
     * two unlocked shapes plus one ungroupable group give eligibleCount 3 and groupCount 1, so
     * both commands are enabled.
     */
    public void updatePanel() {
        Object[] obj = selectionModel.getSelection();
        int eligibleCount = 0;
        int groupCount = 0;
        for(int a=0;a<obj.length;a++) {
            if(obj[a] instanceof VisualMember) if(!((VisualMember)obj[a]).isLocked())
                if(acceptsObject(obj[a])) eligibleCount++;
            if(obj[a] instanceof VisualGroup) if(acceptsObject(obj[a])) if(everythingUngroupable || ((VisualGroup)obj[a]).isUngroupable())
                groupCount++; // acceptsObject has canvas, which is the ungroupable stipulation
        }
        group.setEnabled(eligibleCount > 1);
        ungroup.setEnabled(groupCount > 0);
    }
    
    /**
     * This editor has no settings panel.
     */
    public JPanel getPanel() {
        return null;
    }
    
    JMenuItem groupContextualItem;
    JMenuItem ungroupContextualItem;
    
    /**
     * Read by the contextual listener at click time; replaced by the whole selection when the
     * click lands inside it.
     */
    Object[] contextualArray = new Object[0];
    boolean everythingUngroupable;
    
    /**
     * A click inside the selection makes the whole selection the target. Group then needs more
     * than one unlocked member, and ungroup needs an unlocked group that may be ungrouped. A click
     * outside it allows only ungrouping of the clicked group. The items appear only when one
     * command applies, never for the canvas itself.
     */
    public void updateContextualMenu(JPopupMenu menu, Object clickedObject, Point2D p) {
        contextualArray = new Object[] { clickedObject };
        if(groupContextualItem == null) {
            groupContextualItem = new JMenuItem(strings.get("GroupingEditor.Group"));
            ungroupContextualItem = new JMenuItem(strings.get("GroupingEditor.Ungroup"));
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object src = e.getSource();
                    // The target is handed to select before the command runs, so group and ungroup
                    // read the right-clicked objects.
                    select(contextualArray, true);
                    if(src == groupContextualItem) {
                        group(false);
                    } else
                        ungroup();
                }};
            groupContextualItem.addActionListener(actionListener);
            ungroupContextualItem.addActionListener(actionListener);
        }
        boolean canGroup = false;
        boolean canUngroup = false;
        SelectionModel s = getSelectionModel();
        boolean clickedInSelection = s.contains(contextualArray);
        if(clickedInSelection) {
            Object[] selection = s.getSelection();
            contextualArray = selection;
            canGroup = false;
            canUngroup = false;
            int eligible = 0;
            for(int a=0;a<selection.length;a++) {
                if(selection[a] instanceof VisualComponent) {
                    VisualComponent c = (VisualComponent)selection[a];
                    if(c instanceof VisualGroup) if(((VisualGroup)c).isUngroupable()) if(!((VisualGroup)c).isLocked())
                        canUngroup = true;
                }
                if(selection[a] instanceof VisualMember) if(!((VisualMember)selection[a]).isLocked())
                    eligible++;
            }
            canGroup = eligible > 1;
        } else {
            VisualComponent c = (VisualComponent)clickedObject;
            canUngroup = false;
            if(c instanceof VisualGroup) if(acceptsObject(c)) if(((VisualGroup)c).isUngroupable()) if(!((VisualGroup)c).isLocked())
                canUngroup = true;
            canGroup = false;
        }
        boolean shouldShow = canGroup || canUngroup;
        if(clickedObject instanceof VisualCanvas) shouldShow = false;
        if(shouldShow && clickedInSelection) shouldShow = shouldShow(); // make sure every selected object is accepted by this editor
        if(shouldShow) {
            groupContextualItem.setEnabled(canGroup);
            ungroupContextualItem.setEnabled(canUngroup);
            if(menu.getComponentCount() > 0) menu.addSeparator();
            menu.add(groupContextualItem);
            menu.add(ungroupContextualItem);
        }
    }
}
