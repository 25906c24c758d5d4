/*
 * One component serves every cell. getTableCellRendererComponent stores the cell's value, its
 * selection state and the table's selection colour, and paintComponent draws from those fields. A
 * value that cannot paint itself is kept as null and gives an empty framed square.
 */
package com.t4l.plaf.table;

import com.t4l.awt.Paintable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a cell's value, when it can paint itself, as a thumbnail fitted into the cell on a white
 * square.
 */
public class IconFormatCellRenderer extends JComponent implements TableCellRenderer {
	/** The width of the column this renderer needs. */
	public static final int WIDTH = 47;

	Paintable value;
	boolean selected;
	Color selectedBackground;

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		this.value = value instanceof Paintable ? (Paintable) value : null;
		selected = isSelected;
		selectedBackground = table.getSelectionBackground();
		return this;
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setColor(selected ? selectedBackground : Color.white);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The square is the cell's shorter side less 12, centred. For a 47 by 40 cell it is 28
		// pixels wide, at x 9 and y 6.
		int size = Math.min(getWidth(), getHeight()) - 12;
		int x = (getWidth() - size) / 2, y = (getHeight() - size) / 2;
		g.setColor(Color.white);
		g.fillRect(x, y, size, size);
		g.setColor(Color.gray);
		// The grey frame lies one pixel outside the white square.
		g.drawRect(x - 1, y - 1, size + 1, size + 1);
		if (value != null && value.getWidth() > 0 && value.getHeight() > 0 && size > 0) {
			// The smaller ratio fits the whole value while keeping its proportions. A 100 by 50
			// value in a 28-pixel square gets scale 0.28, is drawn 28 by 14, and is moved 7 pixels
			// down.
			double scale = Math.min((double) size / value.getWidth(), (double) size / value.getHeight());
			// The clip keeps anything the value paints outside its bounds out of the frame and the
			// cell.
			g.clipRect(x, y, size, size);
			g.translate(x + (size - value.getWidth() * scale) / 2, y + (size - value.getHeight() * scale) / 2);
			g.scale(scale, scale);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// A value that throws is printed, and the rest of the table still paints.
			try {
				value.paint(g, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		g.dispose();
	}
}
