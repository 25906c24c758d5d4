/*
 * Combines several child editors into one, stacking their panels in a single vertical column and
 * forwarding menu, locale and panel updates to every child in array order. The composite takes its
 * selection model from the first child and keeps its own copy of the child array. Its panel is
 * built lazily, on the first call to getPanel or updatePanel. shouldShow and acceptsObject answer
 * true when at least one child does, and showForObject toggles each child panel's visibility to
 * match that child's shouldShow.
 */
package com.t4l.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class CompoundObjectEditor extends Editor { 

    /**
     * Copied from the constructor argument, so later changes to the caller's array do not change
     * which children this composite holds.
     */
    Editor[] list;
    /**
     * Null until getPanel or updatePanel builds it. showForObject reads it without building it, so
     * one of those must run first.
     */
    JPanel myPanel;
    /**
     * Puts each child panel in column 0, one grid row per panel, stretched horizontally and pinned
     * to the top. A child whose getPanel returns null is skipped and takes no row: with three
     * children where the second has no panel, rows 0 and 1 are used.
     */
    protected JPanel createPanel(Editor[] list) {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;
        // Only vertical spacing (3 above, 3 below from normalInsets), so child panels line up with
        // the composite's left and right edges.
        c.insets = new Insets(normalInsets.top, 0, normalInsets.bottom, 0);

        for (int i=0; i<list.length; i++) {
            JPanel childPanel = list[i].getPanel();
            if (childPanel == null)   continue;
            p.add(childPanel, c);
            c.gridy++;
        }
        return p;
    }

    /**
     * The first element supplies the selection model, so the array must hold at least one editor;
     * an empty array throws ArrayIndexOutOfBoundsException.
     */
    public CompoundObjectEditor(Editor[] list) {
        super(list[0].getSelectionModel());
        this.list = new Editor[list.length];
        System.arraycopy(list, 0, this.list, 0, list.length);

    }

    public CompoundObjectEditor(Editor e1, Editor e2) {
        this(new Editor[] {e1, e2});
    }

    public CompoundObjectEditor(Editor e1, Editor e2, Editor e3) {
        this(new Editor[] {e1, e2, e3});
    }

    public CompoundObjectEditor(Editor e1, Editor e2, Editor e3, Editor e4) {
        this(new Editor[] {e1, e2, e3, e4});
    }

    public CompoundObjectEditor(Editor e1, Editor e2, Editor e3, Editor e4, 
        Editor e5) {
        this(new Editor[] {e1, e2, e3, e4, e5});
    }

    /**
     * Builds the panel before delegating, so each child's getPanel has already run when its
     * updatePanel is called.
     */
    public void updatePanel() {
        if (myPanel == null)
            myPanel = createPanel(list);
        for (int i=0; i<list.length; i++) {
            list[i].updatePanel();
        }
    }

    @Override
	public JPanel getPanel() {
        if (myPanel == null)
            myPanel = createPanel(list);
        return myPanel;
    }

	public Editor[] getEditors() {
        return list;
    }

    @Override
	public void updateObjectMenu(JMenu objectMenu)  {
        for (int i=0; i<list.length; i++) {
            list[i].updateObjectMenu(objectMenu);
        }
    }

    @Override
	public void updateContextualMenu(JPopupMenu menu, Object clickedObject, 
            Point2D p) {
        for (int i=0; i<list.length; i++) {
            list[i].updateContextualMenu(menu, clickedObject, p);
        }
    }

    @Override
	public void updateEditorLocale(Locale l) {
        for (int i=0; i<list.length; i++) {
            list[i].updateEditorLocale(l);
        }
    }

    /**
     * Returns true if any child panel's visibility changed. For example, if A should show and is
     * already visible while B should not show but is visible, B is hidden, the result is true and
     * the composite stays visible. A child without a panel still counts toward the composite's own
     * visibility.
     */
    public boolean showForObject() {
        boolean hit = false;
        boolean returnValue = false;
        for (int i=0; i<list.length; i++) {
            JPanel p = list[i].getPanel();
            if (list[i].shouldShow()) {
                hit = true;
                if (p != null) {
                	if (p.isVisible() == false) {
                		p.setVisible((true));
                		returnValue = true;
                	}
                }
            } else if (p != null) {
                if (p.isVisible()) {
                	p.setVisible(false);
                	returnValue = true;
                }
            }
        }
        myPanel.setVisible((hit));
        return returnValue;
    }

    /**
     * Queries every child without stopping early; true when any child answers true.
     */
    @Override
	public boolean shouldShow() {
        boolean returnVal = false;
        for (int i=0; i<list.length; i++) {
            if (list[i].shouldShow()) 
                returnVal = true;
        }
        return returnVal;
    }

    @Override
	public boolean acceptsObject(Object obj) {
        boolean returnVal = false;
        for (int i=0; i<list.length; i++) {
            if (list[i].acceptsObject(obj)) 
                returnVal = true;
        }
        return returnVal;
    }
}
