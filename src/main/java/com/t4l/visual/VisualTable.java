package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CalligraphyStroke;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.WaveStroke;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;

/**
 * <p>
 * A VisualTable is essentially (at a high level) like a JTable without the
 * scrollbars.
 * <p>
 * It is responsible for displaying a table, or a grid of children objects.
 * Cells in the table can span rows and columns, to support various table layout
 * formats. Empty cells are filled with VisualScrollPane objects holding an
 * empty VisualTextBox.
 */

public class VisualTable extends VisualMember implements Serializable,
        HasOptionalFill, HasStroke {
    /**
     * Absolute minimum height of row, in the units of this canvas.
     */
    public static final int MIN_CELL_HEIGHT = 10;

    /**
     * Absolute minimum width of column, in the units of this canvas.
     */
    public static final int MIN_CELL_WIDTH = 10;


    public static final String CELL_BACKGROUND_KEY = "cell background";

    public static final String BOUNDS_KEY = "bounds";

    public static final String GRID_COLOR_KEY = "grid color";

    public static final String GRID_ACTIVE_KEY = "grid active";

    public static final String ROW_KEY = "rows";

    public static final String COL_KEY = "cols";

    public static final String ROW_PERCENT_KEY = "rows percent";

    public static final String COL_PERCENT_KEY = "cols percent";

    public static String FILL_ACTIVE_KEY = "fill active";

    /**
     * The object at location [x][y] is displayed in the visual table at column
     * x, row y.
     */
    public static final String CHILD_LOCATIONS = "child locations";

    public static String FILL_KEY = "fill";

    /**
     * The Copy Constructor
     */
    public VisualTable(VisualTable vt) {
        assign(vt);
    }

    /**
     * Build a Visual Table from an XMLTag.
     */
    public VisualTable(XMLTag tag, Hashtable resources, Cancellable cancellable) {
        // Cancellation is checked before the children are built and again after loading, so a long
        // load can stop between stages.
        if (cancellable != null && cancellable.isCancelled()) { throw new UserCancelledException(); }
        Vector v = new Vector();
        for (int idx = 0; idx < tag.getTagCount(); idx++) {
            XMLTag t = tag.getTag(idx);
            // Only tags named child, in any letter case, create members; loadKeys then restores
            // the grid, which holds child IDs resolved later.
            if (t.getName().toLowerCase().equals("child")) {
                VisualMember m = VisualMember.createVisualMember(t, resources,
                        null);
                v.add(m);
                if (m instanceof VisualImage) {
                    ((VisualImage) m).resampleCachedPreview(true);
                }
            }
        }
        // iterate through all children (vector) and add them to this sequence.
        addAll(-1, v);
        loadKeys(tag, resources);
        if (cancellable != null && cancellable.isCancelled()) { throw new UserCancelledException(); }
        updateChildrenBounds();
    }

    /**
     * Construct a VisualTable, setting the initial number of rows and columns
     * to 1.
     */
    public VisualTable() {
        this(1, 1, null, null);
    }

    /**
     * Construct a VisualTable with the given number of rows and columns.
     */
    public VisualTable(int rows, int cols) {
        this(rows, cols, null, null);
    }

    /**
     * Build a Visual Table with a selected number of rows and columns, and
     * optionally their relative sizes.
     */
    public VisualTable(int rows, int cols, float[] rowPercents,
            float[] colPercents) {
        // make sure that we have a valid rows and cols value.
        if (rows < 1 || cols < 1) { throw new IllegalArgumentException(
                "Cannot create a table with rows|cols: " + rows + ", " + cols); }
        setBounds(new Rectangle2D.Double(0, 0, 200, 200));

        setRows(rows);
        setCols(cols);
        // adopt all the specific attributes necessary for this table
        if (rowPercents != null && colPercents != null
                && rowPercents.length == rows && colPercents.length == cols) {
            setRowPercents(rowPercents);
            setColPercents(colPercents);
        }
        updateChildrenBounds();
    }

    /**
     * Export HTML
     * 
     * The table is positioned in percentages of the canvas; the dimension is
     * passed on to the children it contains.
     */
    public void exportHTML(BufferedWriter writer, String offset,
            ResourceManager rm, StyleSheetManager style, Dimension d)
            throws IOException {
        String lf = "\r\n";
        Paint p = null;

        if (isFillActive()) {
            p = getFill();
        }
        String bgcss = "";
        if (p != null) {
            bgcss = " background-color:#" + MiscAWT.RGBtoHex((Color) p) + ";";
        }

        Rectangle2D r = this.getBounds();
        r = MiscAWT.round(r);

        String tableName = "table" + this.getID();
        if (this.isStrokeActive()) {
            style.addTable(tableName, (Color) p, getGridColor(),
                    new Float(getStrokeWidth(getStroke())));
        }

        VisualCanvas canvas = this.getCanvas();
        Rectangle2D c = canvas.getBounds();

        String ptop = HTMLUtils.formatDouble(100 * (r.getY() / c.getHeight()),
                true)
                + "%";
        String pleft = HTMLUtils.formatDouble(
                100 * (r.getX() / c.getWidth()), true)
                + "%";

        String pwidth;
        // At 8 units or less the size is written in pixels, because a tiny share of the canvas
        // could round to 0%.
        if (r.getWidth() > 8) {
            // Adding 0.5 makes the percentage round up before formatting, which widens the box
            // slightly instead of clipping.
            pwidth = HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth())
                    + .5, true)
                    + "%";
        } else {
            pwidth = r.getWidth() + "px";
        }

        String pheight;
        if (r.getHeight() > 8) {
            pheight = HTMLUtils.formatDouble(100
                    * (r.getHeight() / c.getHeight()) + .5, true)
                    + "%";
        } else {
            pheight = r.getHeight() + "px";
        }

        writer.write(lf);
        writer.write(offset + "<div id=\"" + tableName + ".div\" class=\""
                + tableName + "\" style=\"" + bgcss
                + "position:absolute; top:" + ptop + "; left:" + pleft
                + "; width:" + pwidth + "; height:" + pheight + ";\">" + lf);

        /**
         * use col and row locations to locate actual cells on the actual table.
         */
        int cTop = 0;
        int cLeft = 0;
        int cWidth = 0;
        int cHeight = 0;

        /*
         * Iterate through all the children of this table.
         */
        VisualMember[][] m2 = getChildLocations(false);

        /*
         * Marks members already exported during this pass.
         */
        Long pubKey = new Long(System.currentTimeMillis());

        // Entries tagged with this export's key are skipped, so a member spanning several cells is
        // written only once.
        for (int y = 0; y < m2.length; y++) {
            for (int x = 0; x < m2[y].length; x++) {
                VisualMember m = m2[y][x];
                if (m.getValue("table.pubkey") == null
                        || !((Long) m.getValue("table.pubkey")).equals(pubKey)) {
                    int[] colRow = getColRow(m);
                    int col = colRow[0];
                    int row = colRow[1];
                    Rectangle2D cellBounds = getMemberCellBounds(m, true);

                    /*
                     * do top left
                     */
                    if (col == 0) {
                        cLeft = 0;
                    } else {
                        // The left edge comes from the right edge stored by the neighbouring cell,
                        // in whole percent of the table, so cell edges line up; the first column
                        // and row start at 0.
                        VisualMember m3 = m2[col - 1][row];
                        if (m3.getValue("table.cell.right") == null) {
                            cLeft = 0;
                        } else {
                            cLeft = ((Integer) m3.getValue("table.cell.right"))
                                    .intValue();
                        }
                    }

                    if (row == 0) {
                        cTop = 0;
                    } else {
                        VisualMember m3 = m2[col][row - 1];
                        if (m3.getValue("table.cell.bottom") == null) {
                            cTop = 0;
                        } else {
                            cTop = ((Integer) m3.getValue("table.cell.bottom"))
                                    .intValue();
                        }
                    }

                    /**
                     * do width.
                     */
                    if (col == getCols() - 1) {
                        cWidth = 100 - cLeft;
                    } else {
                        double rp = (cellBounds.getMaxX() - getBounds()
                                .getMinX())
                                / getWidth();
                        cWidth = (int) Math.round(100 * rp) - cLeft;
                    }

                    /**
                     * do height.
                     */
                    if (row == getRows() - 1) {
                        cHeight = 100 - cTop;
                    } else {
                        double rp = (cellBounds.getMaxY() - getBounds()
                                .getMinY())
                                / getHeight();
                        cHeight = (int) Math.round(100 * rp) - cTop;
                    }

                    m.setTransientValue("table.cell.top", new Integer(cTop),
                            true);
                    m.setTransientValue("table.cell.left", new Integer(cLeft),
                            true);
                    m.setTransientValue("table.cell.bottom", new Integer(cTop
                            + cHeight), true);
                    m.setTransientValue("table.cell.right", new Integer(cLeft
                            + cWidth), true);
                    m.setTransientValue("table.cell.width",
                            new Integer(cWidth), true);
                    m.setTransientValue("table.cell.height", new Integer(
                            cHeight), true);
                    m.setTransientValue("table.pubkey", pubKey, true);

                    if (m != null) {
                        m.exportHTML(writer, offset + "\t\t\t", rm, style, d);
                    } else {
                        writer.write(offset + "\t\t\t&nbsp;" + lf);
                    }
                }
            }
        }
        writer.write(offset + "</div>" + lf);
        writer.write(lf);
    }

    /**
     * Returns the line width of known stroke types, or -1 otherwise.
     */
    private float getStrokeWidth(Stroke s) {
        if (s instanceof BasicStroke) { return ((BasicStroke) s).getLineWidth(); }
        if (s instanceof CalligraphyStroke) { return ((CalligraphyStroke) s)
                .getLineWidth(); }
        if (s instanceof WaveStroke) { return ((WaveStroke) s).getLineWidth(); }
        return -1;
    }

    /**
     * assign has been overridden to handle references to children in the table
     * indeces.
     * 
     * The child locations are recorded as indices, the general member
     * attributes are copied, and then the locations are rebuilt from this
     * table's own children.
     */
    public void assign(Object obj) {
        // Child locations are recorded as child indices before assignMember replaces the children,
        // then mapped back to this table's own children at the same indices, so the grid never
        // points at the other table's members.
        VisualTable t = (VisualTable) obj;
        // create a set of locations in their index forms.
        VisualMember[][] m = t.getChildLocations();
        // The index grid is sized from m[0], so the source grid must have at least one column.
        int[][] i = new int[m.length][m[0].length];
        for (int idx = 0; idx < i.length; idx++) {
            for (int jdx = 0; jdx < i[0].length; jdx++) {
                i[idx][jdx] = t.getIndex(m[idx][jdx]);
            }
        }
        // assign all the base class member attributes
        assignMember((VisualMember) obj, true);

        // now put the objects into place.
        for (int idx = 0; idx < i.length; idx++) {
            for (int jdx = 0; jdx < i[0].length; jdx++) {
                m[idx][jdx] = (VisualMember) this.getChildAt(i[idx][jdx]);
            }
        }
        this.setChildLocations(m);

        proofEmptyCells();
        setBounds(this.getBounds(false));
        updateChildrenBounds();
    }

    public int getRows() {
        Object v = getValue(ROW_KEY);
        if (v == null) { return 1; }
        return ((Number) v).intValue();
    }

    public void setRows(int count) {
        if (isLocked()) { return; }
        setValue(ROW_KEY, new Integer(count));
        proofEmptyCells();
    }

    public int getCols() {
        Object v = getValue(COL_KEY);
        if (v == null) { return 1; }
        return ((Number) v).intValue();
    }

    public void setCols(int count) {
        if (isLocked()) { return; }

        setValue(COL_KEY, new Integer(count));
        proofEmptyCells();
    }

    public void split(boolean horizontal) {
        // test against failure conditions
        VisualMember[][] m = getChildLocations();

        int minX = -1;
        int minY = -1;
        int maxX = -1;
        int maxY = -1;

        VisualMember t = null;

        // find a rectangle bounding these children.
        for (int y = 0; y < m.length; y++) {
            for (int x = 0; x < m[y].length; x++) {
                if (m[y][x].isSelected()) {
                    if (minX == -1) {
                        minX = x;
                        maxX = x;
                        minY = y;
                        maxY = y;
                    } else {
                        if (x < minX) minX = x;
                        if (x > maxX) maxX = x;
                        if (y < minY) minY = y;
                        if (y > maxY) maxY = y;
                    }
                }
            }
        }

        VisualMember d = null;

        // The selection must be one member that fills its whole box; a mix of members or any
        // unselected cell in the box is rejected.
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                // test just for the common value all these should be equal to.
                if (d == null) {
                    d = m[y][x];
                } else {
                    if (d != m[y][x]) {
                        System.err.println("y = " + y + " over [" + minY + ","
                                + maxY + "]");
                        System.err.println("x = " + x + " over [" + minX + ","
                                + maxX + "]");
                        throw new RuntimeException(
                                "Only one table cell can be split at a time.");
                    }
                }
                if (m[y][x].isSelected() == false) {
                    System.err.println("y = " + y + " over [" + minY + ","
                            + maxY + "]");
                    System.err.println("x = " + x + " over [" + minX + ","
                            + maxX + "]");
                    throw new RuntimeException(
                            "Splitting table cells requires a continuous rectangular selection.");
                }
            }
        }

        proofEmptyCells(m);

        // at this point, we are ready to add a new cell, then split the
        // array and place the new cell in the second half of the old cell.

        // the new child, that is a text pane.
        VisualTextBox tb = new VisualTextBox("", false);
        VisualScrollPane s = VisualScrollPane.create(tb, false, false, null);
        // The new cell inherits the background of the cell it is split from.
        copyCellProperties(d, s, true);

        /**
         * logic on how to split cells for horizontal or vertical splits. if
         * horizontal, the cell must span more than one index in the first
         * dimension; if vertical, more than one index in the second.
         */

        if (horizontal == false) {
            if (minY == maxY) {
                // if the min row is the same as the max row, split that failed.
                throw new RuntimeException(
                        "This table cell cannot be split vertically.");
            }
            // assign the second half of the spanned range to the new cell.
            for (int y = minY + (maxY - minY + 1) / 2; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    m[y][x] = s;
                }
            }
        } else {
            if (minX == maxX) { throw new RuntimeException(
                    "This table cell cannot be split horizontally."); }
            // assign the second half of the spanned range to the new cell.
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX + (maxX - minX + 1) / 2; x <= maxX; x++) {
                    m[y][x] = s;
                }
            }
        }

        super.add(s);
        this.setChildLocations(m);
        updateChildrenBounds();
    }

    public void copyCellProperties(VisualMember existingChild,
            VisualMember newChild, boolean replace) {
        if (replace || newChild.getValue(CELL_BACKGROUND_KEY) == null) {
            newChild.setValue(CELL_BACKGROUND_KEY, existingChild
                    .getValue(CELL_BACKGROUND_KEY));
        }
    }

    public VisualMember mergeCells() {
        VisualMember[][] m = getChildLocations();

        int minX = -1;
        int minY = -1;
        int maxX = -1;
        int maxY = -1;

        VisualMember t = null;

        // find a rectangle bounding these children.
        for (int y = 0; y < m.length; y++) {
            for (int x = 0; x < m[y].length; x++) {
                if (m[y][x].isSelected()) {
                    if (minX == -1) {
                        minX = x;
                        maxX = x;
                        minY = y;
                        maxY = y;
                    } else {
                        if (x < minX) minX = x;
                        if (x > maxX) maxX = x;
                        if (y < minY) minY = y;
                        if (y > maxY) maxY = y;
                    }
                }
            }
        }

        // make sure all cells are contiguous.
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                // if the (x,y) cell is not selected, then the cells are
                // discontinuous.
                if (m[y][x].isSelected() == false) {
                    System.err.println("y = " + y + " over [" + minY + ","
                            + maxY + "]");
                    System.err.println("x = " + x + " over [" + minX + ","
                            + maxX + "]");
                    throw new RuntimeException(
                            "Merging table cells requires a continuous rectangular selection.");
                }
            }
        }

        Set mergedCells = new HashSet();

        // This check runs after the grid has been indexed, so it never catches an empty grid
        // before the earlier loops; getChildLocations always returns at least one column.
        if (m.length == 0) { throw new RuntimeException(
                "Merging table cells requires a non-empty cell array"); }

        for (int y = 0; y < m[0].length; y++) {
            for (int x = 0; x < m.length; x++) {
                if (m[x][y].isSelected()) {
                    if (t == null) {
                        // the first selected cell becomes the merged cell.
                        t = m[x][y];
                        mergedCells.add(t);
                    } else {
                        // Each other member's text is appended to the survivor once, even when it
                        // covers several cells, and every covered cell is then pointed at the
                        // survivor.
                        if (mergedCells.contains(m[x][y]) == false) {
                            mergeCellContents(t, m[x][y]);
                            mergedCells.add(m[x][y]);
                        }
                        // re-assign this location to the merged cell.
                        m[x][y] = t;
                    }
                }
            }
        }

        this.setChildLocations(m);
        updateChildrenBounds();
        return t;
    }

    private void mergeCellContents(VisualMember base, VisualMember merged) {
        if (base instanceof VisualScrollPane
                && merged instanceof VisualScrollPane) {
            Vector baseChildren = base.getChildVector();
            Vector mergedChildren = merged.getChildVector();
            // Only scroll panes whose first child is a text box have their text merged; other
            // contents are dropped from the merged cell's grid positions.
            if (baseChildren.size() == 0 || mergedChildren.size() == 0) { return; }
            if (baseChildren.elementAt(0) instanceof VisualTextBox
                    && mergedChildren.elementAt(0) instanceof VisualTextBox) {
                VisualTextBox baseText = (VisualTextBox) baseChildren
                        .elementAt(0);
                VisualTextBox mergedText = (VisualTextBox) mergedChildren
                        .elementAt(0);
                if (mergedText.getText().length() > 0) {
                    baseText.append(" ");
                    baseText.appendContents(mergedText);
                }
            }

            return;
        }
    }

    /**
     * examine each cell in the selected matrix and fill empty cells.
     */
    private void proofEmptyCells() {
        VisualMember[][] m = getChildLocations();
        proofEmptyCells(m);
        setChildLocations(m);
        updateChildrenBounds();
    }

    /**
     * Each empty cell is filled with its own new scroll pane added as a child, and the return
     * value reports whether anything was added.
     */
    private boolean proofEmptyCells(VisualMember[][] m) {
        // fill every empty cell with a new scroll pane holding an empty text
        // box.
        boolean b = false;
        for (int y = 0; y < m.length; y++) {
            for (int x = 0; x < m[y].length; x++) {
                if (m[y][x] == null) {
                    VisualTextBox t = new VisualTextBox("", false);
                    VisualScrollPane s = VisualScrollPane.create(t, false,
                            false, null);
                    super.add(s);
                    m[y][x] = s;
                    b = true;
                }
            }
        }
        return b;
    }

    /**
     * Adjusts the given rectangle in place to respect the minimum cell sizes
     * and the canvas constraints, and renormalizes the row and column
     * percentages.
     */
    private void proofBounds(Rectangle2D r) {
        // make sure the size is adjusted for the row and column minimums.
        if (r.getWidth() < getCols() * MIN_CELL_WIDTH) {
            r.setFrame(r.getX(), r.getY(), getCols() * MIN_CELL_WIDTH, r
                    .getHeight());
        }
        if (r.getHeight() < getRows() * MIN_CELL_HEIGHT) {
            r.setFrame(r.getX(), r.getY(), r.getWidth(), getRows()
                    * MIN_CELL_HEIGHT);
        }
        // if we have a canvas, then abide by the canvas sizes.
        VisualCanvas vc = getCanvas();
        // When the canvas constrains its children, the table is shifted left or up only as far as
        // needed to bring its right or bottom edge back inside the canvas; it is never resized or
        // moved right or down here.
        if (vc != null && vc.isConstrainingChildren()) {
            Rectangle r2 = new Rectangle(0, 0, vc.getWidth(), vc.getHeight());

            if (r2.contains(r) == false) {
                float dy = (float) Math.min(0, r2.getY() + r2.getHeight()
                        - r.getY() - r.getHeight());
                float dx = (float) Math.min(0, r2.getX() + r2.getWidth()
                        - r.getX() - r.getWidth());
                r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r
                        .getHeight());
            }
        }
        // now be sure that our rows and columns still have at least the
        // minimum sizes.
        boolean changed = false;
        float[] f = getRowPercents();
        float[] h = new float[f.length];
        boolean[] b = new boolean[f.length];
        float sum = 0;
        float sum2 = 0;
        for (int idx = 0; idx < f.length; idx++) {
            h[idx] = (float) (r.getHeight() * f[idx]);
            b[idx] = h[idx] > MIN_CELL_HEIGHT;
            if (b[idx]) {
                sum += h[idx];
            } else {
                // Each pinned row takes MIN_CELL_HEIGHT divided by the table height, for example
                // 10 / 200 = 0.05.
                sum2 += (float) (MIN_CELL_HEIGHT / r.getHeight());
                changed = true;
            }
        }
        // now recalculate the percentages given any minimum sizes within the
        // array.
        for (int idx = 0; idx < f.length; idx++) {
            if (b[idx]) {
                f[idx] = (h[idx] / sum) * (1f - sum2);
            } else {
                f[idx] = (float) (MIN_CELL_HEIGHT / r.getHeight());
            }
        }
        // Percentages are stored only when some row was pinned, which avoids calling
        // updateChildrenBounds again when nothing changed.
        if (changed) {
            setRowPercents(f);
        }

        // now do the columns.
        f = getColPercents();
        h = new float[f.length];
        b = new boolean[f.length];
        sum = 0;
        sum2 = 0;
        for (int idx = 0; idx < f.length; idx++) {
            h[idx] = (float) (r.getWidth() * f[idx]);
            b[idx] = h[idx] > MIN_CELL_WIDTH;
            if (b[idx]) {
                sum += h[idx];
            } else {
                sum2 += (float) (MIN_CELL_WIDTH / r.getWidth());
                changed = true;
            }
        }
        // now recalculate the percentages given any minimum sizes within the
        // array.
        for (int idx = 0; idx < f.length; idx++) {
            if (b[idx]) {
                f[idx] = (h[idx] / sum) * (1f - sum2);
            } else {
                f[idx] = (float) (MIN_CELL_WIDTH / r.getWidth());
            }
        }
        // This still sees changed set by the row pass, so a pinned row also causes the column
        // percentages to be rewritten.
        if (changed) {
            setColPercents(f);
        }

    }

    public float[] getRowPercents() {
        float[] v = (float[]) getValue(ROW_PERCENT_KEY);
        int rows = getRows();
        if (v == null) {
            float[] n = new float[rows];

            Arrays.fill(n, 1f / rows);
            setRowPercents(n);
            v = n;

        } else if (v.length != rows) {
            // If the number of rows is greater than the existing percentages,
            // scale the existing ones down and give each new row an equal
            // share at the end.

            float[] n = new float[rows];
            if (n.length > v.length) {
                for (int idx = 0; idx < v.length; idx++) {
                    n[idx] = v[idx] * v.length / n.length;
                }
                for (int idx = v.length; idx < n.length; idx++) {
                    n[idx] = 1f / rows;
                }
            } else {
                // Otherwise we have FEWER rows than percentages, so take the
                // earliest rows and get the percentages
                // then normalize.
                float t = 0f;
                for (int idx = 0; idx < n.length; idx++) {
                    n[idx] = v[idx];
                    t += v[idx];
                }
                for (int idx = 0; idx < n.length; idx++) {
                    n[idx] /= t;
                }

            }
            setRowPercents(n);
            v = n;
        }
        // A copy is returned so callers may change the array without affecting the stored
        // percentages.
        return clone(v);
    }

    /**
     * Returns a copy of the given array.
     */
    protected static float[] clone(float[] f) {
        float[] t = new float[f.length];
        System.arraycopy(f, 0, t, 0, f.length);
        return t;
    }

    public void setRowPercents(float[] f) {
        if (isLocked()) { return; }
        setValue(ROW_PERCENT_KEY, f);
        updateChildrenBounds();
    }

    public float[] getColPercents() {
        float[] v = (float[]) getValue(COL_PERCENT_KEY);
        int cols = getCols();
        if (v == null) {
            float[] n = new float[cols];

            Arrays.fill(n, 1f / cols);
            setColPercents(n);
            v = n;

        } else if (v.length != cols) {
            // If the number of columns is greater than the existing
            // percentages, scale the existing ones down and give each new
            // column an equal share at the end.

            float[] n = new float[cols];
            if (n.length > v.length) {
                for (int idx = 0; idx < v.length; idx++) {
                    n[idx] = v[idx] * v.length / n.length;
                }
                for (int idx = v.length; idx < n.length; idx++) {
                    n[idx] = 1f / cols;
                }
            } else {
                // Otherwise we have FEWER columns than percentages, so take
                // the earliest columns and get the percentages
                // then normalize.
                float t = 0f;
                for (int idx = 0; idx < n.length; idx++) {
                    n[idx] = v[idx];
                    t += v[idx];
                }
                for (int idx = 0; idx < n.length; idx++) {
                    n[idx] /= t;
                }

            }
            setColPercents(n);
            v = n;
        }
        return clone(v);
    }

    public void setColPercents(float[] f) {
        if (isLocked()) { return; }
        setValue(COL_PERCENT_KEY, f);
        updateChildrenBounds();

    }

    public void setChildLocations(VisualMember[][] locs) {
        if (isLocked()) { return; }
        setValue(CHILD_LOCATIONS, locs);
        updateChildrenBounds();
    }

    public void outputXML(PrintStream out, String offset, ResourceManager rm) {
        // substitute the member entries with IDs while writing, then restore
        // them.
        VisualMember[][] m = getChildLocations(false);
        long[][] t = new long[m.length][m[0].length];
        for (int idx = 0; idx < m.length; idx++) {
            for (int jdx = 0; jdx < m[idx].length; jdx++) {
                t[idx][jdx] = m[idx][jdx].getID();
            }
        }
        setValue(CHILD_LOCATIONS, t, true);

        super.outputXML(out, offset, rm);
        setValue(CHILD_LOCATIONS, m, true);
    }

    public VisualMember[][] getChildLocations() {
        return getChildLocations(true);
    }

    protected VisualMember[][] getChildLocations(boolean cloneEverything) {
        VisualMember[][] v;
        Object y = getValue(CHILD_LOCATIONS);
        // When read from XML the grid holds child IDs as long[][]; they are resolved to members
        // through the root node and the resolved grid replaces the stored IDs, so the lookup
        // happens only once.
        if (y instanceof long[][]) {
            /**
             * loading the IDs of children, convert to array of values, then set
             * that.
             */
            long[][] stored = (long[][]) y;
            VisualMember[][] resolved = new VisualMember[stored.length][stored[0].length];
            for (int idx = 0; idx < resolved.length; idx++) {
                for (int jdx = 0; jdx < resolved[idx].length; jdx++) {
                    resolved[idx][jdx] = (VisualMember) ((VectorSelectableNode) getRoot())
                            .getObjectID(stored[idx][jdx]);
                }
            }
            setValue(CHILD_LOCATIONS, resolved);
            y = resolved;
        }
        v = (VisualMember[][]) y;
        if (v == null) {
            // The grid is indexed [col][row]: the outer length is the column count and each inner
            // array holds one entry per row, so a 3-column, 2-row table is new VisualMember[3][2].
            v = new VisualMember[getCols()][getRows()];
            for (int idx = 0; idx < v.length; idx++) {
                for (int jdx = 0; jdx < v[idx].length; jdx++) {
                    v[idx][jdx] = null;
                }
            }
        }
        // If the row or column count changed since the grid was stored, the grid is resized
        // keeping the overlapping top-left entries and padding with null; callers must fill those
        // nulls, as proofEmptyCells does.
        if (v.length != getCols() || v[0].length != getRows()) {
            VisualMember[][] n = new VisualMember[getCols()][getRows()];
            for (int idx = 0; idx < n.length; idx++) {
                for (int jdx = 0; jdx < n[idx].length; jdx++) {
                    if (idx < v.length && jdx < v[idx].length) {
                        n[idx][jdx] = v[idx][jdx];
                    } else {
                        n[idx][jdx] = null;
                    }
                }
            }
            v = n;
            setValue(CHILD_LOCATIONS, v);
        }
        // The clone copies only the arrays, not the members, so callers may edit the returned grid
        // freely but must call setChildLocations for the change to take effect.
        if (cloneEverything) {
            return clone(v);
        } else {
            return v;
        }
    }

    private static VisualMember[][] clone(VisualMember[][] m) {
        VisualMember[][] t = new VisualMember[m.length][m[0].length];
        for (int idx = 0; idx < t.length; idx++) {
            for (int jdx = 0; jdx < t[idx].length; jdx++) {
                t[idx][jdx] = m[idx][jdx];
            }
        }
        return t;
    }

    /**
     * given the <b>absolute position</b> of a point on the canvas, return the
     * containee at that point (if any).
     */
    public VisualMember getChildAt(Point2D p) {
        Rectangle2D r = this.getBounds();
        if (r.contains(p) == false) {
            return null;
        }
        // determine the position relative to the table.
        double x = p.getX() - r.getX();
        double y = p.getY() - r.getY();

        // keep track of the column and row implicated by this point.
        int col = 0;
        int row = 0;

        // precalculate the cols and rows arrays.
        float[] f1 = getColPercents();
        float[] f2 = getRowPercents();
        float sum = 0f;
        for (int idx = 0; idx < f1.length; idx++) {
            sum += f1[idx];
        }
        // calculate column: deduct the column widths as we loop across them,
        // and stop at the first column the remaining offset falls within.
        for (int idx = 0; idx < f1.length; idx++) {
            double t = r.getWidth() * f1[idx] / sum;
            if (x < t) {
                col = idx;
                idx = f1.length + 1;
            }
            x -= t;
        }
        // now calculate rows.
        sum = 0f;
        for (int idx = 0; idx < f2.length; idx++) {
            sum += f2[idx];
        }
        for (int idx = 0; idx < f2.length; idx++) {
            double t = r.getHeight() * f2[idx] / sum;
            if (y < t) {
                row = idx;
                idx = f2.length + 1;
            }
            y -= t;
        }
        return getChildAt(col, row);
    }

    public VisualMember getChildAt(int col, int row) {
        VisualMember[][] t = getChildLocations(false);
        return t[col][row];
    }

    /**
     * Inserts a blank column after the column at newColIndex.
     */
    public void insertColumn(int newColIndex) {
        int numCols = getCols();
        // 1. Create a new ColumnPercents array.

        float[] oldColumnPercents = this.getColPercents();
        float[] newColumnPercents = new float[oldColumnPercents.length + 1];

        // The new column sits at newColIndex + 1 with a share of 1/newCount, and the old shares
        // are scaled by old/new, so three columns of 1/3 become four of 1/4.
        for (int idx = 0; idx < newColumnPercents.length; idx++) {
            if (idx == (newColIndex + 1)) {
                // replace this value with a fixed value
                newColumnPercents[idx] = 1f / newColumnPercents.length;
            } else if (idx <= newColIndex) {
                // copy this value only.
                newColumnPercents[idx] = oldColumnPercents[idx]
                        * oldColumnPercents.length / newColumnPercents.length;
            } else {
                // one above, no match
                newColumnPercents[idx] = oldColumnPercents[idx - 1]
                        * oldColumnPercents.length / newColumnPercents.length;
            }
        }

        // 2. Create a new grid of cells. This grid is the same as the old grid,
        // but shifted.
        // For every row, if the new column lies inside a cell spanning the
        // neighbouring columns, extend that cell. Otherwise, use null.

        VisualMember[][] oldChildLocs = getChildLocations(false);
        VisualMember[][] newChildLocs = new VisualMember[oldChildLocs.length + 1][oldChildLocs[0].length];

        for (int idx = 0; idx < newChildLocs.length; idx++) {
            for (int jdx = 0; jdx < newChildLocs[idx].length; jdx++) {
                // The new column joins a spanning cell when its left and right old neighbours are
                // the same member; otherwise it stays null and is filled by proofEmptyCells.
                if (idx == (newColIndex + 1)) {
                    if (((idx + 1) <= numCols)
                            && oldChildLocs[idx - 1][jdx] == oldChildLocs[idx][jdx]) {
                        // we are in a spanning cell, and we must grow.
                        newChildLocs[idx][jdx] = oldChildLocs[idx - 1][jdx];
                    } else {
                        newChildLocs[idx][jdx] = null;
                    }
                } else if (idx <= newColIndex) {
                    // a replica of a cell claiming to be in an old column.
                    newChildLocs[idx][jdx] = oldChildLocs[idx][jdx];
                } else {
                    // a replica of a cell we must rename.
                    newChildLocs[idx][jdx] = oldChildLocs[idx - 1][jdx];

                }
            }
        }

        // 3. Store the new values, then fill empty cells.

        setValue(COL_KEY, new Integer(numCols + 1));

        setValue(CHILD_LOCATIONS, newChildLocs);
        setValue(COL_PERCENT_KEY, newColumnPercents);
        proofEmptyCells();

        // keep the table within its size limits.
        Rectangle2D r = this.getBounds();
        proofBounds(r);
        setBounds(r);
        updateChildrenBounds();

    }

    /**
     * Removes the column at the given index.
     */
    public void removeColumn(int col) {
        // save the current # of cols, before we remove this column.
        int c = getCols();

        VisualMember[][] id = getChildLocations(false);

        // Create a new set of percentages without this column.
        float[] p = getColPercents();
        float[] p2 = new float[p.length - 1];
        float sum = 0f;
        for (int idx = 0; idx < p2.length; idx++) {
            // The remaining shares are renormalised, so removing the middle of [0.2, 0.3, 0.5]
            // gives [2/7, 5/7].
            if (idx >= col) {
                p2[idx] = p[idx + 1];
            } else if (idx < col) {
                p2[idx] = p[idx];
            }
            sum += p2[idx];
        }
        for (int idx = 0; idx < p2.length; idx++) {
            p2[idx] /= sum;
        }

        // Create a new set of children.
        VisualMember[][] locs = new VisualMember[id.length - 1][id[0].length];
        for (int idx = 0; idx < locs.length; idx++) {
            for (int jdx = 0; jdx < locs[idx].length; jdx++) {
                if (idx < col) {
                    locs[idx][jdx] = id[idx][jdx];
                } else if (idx >= col) {
                    locs[idx][jdx] = id[idx + 1][jdx];
                }
            }
        }
        // lastly, set my new positions
        Rectangle2D oldBounds = this.getBounds();
        setValue(COL_KEY, new Integer(c - 1));
        setValue(CHILD_LOCATIONS, locs);
        setValue(COL_PERCENT_KEY, p2);

        removeStrayChildren();
        setBounds(oldBounds);
        updateChildrenBounds();
    }

    /**
     * Removes the row at the given index.
     */
    public void removeRow(int row) {
        // preserve the old collection of row count.
        int c = getRows();

        VisualMember[][] id = getChildLocations(false);
        // Create a new set of percentages without this row.
        float[] p = getRowPercents();
        float[] p2 = new float[p.length - 1];
        float sum = 0f;
        for (int idx = 0; idx < p2.length; idx++) {
            if (idx >= row) {
                p2[idx] = p[idx + 1];
            } else if (idx < row) {
                p2[idx] = p[idx];
            }
            sum += p2[idx];
        }
        for (int idx = 0; idx < p2.length; idx++) {
            p2[idx] /= sum;
        }

        // Create a new set of children.
        VisualMember[][] locs = new VisualMember[id.length][id[0].length - 1];
        for (int idx = 0; idx < locs.length; idx++) {
            for (int jdx = 0; jdx < locs[idx].length; jdx++) {
                if (jdx < row) {
                    locs[idx][jdx] = id[idx][jdx];
                } else if (jdx >= row) {
                    locs[idx][jdx] = id[idx][jdx + 1];
                }
            }
        }
        // lastly, set my new positions
        Rectangle2D oldBounds = this.getBounds();
        setValue(ROW_KEY, new Integer(c - 1));
        setValue(CHILD_LOCATIONS, locs);
        setValue(ROW_PERCENT_KEY, p2);

        removeStrayChildren();
        setBounds(oldBounds);
        updateChildrenBounds();
    }

    /**
     * Currently does nothing.
     */
    private void removeStrayChildren() {
    }

    /**
     * Because this Table places objects into cells itself, this method is
     * disabled; use add(VisualMember,int,int) instead.
     */
    public void insert(int index, MutableTreeNode node) {
        throw new IllegalArgumentException(
                "When adding to a VisualTable, use add(node,row,col)");
    }

    /**
     * Adds a member to the cell at the given column and row.
     */
    public void add(VisualMember m, int col, int row) {
        if (getIndex(m) != -1) { throw new RuntimeException(
                "This child already exists in this table."); }
        // automatically set the tableRatio of the child.
        float ratio = (float) m.getWidth() / (float) m.getHeight();
        m.setValue("tableRatio", new Float(ratio));
        // 1 - register this new guy as a child of this one.
        super.add(m);

        // A member may cover several cells; this call assigns just one cell, and the member that
        // was there before stays a child until updateChildrenBounds removes it from the grid.
        VisualMember[][] c = getChildLocations();
        c[col][row] = m;
        // 2 - set this up as a valid child location map.
        setChildLocations(c);

        updateChildrenBounds();
    }

    /**
     * Before you allow a child of this table to disappear, make sure it doesn't
     * mix up the children.
     */
    public void remove(VisualMember m) {
        // Every cell holding the member is cleared.
        VisualMember[][] c = getChildLocations();
        long id = m.getID();
        for (int idx = 0; idx < c.length; idx++) {
            for (int jdx = 0; jdx < c[idx].length; jdx++) {
                if (c[idx][jdx] == m) {
                    c[idx][jdx] = null;
                }
            }
        }
        // After the member is removed, proofEmptyCells fills the hole with a new empty scroll
        // pane.
        super.remove(m);
        setChildLocations(c);
        proofEmptyCells();
    }

    /**
     * Given the index (col,row) within our grid array, get the bounds of the
     * cell at that location.
     */
    private Rectangle2D getCellBounds(boolean transform, int col, int row) {
        Rectangle2D bounds = getBounds(transform);
        double x = bounds.getX(), y = bounds.getY();
        double[] xs = getActualCellWidths(transform);
        double[] ys = getActualCellHeights(transform);
        double nx = x, ny = y;
        // figure out the top-left of the specified cell.
        for (int i = 0; i < col; i++) {
            nx += xs[i];
        }
        for (int i = 0; i < row; i++) {
            ny += ys[i];
        }
        return new Rectangle2D.Double(nx, ny, xs[col], ys[row]);

    }

    /**
     * Given a member, this method returns its outermost cell bounds.
     * If a member spans multiple rows or columns, this method will still just
     * return the entire area bounded by the contiguous area of cells occupied
     * by the cell.
     */
    public Rectangle2D getMemberCellBounds(VisualMember m, boolean transform) {
        VisualMember[][] m2 = getChildLocations(false);
        Rectangle2D bounds = null;

        for (int y = 0; y < m2.length; y++) {
            for (int x = 0; x < m2[y].length; x++) {
                // The loop variable y runs over columns and x over rows, matching the [col][row]
                // order of the grid and of getCellBounds(transform, col, row).
                if (m2[y][x] == m) {
                    if (bounds == null) {
                        bounds = getCellBounds(transform, y, x);
                    } else {
                        // A spanning member's bounds are the union of every cell it covers.
                        bounds = bounds.createUnion(getCellBounds(transform, y,
                                x));
                    }
                }
            }
        }
        return bounds;
    }

    /**
     * Returns a 2-integer array of the column and row of a giving VisualMember.
     * If the VisualMember does not appear to span any cells, then <b>-1,-1</b>
     * is returned.
     */
    public int[] getColRow(VisualMember m) {
        int[] r = new int[] { -1, -1 };
        VisualMember[][] c = getChildLocations(false);
        for (int col = 0; col < c.length; col++) {
            for (int row = 0; row < c[col].length; row++) {
                if (c[col][row] == m) {
                    r[0] = col;
                    r[1] = row;
                    // Setting col past the end together with break leaves both loops after the
                    // first match, so the top-left cell of a span is what gets reported.
                    col = c.length + 1;
                    break;
                }
            }
        }
        return r;
    }

    private Rectangle2D getBounds(boolean transform) {
        return getBounds(transform, false);
    }

    public Rectangle2D getBounds(boolean transform, boolean considerClipping) {
        Shape s = (Shape) getValue(BOUNDS_KEY);
        // Bounds that are not stored as a rectangle are converted to their bounding rectangle once
        // and stored back.
        if ((s instanceof Rectangle2D) == false) {
            s = MiscAWT.getBounds(s, null, null);
            setValue(BOUNDS_KEY, s);
        }

        Rectangle2D r = (Rectangle2D) s;
        if (transform) {
            r = this.getTransform().createTransformedShape(r).getBounds2D();
        }
        // A clone is returned so callers can change the rectangle without moving the table.
        return (Rectangle2D) r.clone();
    }

    public void setBounds(Rectangle2D newBounds) {
        if (isLocked()) { return; }

        Rectangle2D r = (Rectangle2D) newBounds.clone();
        proofBounds(r);
        setValue(BOUNDS_KEY, r);
        updateChildrenBounds();
    }

    public Shape getMemberOutline(boolean includeStroke) {
        return getBounds(false);
    }

    public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
        if (dest == null) {
            dest = new GeneralPath();
        } else {
            dest.reset();
            dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
        }
        Shape s = (Shape) getValue(BOUNDS_KEY);
        dest.append(s, true);
        return dest;

    }

    private static BasicStroke basicStroke = new BasicStroke(1f);

    private static BasicStroke basicStroke2 = new BasicStroke(2f);

    protected void paintMemberChildren(Graphics g1, boolean previewMode) {
        Graphics2D g = (Graphics2D) g1;
        // Under a dest-over composite, what is painted first ends up on top, so the grid and
        // selection are painted before the children here, the reverse of the normal order below.
        if (isUsingDestOverComposite(g)) {
            // now paint the grid over the whole line.
            if (this.isGridActive()) {
                paintGrid(g, null, true, true);
            }

            for (int idx = 0; idx < this.getChildCount(); idx++) {
                VisualMember m = (VisualMember) this.getChildAt(idx);
                if (m.isSelected()) {
                    // we must paint the selected area of every child.
                    Rectangle2D r = getMemberCellBounds(m, false);
                    g.setColor(new Color(0, 0, 255, 100));
                    g.setStroke(new BasicStroke(3));
                    // The 3-unit stroke is inset by half its width so the highlight stays inside
                    // the cell.
                    r.setFrame(r.getX() + 1.5, r.getY() + 1.5,
                            r.getWidth() - 3, r.getHeight() - 3);
                    g.draw(r);
                }
            }
            super.paintMemberChildren(g1, previewMode);
            return;
        }
        super.paintMemberChildren(g1, previewMode);
        for (int idx = 0; idx < this.getChildCount(); idx++) {
            VisualMember m = (VisualMember) this.getChildAt(idx);
            if (m.isSelected()) {
                // we must paint the selected area of every child.
                Rectangle2D r = getMemberCellBounds(m, false);
                g.setColor(new Color(0, 0, 255, 100));
                g.setStroke(new BasicStroke(3));
                r.setFrame(r.getX() + 1.5, r.getY() + 1.5, r.getWidth() - 3, r
                        .getHeight() - 3);
                g.draw(r);
            }
        }
        // now paint the grid over the whole line.
        if (this.isGridActive()) {
            paintGrid(g, null, true, true);
        }
    }

    public void paintMember(Graphics2D g, boolean destOver) {
        Rectangle2D bounds = this.getBounds(false);
        double l = bounds.getX(), r = l + bounds.getWidth(), t = bounds.getY(), b = t
                + bounds.getHeight();
        VisualMember[][] m = this.getChildLocations(false);
        if (destOver) {
            for (int row = 0; row < this.getRows(); row++) {
                for (int col = 0; col < this.getCols(); col++) {
                    VisualMember m2 = m[col][row];
                    boolean topLeft = true;
                    // A member is handled only at its bottom-right cell, the one with no neighbour
                    // of the same member to the right or below, so a spanning background is filled
                    // once.
                    if ((col + 1) < this.getCols() && m[col + 1][row] == m2) {
                        topLeft = false;
                    }
                    if ((row + 1) < this.getRows() && m[col][row + 1] == m2) {
                        topLeft = false;
                    }
                    // paint once per member, at its last covered cell
                    if (m != null && topLeft) {
                        Color c = (Color) m2.getValue(CELL_BACKGROUND_KEY);
                        if (c != null) {
                            // paint the whole cell area of the member.
                            Rectangle2D r2 = getMemberCellBounds(m2, false);
                            g.setColor(c);
                            g.fill(r2);
                        }
                    }
                }
            }

            // paint base members last, so that missing borders are restored.
            if (isFillActive()) {
                Paint p = getFill();
                g.setPaint(p);
                g.fill(bounds);
            }
            return;
        } else {
            // at this point, you are acting normally so paint base members
            // first.
            if (isFillActive()) {
                Paint p = getFill();
                g.setPaint(p);
                g.fill(bounds);
            }

            for (int row = 0; row < this.getRows(); row++) {
                for (int col = 0; col < this.getCols(); col++) {
                    VisualMember m2 = m[col][row];
                    if (m != null && m2 != null) {
                        // paint with colors specifically
                        Color c = (Color) m2.getValue(CELL_BACKGROUND_KEY);
                        boolean topLeft = true;
                        if ((col + 1) < this.getCols() && m[col + 1][row] == m2) {
                            topLeft = false;
                        }
                        if ((row + 1) < this.getRows() && m[col][row + 1] == m2) {
                            topLeft = false;
                        }
                        if (c != null && topLeft) {
                            // paint the whole cell area of the member.
                            Rectangle2D r2 = getMemberCellBounds(m2, false);
                            g.setColor(c);
                            g.fill(r2);
                        }
                    }
                }
            }

        }
    }

    public void paintGrid(Graphics2D g, Stroke useSpecificStroke,
            boolean paintOuterEdges, boolean useGridColor) {
        Rectangle2D bounds = this.getBounds(false);

        double[] xs = this.getActualCellWidths(false);
        double[] ys = this.getActualCellHeights(false);

        if (useGridColor) {
            g.setColor(getGridColor());
        }

        if (paintOuterEdges) {
            if (useSpecificStroke == null) {
                g.setStroke(basicStroke2);
            } else {
                g.setStroke(useSpecificStroke);
            }
            g.draw(bounds);
        }
        if (useSpecificStroke == null) {
            g.setStroke(basicStroke);
        } else {
            g.setStroke(useSpecificStroke);
        }
        // lines are not painted inside cells that span several rows or
        // columns.
        VisualMember[][] m = getChildLocations();

        /**
         * for each row in the children, generate horizontal lines. for each
         * column in the children, generate vertical lines.
         */

        // ROWS -- paint a horizontal line whenever the next row changes over.
        double cy = bounds.getY();
        for (int i = 0; i < ys.length; i++) {
            cy += ys[i];
            // paint from left to right, making sure that we cover all of the
            // cells
            // in the row.
            // note that we do not paint lines where there are spans.
            float x = (int) bounds.getX(), left = x, right = left;
            // A horizontal segment stops where a member continues into the next row, so no line is
            // drawn through a spanning cell; the rest of the line is flushed at the right edge.
            for (int idx = 0; idx < m.length; idx++) {
                x += xs[idx];
                if ((i + 1) < m[idx].length) {
                    if ((m[idx][i] == m[idx][i + 1])) {
                        if (left != right) {
                            g.drawLine((int) left, (int) cy, (int) right,
                                    (int) cy);
                        }
                        left = x;
                    }
                    right = x;
                } else {
                    right = (int) (bounds.getX() + bounds.getWidth());
                }
            }
            right = (int) (bounds.getX() + bounds.getWidth());
            if (left != right) {
                g.drawLine((int) left, (int) cy, (int) right, (int) cy);
            }
        }

        // COLS -- paint a vertical line whenever the next column changes over.
        double cx = bounds.getX();

        for (int i = 0; i < xs.length; i++) {
            cx += xs[i];
            float y = (int) bounds.getY(), top = y, bottom = top;
            // Vertical lines follow the same rule, breaking wherever a member continues into the
            // next column.
            for (int idx = 0; idx < m[i].length; idx++) {
                y += ys[idx];
                if ((i + 1) < m.length) {
                    if ((m[i][idx] == m[i + 1][idx])) {
                        // This just means we're NOT to close the gap.
                        if (top != bottom) {
                            g.drawLine((int) cx, (int) top, (int) cx,
                                    (int) bottom);
                        }
                        top = y;
                    }
                    bottom = y;
                } else {
                    bottom = (int) (bounds.getY() + bounds.getHeight());
                }
            }
            bottom = (int) (bounds.getY() + bounds.getHeight());
            if (top != bottom) {
                g.drawLine((int) cx, (int) top, (int) cx, (int) bottom);
            }

        }
    }

    private static boolean isSelected(VisualMember m) {
        if (m == null) { return false; }

        if (m.isSelected()) { return true; }
        for (int idx = 0; idx < m.getRealChildCount(); idx++) {
            if (isSelected((VisualMember) m.getChildAt(idx))) { return true; }
        }
        return false;
    }

    /**
     * In this method, our job is to do a two-step:
     * <p>
     * 1. Lay out the bounds in the units of this canvas. This is an obvious
     * step.
     * <p>
     * 2. scale the children so that they match the bounds of their containers.
     */
    public void updateChildrenBounds() {
        boolean printedIDs = false;
        VisualMember[][] m2 = getChildLocations();

        for (int i = 0; i < this.getRealChildCount(); i++) {
            // Any child that occupies no grid cell is removed here; remove() itself calls
            // proofEmptyCells and setChildLocations, which call back into this method.
            VisualMember m = (VisualMember) this.getChildAt(i);
            int[] pos = getColRow(m);
            if (pos[0] == -1 || pos[1] == -1) {
                // find members who are in the child list but not on the grid,
                // and remove them.
                if (printedIDs == false) {
                    printedIDs = true;
                    try {
                        System.err.println(XMLUtils.encodeNumberArray(this
                                .getChildLocations(false), false));
                    } catch (RuntimeException e) {
                    }
                }
                System.err.println("col=" + pos[0] + " row=" + pos[1]
                        + " for " + m.getID());
                System.err.println("removing "
                        + m.getClass().getName());
                this.remove(m);
                continue;
            }

            Rectangle2D bounds = null;
            for (int y = 0; y < m2.length; y++) {
                for (int x = 0; x < m2[y].length; x++) {
                    if (m2[y][x] == m) {
                        if (bounds == null) {
                            bounds = getCellBounds(false, y, x);
                        } else {
                            bounds = bounds.createUnion(getCellBounds(false, y,
                                    x));
                        }
                    }
                }
            }

            // provide a 3-pixel border for all children except scroll panes
            if (( m instanceof VisualScrollPane)==false ) {
                bounds.setFrame(bounds.getX() + 3, bounds.getY() + 3, bounds
                        .getWidth() - 6, bounds.getHeight() - 6);
            }

            float r = 0f;
            if (m.getValue("tableRatio") != null
                    && ( m instanceof VisualScrollPane) == false) {
                r = ((Number) m.getValue("tableRatio")).floatValue();
            }

            // override the bounds if there is a ratio
            if (r != 0) {
                float hAlign = 0.5f;
                float vAlign = 0.5f;
                if (m.getValue("tableVAlign") != null) {
                    vAlign = ((Number) m.getValue("tableVAlign")).floatValue();
                }
                if (m.getValue("tableHAlign") != null) {
                    hAlign = ((Number) m.getValue("tableHAlign")).floatValue();
                }

                float w_by_h, hw_by_h, w, h, h_by_w, wh_by_w;
                // assume width is constant, and find the height, then assume
                // height is constant
                // and find the width.
                w = w_by_h = (float) bounds.getWidth();
                h = hw_by_h = w_by_h / r;
                h = h_by_w = (float) bounds.getHeight();
                w = wh_by_w = h_by_w * r;
                // Take the rectangle with the smaller AREA, which fits inside
                // the cell.
                if ((w_by_h * hw_by_h) < (h_by_w * wh_by_w)) {
                    h = hw_by_h;
                    w = w_by_h;
                } else {
                    h = h_by_w;
                    w = wh_by_w;
                }

                float f = 1f;
                if (m.getValue("tableCellSize") != null) {
                    f = ((Number) m.getValue("tableCellSize")).floatValue();
                }
                w = w * f;
                h = h * f;
                // give up the excess value into the alignment.
                float xPad = (float) ((bounds.getWidth() - w));
                float yPad = (float) ((bounds.getHeight() - h));
                bounds.setFrame(bounds.getX() + xPad * hAlign, bounds.getY()+ yPad * vAlign, w, h);
            }

            Shape s = m.getMemberOutline(false);
            AffineTransform t = m.getTransform();
            Rectangle2D mbounds = MiscAWT.getBounds(s, t, null);
            // only do a shift if we need to.
            if (mbounds.equals(bounds) == false) {
                // create a transformation to accomplish the new task.
                AffineTransform t2 = AffineTransformUtils.createTransform(mbounds,
                        bounds);
                m.transform(t2);

            }
        }
    }

    /**
     * Returns an array of doubles, each one representing the actual width of
     * the column on this table.
     */
    private double[] getActualCellWidths(boolean transform) {
        int cols = getCols();
        float[] colPercents = getColPercents();
        double[] d = new double[cols];
        Rectangle2D b = getBounds(transform);
        double c = 0;
        for (int i = 0; i < cols; i++) {
            double colWidth = b.getWidth() * colPercents[i];
            d[i] = colWidth;
        }
        return d;
    }

    /**
     * Returns an array of doubles, each one representing the actual height of
     * the row on this table.
     */
    private double[] getActualCellHeights(boolean transform) {
        int rows = getRows();
        float[] rowPercents = getRowPercents();
        double[] d = new double[rows];
        Rectangle2D b = getBounds(transform);
        double c = 0;
        for (int i = 0; i < rows; i++) {
            double rowHeight = b.getHeight() * rowPercents[i];
            d[i] = rowHeight;
        }
        return d;
    }

    public void translateMember(double dx, double dy) {
        if (isLocked()) { return; }

        Rectangle2D r = getBounds(false);
        r = (Rectangle2D) MiscAWT.translate(r, dx, dy);
        setBounds(r);
    }

    public synchronized void transform(AffineTransform t) {
        // Only scale and translation are accepted, with shear up to 0.0001 tolerated for rounding,
        // because the grid must stay axis-aligned.
        if (Math.abs(t.getShearX()) > 0.0001
                || Math.abs(t.getShearY()) > 0.0001) {
            System.err.println("t = " + t);
            throw new IllegalArgumentException(
                    "Tables cannot be rotated or skewed.");
        }
        // apply the transform to the bounds of the table.
        Rectangle2D bounds = getBounds(false);
        Rectangle2D newBounds = AffineTransformUtils.transform(t,bounds);
        setBounds(newBounds);
    }

    public Object clone() {
        return new VisualTable(this);
    }

    public boolean scalesProportionally() {
        return false;
    }

    public String getXMLObjectType() {
        return "table";
    }

    public void flipHorizontal(Rectangle2D r) {
        throw new RuntimeException("Tables cannot be flipped.");
    }

    public void flipVertical(Rectangle2D r) {
        throw new RuntimeException("Tables cannot be flipped.");
    }

    // SERIALIZE

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        super.writeObjectData(out);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        super.readObjectData(in);
    }

    // Diagnostic methods
    public void describeTable() {
        System.out.println("Table rows:" + getRows() + " cols:" + getCols());
        float[] f = getColPercents();
        String b = "" + f[0];
        for (int i = 1; i < f.length; i++) {
            b += "," + f[i];
        }
        System.out.println("  cols%:" + b);
        f = getRowPercents();
        b = "" + f[0];
        for (int i = 1; i < f.length; i++) {
            b += "," + f[i];
        }
        System.out.println("  rows%:" + b);
    }

    // HasOptionalFill

    public boolean isFillActive() {
        Boolean b = (Boolean) getValue(FILL_ACTIVE_KEY);
        if (b == null){
            return false;
        }
        return b.booleanValue();
    }

    public void setFillActive(boolean b){
        // Setting the same value again returns early, so the member is not marked dirty.
        if(b == isFillActive()){
            return;
        }
        setValue(FILL_ACTIVE_KEY, new Boolean(b));
        setDirty(true);
    }

    public java.awt.Paint getFill() {
        Paint p = (Paint) getValue(FILL_KEY);
        if (p == null) {
            return Color.white;
        }
        return p;
    }

    public void setFill(java.awt.Paint paint) {
        setValue(FILL_KEY, paint);
        setDirty(true);
    }

    // HasStroke
    public java.awt.Stroke getStroke() {
        return basicStroke;
    }

    public java.awt.Shape getStrokedShape() {
        return this.getStroke().createStrokedShape(this.getBounds(false));
    }

    public java.awt.Paint getStrokePaint() {
        return getGridColor();
    }

    public Color getGridColor(){
        Color c = (Color) getValue(GRID_COLOR_KEY);
        if(c==null){
            c = Color.darkGray;
        }
        return c;
    }

    public boolean isStrokeActive() {
        return isGridActive();
    }

    public boolean isGridActive(){
        Boolean b = (Boolean) getValue(GRID_ACTIVE_KEY);
        if( b==null ){
            return true;
        }else{
            return b.booleanValue();
        }
    }

    public void setStroke(Stroke stroke) {
        throw new RuntimeException("The method setStroke() is not supported in VisualTables.");
    }

    public void setStrokeActive(boolean b){
        setGridActive( b );
    }

    public void setGridActive(boolean b){
        setValue(GRID_ACTIVE_KEY, new Boolean(b));
    }

    public void setStrokePaint(Paint paint) {
        this.setGridColor((Color) paint);
    }

    public void setGridColor(Color c){
        setValue(GRID_COLOR_KEY, c);
    }

    /**
     * Locking reaches the cells too, since their layout is driven by the table.
     */
    public void setLocked(boolean locked){
        super.setLocked(locked);
        for( int idx=0; idx<getChildCount();idx++){
            VisualMember m = (VisualMember) getChildAt(idx);
            m.setLocked(locked);
        }
    }
}
