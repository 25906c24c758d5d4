/*
 * Undoable swap of the member in one table cell for a new member. The new member is serialized at
 * construction and each doWork reads a fresh copy; the first doWork also serializes the member
 * being replaced so undoWork can read it back. Both directions remove the cell's member, add the
 * other one, and rewrite every grid slot that pointed at the removed member.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;

import java.io.File;

class ReplaceCellAction extends Action {
    int    row;
    int    col;
    File   newMember;
    File   oldMember;

    public ReplaceCellAction(DocumentEditor docEditor, VisualTable table, int col, int row,
                             VisualMember newGuy)
            throws LockedException
    {
        super(docEditor, new Object[] {table.getChildAt(col, row), table},
              new Object[] {table}, new Object[] {table});
        this.col = col;
        this.row = row;
        newMember = writeObject(newGuy);
    }

    protected boolean concatenateAfter(Action earlierAction) {
        return false;
    }

    protected void doWork() throws Exception {
        Object[] obj = getChangedObjects();
        VisualTable table = null;
        // Finds the one table among the changed objects; two distinct tables throw.
        for (int k = 0; k < obj.length; k++) {
            if (obj[k] instanceof VisualTable) {
                if (table != obj[k]) {
                    if (table != null)
                        throw new IllegalArgumentException("You cannot insert a table inside a table.");
                    table = (VisualTable) obj[k];
                }
            }
        }
        VisualMember[][] loc = table.getChildLocations();
        int i = table.getIndex(loc[col][row]);
        // Only the first run saves the old member, so a redo does not overwrite it with the
        // replacement.
        if (oldMember == null)
            oldMember = writeObject(table.getChildAt(i));
        VisualMember w = loc[col][row];
        table.remove(i);
        VisualMember m = (VisualMember) readObject(newMember);
        table.add(m, col, row);
        // A member spanning several cells fills several slots of the grid, and each of those slots
        // now points at m.
        for (int y = 0; y < loc.length; y++) {
            for (int x = 0; x < loc[y].length; x++) {
                if (loc[y][x] == w)
                    loc[y][x] = m;
            }
        }
        table.setChildLocations(loc);
        getDocumentEditor().getSelectionModel().setLeadingSelection(m);
        setSelectionAfterAction(new Object[] {m, table});
    }

    protected void undoWork() throws Exception {
        Object[] obj = getChangedObjects(false);
        VisualTable table = null;
        for (int k = 0; k < obj.length; k++) {
            if (obj[k] instanceof VisualTable) {
                if (table != obj[k]) {
                    if (table != null)
                        throw new IllegalArgumentException("You cannot insert a table inside a table.");
                    table = (VisualTable) obj[k];
                }
            }
        }
        VisualMember[][] loc = table.getChildLocations();
        int i = table.getIndex(loc[col][row]);
        VisualMember w = loc[col][row];
        table.remove(i);
        VisualMember m = (VisualMember) readObject(oldMember);
        // insert puts the restored member back at its former child index, while doWork's add
        // places the new member by cell.
        table.insert(m, i);
        for (int y = 0; y < loc.length; y++) {
            for (int x = 0; x < loc[y].length; x++) {
                if (loc[y][x] == w)
                    loc[y][x] = m;
            }
        }
        table.setChildLocations(loc);
    }
}
