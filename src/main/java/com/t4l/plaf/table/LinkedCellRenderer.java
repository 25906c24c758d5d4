package com.t4l.plaf.table;

import com.t4l.visual.VisualMember;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows whether a row's member is softlinked to the member of the selected row: a chain for a
 * link, an open ring on other rows that could be linked, and nothing on the selected row.
 */
public class LinkedCellRenderer extends JComponent implements TableCellRenderer {
	/** The width of the column this renderer needs. */
	public static final int WIDTH = 24;

	/**
	 * Worked out per cell in getTableCellRendererComponent, as one component paints every cell of
	 * the column.
	 */
	boolean selected, linked, linkable;
	Color selectedBackground;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		selected = isSelected;
		selectedBackground = table.getSelectionBackground();
		linked = false;
		linkable = false;
		int sRow = table.getSelectedRow();
		// Only rows other than the selected one can show a ring or chain, and only while a row is
		// selected.
		if (!isSelected && sRow >= 0 && value instanceof VisualMember) {
			// The member of the selected row, in this same column, is the one links are checked
			// against.
			Object source = table.getValueAt(sRow, column);
			if (source instanceof VisualMember) {
				linkable = true;
				linked = ((VisualMember) value).isSoftlinkedTo((VisualMember) source);
			}
		}
		return this;
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setColor(selected ? selectedBackground : Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(1.5f));
		int cx = getWidth() / 2, cy = getHeight() / 2;
		if (linked) {
			g.setColor(Color.darkGray);
			// Two rings 5 pixels apart form the chain; the single ring below sits about where they
			// overlap.
			g.drawOval(cx - 7, cy - 4, 9, 8);
			g.drawOval(cx - 2, cy - 4, 9, 8);
		} else if (linkable) {
			g.setColor(Color.lightGray);
			g.drawOval(cx - 4, cy - 4, 9, 8);
		}
		g.dispose();
	}
}
