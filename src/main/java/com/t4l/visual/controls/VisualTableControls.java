/*
 * Routes mouse, keyboard, clipboard and drop events aimed at tables on a canvas panel so that one
 * cell's content is selected, copied, cut, pasted, replaced or resized as a unit. A cell counts as
 * selected when the selection holds a table together with one of that table's direct children;
 * getSelectedCellChild finds that pair, and the clipboard methods act on it or defer to the
 * superclass when there is none. Every cell replacement goes through replaceCellChild, which finds
 * the cell's grid position and performs a ReplaceCellAction through the editor's action manager.
 * Dragging a divider is a sequence of calls that share state: a press on a selected table near an
 * edge sets draggingCursor, a divider index and draggedTable in handleDividerEvent. Each later
 * drag rebuilds the row or column fractions and performs a DragTableDividerAction carrying the
 * same draggedKey. A release, or a consumed event, ends the drag.
 */
package com.t4l.visual.controls;

import com.t4l.OSTricks;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.text.Paragraph;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.text.AttributedString;
import java.util.HashSet;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * Manages events for VisualTable children, by completely bypassing
 * the children with each event.
 */
public class VisualTableControls extends VisualComponentControls
{
  /**
   * Panel whose canvas, coordinate transform and selection model this controller reads; it also
   * holds this controller as a client property.
   */
  VisualCanvasPanel vcp;
  DocumentEditor docEditor;

  /**
   * Registers the new instance under the "visualTableControls" client property, so that get(vcp)
   * can later return it from the panel alone.
   */
  public VisualTableControls (VisualCanvasPanel vcp, DocumentEditor docEditor)
  {
    this.vcp = vcp;
    vcp.putClientProperty ("visualTableControls", this);
    this.docEditor = docEditor;
  }

  /**
   * Returns whatever the constructor stored on this panel, cast back to this type.
   */
  public static VisualTableControls get (VisualCanvasPanel vcp)
  {
    return (VisualTableControls) vcp.getClientProperty ("visualTableControls");
  }

  /**
   * Puts a clone of the selected cell member on the clipboard instead of the live member, because
   * the live member stays in the table. Returns true when a cell was handled; otherwise the
   * superclass copies.
   */
  public boolean copySelection ()
  {
    VisualMember m = getSelectedCellChild ();

    if (m != null)
    {
      ClipboardManager.setClipboardContents (m.clone ());
      return true;
    }

    return super.copySelection ();
  }

  /**
   * Cut hands the live member itself to the clipboard, because deleteCell takes it out of the
   * table right afterwards and puts an empty text cell in its place.
   */
  public boolean cutSelection ()
  {
    VisualMember m = getSelectedCellChild ();

    if (m != null)
    {
      ClipboardManager.setClipboardContents (m);
      deleteCell (m);
      return true;
    }

    return super.cutSelection ();
  }

  /**
   * Deleting a cell whose text box is already empty, either directly or as the first child of a
   * scroll pane, performs no action but still returns true, so the key counts as handled.
   */
  public boolean deleteSelection ()
  {
    VisualMember m = getSelectedCellChild ();

    if (m != null)
    {
      VisualMember m2 = m;

      if (m2 instanceof VisualScrollPane)
        m2 = (VisualMember) m2.getChildAt (0);

      if (m2 instanceof VisualTextBox && ((VisualTextBox) m2).getTextLength () == 0)
        return true;

      deleteCell (m);
      return true;
    }

    return super.deleteSelection ();
  }

  /**
   * An emptied cell gets a blank VisualTextBox wrapped in a VisualScrollPane, the same wrapping
   * that drop and paste give to text, so cleared cells and text cells have the same shape.
   */
  private void deleteCell (VisualMember m)
  {
    VisualTextBox tb=new VisualTextBox ("", false);
    VisualScrollPane t=VisualScrollPane.create (tb, false, false, null);
    VisualTable table = getVisualTable (m);
    replaceCellChild (table, m, t);
  }

  /**
   * Climbs the parent chain of m until a parent is a VisualTable. A parent that is null or not a
   * VisualMember stops the climb with a NullPointerException, so callers must pass a member that
   * sits inside a table. A table passed in as m is not itself returned.
   */
  private VisualTable getVisualTable (VisualMember m)
  {
    VisualTable table = null;

    while (m != null)
    {
      TreeNode z = m.getParent ();

      if (z instanceof VisualTable)
      {
        m = null;
        table = (VisualTable) z;
      }
      else if (z instanceof VisualMember)
      {
        m = (VisualMember) z;
      }
      else
      {
        m = null;
      }
    }

    if (table == null)
      throw new NullPointerException ();

    return table;
  }

  /**
   * Accepts a drop only when exactly one member of the listed kinds is dropped. Several members,
   * or a single member of another kind, is logged and refused. A null or empty array returns false
   * without a message.
   */
  public boolean drop
    (Object[] obj, VisualMember[] m, Point2D p)
    throws LockedException
  {
    if (m != null && m.length == 1 && (m[0] instanceof VisualGroup ||
      m[0] instanceof VisualImage || m[0] instanceof VisualScrollPane ||
      m[0] instanceof VisualShape || m[0] instanceof VisualAnimationMember  ||
      m[0] instanceof VisualTextBox))
    {
      // The drop point arrives in screen coordinates and is converted into the canvas's abstract
      // space, where the members' contains tests work.
      p = vcp.transformToAbstract (p);
      VisualCanvas vc = vcp.getCanvas ();

      if (vc == null)
        return false;

      VisualTable table = null;
      VisualMember oldChild = null;

      // Scans from the last child to the first, so the member drawn on top wins. Any hit that is
      // not a table returns false, so a table hidden behind another member never takes the drop.
      for (int a = vc.getChildCount () - 1; a >= 0; a--)
      {
        VisualMember m2 = (VisualMember) vc.getChildAt (a);

        if (m2.contains (p))
        {
          if (m2 instanceof VisualTable)
          {
            table = (VisualTable) m2;
            oldChild = table.getChildAt (p);

            if (!table.isLocked () && !oldChild.isLocked ())
            {
              // A dropped text box is made web safe and wrapped in a scroll pane, with its
              // vertical bar shown when the pane supports one. The array slot is overwritten with
              // the wrapper before the replacement.
              if (m[0] instanceof VisualTextBox)
              {
                ((VisualTextBox) m[0]).makeWebSafe();
                m[0]=VisualScrollPane.create (m[0], false, false, null);

                if (((VisualScrollPane)m[0]).isVerticalScrollBarCapable())
                  ((VisualScrollPane) m[0]).setVerticalScrollBarVisible
                    (true);
              }

              replaceCellChild (table, oldChild, m[0]);
              return true;
            }

            return false;
          }

          return false;
        }
      }

    }
    else if (m != null && m.length > 0)
    {
      System.err.println ("Cannot drop a \"" + m[0].getClass ().getName () +
        "\" into a table.");

      return false;
    }

    return false;
  }

  /**
   * Returns false for every component and point.
   */
  public boolean contains (VisualComponent c, Point2D p)
  {
    return false;
  }

  /**
   * Returns a selected VisualMember whose parent is a selected VisualTable. Clicks select exactly
   * this pair as {inner, table}. When several pairs qualify, the last one found in scan order is
   * returned; with no table in the selection the result is null.
   */
  private VisualMember getSelectedCellChild ()
  {
    VisualMember cellChild = null;
    Object[] t = docEditor.getSelectionModel ().getSelection ();
    VisualTable table = null;

    for (int a = 0; a < t.length; a++)
    {
      if (t[a] instanceof VisualTable)
      {
        for (int b = 0; b < t.length; b++)
        {
          if (t[b] instanceof VisualMember && a != b &&
            ((VisualMember) t[b]).getParent () == t[a])
          {
            table = (VisualTable) t[a];
            cellChild = ((VisualMember) t[b]);
          }
        }
      }
    }

    return cellChild;
  }

  /**
   * When every selected leaf is a table or lies inside one, and all of them belong to the same
   * table, selects all of that table's cells plus the table. Example: for a 2x2 table the new
   * selection has five entries, with the table last. Returns false when a leaf lies outside any
   * table or the leaves span two tables. An empty selection leaves theTable null and falls through
   * to the superclass.
   */
  public boolean selectAll ()
  {
    Object[] s = vcp.getSelectionModel ().getLeafObjects ();
    VisualTable theTable = null;

    for (int a=0; a<s.length; a++)
    {
      VectorSelectableNode v=(VectorSelectableNode) s[a];
      if (!(v instanceof VisualTable) && !v.isChildOf (VisualTable.class))
        return false;
      // The isChildOf test just above ensures this climb reaches a table.
      while (!(v instanceof VisualTable))
        v = (VectorSelectableNode) v.getParent ();
      if (theTable!=null && v!=theTable)
        return false;
      theTable = (VisualTable) v;
    }

    if (theTable != null)
    {
      Object[] children = theTable.getChildArray ();
      // Returns false without touching the selection when every cell is already selected.
      if (vcp.getSelectionModel ().contains (children))
        return false;
      Object[] array = new Object [children.length + 1];
      System.arraycopy (children, 0, array, 0, children.length);
      array [array.length - 1] = theTable;
      vcp.getSelectionModel ().setSelection(array);
      return true;
    }

    return super.selectAll ();
  }

  /**
   * Pasting needs a selected cell, and neither the cell nor its table may be locked. The clipboard
   * is asked for content in the flavour order listed below. The result is then reduced step by
   * step to a single VisualMember before it replaces the cell.
   */
  public boolean pasteFromClipboard ()
  {
    VisualMember cellChild = getSelectedCellChild ();

    if (cellChild == null || cellChild.isLocked () ||
      getVisualTable (cellChild).isLocked ())
    {
      return false;
    }

    Object obj=ClipboardManager.getClipboardContents
      (new String [] { "java object", "styled text", "plain text", "files" });

    // A list, such as a list of files, is cut down to its first element only.
    if(obj instanceof List)
      obj=((List)obj).get(0);

    // When the file cannot be turned into a member, the exception is dropped and obj stays a File.
    // A File matches none of the later branches, so the paste returns false.
    if (obj instanceof File)
      try
      {
        obj = VisualMember.createVisualMember ((File)obj, null);
      }
      catch (Exception e)
      {
      }

    if (obj instanceof VisualMember [])
      obj = ((VisualMember []) obj) [0];

    // Plain text, attributed text and paragraphs each become a new text box. Every text box then
    // gets the same web-safe scroll-pane wrapping that drop uses.
    if (obj instanceof String)
    {
      obj = new VisualTextBox ((String)obj, false);
    }
    else if (obj instanceof AttributedString)
    {
      VisualTextBox tb = new VisualTextBox ("", false);
      tb.insert((AttributedString) obj);
      obj = tb;
    }
    else if (obj instanceof Paragraph)
    {
      VisualTextBox tb = new VisualTextBox ("", false);
      tb.insert ((Paragraph) obj);
      obj = tb;
    }
    if (obj instanceof VisualTextBox)
    {
      ((VisualTextBox)obj).makeWebSafe();
      obj = VisualScrollPane.create ((VisualTextBox) obj, false, false, null);

      if (((VisualScrollPane) obj).isVerticalScrollBarCapable ())
        ((VisualScrollPane) obj).setVerticalScrollBarVisible (true);
    }

    if (obj instanceof VisualMember)
    {
      // Refuses members that cellAccepts rejects, so a table or netcast never lands inside a cell.
      if (cellAccepts (obj) == false)
        return false;

      VisualMember m = (VisualMember) obj;
      // Clears any locked flag on the pasted member so that the new cell content is not locked.
      m.setLocked (false);
      replaceCellChild (getVisualTable (cellChild), cellChild, m);
      return true;
    }

    return false;
  }

  /**
   * Rejects tables and netcasts, and rejects a group if any child at any depth is rejected.
   * Example: a group holding a group that holds a table returns false. Everything else, including
   * an empty group, is accepted.
   */
  private boolean cellAccepts (Object obj)
  {
    if (obj instanceof VisualTable || obj instanceof VisualNetcast)
      return false;

    if (obj instanceof VisualGroup)
    {
      VisualGroup g = (VisualGroup) obj;

      for (int i = 0; i < g.getChildCount (); i++)
      {
        if (!cellAccepts (g.getChildAt (i)))
          return false;
      }
    }

    return true;
  }

  private void replaceCellChild
    (VisualTable table, VisualMember existingChild, VisualMember newChild)
  {
    if (existingChild == null)
      throw new NullPointerException ();

    // The old cell's properties are copied onto the new member before the swap, so the replacement
    // keeps the cell's settings.
    table.copyCellProperties (existingChild, newChild, false);
    VisualMember [][] loc = table.getChildLocations();
    int row = -1;
    int col = -1;

    // getChildLocations is indexed [column][row], as consumeShiftClick and transferCellFocus also
    // read it, so the outer index y is the column and x is the row. A cell that spans several grid
    // positions matches more than once, and the match with the highest column, and within it the
    // highest row, wins.
    for (int y = 0; y < loc.length; y++)
      for (int x = 0; x < loc [y].length; x++)
        if (loc [y] [x] == existingChild)
        {
          row = x;
          col = y;
        }

    int index = table.getIndex (existingChild);

    try
    {
      boolean makeTransparent = false;
      // A new member that already belongs to the same tree as the table is first detached by its
      // own RemoveAction. The replace action that follows is marked transparent only in that case.
      if (newChild.getRoot () == table.getRoot ())
          {
        RemoveAction preAction = new RemoveAction (docEditor,
          new Object [] { newChild });
        docEditor.getActionManager ().perform (preAction);
              makeTransparent = true;
          }
      ReplaceCellAction action = new ReplaceCellAction (docEditor,
        table, col, row, newChild);
          action.setTransparent (makeTransparent);
      docEditor.getActionManager ().perform (action);
    }
    catch (LockedException e)
    {
      e.printStackTrace();
    }
  }

  // For dragging row and column dividers
  Cursor draggingCursor;
  /**
   * Index of the row edge being dragged, or -1. Java starts it at 0, so processEvent resets it to
   * -1 before every divider test.
   */
  int draggingVDivider;
  /**
   * Index of the column edge being dragged, or -1. processEvent treats -1 here as meaning a row
   * edge is being dragged.
   */
  int draggingHDivider;
  VisualTable draggedTable;
  /**
   * Timestamp, as a Long, created on each divider press and passed to every DragTableDividerAction
   * of that drag, so all of them carry one key.
   */
  Object draggedKey;

  /**
   * Clearing only the cursor is enough to stop processEvent's drag branch, which requires
   * draggingCursor to be set. The divider indices and the table are left as they were until the
   * next press.
   */
  public void eventWasConsumed (AWTEvent e)
  {
    draggingCursor = null;
  }

  /**
   * This stroke and the one below both use 6-unit dashes with 6-unit gaps. Their phases of 6 and 0
   * shift one against the other by one dash, so drawing white and then black in paint gives an
   * alternating white-black dashed grid.
   */
  BasicStroke thinStroke1 = new BasicStroke
    (1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 5,
    new float[] { 6, 6 },
    6);

  BasicStroke thinStroke2 = new BasicStroke
    (1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 5,
    new float[] { 6, 6 },
    0);

  /**
   * Paints tables only and returns true for them, false for anything else. A selected table
   * without an active stroke also gets the two-colour dashed grid, so its cell layout stays
   * visible. The previous stroke and rendering hints are put back afterwards.
   */
  public boolean paint
    (Graphics2D g, VisualComponent c, AffineTransform screenTransform,
    AffineTransform abstractTransform)
  {
    if (c instanceof VisualTable)
    {
      VisualTable t = (VisualTable) c;

      g.setTransform (abstractTransform);
      t.paint (g, false);

      if (t.isStrokeActive () == false && t.isSelected ())
      {
        Stroke oldStroke = g.getStroke ();
        RenderingHints h = g.getRenderingHints ();
        g.setRenderingHints (VisualComponent.previewHints);
        g.setColor (Color.white);
        t.paintGrid (g, thinStroke1, false, false);
        g.setColor (Color.black);
        t.paintGrid (g, thinStroke2, false, false);
        g.setRenderingHints (h);
        g.setStroke (oldStroke);
        g.setTransform (abstractTransform);
      }

      return true;
    }
    else
      return false;
  }

  /**
   * Ignores null or locked members. An active divider drag handles mouse drags and releases first.
   * After that, a table under the point with nothing in front of it handles presses and cursor
   * moves. Key presses on a table with a selected cell move the cell selection.
   */
  public boolean processEvent
    (AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
    AffineTransform abstractTransform)
  {
    if (m == null || m.isLocked ())
      return false;

    VisualCanvas vc = vcp.getCanvas ();

    if (draggingCursor != null && e instanceof MouseEvent)
    {
      if (e.getID () == MouseEvent.MOUSE_DRAGGED)
      {
        try
        {
          DragTableDividerAction action;

          // With no column edge in play a row edge must be dragging; both being -1 cannot happen
          // here, so it throws.
          if (draggingHDivider == -1)
          {
            if (draggingVDivider == -1)
              throw new RuntimeException ();

            float tableY = (float) draggedTable.getBounds ().getY ();
            float tableH = (float) draggedTable.getBounds ().getHeight ();
            float [] f = draggedTable.getRowPercents ();
            float [] y = new float [f.length];

            // Turns row fractions into absolute bottom edges, where y[a] is the bottom of row a.
            // Example: a table at y=100 with height 200 and fractions {0.25, 0.5, 0.25} gives
            // edges {150, 250, 300}.
            for (int a = 0; a < f.length; a++)
              if (a > 0)
                y [a] = y [a - 1] + f [a] * tableH;
              else
                y [a] = tableY + f [a] * tableH;

            // Moves the dragged edge to the pointer, then clamps it so each neighbouring row keeps
            // at least 10 units. Example: dragging edge 0 of the table above to 105 clamps it to
            // 110, because the table top is 100.
            y [draggingVDivider] = (float) p.getY ();

            if (draggingVDivider > 0)
            {
              if (y [draggingVDivider] <
                y [draggingVDivider - 1] + 10)
              {
                y [draggingVDivider] = y [draggingVDivider - 1] + 10;
              }
            }
            else if (y [draggingVDivider] < tableY + 10)
            {
              y [draggingVDivider] = tableY + 10;
            }

            if (draggingVDivider < y.length - 1)
            {
              if (y [draggingVDivider] > y [draggingVDivider + 1] - 10)
                y [draggingVDivider] = y [draggingVDivider + 1] - 10;
            }

            // Converts the edges back into fractions. Example: edges {110, 250, 300} give {0.05,
            // 0.7, 0.25}, so only the two rows next to the edge change. handleDividerEvent never
            // picks the last edge, so the table's outer bottom stays put.
            for (int a = y.length - 1; a >= 0; a--)
              if (a == 0)
                f [a] = (y [a] - tableY) / tableH;
              else
                f [a] = (y [a] - y [a - 1]) / tableH;

            action = new DragTableDividerAction
              (docEditor, draggedTable, true, f, draggedKey);
          }
          else
          {
            // The same edge rebuild, clamping and conversion as for rows, done along x with the
            // column fractions.
            float tableX = (float) draggedTable.getBounds ().getX ();
            float tableW = (float) draggedTable.getBounds ().getWidth ();
            float [] f = draggedTable.getColPercents ();
            float [] x = new float [f.length];

            for (int a = 0; a < f.length; a++)
              if (a > 0)
                x [a] = x [a - 1] + f [a] * tableW;
              else
                x [a] = tableX + f [a] * tableW;

            x [draggingHDivider] = (float) p.getX ();

            if (draggingHDivider > 0)
            {
              if (x [draggingHDivider] <
                x [draggingHDivider - 1] + 10)
              {
                x [draggingHDivider] = x [draggingHDivider - 1] + 10;
              }
            }
            else if (x [draggingHDivider] < tableX + 10)
            {
              x [draggingHDivider] = tableX + 10;
            }

            if (draggingHDivider < x.length - 1)
            {
              if (x [draggingHDivider] > x [draggingHDivider + 1] - 10)
                x [draggingHDivider] = x [draggingHDivider + 1] - 10;
            }

            for (int a=x.length-1; a>=0; a--)
              if (a == 0)
                f [a] = (x [a] - tableX) / tableW;
              else
                f [a] = (x [a] - x [a - 1]) / tableW;

            action = new DragTableDividerAction
              (docEditor, draggedTable, false, f, draggedKey);
          }

          // Each drag event performs a fresh action, and all of them carry the key set at the
          // press.
          docEditor.getActionManager ().perform (action);
        }
        catch (LockedException e2)
        {
          e2.printStackTrace();
        }

        // Returns true even when the action was refused, so the drag event is not passed on.
        return true;
      }
      else if (e.getID () == MouseEvent.MOUSE_RELEASED)
      {
        // A release ends the drag. draggedKey is left in place and is replaced at the next press.
        draggingCursor = null;
        draggingVDivider = -1;
        draggingHDivider = -1;
        draggedTable = null;
        return true;
      }
    }

    if (m instanceof VisualTable)
    {
      VisualTable table = (VisualTable) m;

      if (p != null && m.contains (p))
      {
        // If there's another object in front of the table,
        //   then pass control to the other components
        int i = vc.getIndex (table);

        for (int a = i + 1; a < vc.getChildCount (); a++)
        {
          VisualMember other = (VisualMember) vc.getChildAt (a);

          if (other.contains (p))
            return false;
        }

        // Events reaching this point with a point inside the table are handled as mouse events.
        MouseEvent m2 = (MouseEvent) e;

        if (m2.getID () == MouseEvent.MOUSE_PRESSED)
        {
          // Presses are only handled here when the table is already selected. A press on an
          // unselected table returns false.
          if (m.isSelected ())
          {
            draggingVDivider = -1;
            draggingHDivider = -1;

            // An edge hit takes priority over cell selection and starts a new drag with a fresh
            // key.
            if (handleDividerEvent (m2, p, table))
            {
              draggedKey = new Long (System.currentTimeMillis ());
              return true;
            }

            VisualMember inner = table.getChildAt (p);
            // The modifier for adding to or removing from the selection is Command on Mac and Ctrl
            // on Windows. On any other system it is never set.
            boolean shouldMakeNonContiguousSelection =
              (OSTricks.usingMac && m2.isMetaDown ()) ||
              (OSTricks.usingWindows && m2.isControlDown ());

            if (inner != null)
            {
              // Clicking an unselected cell while something outside this table is selected is
              // declined, and so is any Alt click.
              if (inner.isSelected () == false && isOtherMemberSelected (table))
                return false;
              if (m2.isAltDown ())
                return false;
              // Adding a cell also adds its table, so getSelectedCellChild keeps finding the pair.
              // Removing takes out only the cell.
              if (shouldMakeNonContiguousSelection)
              {
                if (inner.isSelected ())
                {
                  docEditor.getSelectionModel ()
                    .removeObjects (new Object [] { inner });
                }
                else
                {
                  docEditor.getSelectionModel ()
                    .addObjects (new Object [] { inner, table });
                  docEditor.getSelectionModel ().setLeadingSelection (inner);
                }
              }
              else if (m2.isShiftDown () == false ||
                  consumeShiftClick (table, inner, docEditor) == false)
              {
                // A plain click on a cell that is already selected returns false; otherwise the
                // selection becomes that cell plus its table, with the cell leading.
                if (inner.isSelected ())
                  return false;

                docEditor.getSelectionModel ().setSelection
                  (new Object [] { inner, table });
                docEditor.getSelectionModel ().setLeadingSelection (inner);
              }
            }
            else
            {
              // A press inside the table that hits no cell works on the table alone: the modifier
              // toggles it, and otherwise it is selected by itself.
              if (shouldMakeNonContiguousSelection)
              {
                if (table.isSelected ())
                {
                  docEditor.getSelectionModel ()
                    .removeObjects (new Object [] { table });
                }
                else
                {
                  docEditor.getSelectionModel ()
                    .addObjects (new Object [] { table });
                }
              }
              else
              {
                docEditor.getSelectionModel ().setSelection
                  (new Object [] { table });
              }
            }

            // Runs after every selection change made by this press, so at most one editing state
            // survives a multi-cell selection.
            proofSelection ();
            return true;
          }
        }
        else if (m2.getID () == MouseEvent.MOUSE_MOVED)
        {
          // A move is reported as handled only when getCursor finds a resize cursor or a drag is
          // active. The cursor itself is not applied here.
          Cursor c = getCursor (m2, p);

          if (c != null)
            return true;
        }
      }

      // Key handling depends only on m being a table, not on where the point is.
      if (e instanceof KeyEvent && e.getID () == KeyEvent.KEY_PRESSED)
      {
        VisualMember child = getSelectedCellChild ();

        if (child != null)
        {
          KeyEvent k = (KeyEvent) e;

          // Tab and Shift+Tab move forward and back with wrap-around. They are checked before the
          // editing test, so they work while text is being edited.
          if (k.getKeyCode () == KeyEvent.VK_TAB)
          {
            if (k.isShiftDown ())
              return transferCellFocus ((VisualTable) m, -1, 0, true);
            else
              return transferCellFocus ((VisualTable) m, 1, 0, true);
          }

          Object [] sel = docEditor.getSelectionModel ().getSelection ();

          // While any selected text box is editing, arrow keys are left to the text box. Arrow
          // keys never wrap.
          for (int i = 0; sel != null && i < sel.length; i++)
          {
            if (sel [i] instanceof VisualTextBox &&
              ((VisualTextBox) sel [i]).isEditing ())
            {
              return false;
            }
          }

          if (k.getKeyCode () == KeyEvent.VK_LEFT)
            return transferCellFocus ((VisualTable) m, -1, 0, false);
          else if (k.getKeyCode () == KeyEvent.VK_RIGHT)
            return transferCellFocus ((VisualTable) m, 1, 0, false);
          else if (k.getKeyCode () == KeyEvent.VK_UP)
            return transferCellFocus ((VisualTable) m, 0, -1, false);
          else if (k.getKeyCode () == KeyEvent.VK_DOWN)
            return transferCellFocus ((VisualTable) m, 0, 1, false);
        }
      }
    }

    return false;
  }

  /**
   * Extends the selection to the rectangle of grid positions spanned by the leading cell and the
   * clicked cell. Example: a lead at column 0, row 0 and a click at column 2, row 1 cover columns
   * 0 to 2 and rows 0 to 1, six positions. Cells of this table outside the rectangle are
   * deselected, and the lead is kept.
   */
  private boolean consumeShiftClick
    (VisualTable table, VisualMember clicked, DocumentEditor docEditor)
  {
    VectorSelectableNode selected = (VectorSelectableNode)
      docEditor.getSelectionModel ().getLeadingSelection ();
    // Cell content usually sits inside a scroll pane, and the grid holds the pane, so the lead is
    // lifted to its pane before the search.
    if (selected.getParent () instanceof VisualScrollPane)
      selected = (VectorSelectableNode) selected.getParent ();
    int selectedMinColumn = -1;
    int selectedMaxColumn = -1;
    int selectedMinRow = -1;
    int selectedMaxRow = -1;
    int clickedMinColumn = -1;
    int clickedMaxColumn = -1;
    int clickedMinRow = -1;
    int clickedMaxRow = -1;

    VisualMember [][] cells = table.getChildLocations ();

    // Records each member's lowest and highest column and row, because a spanning cell fills
    // several grid positions.
    for (int column = 0; column < cells.length; column++)
    {
      for (int row = 0; row < cells [column].length; row++)
      {
        if (cells [column] [row] == clicked)
        {
          if (clickedMinColumn == -1)
          {
            clickedMaxColumn = clickedMinColumn = column;
            clickedMaxRow = clickedMinRow = row;
          }
          else
          {
            clickedMinColumn = Math.min (clickedMinColumn, column);
            clickedMaxColumn = Math.max (clickedMaxColumn, column);
            clickedMinRow = Math.min (clickedMinRow, row);
            clickedMaxRow = Math.max (clickedMaxRow, row);
          }
        }

        if (cells [column] [row] == selected)
        {
          if (selectedMinColumn == -1)
          {
            selectedMaxColumn = selectedMinColumn = column;
            selectedMaxRow = selectedMinRow = row;
          }
          else
          {
            selectedMinColumn = Math.min (selectedMinColumn, column);
            selectedMaxColumn = Math.max (selectedMaxColumn, column);
            selectedMinRow = Math.min (selectedMinRow, row);
            selectedMaxRow = Math.max (selectedMaxRow, row);
          }
        }
      }
    }

    // When the lead is not in this table's grid, returns false, and the caller falls back to a
    // plain single-cell selection.
    if (selectedMinColumn == -1)
      return false;

    HashSet keepers = new HashSet ();
    int minColumn = min (selectedMinColumn, selectedMaxColumn, clickedMinColumn,
      clickedMaxColumn);
    int maxColumn = max (selectedMinColumn, selectedMaxColumn, clickedMinColumn,
      clickedMaxColumn);
    int minRow = min (selectedMinRow, selectedMaxRow, clickedMinRow,
      clickedMaxRow);
    int maxRow = max (selectedMinRow, selectedMaxRow, clickedMinRow,
      clickedMaxRow);

    for (int column = minColumn; column <= maxColumn; column++)
    {
      for (int row = minRow; row <= maxRow; row++)
      {
        // The sets hold each spanning cell once. A cell that lies partly inside the rectangle is
        // kept, because anything in keepers is skipped by the removal pass.
        keepers.add (cells [column] [row]);
      }
    }

    HashSet remove = new HashSet ();

    for (int column = 0; column < cells.length; column++)
    {
      for (int row = 0; row < cells [column].length; row++)
      {
        if (keepers.contains (cells [column] [row]) == false)
        {
          remove.add (cells [column] [row]);
        }
      }
    }

    docEditor.getSelectionModel ().addObjects (keepers.toArray ());
    docEditor.getSelectionModel ().removeObjects (remove.toArray ());
    docEditor.getSelectionModel ().setLeadingSelection (selected);

    return true;
  }

  private int max (int a, int b, int c, int d)
  {
    return Math.max (a, Math.max (b, Math.max (c, d)));
  }

  private int min (int a, int b, int c, int d)
  {
    return Math.min (a, Math.min (b, Math.min (c, d)));
  }

  /**
   * True when any selected object is neither this table nor one of its descendants. This uses the
   * selection model of the panel's document editor.
   */
  private boolean isOtherMemberSelected (VisualTable t)
  {
    Object [] z = vcp.getDocumentEditor ().getSelectionModel ().getSelection ();
    for (int a = 0; a < z.length; a++)
    {
      if (z [a] != t)
      {
        VectorSelectableNode v = (VectorSelectableNode) z [a];
        if ( v.isDescendantOf (t) == false)
          return true;
      }
    }
    return false;
  }

  /**
   * Finds the selected cell by scanning row by row. For forward moves it keeps the last selected
   * position, and for backward moves the reverse scan keeps the first one, so a step always leaves
   * a spanning cell. Returns false when no cell is selected.
   */
  private boolean transferCellFocus
      (VisualTable table, int colOffset, int rowOffset, boolean overlap)
  {
    VisualMember [] [] m = table.getChildLocations ();
    int r = -1;
    int c = -1;

    if (rowOffset >= 0 && colOffset >= 0)
    {
      for (int row = 0; row < m [0].length; row++)
        for (int col = 0; col < m.length; col++)
          if (m [col] [row].isSelected ())
          {
            r = row;
            c = col;
          }
    }
    else
    {
      for (int row = m [0].length - 1; row >= 0; row--)
        for (int col = m.length - 1; col >= 0; col--)
          if (m [col] [row].isSelected ())
          {
            r = row;
            c = col;
          }
    }

    if (r == -1 && c == -1)
      return false;

    int tableRows = table.getRows ();
    int tableCols = table.getCols ();

    int newRow = r + rowOffset;
    int newCol = c + colOffset;

    // Wrapping carries column overflow into the row, then wraps rows. Example in a 3-column, 2-row
    // table: Tab from column 2, row 1 goes to 3,2 and then 0,0; Shift+Tab from 0,0 goes to column
    // 2, row 1.
    if (overlap)
    {
      while (newCol < 0)
      {
        newCol += tableCols;
        newRow--;
      }
      while (newCol >= tableCols)
      {
        newCol -= tableCols;
        newRow++;
      }
      while (newRow < 0)
        newRow += tableRows;
      while (newRow >= tableRows)
        newRow -= tableRows;
    }

    // Without wrapping, a move off an edge returns false. Otherwise the selection becomes the
    // table plus the target cell, and the selection model's result is returned.
    if (newCol >= 0 && newCol < tableCols)
    {
      if (newRow >= 0 && newRow < tableRows)
      {
        return vcp.getSelectionModel ()
          .setSelection (new Object [] { table, m [newCol] [newRow] });
      }
    }

    return false;
  }

  /**
   * Scroll panes are replaced by their first child and duplicates are nulled, leaving only the
   * last copy. Distinct text boxes and editing ones are then counted. When more than one text box
   * is selected and at least one is editing, editing is switched off for all of them. Example: two
   * selected text cells with one editing both stop.
   */
  private void proofSelection ()
  {
    Object [] obj = docEditor.getSelectionModel ().getSelection ();
    int ctr = 0;
    int ctr2 = 0;

    for (int a = 0; a < obj.length; a++)
    {
      if (obj [a] instanceof VisualScrollPane)
      {
        obj [a] = ((VisualScrollPane) obj [a]).getChildAt (0);
      }

      for (int b = a + 1; b < obj.length; b++)
        if (obj [b] == obj [a])
          obj [a] = null;

      if (obj [a] instanceof VisualTextBox)
      {
        ctr++;

        if (((VisualTextBox) obj [a]).isEditing ())
          ctr2++;
      }
    }

    if (ctr <= 1 || ctr2 <= 0)
      return;

    for (int a = 0; a < obj.length; a++)
      if (obj [a] instanceof VisualTextBox)
        ((VisualTextBox) obj [a]).setEditing (false);
  }

  /**
   * Tries column edges first and row edges second, skipping each last edge, which is the table's
   * outer side. An edge is hit within 3 units. The point projected onto the edge must not fall
   * inside any cell shrunk by 3 units on each side, which happens where a cell spans across that
   * edge. The first usable edge sets the drag state; a miss clears draggedTable and returns false.
   */
  protected boolean handleDividerEvent
    (MouseEvent m, Point2D p, VisualTable table)
  {
    float [] xs = getColumnEdges (table);
    float [] ys = getRowEdges (table);

    for (int b = 0; b < xs.length - 1; b++)
    {
      if (Math.abs (p.getX () - xs [b]) < 3)
      {
        VisualMember [] [] m2 = table.getChildLocations ();
        Point2D p2 = new Point2D.Float (xs [b], (float) p.getY ());

        boolean failed = false;

        for (int d=0; d<m2.length; d++)
        {
          for (int c=0; c<m2 [d].length; c++)
          {
            Rectangle2D r = m2 [d] [c].getBounds ();
            r.setFrame (r.getX () + 3, r.getY () + 3, r.getWidth () - 6,
              r.getHeight () - 6);
            if (r.contains (p2))
              failed = true;
          }

          if (failed)
            break;
        }

        if (!failed)
        {
          draggingCursor = Cursor.getPredefinedCursor
            (Cursor.E_RESIZE_CURSOR);
          draggingHDivider = b;
          draggedTable = table;

          return true;
        }
      }
    }

    for (int b = 0; b < ys.length - 1; b++)
    {
      if (Math.abs (p.getY () - ys [b]) < 3)
      {
        VisualMember [] [] m2 = table.getChildLocations ();
        Point2D p2 = new Point2D.Float ((float) p.getX (), ys [b]);

        boolean failed = false;

        for (int d=0; d<m2.length; d++)
        {
          for (int c=0; c<m2 [d].length; c++)
          {
            Rectangle2D r = m2 [d] [c].getBounds ();
            r.setFrame (r.getX () + 3, r.getY () + 3, r.getWidth () - 6,
              r.getHeight () - 6);
            if (r.contains (p2))
              failed = true;
          }

          if (failed)
            break;
        }

        if (!failed)
        {
          draggingCursor = Cursor.getPredefinedCursor
            (Cursor.N_RESIZE_CURSOR);
          draggingVDivider = b;
          draggedTable = table;

          return true;
        }
      }
    }

    draggedTable = null;
    return false;
  }

  /**
   * During a drag, returns the drag cursor. Otherwise only the front-most canvas member under the
   * point is checked: a table gets a horizontal or vertical resize cursor from the same edge and
   * span test as handleDividerEvent, and every other case gets null.
   */
  public Cursor getCursor
    (MouseEvent e, Point2D p)
  {
    if (draggingCursor != null)
      return draggingCursor;

    VisualCanvas vc = vcp.getCanvas ();

    for (int a = vc.getChildCount () - 1; a >= 0; a--)
    {
      VisualMember m = (VisualMember) vc.getChildAt (a);

      if (m.contains (p))
      {
        if (m instanceof VisualTable)
        {
          VisualTable table = (VisualTable) m;
          float [] xs = getColumnEdges (table);
          float [] ys = getRowEdges (table);

          for (int z=0; z<xs.length-1; z++)
          {
            if (Math.abs (p.getX () - xs [z]) < 3)
            {
              VisualMember [] [] m2 = table.getChildLocations ();
              Point2D p2 = new Point2D.Float (xs [z],
                (float) p.getY ());

              boolean failed = false;

              for (int d=0; d<m2.length; d++)
              {
                for (int c=0; c<m2 [d].length; c++)
                {
                  Rectangle2D r = m2 [d] [c].getBounds ();
                  r.setFrame (r.getX () + 3, r.getY () + 3, r.getWidth () - 6,
                    r.getHeight () - 6);
                  if (r.contains (p2))
                    failed = true;
                }

                if (failed)
                  break;
              }

              if (!failed)
              {
                return Cursor.getPredefinedCursor
                  (Cursor.E_RESIZE_CURSOR);
              }
            }
          }

          for (int z=0; z<ys.length-1; z++)
          {
            if (Math.abs (p.getY () - ys [z]) < 3)
            {
              VisualMember [] [] m2 = table.getChildLocations ();
              Point2D p2 = new Point2D.Float ((float) p.getX (),
                ys [z]);

              boolean failed = false;

              for (int d=0; d<m2.length; d++)
              {
                for (int c=0; c<m2 [d].length; c++)
                {
                  Rectangle2D r = m2 [d] [c].getBounds ();
                  r.setFrame (r.getX () + 3, r.getY () + 3, r.getWidth () - 6,
                    r.getHeight () - 6);
                  if (r.contains (p2))
                    failed = true;
                }

                if (failed)
                  break;
              }

              if (!failed)
              {
                return Cursor.getPredefinedCursor
                  (Cursor.N_RESIZE_CURSOR);
              }
            }
          }
        }

        return null;
      }
    }

    return null;
  }

  /**
   * Cumulative right edges of the columns: c[a] = x + w times the sum of the fractions up to a.
   * Example: x=10, w=100 and fractions {0.3, 0.7} give {40, 110}.
   */
  private static float [] getColumnEdges (VisualTable table)
  {
    float [] t = table.getColPercents ();
    float [] c = new float [t.length];

    Rectangle2D r = table.getBounds ();
    float x = (float) r.getX ();
    float w = (float) r.getWidth ();
    float sum = 0;

    for (int a = 0; a < c.length; a++)
    {
      c [a] = (t [a] + sum) * w + x;
      sum += t [a];
    }

    return c;
  }

  /**
   * Cumulative bottom edges of the rows, computed the same way as the column edges but with the
   * table's y and height.
   */
  private static float [] getRowEdges (VisualTable table)
  {
    float [] t = table.getRowPercents ();
    float [] c = new float [t.length];

    Rectangle2D r = table.getBounds ();
    float y = (float) r.getY ();
    float h = (float) r.getHeight ();
    float sum = 0;

    for (int a = 0; a < c.length; a++)
    {
      c [a] = (t [a] + sum) * h + y;
      sum += t [a];
    }

    return c;
  }
}
