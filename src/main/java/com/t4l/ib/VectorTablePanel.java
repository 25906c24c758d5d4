/*
 * Shows a WatchableVector as a three-column table (preview, editable name, status) in a white
 * scroll pane, and keeps its single-row selection in step with the frame's selection model.
 * Reorders go through a ChangeOrderAction when the frame has an action manager, or edit the vector
 * directly otherwise. The delete key calls the frame's delete. Pressing the status column of a row
 * other than the selected one performs a SetSoftlinkAction between the selected member and that
 * row's member. A nesting counter lets mouse-release handling mute the selection listener and then
 * push the selection once itself.
 */
package com.t4l.ib;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.editors.IBMergeEditor;
import com.t4l.plaf.table.IconFormatCellRenderer;
import com.t4l.plaf.table.LinkedCellRenderer;
import com.t4l.plaf.table.NameCellEditor;
import com.t4l.plaf.table.TextFormatCellRenderer;
import com.t4l.swing.VectorTable;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.WatchableVector;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetSoftlinkAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

public class VectorTablePanel extends JPanel {
	VisualCanvasPanel vcp;
	VectorTable table;
	WatchableVector vector;
	JScrollPane scroll; 
	ApplicationFrame frame;
	int previewWidth = 35;
	int previewHeight = 35;
	public VectorTablePanel(WatchableVector vector) {
		this(null, vector);
	}
	public VectorTablePanel(ApplicationFrame frame, WatchableVector vector) {
		this.frame = frame;
		// The single-argument constructor passes a null frame, which leaves no canvas panel.
		vcp = frame==null ? null : frame.getVisualCanvasPanel();
		this.vector = vector;
		table = new VectorTable(vector, frame) {
			protected void reorder(Object obj, int oldindex, int newindex) {
				// With no action manager the vector is edited in place: with [A,B,C,D], moving A
				// from 0 to 2 removes it to give [B,C,D], then inserts it at 2 to give [B,C,A,D].
				ActionManager actionManager = frame.getActionManager();
				if (actionManager==null) {
					Vector a = getVector();
					a.remove(oldindex);
					a.insertElementAt(obj, newindex);
				} else {
					try {
						ChangeOrderAction coa = new ChangeOrderAction(frame, 
								4, 
								new Object[] {obj}, newindex);
						// Keeps the moved object selected once the action has run.
						coa.setSelectionAfterAction(new Object[] {obj});
						actionManager.perform(coa);
					} catch (LockedException e) {
					}
				}
			}
			// the delete key deletes through the frame
			public void deleteKey(int[] sRows) {
				frame.delete(false);
			}
			/** Pressing the status column of another row toggles a softlink
			 *  from the selected row to that row; other mouse events go to the table.
			 */
			protected void processEvent(AWTEvent e) {
				if (e instanceof MouseEvent) {
					MouseEvent me = (MouseEvent) e;
					int id = me.getID();
					Point p = me.getPoint();
					int row = table.rowAtPoint(p);
					int col = table.columnAtPoint(p);
					// The view column is converted to a model index, so the check for column 2
					// below always means the status column, even if columns were moved.
					col = table.convertColumnIndexToModel(col);
					boolean dr = true; 
					int sRow = table.getSelectedRow();
					// the status column of another row is handled as a softlink click
					if (sRow!=-1 && sRow!=row && col==2) {
						dr = false;
					}
					if (dr) {
						// On release the counter is raised so the selection listener returns early
						// while the table changes its selection; the finally block lowers it
						// again, even on an exception, and then sets the frame selection once from
						// the table.
						boolean suspendSelection = me.getID()==MouseEvent.MOUSE_RELEASED;
						if (suspendSelection) {
							VectorTablePanel.this.setAdjustingGUI(true);
						}

						try {
							super.processEvent(e);
						} catch (Exception ex) {
							
						} finally {
							if (suspendSelection) {
								VectorTablePanel.this.setAdjustingGUI(false);
								frame.getSelectionModel().setSelection(getSelectedValues());
							}
						}

					} else {
						if (id==MouseEvent.MOUSE_PRESSED) {
							VisualMember source = (VisualMember) table.getSelectedValues()[0];
							// Rows show the vector in reverse order, so with 5 rows, row 0 maps to
							// vector element 4 and row 4 maps to element 0.
							VisualMember target = (VisualMember) table.getVector().get(table.getRowCount()-1-row);
							// If the target is already softlinked to the source, the press removes
							// the link, so repeated presses toggle it.
							boolean unset = false; 
							if (target.isSoftlinkedTo(source)) {
								unset=true;
							}
							try {
								
								ActionManager actionManager = 
									frame.getDocumentEditor().getActionManager();
								
								SetSoftlinkAction ssa = 
									new SetSoftlinkAction(
											actionManager.getDocumentEditor(),
											new Object[] { source },
											target,
											unset);
								// refresh the table and the merge editor's menu item after the action
								ssa.addActionHook(new Runnable() {
									public void run() {
										table.repaint();
										ActionManager actionManager = 
											frame.getDocumentEditor().getActionManager();
										Object o = actionManager.getDocumentEditor()
											.get(
													com.t4l.ib.editors.IBMergeEditor.KEY_MERGE_EDITOR, 
													null);
										if (o!=null) {
											((IBMergeEditor) o).updateMenuItem();
										}
									} 
								});
								actionManager.perform(ssa);
							} catch (LockedException e1) {
								e1.printStackTrace();
							}
						} else if (id==MouseEvent.MOUSE_ENTERED ||
								id==MouseEvent.MOUSE_EXITED ||
								id==MouseEvent.MOUSE_MOVED) {
							super.processEvent(e);
						}
					}
				} else {
					super.processEvent(e);
				}
			}
		};
		table.setOpaque(true);
		table.setBackground(Color.white);
		table.setPreferredScrollableViewportSize(new Dimension(500, 200)); 
		table.setTableHeader(null);
		// With a preview height of 35 each row is 47 pixels tall, leaving a margin around the
		// preview icon.
		table.setRowHeight(previewHeight+12);
		table.setBorder(new EmptyBorder(0,0,0,0));
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0,0));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		table.addColumn("Preview");
		table.addColumn("Name");
		table.addColumn("Status");
		// Only the name column, index 1, can be edited; it uses a NameCellEditor built with the
		// frame.
		table.setEditableColumn(1);
		TableColumn col = table.getColumnModel().getColumn(0);
		col.setCellRenderer(new IconFormatCellRenderer());
		// The preview and status columns are pinned to their renderers' widths, so any extra width
		// goes to the name column.
		col.setPreferredWidth(com.t4l.plaf.table.IconFormatCellRenderer.WIDTH);
		col.setMaxWidth(com.t4l.plaf.table.IconFormatCellRenderer.WIDTH);
		col.setMinWidth(com.t4l.plaf.table.IconFormatCellRenderer.WIDTH);
		col = table.getColumnModel().getColumn(1);
		col.setCellRenderer(new TextFormatCellRenderer());
		col.setCellEditor(new NameCellEditor(frame));
		col = table.getColumnModel().getColumn(2);
		col.setCellRenderer(new LinkedCellRenderer());
		col.setPreferredWidth(com.t4l.plaf.table.LinkedCellRenderer.WIDTH);
		col.setMaxWidth(com.t4l.plaf.table.LinkedCellRenderer.WIDTH);
		col.setMinWidth(com.t4l.plaf.table.LinkedCellRenderer.WIDTH);
		// Every model change lays the table out again, so column widths stay correct after rows
		// are added or removed.
		table.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				table.doLayout();
			}
		});
		table.doLayout();
		ListSelectionModel lsm = table.getSelectionModel();
		lsm.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Selection changes caused while the counter is raised are ignored here; the
				// mouse-release path sets the frame selection itself afterwards.
				if (isAdjustingGUI()) {
					return;
				}
				table.revalidate();
				// With no document open (the last one closed) there is no selection to set.
				SelectionModel sm = frame.getDocumentEditor()==null ? null : frame.getSelectionModel();
				if (sm!=null) {
					sm.setSelection(table.getSelectedValues());
				}
				if (vcp!=null) {
				    vcp.repaint();
				}
				int n = table.getRowCount();
				for (int i=0;i<n;i++) {
					table.getCellRect(i, 2, true);
				}
			}
		});
		// The horizontal scrollbar is turned off, so the columns are always fitted to the viewport
		// width.
		scroll = new JScrollPane(table,
								JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
								JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBackground(Color.white);
		scroll.setOpaque(true);
		scroll.getViewport().setBackground(Color.white);
		GridBagLayout gbl = new GridBagLayout();
		this.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0,0,0,0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1.0D;
		gbc.weighty = 1.0D;
		this.add(scroll, gbc);
		this.setBackground(Color.white);
		this.setOpaque(true);
		validate();
	}
	public void showDialog() {
		// The dialog is non-modal and has a new, hidden JFrame as its owner; because it takes the
		// scroll pane as its content pane, Swing removes the pane from this panel.
		JDialog dialog = new JDialog(new JFrame(), "VectorList", false);
		dialog.setContentPane(scroll);
		dialog.setSize(new Dimension(200, 400));
		dialog.show();
	}
	public void updateTable() {
		table.doLayout();
		table.repaint();
		table.updateUI();
	}
	public void addListSelectionListener(ListSelectionListener l) {
		ListSelectionModel lsm = table.getSelectionModel();
		lsm.addListSelectionListener(l);
	}
	public JTable getTable() {
		return table;
	}
	/**
	 * A counter rather than a boolean, so nested true/false calls balance out; isAdjustingGUI
	 * reports true while any call is still open.
	 */
	private int adjustingGUI;
	public void setAdjustingGUI(boolean b) {
		if(b) {
			adjustingGUI++;
		} else {
			adjustingGUI--;
		}
	}
	public boolean isAdjustingGUI() {
		if (adjustingGUI > 0) {
			return true;
		}
		return false;
	}

	public Object[] getSelectedValues() {
		return table.getSelectedValues();
	}
	public int getRowCount() {
		return table.getRowCount();
	}
	public ListSelectionModel getSelectionModel() {
		return table.getSelectionModel();
	}
	/**
	 * Replaces both the stored vector and the one the table shows.
	 */
	public void setVector(WatchableVector watchable) {
		vector = watchable;
		table.setVector(watchable);
	}
}
