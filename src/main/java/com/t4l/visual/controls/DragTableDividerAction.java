/*
 * Undoable change of a table's row or column percentages from dragging a divider. Successive drags
 * with equal non-null event keys merge into one action: the later action takes the earlier one's
 * oldPercents, so a single undo returns to the layout before the first drag.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualTable;

class DragTableDividerAction extends Action {
    Object   eventKey;
    boolean  rows;
    float[]  percents;
    /**
     * Percentages before the first drag of a merged run; doWork fills it only while null, so a
     * redo or a merged action keeps the first values.
     */
    float[]  oldPercents;

    public DragTableDividerAction(DocumentEditor docEditor, VisualTable t,
                                  boolean rows, float[] percents, Object eventKey)
            throws LockedException
    {
        super(docEditor, new Object[] {t}, new Object[] {t}, new Object[] {t});
        this.rows = rows;
        this.percents = percents;
        this.eventKey = eventKey;
    }

    protected boolean concatenateAfter(Action earlierAction) {
        DragTableDividerAction other = (DragTableDividerAction) earlierAction;
        if (other.eventKey == null || eventKey == null)
            return false;
        if (!eventKey.equals(other.eventKey))
            return false;
        oldPercents = other.oldPercents;
        return true;
    }

    protected void doWork() throws Exception {
        Object[] obj = getChangedObjects();
        VisualTable t = (VisualTable) obj[0];
        if (oldPercents == null) {
            if (rows)
                oldPercents = t.getRowPercents();
            else
                oldPercents = t.getColPercents();
        }
        if (rows)
            t.setRowPercents(percents);
        else
            t.setColPercents(percents);
    }

    protected void undoWork() throws Exception {
        Object[] obj = getChangedObjects();
        VisualTable t = (VisualTable) obj[0];
        if (rows)
            t.setRowPercents(oldPercents);
        else
            t.setColPercents(oldPercents);
    }
}
