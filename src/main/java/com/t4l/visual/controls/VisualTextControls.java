/*
 * Turns mouse, keyboard and input-method events into edits of text boxes on a visual canvas. Typed
 * characters, deletes, pastes, cuts and committed input-method text become VisualTextBoxKeyAction
 * objects performed through the document editor's action manager. Arrow and Home/End keys, clicks
 * and drags are passed straight to the box. For mouse events, the canvas point is mapped through
 * the inverse transform of each ancestor into the box's own space. An inner handler tracks
 * composed input-method text inside the active box and answers the platform's text and geometry
 * queries. A static list of weakly held panel/selection pairs feeds a shared blinker that toggles
 * the caret of every box being edited, and each construction schedules that blinker and adds one
 * pair.
 */
package com.t4l.visual.controls;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.FontEditor;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.InvalidKeyActionException;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodRequests;
import java.lang.ref.WeakReference;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.TreeNode;

/**
 * VisualTextControls is the class that allows the user to insert text
 * into VisualTextBoxes.
 */

public class VisualTextControls extends VisualComponentControls {

  /**
   * The canvas panel's selection model. Nearly every lookup starts from its leading selection,
   * unwrapping a scroll pane to reach its first child.
   */
  SelectionModel selectionModel;
  VisualCanvasPanel vcp;
  /**
   * Shared by all instances and created by the first constructor. The blinker removes an entry
   * once either weak referent has been collected.
   */
  private static Vector models;

  /**
   * Pairs a canvas panel with its selection model through weak references, so the static list does
   * not keep either alive. showCursor holds the last blink phase drawn for that pair.
   */
  class Entry {
    WeakReference vcp, model;
    boolean showCursor = false;

    public Entry(VisualCanvasPanel v) {
      this(v, v.getSelectionModel());
    }

    public Entry(VisualCanvasPanel v, SelectionModel m) {
      vcp = new WeakReference(v);
      model = new WeakReference(m);
    }

    /**
     * Returns null as soon as either referent has been cleared; the blinker treats that as the
     * signal to drop the entry.
     */
    public Object[] getData() {
        Object r = vcp.get();
        Object c = model.get();
        if(r == null || c == null)
        {
            return null;
        }
        else
        {
            return new Object[] { r,c };
        }
    }

    /**
     * Two entries are equal when they point at the very same panel and the very same selection
     * model, compared by identity.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Entry)) return false;
        Entry e = (Entry) obj;
        Object obj1[] = getData();
        Object obj2[] = e.getData();
        if(obj1[0] !=obj2[0]) return false;
        if(obj1[1] !=obj2[1]) return false;
        return true;
    }
  }

  /**
   * Resolves the leading selection into the text box that text operations should act on, or null.
   * A button group yields its last scroll pane or text box. A table yields its first selected text
   * box child, or failing that its first text box child. A scroll pane yields its first child. A
   * text box is returned as is.
   */
  protected VisualTextBox getVisualTextBox()
  {
    Object obj = selectionModel.getLeadingSelection();

    if(obj instanceof VisualGroup) return getVisualTextBox((VisualGroup)obj);

    if(obj instanceof VisualTable)
    {
      VisualTable t = (VisualTable)obj;

      // First pass prefers a child box that is itself selected, looking through a scroll pane to
      // the box inside it.
      for (int index = 0; index < t.getChildCount(); index++)
      {
        VisualMember child = (VisualMember) t.getChildAt(index);

        if(child instanceof VisualScrollPane)
        {
          child = (VisualMember)(((VisualScrollPane)child).getChildAt(0));
        }

        if((child instanceof VisualTextBox) && child.isSelected()) {
          return (VisualTextBox)child;
        }
      }
      // Second pass falls back to the first text box child when none is selected.
      for (int index = 0; index < t.getChildCount(); index++)
      {
        VisualMember child = (VisualMember) t.getChildAt(index);

        if(child instanceof VisualScrollPane)
        {
          child = (VisualMember)(((VisualScrollPane)child).getChildAt(0));
        }

        if(child instanceof VisualTextBox) {
          return (VisualTextBox)child;
        }
      }
    }

    if(obj instanceof VisualScrollPane)
    {
      obj = ((VisualScrollPane)obj).getChildAt(0);
    }

    if(obj instanceof VisualTextBox) {
      return (VisualTextBox)obj;
    } else {
      return null;
    }
  }

  /**
   * Only groups whose "button" value is Boolean.TRUE are searched; any other group gives null.
   * Children are scanned from last to first, so the highest-index scroll pane or text box wins.
   */
  private static VisualTextBox getVisualTextBox(VisualGroup g)
  {
    Object obj = null;
    Boolean b = (Boolean) g.getValue("button");

    if(b != null && b.equals(Boolean.TRUE))
    {
      for (int index = g.getChildCount() - 1; index >= 0 ; index--)
      {
        VisualMember m = (VisualMember) g.getChildAt(index);

        if((m instanceof VisualScrollPane) || (m instanceof VisualTextBox))
        {
          obj = m;
          // Setting the index to -1 ends the loop right after the first match.
          index = -1;
        }
      }
    }

    if(obj instanceof VisualScrollPane)
    {
      obj = ((VisualScrollPane)obj).getChildAt(0);
    }

    if(obj instanceof VisualTextBox) {
      return (VisualTextBox)obj;
    } else {
      return null;
    }
  }

  /**
   * Serves the platform input method in three roles: it answers text and geometry queries,
   * receives composed and committed text, and follows the selection model to know which box is
   * active. Composed text is stored inside the box's own text, between composedTextStart and
   * composedTextEnd.
   */
  class InputMethodHandler
    implements InputMethodRequests,
	       InputMethodListener,
               ChangeListener
  {
      /**
       * Mutable int holder. A null Int field means no composed or committed range is recorded.
       */
      class Int
      {
          int value = 0;
          public Int(int i) { value = i; }
          public Int() { }
      }


      /**
       * Set only by stateChanged, and only when the lead selection is a text box or a scroll pane
       * holding one. Otherwise it keeps pointing at the previous box.
       */
      private VisualTextBox tb = null;

      private AttributedString composedText;
      private String composedTextContent;
      /**
       * Offsets of the composed text within tb's full text. They are always set and cleared
       * together.
       */
      private Int composedTextStart;
      private Int composedTextEnd;
      private AttributedString latestCommittedText;
      private Int latestCommittedTextStart;
      private Int latestCommittedTextEnd;

      public void caretPositionChanged(InputMethodEvent e)
      {
          // Events are ignored unless a box is active, unlocked and in editing mode.
          if(tb!=null && !tb.isLocked() && tb.isEditing())
             setInputMethodCaretPosition(e);
      }

      public void inputMethodTextChanged(InputMethodEvent e)
      {
          if(tb!=null && !tb.isLocked() && tb.isEditing())
          {
              replaceInputMethodText(e);
              setInputMethodCaretPosition(e);
          }
      }

      /**
       * Normalises tb's selection to {start, end} with start <= end. Examples: (-1,-1) with text
       * length 12 gives {0,12}; (5,-1), a caret with no anchor, gives {5,5}; (9,3) gives {3,9}.
       * The first two cases write into the array returned by tb.getSelection().
       */
      private int[] grabSelection()
      {
          int[] selection = tb.getSelection();
          if(selection[0] == -1 && selection[1] == -1)
          {
              selection[0] = 0;
              selection[1] = tb.getTextLength();
          }
          else if(selection[1] == -1)
          {
              selection[1] = selection[0];
          }
          else
          {
              selection =
                  new int[] {
                      Math.min(selection[0],selection[1]),
                      Math.max(selection[0],selection[1])
                  };
          }
          return selection;
      }

      /**
       * Deletes the stored composed range from the given box and puts the caret at its start. It
       * then clears all four composed fields and refreshes and repaints. It does nothing when no
       * composed text is recorded.
       */
      public void deleteComposedText(VisualTextBox thisTB)
      {
          if(composedTextStart != null)
	  {
            int removeOffs = composedTextStart.value;
            thisTB.delete(removeOffs,composedTextEnd.value);
            thisTB.setSelection(removeOffs,removeOffs);
            composedTextEnd = null;
            composedTextStart = null;
            composedText = null;
            composedTextContent = null;
            updateGroups(thisTB);
            vcp.getRepaintable().repaint(thisTB);
	  }
      }

      /**
       * Each event carries the whole current input-method text, whose first commitCount characters
       * are committed. Old composed text is removed first. The committed prefix is inserted
       * through an undoable key action, and the rest is inserted directly as new composed text.
       * Example: text "abcd", commitCount 2, caret at 5: "ab" goes in at 5, the caret moves to 7,
       * and "cd" is inserted at 7, so composedTextStart is 7 and composedTextEnd is 9.
       */
      private void replaceInputMethodText(InputMethodEvent e)
      {
	int commitCount = e.getCommittedCharacterCount();
        AttributedCharacterIterator text = e.getText();

        deleteComposedText(tb);

	if( text != null )
          {
            text.first();

            int committedTextStartIndex = 0;
            int committedTextEndIndex = 0;
	    int[] selection;

	    selection = grabSelection();
			
	    if( commitCount > 0 ) {
              committedTextStartIndex = selection[0];

              // Attributes are read once from the iterator's current position, and only those
              // BasicElement supports are kept. One attribute set therefore applies to the whole
              // string.
              String textContents = MiscAWT.getString(text);
              Hashtable attrs = new Hashtable();
              Map map = text.getAttributes();
              Iterator iter = map.keySet().iterator();
              while(iter.hasNext())
              {
                  Object key = iter.next();
                  if(BasicElement.supportsAttribute(key))
                  {
                      attrs.put(key,map.get(key));
                  }
              }

              AttributedString newCommitedText =
                  new AttributedString(textContents.substring(0,commitCount),attrs);
              // The iterator is rebuilt from the full string so the later getEndIndex and setIndex
              // calls count from 0.
              text = new AttributedString(textContents,attrs).getIterator();
              latestCommittedText = newCommitedText;

              try
              {
                  Action action =
                      new VisualTextBoxKeyAction(
                          docEditor,
                          tb,
                          selection[0],
                          selection[1],
                          newCommitedText
                      );
                  // The hook clears group caches and repaints the box once the action has run.
                  action.addActionHook(new RepaintRunnable(tb));
                  docEditor.getActionManager().perform(action);
              }
              catch(LockedException e2)
              {
                  // A locked box only prints the stack trace; the caret move below still happens.
                  e2.printStackTrace();
              }

              // The caret goes just after the committed characters, e.g. a start of 5 with 2
              // committed gives a caret at 7.
              tb.setSelection(committedTextStartIndex+commitCount,
                              committedTextStartIndex+commitCount);

              selection = grabSelection();
              committedTextEndIndex = selection[0];
	    }

            // The composed part begins right after the committed prefix in the event's text.
            int composedTextIndex = commitCount;

	    if( composedTextIndex < text.getEndIndex() ){
		createComposedString( composedTextIndex, text );
                       
                SimpleAttributeSet attrSet = new SimpleAttributeSet();
                attrSet.addAttribute(StyleConstants.ComposedTextAttribute, composedText);

                // The composed text is inserted at the caret and then selected, so the selection's
                // end marks where it stops.
                tb.setSelection(selection[0],selection[0]);
                tb.insert(composedText);
                tb.setSelection(selection[0],
                                selection[0]+text.getEndIndex()-composedTextIndex);

                updateGroups(tb);
                vcp.getRepaintable().repaint(tb);
		
                selection = grabSelection();
		// The start is derived backwards from the selection end: an end of 9 minus length 2 gives
		// 7.
		composedTextStart = new Int(selection[1] - composedTextContent.length());
		composedTextEnd =   new Int(selection[1]);
        }

            // A committed range is remembered only when the commit actually moved the caret;
            // otherwise any earlier record is cleared.
            if(committedTextStartIndex != committedTextEndIndex)
            {
                latestCommittedTextStart = new Int(committedTextStartIndex);
                latestCommittedTextEnd = new Int(committedTextEndIndex);
            }
            else
            {
                latestCommittedTextStart = null;
                latestCommittedTextEnd = null;
            }

          }

      }

      // Create string of composed text starting at position composedTextIndex in text
      private void createComposedString( int composedIndex, AttributedCharacterIterator text )
	{
	  // Copies characters from composedIndex up to the iterator's end. The resulting composedText
	  // carries no attributes.
	  StringBuffer strBuf = new StringBuffer();

	  for( char c = text.setIndex( composedIndex ); c != CharacterIterator.DONE; c = text.next() )
	    {
	      strBuf.append( c );
	    }

	  composedTextContent = new String(strBuf);
          composedText = new AttributedString(composedTextContent,new Hashtable());
        }

      /**
       * The event's caret index counts from the start of the composed text. With a start of 7 and
       * an insertion index of 1, the box selection becomes (7,8). When no composed text is
       * recorded, nothing changes.
       */
      private void setInputMethodCaretPosition(InputMethodEvent e)
	{
	  if( composedTextStart != null )
	    {
	      int dot1 = composedTextStart.value;

	      int dot2 = dot1;

	      TextHitInfo caretPos = e.getCaret();
	      if( caretPos != null )
		{
		  int index = caretPos.getInsertionIndex();
		  dot2 = dot1 + index;
		}
        tb.setSelection(dot1,dot2);
	    }
	}

        /**
         * Follows the lead selection to the active box. When the active box changes, composed text
         * left in the old box is deleted so it does not remain as real text.
         */
        public void stateChanged(ChangeEvent c)
        {
            VisualTextBox oldTB = tb;
            Object obj = selectionModel.getLeadingSelection();
            if(obj instanceof VisualScrollPane)
            {
                obj = ((VisualScrollPane)obj).getChildAt(0);
            }
            if(obj instanceof VisualTextBox) {
                tb = (VisualTextBox)obj;
            }
            if(oldTB != tb && oldTB != null)
            {
                deleteComposedText(oldTB);
            }
        }

        /**
         * Reports the caret position as if the composed text were absent. With composed text at
         * 7..9, a caret at 4 gives 4, a caret at 8 gives 7, and a caret at 11 gives 9.
         */
        public int getInsertPositionOffset()
	  {
	    if (tb==null) return 0;

	     int cpos = 0;

	     int composedStartIndex = 0;
	     int composedEndIndex = 0;
	     if (composedTextStart != null)
	     {
	         composedStartIndex = composedTextStart.value;
	         composedEndIndex = composedTextEnd.value;
	     }

	     int caretIndex = grabSelection()[0];

          if (caretIndex < composedStartIndex)
             cpos = caretIndex;
          else if (caretIndex < composedEndIndex)
             cpos = composedStartIndex;
          else
	         cpos = caretIndex - (composedEndIndex - composedStartIndex);

          return cpos;
        }

      /**
       * Maps the box's text location into panel space with vcp.transformToScreen. Both corners are
       * rounded by adding 0.5 and truncating, which rounds non-negative values to the nearest
       * integer. They are then converted to screen coordinates from the content panel, and their
       * bounding rectangle is returned.
       */
      public Rectangle getTextLocation(TextHitInfo offset)
	{
          if (tb==null) return new Rectangle(0,0,0,0);
          
          Rectangle2D r = vcp.transformToScreen(tb.getTextLocation(offset));

          Point p1 = new Point(
			       (int)(r.getX()+0.5),
			       (int)(r.getY()+0.5));
          Point p2 = new Point(
			       (int)(r.getX()+r.getWidth()+0.5),
			       (int)(r.getY()+r.getHeight()+0.5));
			
          SwingUtilities.convertPointToScreen(p1, vcp.getContentPanel());
          SwingUtilities.convertPointToScreen(p2, vcp.getContentPanel());

          Rectangle r2 = new Rectangle(p1);
          r2.add(p2);

          return r2;
	}
		
      /**
       * Does the reverse of getTextLocation: screen point, then content-panel point, then abstract
       * canvas point, then the box's hit info.
       */
      public TextHitInfo getLocationOffset(int x, int y)
	{
          if (tb==null) return TextHitInfo.beforeOffset(0);
          
          Point p = new Point(x,y);

          SwingUtilities.convertPointFromScreen(p, vcp.getContentPanel());

          Point2D p2 = vcp.transformToAbstract(p);

          return tb.getTextHitInfo(p2);
	}

    /**
     * Committed length is the box's whole text length minus the composed text length, e.g. 12 - 2
     * = 10.
     */
    public int getCommittedTextLength()
    {
        if(tb==null) return 0;

        int length = tb.getTextLength();

        if(composedTextContent!=null) length -= composedTextContent.length();

        return length;
    }

    /**
     * Indices count committed text only, so they are shifted past the composed range. With
     * composed text at 7..9, a request for [5,9) returns s[5,7) followed by s[9,11). A request for
     * [8,10) reads s[10,12). The returned iterator carries no attributes.
     */
    public AttributedCharacterIterator getCommittedText(
        int beginIndex,
        int endIndex,
        AttributedCharacterIterator.Attribute[] attributes
        )
	{
            if (tb==null) return new AttributedString("").getIterator(attributes);

            int composedStartIndex = 0;
            int composedEndIndex = 0;
            if(composedTextStart!=null)
            {
                composedStartIndex = composedTextStart.value;
                composedEndIndex = composedTextEnd.value;
            }

            String s = tb.getText();
            String committed;
            if(beginIndex < composedStartIndex)
            {
                if(endIndex <= composedStartIndex)
                {
                    committed = s.substring(beginIndex,endIndex);
                }
                else
                {
                    int firstPartLength = composedStartIndex - beginIndex;
                    committed =
                        new StringBuffer(
                            s.substring(
                                beginIndex,
                                composedStartIndex
                                )
                            )
                        .append(
                            s.substring(
                                composedEndIndex,
                                composedEndIndex +
                                endIndex - beginIndex -
                                firstPartLength
                                )
                            )
                        .toString();
                }

            }
            else
            {
                committed =
                    s.substring(
                        beginIndex +
                        (composedEndIndex -
                         composedStartIndex),
                        endIndex +
                        (composedEndIndex -
                         composedStartIndex)
                        );
            }

            return new AttributedString(committed).getIterator();

        }

      /**
       * Removes any composed text and returns an iterator over the latest committed string, or
       * null if none is recorded.
       */
      public AttributedCharacterIterator cancelLatestCommittedText(
          AttributedCharacterIterator.Attribute[] attributes
          )
	{
            if (tb==null) return new AttributedString("").getIterator();

            deleteComposedText(tb);
            if (latestCommittedText == null) return null;
            return latestCommittedText.getIterator();
        }

    /**
     * Uses the normalised selection, so with nothing selected, i.e. (-1,-1), the whole text is
     * returned.
     */
    public AttributedCharacterIterator getSelectedText(
        AttributedCharacterIterator.Attribute[] attributes
    )
    {
        if (tb==null) return new AttributedString("").getIterator(attributes);

        int[] i = grabSelection();
        AttributedString s = tb.getAttributedString();

        return s.getIterator(attributes,i[0],i[1]);
    }


  }

  // Toggles the caret of every text box that is being edited.
  private static Runnable blinker =
    new java.lang.Runnable() {
        boolean showCursor = false;

        // When called off the event dispatch thread, the runnable re-posts itself there and
        // returns, so all selection and repaint work happens on that thread.
        public void run() {

          if(!MiscAWT.isEventDispatchThread())
            {
              javax.swing.SwingUtilities.invokeLater(this);
              return;
            }

          if(models == null) {
            return;
          }

          // The index advances only when an entry is kept. After a dead entry is removed, the next
          // entry slides into the same index.
          for(int index = 0; index < models.size(); ) {

            Entry e = (Entry)models.get(index);
            Object data[] = e.getData();
            if(data == null) {
              models.remove(index);
              continue;
            }

            // A button group is resolved to its inner text box, and the group is remembered so it,
            // not only the box, gets repainted.
            Object s = ((SelectionModel)data[1]).getLeadingSelection();
            VisualGroup g = null;

            if((s instanceof VisualGroup) && ((VisualGroup)s).isButton()) {
              g = (VisualGroup)s;
              s = getVisualTextBox((VisualGroup)s);
            }

            if(s instanceof VisualScrollPane) {
              s = ((VisualScrollPane)s).getChildAt(0);
            }

            // Only boxes on visible panels blink.
            if(s instanceof VisualTextBox && ((JComponent)data[0]).isVisible())
            {
              VisualTextBox t = (VisualTextBox)s;
              if(t.isEditing())
              {
                int i[] = t.getSelection();

                // Blinking applies only to a caret, not a range: either (n,-1) or (n,n) with n not
                // -1.
                if(((i[0] != -1) && (i[1] == -1)) ||
                   ((i[0] == i[1]) && i[0] != -1))
                {

                  boolean wasOn = t.drawCursor;
                  long time =  System.currentTimeMillis();
                  // The phase comes from the wall clock: the caret shows in the second half of
                  // each second. A time ending in 750 ms gives on, and one ending in 200 ms gives
                  // off.
                  e.showCursor = ((time%1000) > 500) ? true : false;

                  // Repainting happens only when the phase differs from what the box last drew.
                  if(wasOn != e.showCursor)
                  {
                    t.drawCursor = e.showCursor;
                    if(g != null)
                    {
                        // The group's cached info is cleared so the repaint picks up the box's new
                        // caret state.
                        g.clearCachedInfo(false, true);
                        ((VisualCanvasPanel)data[0]).getRepaintable().repaint(g);
                    }
                    else
                    {
                        ((VisualCanvasPanel)data[0]).getRepaintable().repaint(t);
                    }
                  }

                }
              }
            }
            index++;
          }
        }
      };

  DocumentEditor docEditor;
  /**
   * A single handler per instance. The constructor registers it with the panel, and with the
   * selection model for its stateChanged callbacks.
   */
  InputMethodHandler inputMethodHandler = new InputMethodHandler();

  public VisualTextControls(VisualCanvasPanel vcp, DocumentEditor docEditor)
    {
      // Every construction hands the same shared blinker to the action manager again with 500.
      ActionManager.scheduleTimedRunnable(blinker, 500);
      this.docEditor = docEditor;
      selectionModel = vcp.getSelectionModel();
      this.vcp = vcp;
      // When OSTricks.usingOSX102 is set, no input-method handler is registered, so composed text
      // is not tracked.
      if(!OSTricks.usingOSX102)
	{
          vcp.setContentInputMethodRequests(inputMethodHandler);
          vcp.getContentPanel().addInputMethodListener(inputMethodHandler);
          selectionModel.addChangeListener(inputMethodHandler);
	}

      if(models == null) { models = new Vector(); }
      models.add(new Entry(vcp));
    }

  // Textbox handles contains.

  public boolean contains(VisualComponent c, Point2D p) {
    return false;
  }

  public void eventWasConsumed(AWTEvent e) {
  }

  public final static Cursor textCursor =
    Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

  /**
   * The text cursor is returned only when the lead selection is itself an editing text box
   * containing p. A box reached through a scroll pane does not qualify.
   */
  public Cursor getCursor(MouseEvent e, Point2D p)
    {
      Object obj = vcp.getSelectionModel().getLeadingSelection();
      if((obj instanceof VisualTextBox) &&
         (((VisualTextBox)obj).isEditing()) &&
         (((VisualTextBox)obj).contains(p)))
	{
	  return textCursor;
	}

      return null;
    }

  /** Returns true if event was consumed. */

  public boolean processEvent(AWTEvent e,
			      VisualMember m,
			      Point2D p,
			      AffineTransform screenTransform,
			      AffineTransform abstractTransform)
    {
      if(p != null) { p = (Point2D)p.clone(); }

      // Only text boxes are handled here, and none inside a VisualNetcast.
      if(!(m instanceof VisualTextBox)) { return false; }

      if( m.isChildOf(VisualNetcast.class) ) return false;

      boolean consumed = false;

      VisualTextBox t = (VisualTextBox)m;

       if(t != null)
       {
	 if(e instanceof MouseEvent)
	   {
	     MouseEvent me = (MouseEvent)e;
	     if(mouseEvent(me,t,p)) { consumed = true; }
	   }
	 else if(e instanceof KeyEvent)
	   {
               // For an unselected box nested in other members, the event is left alone when any
               // text box under its topmost ancestor is selected, so that box gets the keys.
               if(!t.isSelected() && (t.getParent() instanceof VisualMember)) {
                   VisualMember x = t;
                   while(x.getParent() instanceof VisualMember) {
                       x = (VisualMember)x.getParent();
                   }
                   if(containsSelectedTextBox(x)) {
                       return false;
                   }
               }

	     // Each top-level canvas child is searched for a selected box. t declines the key if a
	     // different box is editing, or is selected (directly or through its parent) while t is
	     // not.
	     VisualCanvas vc = vcp.getCanvas();
	     for(int index = 0; index < vc.getChildCount(); index++) {
	       VisualMember child = (VisualMember)vc.getChildAt(index);
	       VisualTextBox inner = findInnerSelectedTextBox(child);
               boolean s = inner != null &&
                   (
                       inner.isSelected()
                       ||
                       ((VectorSelectableNode)inner.getParent()).isSelected()
                   );
	       if ((inner != t &&
		    inner != null &&
                    (
                        inner.isEditing()
                        ||
                        (s && !(t.isSelected()))
                    )))
		 {
		   return false;
		 }
	     }

	     KeyEvent k = (KeyEvent)e;

             // Tab inside a table is returned unconsumed.
             if(t.isChildOf(VisualTable.class) && k.getKeyCode() == KeyEvent.VK_TAB) return false;
             
           // key input is only handled if the textbox or one of its ancestors is selected
           boolean isChildOfSelectedMember = t.isSelected();

           VisualMember parentMember = t;
           while(!isChildOfSelectedMember && parentMember.getParent() instanceof VisualMember) {
               parentMember = (VisualMember)parentMember.getParent();
               isChildOfSelectedMember = parentMember.isSelected();
           }
           
           // Only key presses are edited, and only when t or one of its ancestors is selected.
           // Releasing Alt ends any pending Alt+digit sequence.
           if(k.getID() == KeyEvent.KEY_PRESSED && isChildOfSelectedMember) {
	     if(keyEvent((KeyEvent)e,t))
	       {
		 // A handled key adds t to the selection and puts it into editing mode.
		 vcp.getSelectionModel().addObjects(new Object[]{ t });
		 t.setEditing(true);
		 consumed = true;
	       }
	   } else if (KeyEvent.KEY_RELEASED == k.getID() && k.getKeyCode() == KeyEvent.VK_ALT)
	     lastCharWasUnicodeEntry = false;
         }
       }
       // After a consumed event, the selection is replaced by the path from t up to but not
       // including the canvas, with t as lead. The first pass counts levels and the second fills
       // the array. Example: box in scroll pane in table gives [box, pane, table].
       if(consumed) {
         SelectionModel s = vcp.getSelectionModel();
         int levels = 0;
         VectorSelectableNode v = t;
         while(!(v instanceof VisualCanvas)) {
           v = (VectorSelectableNode)v.getParent();
           levels++;
         }
         Object[] array = new Object[levels];

         levels = 0;
         v = t;
         while(!(v instanceof VisualCanvas)) {
           array[levels] = v;
           v = (VectorSelectableNode)v.getParent();
           levels++;
         }
         s.setSelection(array);
         s.setLeadingSelection(t);
       }
       return consumed;
    }

  /**
   * Depth-first search that checks children from last to first. A scroll pane's inner box counts
   * as selected when either the box or the pane is selected.
   */
  private VisualTextBox findInnerSelectedTextBox(VisualMember m) {

    if(m instanceof VisualTextBox && ((VisualTextBox)m).isSelected()) {
      return (VisualTextBox)m;
    }

    if(m instanceof VisualScrollPane) {

      VisualMember scrollChild = (VisualMember)m.getChildAt(0);

      if(scrollChild instanceof VisualTextBox &&
	 (scrollChild.isSelected() || m.isSelected())) {

	return (VisualTextBox)scrollChild;
      }
    }

    for(int index = m.getChildCount() - 1; index >= 0; index--) {
      VisualMember child = (VisualMember)m.getChildAt(index);
      VisualTextBox box = findInnerSelectedTextBox(child);
      if(box != null) {
	return box;
      }
    }

    return null;
  }

  /**
   * Recurses through getRealChildCount children. It stops at text boxes, returning true for a
   * selected one, and descends into every other member.
   */
  private boolean containsSelectedTextBox(VisualMember m) {
    for(int index = 0; index < m.getRealChildCount(); index++) {
      VisualMember child = (VisualMember)m.getChildAt(index);
      if(child instanceof VisualTextBox) {
        if(child.isSelected()) return true;
      }
      else if(containsSelectedTextBox(child)) {
        return true;
      }
    }
    return false;
  }

  /** Returns true if the object was painted. */
  public boolean paint(Graphics2D g,
		       VisualComponent c,
		       AffineTransform screenTransform,
		       AffineTransform abstractTransform)
    {
      return false;
    }

  /**
   * Publishes the box's fill under "fill." plus the text box class name, the same key keyEvent
   * reads for the foreground colour. It then asks the fill, link and font editors to refresh.
   * Nothing happens when no box is resolved.
   */
  protected void updateEditors() {
      VisualTextBox t = getVisualTextBox();

      if(t==null) return;

      Paint p = t.getFill();

      docEditor.set(
          "fill."+VisualTextBox.class.getName(),
          p
      );
      FillableEditor.update(docEditor);
      Editor l = (Editor)docEditor.get("text link editor key",null);
      if(l != null) {
        l.updatePanel();
      }
      FontEditor.update(docEditor);
  }

  /**
   * Walks from m up through every VisualMember ancestor and clears each group's cached info, so
   * enclosing groups redraw with the box's changed contents.
   */
  private void updateGroups(VisualMember m) {
    if(m instanceof VisualGroup) {
      ((VisualGroup)m).clearCachedInfo(false, true);
    }
    Object obj = m.getParent();
    if(obj instanceof VisualMember) {
      updateGroups((VisualMember)obj);
    }
  }

  /**
   * Accepts only unlocked boxes whose parent, skipping one scroll pane, is the canvas, a table or
   * a button group. For any other parent, including a non-button group, it returns false.
   */
  public boolean mouseEvent(MouseEvent e,
			    VisualTextBox t,
			    Point2D p)
    {
        if(t.isLocked()) return false;
        
      // get the parent of the textbox, skipping a scroll pane,
      // and check that it is a canvas, a table or a button group

      VisualComponent c = (VisualComponent)t.getParent();
      VisualScrollPane scrollParent = null;

      if(c instanceof VisualScrollPane)
	{
	  scrollParent = (VisualScrollPane)c;
	}

      if(c instanceof VisualScrollPane)
	{
	  c = (VisualComponent)c.getParent();
	}

      if(c instanceof VisualGroup &&
         !((VisualGroup)c).isButton())
	{
	  return false;
	}

      if(c instanceof VisualCanvas ||
	 c instanceof VisualTable  ||
	 c instanceof VisualGroup)
	{
	  // do nothing.
	}
      else {
	return false;
      }

      // All three points start as the canvas point. If an inverse below cannot be built, they keep
      // whatever values were reached before the failure.
      Point2D pointInCanvasSpace = p;
      Point2D pointInScrollpaneSpace = pointInCanvasSpace;
      Point2D pointInTextboxSpace = pointInCanvasSpace;

        try
        {
            TreeNode parentOfTextbox = null;

            if(scrollParent!=null) {
                parentOfTextbox = scrollParent;
            } else {
                parentOfTextbox = c;
            }

            // Concatenates the inverse transforms from the box's parent upward, stopping at the
            // first ancestor that is not a VisualMember. Applied to a point, the outermost
            // ancestor's inverse acts first, so canvas coordinates end up in the parent's space.
            AffineTransform canvasSpaceToParentSpace = new AffineTransform();
            TreeNode child = parentOfTextbox;

            while(child instanceof VisualMember) {

                AffineTransform parentSpaceToChildSpace = ((VisualMember)child).getTransform().createInverse();
                canvasSpaceToParentSpace.concatenate(parentSpaceToChildSpace);

                child = child.getParent();
            }

            Point2D pointInParentSpace = canvasSpaceToParentSpace.transform(pointInCanvasSpace,null);

            if(scrollParent!=null) {
                pointInScrollpaneSpace = pointInParentSpace;
            }

            AffineTransform textboxSpaceToParentSpace = t.getTransform();
            AffineTransform parentSpaceToTextboxSpace = textboxSpaceToParentSpace.createInverse();
            pointInTextboxSpace = parentSpaceToTextboxSpace.transform(pointInParentSpace,null);
        }
        catch(NoninvertibleTransformException e2)
        {
            e2.printStackTrace();
        }

      // A press inside the scroll pane's bounds, or the box's own bounds when there is no pane,
      // starts editing on a multi-click. An editing box instead gets the event for caret
      // placement. A press outside ends editing.
      if(e.getID() == MouseEvent.MOUSE_PRESSED)
	{
	  if((scrollParent != null && scrollParent.getBounds(false,true).contains(pointInScrollpaneSpace)) ||
                  (scrollParent==null && t.getBounds(false,true).contains(pointInTextboxSpace)))
	    {
	      if((!(t.isEditing())) && (e.getClickCount() > 1))
		{
		  t.setEditing(true);
		}
	      else
		{
		  if(t.isEditing() && t.handleMouseEvent(e, pointInTextboxSpace) ) {
		      updateGroups(t);
		      updateEditors();
		      docEditor.getRepaintable().repaint(new Object[]{ t });
		  }
		}

	      // A press inside an editing box is always consumed, and the property editors are
	      // refreshed to match the box.
	      if(t.isEditing())
		{
		  updateEditors();
		  return true;
		}
	    }
	  else
	    {
	      t.setEditing(false);
	      docEditor.getRepaintable().repaint(new Object[]{ t });
	    }
	}
      else if(e.getID() == MouseEvent.MOUSE_DRAGGED)
	{
	  // A drag is consumed whenever the box is editing, whether or not the box reports a change.
	  if(t.isEditing())
	    {
	      if(t.handleMouseEvent(e, pointInTextboxSpace) ) {
		updateGroups(t);
		updateEditors();
		docEditor.getRepaintable().repaint(new Object[]{ t });
	      }

	      return true;
	    }
	}

      // Any other event is consumed only when the box is editing and the point lies inside it.
      if(t.isEditing() && t.contains(pointInTextboxSpace))
	{
	  return true;
	}
      else
	{
	  return false;
	}
    }

  /**
   * A caret change puts a caret with no anchor (-1) at the hit's insertion index. A text change
   * only refreshes and repaints. Any other ID prints a warning and returns false.
   */
  public boolean inputMethod(InputMethodEvent i, VisualTextBox t)
    {
      if(i.getID() == InputMethodEvent.CARET_POSITION_CHANGED)
	{
	  TextHitInfo hit = i.getCaret();

	  i.consume();

	  if(hit != null)
	    {
	      int index = hit.getInsertionIndex();
	      t.setSelection(index,-1);
	    }

	updateGroups(t);
	docEditor.getRepaintable().repaint(new Object[]{ t });
	return true;
      } else if(i.getID() == InputMethodEvent.INPUT_METHOD_TEXT_CHANGED) {
	updateGroups(t);
	docEditor.getRepaintable().repaint(new Object[]{ t });
	return true;
      } else {
	System.out.println("WARNING: Unrecognized InputMethodListener ID: " +
			   i.getID());
	return false;
      }
    }

  private Paint getFill(VisualTextBox t)
    {
      return t.getFill();
    }
  /**
   * State for Windows Alt+digit entry: the decimal value typed so far, how many digits have been
   * typed, and whether a sequence is in progress.
   */
  int fourDigitUnicodeKey = 0;
  int unicodeEntryDigits = 0;
  boolean lastCharWasUnicodeEntry = false;

  /**
   * Handles one key press for box t and returns true when consumed. Ctrl and Meta combinations are
   * never handled here.
   */
  protected boolean keyEvent(KeyEvent e,
			     VisualTextBox t)
    {
        if(e.isAltDown() && OSTricks.usingWindows)
        { // Alt + digit entry of character codes on Windows
            int k = -1;
            switch (e.getKeyCode())
            {
                case KeyEvent.VK_NUMPAD0:
                case KeyEvent.VK_0:
                    k = 0;
                    break;
                case KeyEvent.VK_NUMPAD1:
                case KeyEvent.VK_1:
                    k = 1;
                    break;
                case KeyEvent.VK_NUMPAD2:
                case KeyEvent.VK_2:
                    k = 2;
                    break;
                case KeyEvent.VK_NUMPAD3:
                case KeyEvent.VK_3:
                    k = 3;
                    break;
                case KeyEvent.VK_NUMPAD4:
                case KeyEvent.VK_4:
                    k = 4;
                    break;
                case KeyEvent.VK_NUMPAD5:
                case KeyEvent.VK_5:
                    k = 5;
                    break;
                case KeyEvent.VK_NUMPAD6:
                case KeyEvent.VK_6:
                    k = 6;
                    break;
                case KeyEvent.VK_NUMPAD7:
                case KeyEvent.VK_7:
                    k = 7;
                    break;
                case KeyEvent.VK_NUMPAD8:
                case KeyEvent.VK_8:
                    k = 8;
                    break;
                case KeyEvent.VK_NUMPAD9:
                case KeyEvent.VK_9:
                    k = 9;
                    break;
            }
            // Digits accumulate in decimal. Example: Alt+0, 2, 3, 3 gives 0, 2, 23 and then 233 at
            // four digits, which becomes (char)233. A three-digit value the map changes, such as
            // Alt+1, 3, 0, counts as finished at once and is replaced by the character listed for
            // 130.
            if(k != -1)
            {
                if(lastCharWasUnicodeEntry == false)
                {
                    fourDigitUnicodeKey = k;
                    unicodeEntryDigits = 1;
                    lastCharWasUnicodeEntry = true;
                }
                else
                {
                    unicodeEntryDigits++;
                    fourDigitUnicodeKey *= 10;
                    fourDigitUnicodeKey += k;

                    if (unicodeEntryDigits==3 && shouldConvert3Digit(fourDigitUnicodeKey))
                    {
                        unicodeEntryDigits++;
                        fourDigitUnicodeKey = windows3DigitToUnicidoeMap(fourDigitUnicodeKey);
                    }

                    if(unicodeEntryDigits == 4)
                    {
                        lastCharWasUnicodeEntry = false;
                        char ch = (char)fourDigitUnicodeKey;
                        // The synthesized event has Alt removed (subtracting the mask works
                        // because Alt is down) and an undefined key code. The code below therefore
                        // treats it as a plain typed character.
                        e = new KeyEvent(
                            (Component)e.getSource(),
                            e.getID(),
                            e.getWhen(),
                            e.getModifiers() - InputEvent.ALT_MASK,
                            KeyEvent.VK_UNDEFINED,
                            ch );
                    }
                }
            }
            // While a sequence is still open, the key is swallowed so no digit gets typed.
            if(lastCharWasUnicodeEntry) return true;
        }

      if(!(e.isControlDown() || e.isMetaDown()))
	{
	  lastCharWasUnicodeEntry = false;

	  boolean shouldMakeEvent = false;

	  // Navigation keys act directly on the box rather than through the action manager, then
	  // refresh editors and groups and scroll the caret into view.
	  if(t.isEditing() &&
             (e.getKeyCode() == KeyEvent.VK_HOME ||
              e.getKeyCode() == KeyEvent.VK_END  ||
              e.getKeyCode() == KeyEvent.VK_UP   ||
              e.getKeyCode() == KeyEvent.VK_DOWN ||
              e.getKeyCode() == KeyEvent.VK_LEFT ||
              e.getKeyCode() == KeyEvent.VK_RIGHT)) {

            t.processSpecialKey(e.getKeyCode(),e.isShiftDown());
            updateEditors();
            updateGroups(t);
            docEditor.getRepaintable().repaint(new Object[]{ t });

            guaranteeCaretIsVisible();
            return true;
	  } else if((e.getKeyCode() == KeyEvent.VK_BACK_SPACE) ||
                    (e.getKeyCode() == KeyEvent.VK_DELETE)) {

	    // Backspace and Delete become edits only while editing. Any other key with a defined
	    // character, Shift aside, becomes an edit even when not editing; processEvent then
	    // switches editing on after a successful edit.
	    if(t.isEditing())
	      {
		shouldMakeEvent = true;
	      }
	  }
	  else {
	    int i = e.getKeyCode();

	    char c = e.getKeyChar();

	    if(i != KeyEvent.VK_SHIFT && c != KeyEvent.CHAR_UNDEFINED)
	      {
		shouldMakeEvent = true;
	      }
	  }

	  if(shouldMakeEvent)
	    {
	      // Pending actions finish first so the style values read below reflect them.
	      docEditor.getActionManager().waitForActionsToFinish();

	      // Style comes from the document editor's current settings. The defaults are Arial, 18,
	      // the box's own fill, and not italic, underlined or bold.
	      SimpleAttributeSet attributes = new SimpleAttributeSet();

	      attributes.addAttribute(StyleConstants.FontFamily,
				      docEditor.get("fontFamily", "Arial"));
	      attributes.addAttribute(StyleConstants.FontSize,
				      docEditor.get("fontSize",
						    new java.lang.Float(18.0f)));

	      attributes.addAttribute(StyleConstants.Foreground,
				      docEditor.get("fill."+VisualTextBox.class.getName(),
						    getFill(t)));
	      attributes.addAttribute(StyleConstants.Italic,
				      docEditor.get("italic",
						    java.lang.Boolean.FALSE));
	      attributes.addAttribute(StyleConstants.Underline,
				      docEditor.get("underline",
						    java.lang.Boolean.FALSE));
	      attributes.addAttribute(StyleConstants.Bold,
				      docEditor.get("bold",
						    java.lang.Boolean.FALSE));

	      try
		{
		  VisualTextBoxKeyAction keyAction =
		    new VisualTextBoxKeyAction(docEditor, t, e, attributes);

		  // The hook scrolls the caret into view after the action runs.
		  keyAction.addActionHook(caretVisible);

		  docEditor.getActionManager().perform(keyAction);

		  return true;
		}
	      catch(com.t4l.action.LockedException le)
		{
		  return false;
		}
              catch(com.t4l.visual.action.InvalidKeyActionException ikae)
               {
                  return true;
               }
	    }

	  return false;
	}

      return false;
    }

  /**
   * Action hook that defers guaranteeCaretIsVisible to the event dispatch thread when it runs
   * elsewhere.
   */
  protected Runnable caretVisible = new Runnable() {
      public void run() {
	if(MiscAWT.isEventDispatchThread()) {
	  guaranteeCaretIsVisible();
	} else {
	  SwingUtilities.invokeLater(this);
	}
      }
    };

 protected void guaranteeCaretIsVisible()
 {
     // Scrolling happens only when the editing box sits in a scroll pane, whether the lead is the
     // pane or the box itself, and the box reports a caret shape.
     Object lead = selectionModel.getLeadingSelection();

     VisualScrollPane scrollPane = null;

     if(lead instanceof VisualScrollPane) {
       scrollPane = (VisualScrollPane)lead;
       lead = ((VisualScrollPane)lead).getChildAt(0);
     }
     if (lead instanceof VisualTextBox && ((VisualTextBox)lead).getParent() instanceof VisualScrollPane)
     { // needed when a textbox itself is the leadingSelection
         scrollPane = (VisualScrollPane)((VisualTextBox)lead).getParent();
     }

     if(lead instanceof VisualTextBox && scrollPane != null) {

       VisualTextBox t = (VisualTextBox)lead;

       if(t.isEditing())
       {
           Shape shape = t.getCaretShape();

           if(shape != null)
           {
               scrollPane.scrollTo(shape);
           }
       }
     }

 }

  /**
   * Copies the [min,max) slice of the box's paragraph to the clipboard. It returns true whenever
   * the box is editing, even with an empty or caret-only selection, marking the command as
   * handled.
   */
  public boolean copySelection()
    {

          Object obj = selectionModel.getLeadingSelection();
          if(obj instanceof VisualScrollPane)
          {
            obj = ((VisualScrollPane)obj).getChildAt(0);
          }
          if(obj instanceof VisualTextBox)
          {
              VisualTextBox t =(VisualTextBox)obj;
              if(t.isEditing())
              {
                  int[] i = t.getSelection();
                  if((i[0] != -1) && (i[1] != -1) && (i[0] != i[1]))
                  {
                      int min = Math.min(i[0],i[1]);
                      int max = Math.max(i[0],i[1]);

                      Paragraph p = new Paragraph(t.getTextBox().getParagraph(),min,max);

                      ClipboardManager.setClipboardContents(p);
                  }

                  return true;
              }
          }

          return false;
    }

    public boolean deleteSelection()
    {
      // The superclass deletion runs first. For an editing box, a synthetic Delete key press then
      // goes through keyEvent, the same path as typing.
      super.deleteSelection();

      Object obj = selectionModel.getLeadingSelection();
      if(obj instanceof VisualScrollPane)
      {
        obj = ((VisualScrollPane)obj).getChildAt(0);
      }
      if(obj instanceof VisualTextBox)
      {
        VisualTextBox t =(VisualTextBox)obj;
        if(t.isEditing())
        {
	  keyEvent(new KeyEvent(vcp,
				KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(),
				0,
				KeyEvent.VK_DELETE,
				'?'),
		   t);

          return true;
        }
      }

      return false;
    }

  /**
   * The first call on an editing box collapses a range to a caret at its anchor (i[0]). A call
   * with no range, i.e. (n,-1) or (-1,-1), ends editing instead.
   */
  public boolean unselect()
  {
    Object obj = selectionModel.getLeadingSelection();
    if(obj instanceof VisualScrollPane)
      {
	obj = ((VisualScrollPane)obj).getChildAt(0);
      }

    if(obj instanceof VisualTextBox)
      {
	VisualTextBox t =(VisualTextBox)obj;
	if(t.isEditing())
	  {
	    int[] i = t.getSelection();

	    if((i[0] != -1) && (i[1] != -1))
	      {
		t.setSelection(i[0], -1);
	      }
	    else
	      {
		t.setEditing(false);
	      }

            vcp.repaint();

	    return true;
	  }
      }

    return false;
  }

  public boolean selectAll()
  {
    Object obj = selectionModel.getLeadingSelection();
    if(obj instanceof VisualScrollPane)
      {
	obj = ((VisualScrollPane)obj).getChildAt(0);
      }

    if(obj instanceof VisualTextBox)
      {
	VisualTextBox t =(VisualTextBox)obj;
	if(t.isEditing())
	  {
            if(t.isEditing())
            {
                // Selects 0 up to the full text length, e.g. (0,12) for 12 characters.
                String text = com.t4l.awt.MiscAWT.getString(t.getAttributedString());
                t.setSelection(0,text.length());
                updateGroups(t);
                updateEditors();
            }

            vcp.repaint();

	    return true;
	  }
      }

    return false;
  }


    /**
     * Copies the ordered selection, then removes it with a synthetic Delete key action that has
     * null attributes. Locked and invalid-key failures are ignored. It returns true whenever the
     * box is editing.
     */
    public boolean cutSelection()
    {
        Object obj = selectionModel.getLeadingSelection();
        if(obj instanceof VisualScrollPane)
        {
            obj = ((VisualScrollPane)obj).getChildAt(0);
        }

        if(obj instanceof VisualTextBox)
        {
            VisualTextBox t =(VisualTextBox)obj;
            if(t.isEditing())
            {
                int[] i = t.getSelection();

                if((i[0] != -1) && (i[1] != -1) && (i[0] != i[1]))
                {
                    int min = Math.min(i[0],i[1]);
                    int max = Math.max(i[0],i[1]);

                    Paragraph p = new Paragraph(t.getTextBox().getParagraph(),min,max);

                    ClipboardManager.setClipboardContents(p);

                    try
                    {
                        docEditor.getActionManager().perform(
                            new VisualTextBoxKeyAction(
                                docEditor,
                                t,
                                new KeyEvent(
                                    vcp,
                                    KeyEvent.KEY_PRESSED,
                                    System.currentTimeMillis(),
                                    0,
                                    KeyEvent.VK_DELETE,
                                    ' '),
                                null
                                )
                            );
                    }
                    catch(LockedException e)
                    {

                    }
                    catch(InvalidKeyActionException e)
                    {

                    }
                }

                return true;
            }
        }
        return false;
    }

    public boolean pasteFromClipboard()
    {
        Object obj = selectionModel.getLeadingSelection();
        if(obj instanceof VisualScrollPane)
        {
            obj = ((VisualScrollPane)obj).getChildAt(0);
        }

        // Clipboard flavours are requested in this order of preference.
        Object p = ClipboardManager.getClipboardContents(new String[] {"java object","styled text","plain text"});

        if(obj instanceof VisualTextBox && ((VisualTextBox)obj).isEditing())
        {
            // A plain string is wrapped in an attribute-free AttributedString so it takes the
            // AttributedString branch.
            if(p instanceof String)
            {
                p = new AttributedString((String)p,new Hashtable());
            }
            if(p instanceof Paragraph)
            {
                VisualTextBox t = (VisualTextBox)obj;

                // The box's selection is passed as returned, without the normalisation
                // grabSelection applies.
                int[] i = t.getSelection();

                try
                {
                    Action action =
                        new VisualTextBoxKeyAction(
                            docEditor,
                            t,
                            i[0],
                            i[1],
                            (Paragraph)p
                            );

                    docEditor.getActionManager().perform(action);

                    return true;
                }
                catch(LockedException e)
                {
                    return false;
                }
            }
            else if(p instanceof AttributedString)
            {
                VisualTextBox t = (VisualTextBox)obj;

                int[] i = t.getSelection();

                try
                {
                    Action action =
                        new VisualTextBoxKeyAction(
                            docEditor,
                            t,
                            i[0],
                            i[1],
                            (AttributedString)p
                            );

                    docEditor.getActionManager().perform(action);

                    return true;
                }
                catch(LockedException e)
                {
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Action hook that clears the caches of m's enclosing groups and repaints m after an action
     * finishes.
     */
    class RepaintRunnable implements Runnable
    {
        VisualMember m;

        public RepaintRunnable(VisualMember m)
        {
            this.m = m;
        }

        public void run()
        {
            updateGroups(m);
            vcp.getRepaintable().repaint(m);
        }
    }

    /**
     * Returns the listed character for each listed three-digit value, and the value simply cast to
     * char for any other.
     */
    private char windows3DigitToUnicidoeMap(int windows3Digit)
    {
        switch(windows3Digit)
        {
            case 128: return 'Ç';
            case 129: return 'ü';
            case 130: return 'é';
            case 131: return 'â';
            case 132: return 'ä';
            case 133: return 'à';
            case 134: return 'å';
            case 135: return 'ç';
            case 136: return 'ê';
            case 137: return 'ë';
            case 138: return 'è';
            case 139: return 'ï';
            case 140: return 'î';
            case 141: return 'ì';
            case 142: return 'Ä';
            case 143: return 'Å';
            case 144: return 'É';
            case 145: return 'æ';
            case 146: return 'Æ';
            case 147: return 'ô';
            case 148: return 'ö';
            case 149: return 'ò';
            case 150: return 'û';
            case 151: return 'ù';
            case 152: return 'ÿ';
            case 153: return 'Ö';
            case 154: return 'Ü';
            case 160: return 'á';
            case 161: return 'í';
            case 162: return 'ó';
            case 163: return 'ú';
            case 164: return 'ñ';
            case 165: return 'Ñ';
            case 167: return 'º';
            case 168: return '¿';
            case 248: return '°';
            case 250: return '·';
            default:
                return (char)windows3Digit;
        }
    }

    /**
     * True when the map gives a different character than the plain cast. keyEvent uses this to end
     * an Alt sequence at three digits.
     */
    private boolean shouldConvert3Digit(int windows3Digit)
    {
        if((char)windows3Digit != windows3DigitToUnicidoeMap(windows3Digit))
        {
            return true;
        }
        else return false;
    }

}
