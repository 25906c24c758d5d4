package com.t4l.swing;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.util.WatchableVector;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * A table with one row per element of a watched vector, kept up to date as the vector changes.
 * Every cell of a row holds the element itself; renderers decide what to show of it. When
 * inverted (the default) the last element is the top row, as layers are listed. Rows can be
 * dragged to a new place and the Delete key removes the selected rows; subclasses may do both
 * differently through reorder() and deleteKey().
 */
public class VectorTable extends JTable {
	protected WatchableVector vector;
	protected ApplicationFrame frame;
	protected boolean inverted = true;
	int editableColumn = -1;
	Vector columnNames = new Vector();
	VectorTableModel tableModel = new VectorTableModel();

	ChangeListener vectorListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// The vector may change on any thread, but table model events must fire on the event
			// thread.
			if (SwingUtilities.isEventDispatchThread()) {
				tableModel.fireTableDataChanged();
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						tableModel.fireTableDataChanged();
					}
				});
			}
		}
	};

	public VectorTable(WatchableVector vector, ApplicationFrame frame) {
		this.frame = frame;
		setModel(tableModel);
		setVector(vector);
		MouseAdapter dragger = new MouseAdapter() {
			int pressedRow = -1;
			public void mousePressed(MouseEvent e) {
				pressedRow = rowAtPoint(e.getPoint());
			}
			public void mouseReleased(MouseEvent e) {
				int row = rowAtPoint(e.getPoint());
				// A press outside the rows leaves pressedRow at -1. Releasing on the same row, or
				// while a cell is edited, moves nothing.
				if (pressedRow >= 0 && row >= 0 && row != pressedRow && !isEditing()) {
					// Rows are turned into vector indexes first, because an inverted table lists
					// the vector backwards.
					int from = vPos(pressedRow);
					reorder(VectorTable.this.vector.get(from), from, vPos(row));
					// After reorder the moved element sits at vector index vPos(row), which is
					// shown in this same row.
					getSelectionModel().setSelectionInterval(row, row);
				}
				pressedRow = -1;
			}
		};
		addMouseListener(dragger);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Both keys delete. While a cell is edited they are left to the editor.
				if ((e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) && !isEditing()) {
					int[] rows = getSelectedRows();
					if (rows.length > 0) {
						deleteKey(rows);
						e.consume();
					}
				}
			}
		});
	}

	public Vector getVector() {
		return vector;
	}

	public void setVector(WatchableVector v) {
		if (vector != null) {
			// This detaches the old vector so its changes no longer refresh this table.
			vector.removeChangeListener(vectorListener);
		}
		vector = v;
		if (vector != null) {
			vector.addChangeListener(vectorListener);
		}
		tableModel.fireTableDataChanged();
	}

	/** Adds a column; its cells hold the row's element. */
	public void addColumn(String name) {
		columnNames.add(name);
		tableModel.fireTableStructureChanged();
	}

	/** The one column whose cells may be edited, or -1 for none. */
	public void setEditableColumn(int column) {
		editableColumn = column;
	}

	/** The row that shows the vector element at index. */
	public int cPos(int index) {
		// cPos and vPos use the same formula and each undoes the other. For example, with 5
		// elements inverted, index 0 is row 4 and row 4 is index 0.
		return inverted ? vector.size() - 1 - index : index;
	}

	/** The vector index shown in row. */
	public int vPos(int row) {
		return inverted ? vector.size() - 1 - row : row;
	}

	public Object[] getSelectedValues() {
		int[] rows = getSelectedRows();
		Vector v = new Vector();
		for (int a = 0; a < rows.length; a++) {
			int i = vPos(rows[a]);
			// This skips rows the table still shows after the vector has shrunk but before the
			// table has refreshed.
			if (i >= 0 && i < vector.size()) {
				v.add(vector.get(i));
			}
		}
		return v.toArray();
	}

	/**
	 * Moves obj from vector index oldindex to the place of the element at newindex.
	 */
	protected void reorder(Object obj, int oldindex, int newindex) {
		// The element is removed first, so newindex counts the shortened vector and is clamped to
		// 0..size. For example, moving index 0 to 3 in a vector of 4 appends it.
		vector.remove(oldindex);
		vector.insertElementAt(obj, Math.max(0, Math.min(vector.size(), newindex)));
	}

	/** Removes the elements of the selected rows. */
	public void deleteKey(int[] selectedRows) {
		// The rows passed in are not used; the selection is read again. Removing by element means
		// earlier removals cannot shift the later ones.
		Object[] obj = getSelectedValues();
		for (int a = 0; a < obj.length; a++) {
			vector.remove(obj[a]);
		}
	}

	class VectorTableModel extends AbstractTableModel {
		public int getRowCount() {
			// A null vector shows as an empty table.
			return vector == null ? 0 : vector.size();
		}

		public int getColumnCount() {
			return columnNames.size();
		}

		public String getColumnName(int column) {
			return (String) columnNames.get(column);
		}

		public Object getValueAt(int row, int column) {
			int i = vPos(row);
			if (i < 0 || i >= vector.size()) {
				return null;
			}
			return vector.get(i);
		}

		public boolean isCellEditable(int row, int column) {
			// With the default of -1, no cell is editable.
			return column == editableColumn;
		}
	}
}
