/*
 * A text-field editor that starts on a double click and shows a SelectableObject by its name. When
 * editing stops with a changed name, it renames the object by performing a SetNameAction through
 * the frame's action manager. getTableCellEditorComponent records the object being edited for
 * stopCellEditing to use.
 */
package com.t4l.plaf.table;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.SelectableObject;
import com.t4l.visual.action.SetNameAction;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Edits a cell's object by its name. The new name is set through a SetNameAction, so the rename
 * can be undone.
 */
public class NameCellEditor extends DefaultCellEditor {
	ApplicationFrame frame;
	Object edited;

	public NameCellEditor(ApplicationFrame frame) {
		super(new JTextField());
		this.frame = frame;
		setClickCountToStart(2);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
			int row, int column) {
		edited = value;
		// Other values are shown as their text but are never renamed, since stopCellEditing acts
		// only on a SelectableObject.
		String name = value instanceof SelectableObject ? ((SelectableObject) value).getName() : String.valueOf(value);
		return super.getTableCellEditorComponent(table, name, isSelected, row, column);
	}

	public boolean stopCellEditing() {
		String name = (String) getCellEditorValue();
		// An unchanged name performs no action.
		if (edited instanceof SelectableObject && name != null
				&& !name.equals(((SelectableObject) edited).getName())) {
			try {
				SetNameAction action = new SetNameAction(frame.getDocumentEditor(), new Object[] {edited},
						name, new Long(System.currentTimeMillis()));
				frame.getActionManager().perform(action);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.stopCellEditing();
	}
}
