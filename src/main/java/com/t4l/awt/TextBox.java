package com.t4l.awt;

import com.t4l.text.HasAttributedString;
import com.t4l.window.WindowManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Map;
import java.util.Vector;

/**
 * A class used to draw and change text.  Used by the application
 * to position text on the screen.  Does not store what the text
 * is.
 *
 */
abstract public class TextBox
	implements HasAttributedString
{
	/**
	 * When true, the next setEditing(true) selects and deletes all text, then clears this flag so
	 * it happens only once.
	 */
	protected boolean deleteTextWhenEditingBegins = false;

   public static boolean useXORMode = false;
	/**
	 * Checked once at class load. The Mac paths below correct caret placement and hit testing, and
	 * they force fractional metrics off.
	 */
	public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
    
    /**
     * This method is just like TextLayout.getCaretShape, except
     * it detects the Macintosh bug that is puts in the left sidebar
     * bearing, and it fixes it.
     */
    private static Shape getCaretShape(DetailedTextLayout layout,int acaretPosition) {
        // Only the first caret shape is used. Any second shape the layout returns is ignored.
        Shape defaultShape = layout.getCaretShapes(acaretPosition)[0];
        if (!usingMac)
            return defaultShape;

        if (!layout.isLeftToRight())
            throw new RuntimeException("This method is untested for DetailedTextLayouts that are right-to-left.");
        if (layout.isVertical())
            throw new RuntimeException("This method is untested for DetailedTextLayouts that are vertical.");

        // The caret is taken to be a straight segment. Only its first two path points are read, so
        // a curved or multi-segment caret would be flattened to that segment.
        float[] coords = new float[6];
        PathIterator iterator = defaultShape.getPathIterator(null);
        iterator.currentSegment(coords);
        float x0 = coords[0];
        float y0 = coords[1];
        iterator.next();
        iterator.currentSegment(coords);
        float x1 = coords[0];
        float y1 = coords[1];

        // A vertical caret has no finite slope, so it is returned unchanged rather than divided by
        // zero.
        if (x1 == x0)
            return new Line2D.Float(x0,y0,x1,y1);

        // For a slanted caret, the line through both points is extended to y = 0, the baseline,
        // and the caret is redrawn upright at that x. For example, points (2,-10) and (4,5) give
        // slope 7.5 and intercept -25, so the caret is drawn at x = 3.33.
        float slope = (y1 - y0) / (x1 - x0);
        float intercept = y0 - slope * x0;
        // Where the caret line crosses the baseline becomes the x of the upright caret.
        float correctX = (0 - intercept) / slope;
        return new Line2D.Float(correctX,y0,correctX,y1);
    }

    /**
     * This method is just like TextLayout.hitTestChar, except
     * it detects the Macintosh bug that is puts in the left sidebar
     * bearing, and it fixes it.
     */
    private static TextHitInfo hitTestChar(DetailedTextLayout layout,float x,float y) {
        if (!usingMac)
            return layout.hitTestChar(x,y);

        if (!layout.isLeftToRight())
            throw new RuntimeException("This method is untested for DetailedTextLayouts that are right-to-left.");
        if (layout.isVertical())
            throw new RuntimeException("This method is untested for DetailedTextLayouts that are vertical.");

        // A point left of the layout always maps to the leading edge of the first character.
        if (x < 0)
            return TextHitInfo.leading(0);

        // Each character i spans from caret i to caret i+1. Both carets go through the corrected
        // getCaretShape, so this test agrees with what is drawn.
        for (int i=0;i<layout.getCharacterCount();i++) {
            Line2D line1 = (Line2D)getCaretShape(layout,i);
            Line2D line2 = (Line2D)getCaretShape(layout,i+1);
            double x1 = line1.getX1();
            double x2 = line2.getX2();
            double midX = (x1 + x2) / 2;
            // The hit range is shifted a little to the left to allow
            // for an error in the X-value.
            if (x >= x1 - 10 && x <= x2) {
                // The midpoint between the two carets decides the side. Right of it lands before
                // character i+1, and at or left of it lands after character i.
                if (x > midX)
                    return TextHitInfo.beforeOffset(i+1);
                else
                    return TextHitInfo.afterOffset(i);
                }
            }
        // A point past every character maps to the trailing edge of the last character.
        return TextHitInfo.trailing(layout.getCharacterCount() - 1);
    }
    
    
    /**
     * Locked textboxes are not allowed to be edited.
     */
    public boolean locked = false;

    boolean fractionalMetrics = true;
    boolean antialias = true;
    
    public void setAntialias(boolean b) {
        antialias = b;
    }

    public void setFractionalMetrics(boolean b) {
        b = false;
        fractionalMetrics = b;
    }

    /**
     * On the Mac, fractional metrics are always turned off in the context used to build layouts.
     * The transform and antialias setting are kept.
     */
    protected static FontRenderContext filterFRC(FontRenderContext frc) {
        if (!usingMac) 
			return frc;

       if (frc.usesFractionalMetrics())
           return new FontRenderContext(frc.getTransform(),frc.isAntiAliased(),false);
       return frc;
    }

    public boolean isFractionalMetricsOn() {
        // Always reports off on the Mac, matching filterFRC, whatever the stored flag holds.
        if (usingMac)
            return false;
        return fractionalMetrics;
    }

    public boolean isAntialiasOn() {
        return antialias;
    }
    
    /**
     * Implemented by subclasses to set the actual <code>AttributedString</code>
     * used by this <code>TextBox<code>.
     */
    public abstract void setAttributedString(AttributedString attrString);

    /**
     * getLayouts and createLayouts treat values at or below .0001 as no justification.
     */
    protected float justification = 0; // 0 == not justified, 1 == full-justified.
    /**
     * -1 means no caret at all. That is also the state after setEditing(false).
     */
    protected int selection1 = -1;  // starting point for selection (or where the cursor is when there's no selection)
    protected int selection2 = -1; // ending point for selection (or -1 when there's no selection)

    /**
     * Shared by every TextBox and reused between calls, so the values are only valid right after
     * getLayoutPositions fills them.
     */
    private static float[][] positions = null;
    private int clickedIndex; // internal value used to keep track of the mouse-down for handleMouseEvents
    protected boolean editingMode = false;
    public Rectangle2D bounds = new Rectangle2D.Float();

    /**
     * Shared scratch rectangle for the static draw and getCaretShape methods.
     */
    private static Rectangle2D theBounds = new Rectangle2D.Float();
    /**
     * Shared work list for createLayouts. Access to it goes through synchronized(lines).
     */
    private static Vector lines = new Vector();
    
    public boolean equals(Object obj) {
        // Two boxes count as equal when their bounds and justification match. Text, selection and
        // editing state are not compared.
        if (!(obj instanceof TextBox))
            return false;

        if (obj == this)
            return true;

        TextBox t = (TextBox)obj;
	
        // Check against the bounds of each TextBox
        if (!this.bounds.equals(t.bounds))
            return false;

        // Check against the justification
        if (this.justification != t.justification)
            return false;
			
        // All are the same, so they must be
        // representing the same data.  Therefore
        // they are equal.
        return true;
    }
        
    /**
     * We keep track of the last selection index so we still know where this
     * cursor started when we're pressing the shift key as we navigate. 
     * (Use use 'focal selection' to describe this.  Think of the focal point
     * as the fixed, immobile point that changes as the mouse/cursor position
     * changes).
     */
    private int lastSelectionIndex = -1;
    
    
     /**
     * This method is called when the main App detects a special key event 
     * (i.e. home, end, and the arrow keys are pressed).  It is the
     * lead airplane that navigates the TextBox.  It handles the main special
     * keys, and controls the 'focal' selection.  (The boolean indicates whether
     * or not the shift key is pressed when the event occurs.)
     *
     * This method returns true if drawing coordinates of the text box have 
     * changed.  DO NOT do any drawing in this method.
     */
    public boolean processSpecialKey(int keyCode,boolean isShiftDown) {
        // Handle special keys when there is a selection and shift is not pressed
        if (!isShiftDown && selection1 != -1 && selection2 != -1) {
            // Without shift, an existing selection collapses to its start for left, up and home,
            // and to its end for right, down and end. Any other key also collapses it, keeping the
            // current caret.
            if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_HOME)
                setSelection(selection1,-1);
            else if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_END)
                setSelection(selection2,-1);
            return true;
        }
        
        // At this point keys that require cursor location information are tested for.
        if (selection1 == -1) {
            setEditing(true);
            // With shift and no caret, the whole text is selected.
            if (isShiftDown) {
                setSelection(0,getTextLength());
                return true;
            }
            else if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_HOME)
                setSelection(0, -1);
            else if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_END)
                setSelection(getTextLength(), -1);
            // The box stays in editing mode with no selection shown, so no repaint is reported.
            return false;
        }
    
        int currentCursorPosition;
        // The caret is the end of the selection away from the anchor. If selection1 is the anchor
        // the caret is selection2, otherwise it is selection1.
        if (selection1 == lastSelectionIndex && selection2 != -1)  // Is the focus on the left side of the selection?
            currentCursorPosition = selection2;
        else
            currentCursorPosition = selection1;
        
        int newCursorPosition = -1;
        boolean needRepaint = false;
        // Handle keys that modify the cursor position
        if (keyCode == KeyEvent.VK_END)
            newCursorPosition = getEndCursorPosition(currentCursorPosition);
        else if (keyCode == KeyEvent.VK_HOME)
            newCursorPosition = getHomeCursorPosition(currentCursorPosition);
        else if (keyCode == KeyEvent.VK_LEFT)
            newCursorPosition = Math.max(0, currentCursorPosition-1);
        else if (keyCode == KeyEvent.VK_RIGHT)
            newCursorPosition = Math.min(getTextLength(), currentCursorPosition + 1); 
        else if (keyCode == KeyEvent.VK_UP) 
            newCursorPosition = getUpCursorPosition(currentCursorPosition);
        else if (keyCode == KeyEvent.VK_DOWN)
            newCursorPosition = getDownCursorPosition(currentCursorPosition);
        
        if (isShiftDown) {
            // With shift, the selection always spans the anchor and the new caret, stored lowest
            // first. For example, anchor 5 and new caret 2 give (2,5).
            setSelection(Math.min(lastSelectionIndex, newCursorPosition),Math.max(lastSelectionIndex,newCursorPosition));
            needRepaint = true;
        } else {
            // A repaint is only needed when a selection is being cleared. A plain caret move
            // reports false.
            needRepaint = selection2 != -1;
            setSelection(newCursorPosition, -1);
        }
        return needRepaint;
    }
    
    /**
     * Returns the cursor position in TextBox that results from an end key
     * press from the specified cursor position.
     */
    private int getEndCursorPosition(int currentPosition) {
        Point2D point = getCursorLocation(currentPosition);
        LayoutHitInfo hitInfo = getLayoutHit(point);
        if (hitInfo == null)
            return getTextLength();
        // End is the row start plus the number of characters in that row's layout. The newline
        // itself is never inside a layout.
        return hitInfo.indexAtStartOfRow + hitInfo.layout.getCharacterCount();
    }
    
    
    /**
     * Returns the cursor position in TextBox that results from a home key
     * press from the specified cursor position.
     */
    private int getHomeCursorPosition(int currentPosition) {
        Point2D point = getCursorLocation(currentPosition);
        LayoutHitInfo hitInfo = getLayoutHit(point);
        if (hitInfo == null)
            return 0;
        return hitInfo.indexAtStartOfRow;
    }
    
    /**
     * Returns the cursor position in TextBox that results from a down-cursor key
     * press from the specified cursor position.
     *
     * This method uses kludgey code, and could be optimized if necessary. 
     */
    private int getDownCursorPosition(int currentCursorPosition) {
        Point2D point = getCursorLocation(currentCursorPosition);
        LayoutHitInfo hitInfo = getLayoutHit(point);
        int downCursorPosition;
        // On the last row, or if no row is hit, down moves to the end of the text.
        if (hitInfo == null || hitInfo.isLastRow)
            downCursorPosition = getTextLength();
        else {
            // Steps down 2 pixels at a time until a different row is hit, or until the last row is
            // reached.
            point.setLocation(point.getX(), point.getY()+2);  // Just so we are on next row

            // Keep moving down until we are on the next row            
            LayoutHitInfo nextHit = getLayoutHit(point);
            while (hitInfo.indexAtStartOfRow == nextHit.indexAtStartOfRow && !nextHit.isLastRow) {
                point.setLocation(point.getX(), point.getY()+2);
                nextHit = getLayoutHit(point);
            } 
            // The index is capped at the text length.
            downCursorPosition =  Math.min(getTextLength(),nextHit.index);
        }
        return downCursorPosition;
    }
    
    
    /**
     * Returns the cursor position in TextBox that results from a up-cursor key
     * press from the specified cursor position.
     *
     * This method uses too much kludgey code, and could be optimized if necessary. 
     */
    private int getUpCursorPosition(int currentCursorPosition) {
        Rectangle2D caretBounds = getCaretShape(currentCursorPosition).getBounds();
        Point2D point = new Point2D.Float((float)caretBounds.getX(), (float)(caretBounds.getY()+caretBounds.getHeight()/2));
        LayoutHitInfo hitInfo = getLayoutHit(point);
        int upCursorPosition;
        // On the first row, or if no row is hit, up moves to index 0.
        if (hitInfo == null || hitInfo.indexAtStartOfRow == 0)
            upCursorPosition = 0;
        else {
            // Steps up 2 pixels at a time until a different row is hit, or until the first row is
            // reached.
            point.setLocation(point.getX(), point.getY() - 2);  // Just so we are on previous row
            LayoutHitInfo nextHit = getLayoutHit(point);
            while (hitInfo.indexAtStartOfRow == nextHit.indexAtStartOfRow &&  nextHit.indexAtStartOfRow != 0) {
                point.setLocation(point.getX(), point.getY() - 2);
                nextHit = getLayoutHit(point);
            } 
            upCursorPosition = Math.max(0,nextHit.index);
        }
        return upCursorPosition;
    }


    /**
     * Returns a Point2D that represents the location of the specified
     * cursor position within this TextBox.
     */
    private Point2D getCursorLocation(int currentCursorPosition) {
        // This point sits at the caret's left edge and halfway down its height, so it falls inside
        // the caret's own row.
        Rectangle2D caretBounds = getCaretShape(currentCursorPosition).getBounds();
        Point2D cursorLoc = new Point2D.Float((float)caretBounds.getX(), (float)(caretBounds.getY()+caretBounds.getHeight()/2));
        return cursorLoc;
    }
    
    /**
     * Returns the length of the text stored by this TextBox.
     */
    abstract public int getTextLength();
    
    
    /**
     * Returns the text stored by this text box.
     */
    abstract public String getText();
    
    
    /**
     * Specifies the text that is to be selected/highlighted in the TextBox.
     * This method returns true if the selection has changed from the previously
     * set selection.
     *
     * Implemented selectionBeginIndex as the cursor position if
     * selectionEndIndex is equal to -1.
     */
    public boolean setSelection(int selectionBeginIndex, int selectionEndIndex) {
        int l = getTextLength();
        // Indices past the end are clamped to the text length. Negative values other than -1 are
        // not checked here.
        if (selectionBeginIndex > l)
            selectionBeginIndex = l;
        if (selectionEndIndex > l)
             selectionEndIndex = l;
          
        // An empty range is stored as a plain caret at that index.
        if (selectionEndIndex == selectionBeginIndex)
            selectionEndIndex = -1;
        
        if (selectionBeginIndex == selection1 && selectionEndIndex == selection2)
            return false;
        
        // Only a plain caret resets the anchor used for shift navigation.
        if (selectionEndIndex == -1)
            lastSelectionIndex = selectionBeginIndex; // Remember used for special key navigation
            
        this.selection1 = selectionBeginIndex;
        this.selection2 = selectionEndIndex;
        
        return true;
    }
    
    
    /**
     * Returns the starting point on the selection.
     */
    public int getSelectionStart() {
        // With no caret, both getSelectionStart and getSelectionEnd return -1. Without a range,
        // getSelectionEnd returns -1.
        if (selection1 == -1 && selection2 == -1)
            return -1;
        else if (selection1 == -1)
            return selection2;
        return selection1;
    }


    /**
     * Returns the ending point of selection.
     */
    public int getSelectionEnd() {
        if (selection1 == -1 && selection2 == -1)
            return -1;
        else if (selection2 == -1)
            return -1;
        else if (selection1 == -1)
            return -1;
        return selection2;
    }

    /**
     * Returns the justification factor.  The higher this number,
     * the farther the ends of the line are fit to the extreme ends
     * of the bounds of the text box before the next line is encountered.  
     * This number must be between 0 (not justified) and 1 (fully justified).
     */
    public float getJustification() {
        return justification;
    }

    /**
     * Sets the justification factor.  The higher this number,
     * the farther the ends of the line are fit to the left and
     * right sides of the bounds of the text box before the next
     * line is encountered.  This number must be between 
     * 0 (not justified) and 1 (fully justified).
     */
    public void setJustification(float f) {
        // A value outside 0 to 1 is rejected before the field changes, so the old value stays.
        if (f < 0 || f > 1)
            throw new IllegalArgumentException(
                "The justification of a TextBox must be between 0 (not-justified) and 1 (fully-justified).  "+
                "Illegal call to setJustification("+f+")");
        this.justification = f;
    }


    public boolean handleMouseEvent(MouseEvent e) {
        return handleMouseEvent(e,e.getPoint());
    }

    /**
     * Updates the selection for a mouse press or drag at the given point.
     * A multiple click selects the word (or run of whitespace) under the
     * point, or the whole row if that word was already selected.
     * Returns true if the event was handled.
     */
    public synchronized boolean handleMouseEvent(MouseEvent e,Point2D p) {
        // When no row is hit, a single press places the caret at 0.
        LayoutHitInfo hit = getLayoutHit(p);
        int index = 0;
        if (hit != null)
            index = hit.index;

        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            if (e.getClickCount() > 1) {
                // Treat every character that isn't a letter or digit as a word separator
                String s = getText();
                // Every character that is not a letter or digit becomes a space, so punctuation
                // splits words just as whitespace does.
                for (int i=0;i<s.length();i++) {
                    if (!Character.isLetterOrDigit(s.charAt(i)))
                        s = s.replace(s.charAt(i),' ');
                }
                // A multiple click on a box with no layouts only places the caret at 0.
                if (hit == null) {
                    setSelection(0,-1);
                    return true;
                }
                // The hit character index within the row plus the row start gives the index in the
                // whole text. Past the end it is clamped to the last character.
                int i = hit.indexAtStartOfRow + hit.hit.getCharIndex();
                if (i >= s.length())
                    i = s.length() - 1;
                boolean lookForWhiteSpace = false;
                int bound1 = i;
                int bound2 = i;
                if (i == -1)
                    i = 0;
                lookForWhiteSpace = Character.isWhitespace(s.charAt(i));
                // Both scans extend over characters of the same kind as the one hit: either all
                // whitespace or all non-whitespace. bound1 and bound2 are inclusive.
                for (;i >= 0 && Character.isWhitespace(s.charAt(i)) == lookForWhiteSpace;i--)
                    bound1 = i;

                i = hit.indexAtStartOfRow + hit.hit.getCharIndex();
                if (i == -1)
                    i = 0;
                for (;i < s.length() && Character.isWhitespace(s.charAt(i)) == lookForWhiteSpace;i++)
                    bound2 = i;

                // If this word is already the selection, the click widens to the whole row. For
                // example, selecting "cat" at 4..7 twice selects the row from its start through
                // its last character.
                if (Math.min(bound1,bound2 + 1) == Math.min(selection1,selection2)
                        && Math.max(bound1,bound2 + 1) == Math.max(selection1,selection2)) {
                    bound1 = hit.indexAtStartOfRow;
                    bound2 = bound1 + hit.layout.getCharacterCount() - 1;
                }
                setSelection(bound1,bound2 + 1);
                return true;
            }
            // The press index is kept so that a later drag selects from it to the pointer.
            clickedIndex = index;
            setSelection(clickedIndex,-1);
            return true;
        }
        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
            // A drag always spans the press point and the current point, lowest first.
            setSelection(Math.min(clickedIndex,index),Math.max(clickedIndex,index));
            return true;
        }
        return false;
    }


    /**
     * Implemented by subclasses.  Classes that implement ChangableTextBox must
     * also implement its own method to store attributed strings and modify the
     * data extracted from this method.
     */
    abstract public AttributedString getAttributedString();
	
	
 	/**
     * Returns a <code>LayoutHitInfo</code> object representing the closest 
         * hit measurement to the location specified by the given point.
     */
    abstract public LayoutHitInfo getLayoutHit(Point2D pt);
	

	public Rectangle2D getTextLocation(TextHitInfo hit) {
            DetailedTextLayout[] layouts = getLayouts(getFontRenderContext(),getAttributedString(),(float)bounds.getWidth(),0);
            LayoutHitInfo layoutHit = new LayoutHitInfo(hit,layouts,getText());

            // The y value is the row's baseline. It starts at the row's ascent and adds each
            // earlier row's ascent, descent and leading. The result is a 1-pixel-wide box centred
            // on the caret x.
            float[] caretInfo = layoutHit.layout.getCaretInfo(layoutHit.hit);
            float y = (float)(bounds.getY() + layoutHit.layout.getAscent());
            for (int i=0;i<layoutHit.row;i++) {
                DetailedTextLayout layout = layouts[i];
                y += layout.getAscent() + layout.getDescent() + layout.getLeading();
            }
            float x = (float)(bounds.getX() + caretInfo[0]);
            Rectangle2D r = new Rectangle2D.Float(x - .5f,y - layoutHit.layout.getAscent(),1,layoutHit.layout.getAscent() + layoutHit.layout.getDescent());
            return r;
	}
	
	
	public TextHitInfo getTextHitInfo(java.awt.geom.Point2D p) {
		LayoutHitInfo l = getLayoutHit(p);
		if (l == null)
			return null;
		// Turns the row-relative hit into an index in the whole text.
		return l.hit.getOffsetHit(l.indexAtStartOfRow);
	}
	
	
	FontRenderContext cachedContext = null;
	public FontRenderContext getFontRenderContext() {
            // The cached context is rebuilt whenever the antialias or fractional-metrics setting
            // no longer matches, so toggling either one takes effect on the next layout.
            if (cachedContext != null) {
                if (cachedContext.isAntiAliased() != isAntialiasOn())
                    cachedContext = null;
                else if (cachedContext.usesFractionalMetrics() != isFractionalMetricsOn())
                    cachedContext = null;
            }
            
            if (cachedContext == null)
                cachedContext =  new FontRenderContext(new AffineTransform(),
                    isAntialiasOn(),isFractionalMetricsOn());
            
            return cachedContext;
	}
	
	
	
	
	
    /**
     * Returns a <code>LayoutHitInfo</code> object representing the closest 
     * hit measurement to the location specified by the given point.  If this
     * point falls outside of the text boundaries, the closest hit measurement
     * is returned.
     * 
     * @param pt the given <code>Point2D</code> location  
     * @param horizontalAlignment the amount of horizontal alignment.
     * 0 is left justified, .5 is center justified, and 1 is right justified.
     * @param verticalAlignment the amount of vertical alignment.
     * 0 is top justified, .5 is center justified, and 1 is bottom justified.
     * @param verticalJustification the amount that the words are spread out vertically.
     * 0 is no justification, 1 is full justification. 
     * @return a <code>LayoutHitInfo</code> that results from mouse events. The
     * <code>LayoutHitInfo</code> object contains two elements, the <code>TextHitInfo</code>
     * and <code>DetailedTextLayout</code> that coorespond to the measurement closest 
     * to the <code>Point2D</code>. <b>Warning:</b> This method may return null.
     */
    public synchronized LayoutHitInfo getLayoutHit(Point2D pt,float horizontalAlignment,float verticalAlignment,float verticalJustification) {


        FontRenderContext frc = filterFRC(getFontRenderContext());
        float x = (float)pt.getX();
        float y = (float)pt.getY();
        AttributedString string = getAttributedString();
        DetailedTextLayout[] layouts = getLayouts( frc,string, (float)bounds.getWidth(),0);
        // This writes the shared positions array. The method is synchronized on this box only, not
        // across boxes.
        positions = getLayoutPositions(layouts,bounds,horizontalAlignment,verticalAlignment, verticalJustification,positions);
        LayoutHitInfo hit = null;
        for (int i = 0; i < layouts.length; i++) {
            // A row is hit when y is strictly inside its top plus ascent, descent and leading. If
            // rows overlap, the later row wins.
            if (y > positions[i][1] 
                    && y < positions[i][1] + layouts[i].getAscent() + layouts[i].getDescent() + layouts[i].getLeading())
                hit = new LayoutHitInfo(hitTestChar(layouts[i],x - positions[i][0], y - positions[i][1]),layouts,i,string);
        }
        if (hit == null) {
            // Above the first row, the hit goes to the start of the first row. Otherwise a miss
            // goes to the far end of the last row. With no layouts the result is null.
            if (layouts.length > 0 && y < positions[0][1])
                hit = new LayoutHitInfo(hitTestChar(layouts[0],0,0),layouts,0,string);
            else if (layouts.length > 0) 
                hit = new LayoutHitInfo(hitTestChar(layouts[layouts.length - 1],Integer.MAX_VALUE,0),
                    layouts, layouts.length - 1,string);
        }
        
        return hit;
    }

    /**
     * Fills an array of float [0] and [1] values that coorespond to the
     * positions of each of the DetailedTextLayouts when they draw themselves.
     */
    public static float[][] getLayoutPositions(DetailedTextLayout[] layouts,Rectangle2D bounds,float horizontalAlignment,
        float verticalAlignment,float verticalJustification,float[][] list) {

        float width = (float)bounds.getWidth();
        float height = (float)bounds.getHeight();
            
        if (width < 0)
            throw new IllegalArgumentException("The width used to render DetailedTextLayout[]'s "+
            "must be non-negative.  Attempt to use width="+width+".");
            
        if (height < 0)
            throw new IllegalArgumentException("The height used to render DetailedTextLayout[]'s "+
                "must be non-negative.  Attempt to use height="+height+".");
            
        if (horizontalAlignment < 0 || horizontalAlignment > 1)
            throw new IllegalArgumentException("The horizontal alignment of a text box must be between zero and one."+
            "  Illegal attempt to use "+horizontalAlignment + ".");
            
        if (verticalAlignment < 0 || verticalAlignment > 1)
            throw new IllegalArgumentException("The vertical alignment of a text box must be between zero and one."+
                "  Illegal attempt to use "+verticalAlignment + ".");
            
        if (verticalJustification < 0 || verticalJustification > 1)
            throw new IllegalArgumentException("The vertical justification of a text box must be between zero and one."+
                "  Illegal attempt to use "+verticalJustification + ".");
            
        // Reuse the given list if it is large enough.
        if (list == null || list.length < layouts.length)
            list = new float[layouts.length][2];
            
        boolean tooTall = false; // Whether the text is taller than the text box
        float textHeight = 0;
        for (int i = 0; i < layouts.length; i++) {
            // The height counts every row's ascent and descent plus the leading between rows, not
            // after the last row.
            if (i == 0) 
                textHeight += layouts[i].getAscent() + layouts[i].getDescent();
            else
                textHeight += layouts[i - 1].getLeading() + 
                    layouts[i].getAscent() + layouts[i].getDescent();
            // Once the text is taller than the box, summing stops. The text is then placed at the
            // top with no vertical alignment or spreading.
            if (textHeight > height) {
                tooTall = true;
                i = layouts.length;
            }
        }
            
        float y = (float)bounds.getY();
        float leadingOffset = 0;
        if (!tooTall) {   // Let's do vertical justification
            // The spare height times verticalJustification is shared equally among the gaps
            // between rows. For example, with height 100, text 70, justification .5 and 3 rows,
            // each gap grows by 7.5.
            float extra = height - textHeight;
            leadingOffset = (extra * verticalJustification) / ((float)(layouts.length - 1));
            for (int i=0;i<layouts.length-1;i++)
                textHeight += leadingOffset;
            // What is left is split by verticalAlignment. For example, with 100 high, text 85 and
            // alignment .5, the first row starts 7.5 below the top.
            y += (height - textHeight) * verticalAlignment;
        }
            
        float anchorX = (float)bounds.getX();
        for (int i=0;i<layouts.length;i++) {
            DetailedTextLayout currentLayout = layouts[i];
            float lineWidth = currentLayout.getVisibleAdvance();
            // Each row is aligned on its own visible advance. For example, with width 200, line
            // 120 and alignment .5, the row starts at x + 40.
            float x = ((width - lineWidth) * horizontalAlignment) + anchorX;
            list[i][0] = x;
            // This y is the row's top, not its baseline. Callers add the ascent.
            list[i][1] = y;
            y += currentLayout.getAscent();
            y += currentLayout.getLeading() + leadingOffset + currentLayout.getDescent();
        }
        return list;
    }

    
    /**
     * Returns true if the text is being edited.
     * (Returns whether the text had a flashing cursor in it.)
     */
    public boolean isEditing() {
        return editingMode;
    }
 

    /**
     * If this is set true, then the method setEditing(true)
     * causes both the text in the textbox to be deleted
     * and this variable to be set false.
     */
    public void setDeleteTextWhenEditingBegins(boolean b) {
        deleteTextWhenEditingBegins = b;
    }
    
    public boolean isDeleteTextWhenEditingBegins() {
        return deleteTextWhenEditingBegins;
    }
    

    /**
     * Implemented in subclasses to delete the current
     * selection.  
     */
    abstract public boolean delete();
    
    
    /**
     * Sets whether this TextBox is being edited or not.
     * Returns true if the editing mode changed.  When false,
     * clears the selection.
     *
     * If the deleteTextWhenEditingBegins flag of this 
     * class is set true, the text is deleted when the method
     * setEditing(true) is called.
     */
    public boolean setEditing(boolean b) {
        // XOR reports whether the mode actually changed.
        boolean changed = b ^ editingMode;
        editingMode = b;
        if (!b) {
            // Leaving edit mode always clears the caret and selection.
            setSelection(-1,-1);
        } 
        
        // Deleting on entry selects the whole text, deletes it, clears the flag, then puts the
        // caret at 0.
        if (b && deleteTextWhenEditingBegins) {
             setSelection(0,getTextLength());
             delete();
             deleteTextWhenEditingBegins = false;
             setSelection(0,-1);
        }
        
        // Entering edit mode with no caret puts it at the end of the text.
        if (editingMode && selection1 == -1)
            setSelection(getTextLength(), -1);

        return changed;
    }
    
    /**
     * Returns the two-element array that represents the user's
     * current selected text.
     */
    public int[] getSelection() {
        // Outside edit mode the selection is always reported as none, even if the fields still
        // hold values.
        if (editingMode)
            return new int[]{selection1,selection2};
        return new int[]{-1,-1};
    }	
    
    
    /**
     * Draws the current <code>AttributedString</code>.
     *
     * Returns the graphics context bounds of the newly drawn string.
     * Returns null if the draw function decides not to draw.
     */
    public Rectangle2D draw(Graphics2D g,AttributedString string,float horizontalAlignment,
            float verticalJustification,float verticalAlignment,boolean drawCursor,float fontSize,int includeSelection) {

		// A box with zero or negative width or height draws nothing and returns null.
		if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0)
			return null;
 
	    // The layouts are built from a rebuilt copy of the string, not from the caller's.
	    string = prepForDrawing(string);
		
        DetailedTextLayout[] layouts = getLayouts( g,string, (float)bounds.getWidth(),includeSelection);
        
        // If the font size has not been specified, we do this calculation
		if (fontSize < 4) {
			AttributedCharacterIterator aci = string.getIterator();
			Map map = aci.getAttributes();
			Number number = (Number)map.get(TextAttribute.SIZE);
	
			if (number != null)
				fontSize = (number).floatValue();
			else {
				Font font = (Font)map.get(TextAttribute.FONT);
				if (font != null)
					fontSize = font.getSize2D();
			}
	
			if (fontSize < 4)
				fontSize = 18;
		}
        
        // Outside edit mode, or when drawCursor is false, neither caret nor selection indices are
        // passed.
        if (editingMode && drawCursor) {
            return draw(g,layouts, (float)bounds.getX(), (float)bounds.getY(), 
                        (float)bounds.getWidth(),  (float)bounds.getHeight(), 
                        horizontalAlignment, verticalJustification,verticalAlignment, 
                        selection1, selection2,string,fontSize,isClipping());
        }
        else {
            return draw(g,layouts, (float)bounds.getX(), (float)bounds.getY(), 
                        (float)bounds.getWidth(),  (float)bounds.getHeight(), 
                        horizontalAlignment, verticalJustification,verticalAlignment, 
                        -1, -1,string,fontSize,isClipping());
        }
    }
    
    protected AttributedString prepForDrawing(AttributedString string) {
        AttributedCharacterIterator aci = string.getIterator();
	    // Each character may be remapped by FontUtilities.shiftChar for the font on its own run.
	    // The length stays the same, so runs copy over at the same indices.
	    StringBuffer builder = new StringBuffer(aci.getEndIndex());
		char c = aci.first();
		Map map = aci.getAttributes();
		Font font = (Font)map.get(TextAttribute.FONT);
		if (font != null)
			c = FontUtilities.shiftChar(font,c);
		if (aci.getEndIndex() > 0)
			builder.append(c);
		for (int i=1;i<aci.getEndIndex();i++) {
			c = aci.next();
			map = aci.getAttributes();
			font = (Font)map.get(TextAttribute.FONT);
			if (font != null)
				c = FontUtilities.shiftChar(font,c);
			builder.append(c);
		}
		AttributedString result = new AttributedString(builder.toString());
		// Now we set the attributes on these characters.
		aci = string.getIterator();
		// Attributes are copied from each position's run. Since the loop steps by one character, a
		// run is re-applied once for every character in it.
		while (aci.getIndex() < aci.getEndIndex()) {
			c = aci.current();

			map = aci.getAttributes();
			int start = aci.getRunStart();
			int end = aci.getRunLimit();
			result.addAttributes(map,start,end);
		
			aci.next(); 
		}
		return result;
    }
    
    boolean isClipping = false;
    public boolean isClipping() {
        return isClipping;
    }
    public void setClipping(boolean b) {
        isClipping = b;
    }
    
    private static Stroke singlePixelStroke = new BasicStroke(1);
    public static Color selectionBackground;
    public static Color selectionForeground;

    public static final int IGNORE_SELECTION = 0;
    public static final int HIDE_SELECTION =1;
    public static final int INCLUDE_SELECTION = 2;

    /**
     * Draws an array of DetailedTextLayouts representing a String or
     * some other form of an AttributedString.
     *
     * Returns the graphics context bounds of the
     * newly drawn string.
     */
    public static Rectangle2D draw(Graphics2D g, DetailedTextLayout[] layouts, 
        float x, float y, float width, float height, 
        float horizontalAlignment, float verticalJustification,
        float verticalAlignment,int selection1,int selection2,
        Object originalString,float fontHeight,boolean useClipping) {

        
        // A zero-sized area draws nothing and returns an empty rectangle at the rounded origin.
        if (height == 0 || width == 0) {
            return new Rectangle((int)(x+0.5),(int)(y+0.5),0,0);
        }

        Shape oldClip = g.getClip();

		// The rectangle tested with hitClip is the current clip's bounds, or the drawing area when
		// there is no clip.
		Rectangle imposedBounds = null;
		if (oldClip == null)
			imposedBounds = new Rectangle2D.Float(x,y,width,height).getBounds();
		else
			imposedBounds = oldClip.getBounds().getBounds();

        theBounds.setFrame(x,y,width,height);
        // The positions are computed before the Windows widening below, so only the caret fallback
        // x uses the widened bounds.
        positions = getLayoutPositions(layouts,theBounds,horizontalAlignment,verticalAlignment,verticalJustification,positions);
		
		// On Windows the bounds are expanded by one pixel to the left.
		if (WindowManager.usingWindows)
			theBounds.setFrame(x - 1,y,width + 1,height);

		
        String text = null;
        int textIndex = 0;
        if (selection1 != -1)
            text = MiscAWT.getString(originalString);
        
        float lineY = y;
        Rectangle2D totalBounds = null;
        Rectangle2D layoutBounds = new Rectangle2D.Float();
        // A caret is drawn only when there is no range selected.
        boolean canDrawCaret = selection2 == -1 || selection2 == selection1;
        if (layouts.length != 0) {
            boolean drawnYet = false;
			for (int i=0;i<layouts.length;i++) {
				DetailedTextLayout currentLayout = layouts[i];
                float lineX = positions[i][0];
				if (totalBounds == null) 
					totalBounds = new Rectangle2D.Float(lineX,lineY,0,0);
				else
					totalBounds.add(lineX,lineY);

                float lineWidth = currentLayout.getVisibleAdvance();
                float ascent = currentLayout.getAscent();
                float descent = currentLayout.getDescent();
                layoutBounds.setFrame(lineX,lineY,lineWidth,ascent + descent);
            
                boolean drawCaret;
                lineY = positions[i][1] + ascent;
                
                if (drawnYet)
                    drawCaret = false;
                else {
                    // The caret is drawn in the first row whose character count reaches it.
                    // selection1 is reduced row by row below, so here it is relative to this row.
                    drawCaret = text != null && selection1 >= 0 && canDrawCaret && selection1 <= currentLayout.getCharacterCount();
                    if (drawCaret) {
                        char c = text.charAt(textIndex);
                        boolean endsLine = c == '\r' || c == '\n' || c == '\r';
                        // A caret at the very end of a row that ends at a newline belongs at the
                        // start of the next row, not here.
                        if (selection1 == currentLayout.getCharacterCount() && endsLine)
                            drawCaret = false;
                    }
                    if (drawCaret) 
                        drawnYet = true;
                }
                
                // Without XOR the caret is painted under the text. With XOR it is painted after
                // the text, so the inversion shows over the glyphs.
                if (!useXORMode && drawCaret)
                    drawCaret(g,lineX,lineY,currentLayout,selection1,useXORMode);
                
                if (imposedBounds == null 
                    || layoutBounds.getWidth() == 0
                    || g.hitClip(imposedBounds.x,imposedBounds.y,imposedBounds.width,imposedBounds.height)) {
                        currentLayout.draw(g,lineX,lineY);
                    }
                    
                if (useXORMode && drawCaret)
                    drawCaret(g,lineX,lineY,currentLayout,selection1,useXORMode);

                if (text != null && selection1 >= 0) {
                    int count = currentLayout.getCharacterCount();
                    char c = text.charAt(textIndex);
                    if (count == 1 && (c == '\n' || c == '\r' || c == '\r')) {
                        textIndex++;
                        selection1--;
                    } else {
                        textIndex += count;
                        selection1 -= count;
                        if (textIndex < text.length()) {
                            c = text.charAt(textIndex);
                            if (c == '\n' || c == '\r' || c == '\r') {
                                textIndex++;
                                selection1--;
                            }
                        }
                    }
                }
                
                totalBounds.add(lineX + lineWidth,lineY);
                lineY = positions[i][1] + descent + ascent + currentLayout.getLeading();
			}
			// A caret still at 0 after every row sits after a trailing newline. It is drawn one
			// fontHeight below the last row.
			if (selection1 == 0 && !drawnYet && canDrawCaret) {
	            // This draws the caret when it was not placed inside any of the layouts
                float lineX = (float)((theBounds.getX() + 2.5) + (horizontalAlignment * (theBounds.getWidth() - 4)));
                lineY += fontHeight;
                totalBounds.add(lineX,lineY);
                
                g.setStroke(singlePixelStroke);
                if (useXORMode) {
                    g.setColor(Color.black);
                    g.setXORMode(Color.white);
                    g.drawLine((int)lineX,(int)(lineY - fontHeight),(int)lineX,(int)lineY);
                    g.setPaintMode();
                }
                else {
                    g.setColor(Color.white);
                    Line2D line = new Line2D.Float(lineX,lineY - fontHeight,lineX,lineY);
                    
                    // The line is drawn in white half a pixel to the left and then in black, so
                    // the caret shows on both light and dark backgrounds.
                    g.translate(-0.5,0);

                    g.draw(line);
                    
                    g.translate(0.5,0);
                    g.setColor(Color.black);
                    g.draw(line);
                }
            }
        } else if (selection1 == 0 && canDrawCaret) {
            // This draws the caret in an empty text box
            float lineX = (float)((theBounds.getX() + 2.5) + (horizontalAlignment * (theBounds.getWidth() - 4)));
            lineY = (float)(theBounds.getY() + fontHeight + ((theBounds.getHeight() - fontHeight) * verticalAlignment));
            g.setStroke(singlePixelStroke);
            if (useXORMode) {
                g.setColor(Color.black);
                g.setXORMode(Color.white);
                g.drawLine((int)lineX,(int)(lineY - fontHeight),(int)lineX,(int)lineY);
                g.setPaintMode();
            }
            else {
                g.setColor(Color.white);
                Line2D line = new Line2D.Float(lineX,lineY - fontHeight,lineX,lineY);
                
                g.translate(-0.5,0);
                g.draw(line);
                g.translate(0.5,0);
                
                g.setColor(Color.black);
                g.draw(line);
            }
        }
        
        // The clip is restored to the value captured on entry.
        g.setClip(oldClip);
        
        return totalBounds;
    }
   

    /**
     * Returns the shape of the caret on the TextBox.  No drawing
     * is done in this method.
     */
    public static Shape getCaretShape(
        DetailedTextLayout[] layouts, 
        float x, float y, float width, float height, 
        float horizontalAlignment, float verticalJustification,
        float verticalAlignment,int caret,
        Object originalString,float fontHeight) {

        
        // For a zero-sized area the Line2D's end point is (0, fontHeight) in absolute terms.
        if (height == 0 || width == 0)
            return new Line2D.Double((int)(x+0.5),(int)(y+0.5),0,fontHeight);

		// A fontHeight below 1 falls back to 12 for the placed carets.
		if (fontHeight < 1)
			fontHeight = 12;

        theBounds.setFrame(x,y,width,height);
        positions = getLayoutPositions(layouts,theBounds,horizontalAlignment,verticalAlignment,verticalJustification,positions);
		
		// On Windows the bounds are expanded by one pixel to the left.
		if (WindowManager.usingWindows)
			theBounds.setFrame(x - 1,y,width + 1,height);

		
        String text = null;
        int textIndex = 0;
        if (caret != -1)
            text = MiscAWT.getString(originalString);
        
        float lineY = y;
        if (layouts.length != 0) {
            boolean drawnYet = false;
			for (int i=0;i<layouts.length;i++) {
				DetailedTextLayout currentLayout = layouts[i];
                float lineX = positions[i][0];

                float ascent = currentLayout.getAscent();
				float descent = currentLayout.getDescent();
                boolean drawCaret;
                lineY = positions[i][1] + ascent;
                if (drawnYet)
                    drawCaret = false;
                else {
                    // This mirrors the row search in draw, so the returned shape matches where the
                    // caret is painted.
                    drawCaret = text != null && caret >= 0 && caret <= currentLayout.getCharacterCount();
                    if (drawCaret) {
                        char c = text.charAt(textIndex);
                        boolean endsLine = c == '\r' || c == '\n' || c == '\r';
                        if (caret == currentLayout.getCharacterCount() && endsLine)
                            drawCaret = false;
                    }
                    if (drawCaret) 
                        drawnYet = true;
                }
                

                if (drawCaret)  {
                    AffineTransform shift = new AffineTransform();
                    shift.translate(lineX,lineY);

                    Shape shape = getCaretShape(currentLayout,caret);
                    // The shape is moved from layout space to the row origin at its baseline.
                    shape = shift.createTransformedShape(shape);
                    return shape;
                }
            
                if (text != null && caret >= 0) {
                    int count = currentLayout.getCharacterCount();
                    char c = text.charAt(textIndex);
                    if (count == 1 && (c == '\n' || c == '\r' || c == '\r')) {
                        textIndex++;
                        caret--;
                    } else {
                        textIndex += count;
                        caret -= count;
                        if (textIndex < text.length()) {
                            c = text.charAt(textIndex);
                            if (c == '\n' || c == '\r' || c == '\r') {
                                textIndex++;
                                caret--;
                            }
                        }
                    }
                }
                lineY = positions[i][1] + descent + ascent + currentLayout.getLeading();
			}
            if (caret == 0 && !drawnYet) {
                // This returns the caret when it was not placed inside any of the layouts
                float lineX = (float)((theBounds.getX() + 2.5) + (horizontalAlignment * (theBounds.getWidth() - 4)));
                lineY += fontHeight;
                if (useXORMode) {
                    Line2D line = new Line2D.Float(
                        (int)lineX,(int)(lineY - fontHeight),(int)lineX,(int)lineY);
                    return line;
                }
                else {
                    Line2D line = new Line2D.Float(lineX,lineY - fontHeight,lineX,lineY + 14);
                    return line;
                }
            }
            // A caret that fits no row and is not at a trailing newline returns null, and so does
            // a negative caret.
            return null;
        } else if (caret == 0) {
            // This returns the caret in an empty text box
            float lineX = (float)((theBounds.getX() + 2.5) + (horizontalAlignment * (theBounds.getWidth() - 4)));
            lineY = (float)(theBounds.getY() + fontHeight + ((theBounds.getHeight() - fontHeight) * verticalAlignment));
            if (useXORMode) 
                return new Line2D.Float(
                    (int)lineX,(int)(lineY - fontHeight),(int)lineX,(int)lineY);
            else {
                Line2D line = new Line2D.Float(lineX,lineY - fontHeight,lineX,lineY);
                return line;
            }
        }

        return null;
    }
	
	/**
	 * Translates the current TextBox location 
	 * by the specified delta offsets.
	 */
	abstract public void translate(double dx,double dy);
	
    /**
     * Draws a caret inside a <code>DetailedTextLayout</code> at a specified
     * caret offset.
     * 
     * @param g A <code>Graphics2D</code> object used for drawing the text.
     * @param xOffset the x offset of the <code>DetailedTextLayout</code>
     * @param yOffset the offset of the <code>DetailedTextLayout</code>
     * @param currentLayout the desired <code>DetailedTextLayout</code>
     * @param layoutOffset the specified offset from the beginning of the layout
     * @param useXOR whether or not to use XOR mode when drawing.
     */
    public static void drawCaret(Graphics2D g, float xOffset, float yOffset, DetailedTextLayout currentLayout, int layoutOffset,boolean useXOR) {
        AffineTransform shift = new AffineTransform();
        shift.translate(xOffset,yOffset);
        
        float pixelWidth = 1;
        float pixelHeight = 1;
        try {
            // The size of one device pixel in user space. If the transform cannot be inverted, 1
            // is used.
            AffineTransform gInverse = g.getTransform().createInverse();
            Point2D widthVector = gInverse.deltaTransform(new Point2D.Double(1,0),null);
            pixelWidth = (float)(1 / widthVector.distance(0,0));        
            Point2D heightVector = gInverse.deltaTransform(new Point2D.Double(0,1),null);
            pixelHeight = (float)(1 / heightVector.distance(0,0));        
        } catch (Exception e) {
            pixelWidth = 1;
            pixelHeight = 1;
        }

        Shape caret = getCaretShape(currentLayout,layoutOffset);
        
        if (useXOR) 
        {
            g.setColor(Color.black);
            g.setXORMode(Color.white);
        }
        else 
        {
            g.setColor(Color.white);
            // The white pass is offset one device pixel down and right, and the black pass is
            // drawn at the true position, giving the caret a light shadow.
            g.translate(pixelWidth,pixelHeight);
        }
        
        caret = shift.createTransformedShape(caret);
        
        Stroke oldStroke = g.getStroke();
        g.setStroke(new BasicStroke(pixelWidth));
        g.draw(caret);
        
        if (useXOR)
            g.setPaintMode();
        else
        {
            g.translate(-pixelWidth,-pixelHeight);
            g.setColor(Color.black);
            g.setStroke(new BasicStroke(pixelWidth));
            g.draw(caret);
        }
        
        // Colour and paint mode are left as set here. Only the stroke is restored.
        g.setStroke(oldStroke);
    }

    /**
     * Returns the largest visible advance of the given layouts.
     *
     * @param layouts the DetailedTextLayouts that are to be rendered.
     * @return the width of a box that encloses the layouts.
     */
    public float getWidth(DetailedTextLayout[] layouts) {
        float textWidth = 0;
        for (int i=0;i<layouts.length;i++) {
            textWidth = Math.max(textWidth, layouts[i].getVisibleAdvance());
        }
        return textWidth;
    }

    /**
     * Returns the sum of the ascent, descent and leading of the given
     * layouts, without the leading of the last layout.
     *
     * @param layouts the DetailedTextLayouts that are to be rendered.
     * @return the height of a box that encloses the layouts.
     */
    public float getHeight(DetailedTextLayout[] layouts) {
        float textHeight = 0;
        for (int i=0;i<layouts.length;i++) {
            textHeight += layouts[i].getAscent() + layouts[i].getDescent() + layouts[i].getLeading();
        }
		// The last row's leading is dropped, matching getLayoutPositions.
		if (layouts.length >= 1) 
			textHeight -= layouts[layouts.length - 1].getLeading();
        return textHeight;
    }


    /**
     *
     * @param   g the Graphics2D whose FontRenderContext is used
     * @param   attrString The <CODE>AttributedString<code> used to draw these <code>DetailedTextLayout</code>s.
     * @param   width the desired wrapping width of the paragraphs or segments of text 
     * represented by this <code>TextLayout</code> object
     * @param   includeSelection when this parameter is set to false, the selection
     * is not highlighted.
     */
    public DetailedTextLayout[] createLayouts(Graphics2D g,AttributedString attrString,float width,boolean includeSelection) {
        return createLayouts(g.getFontRenderContext(),attrString,width,includeSelection);
    }
    
    /**
     * The highlighting information contained in the <code>TextBox</code> 
     * is used to set the selection of each <code>TextLayout.</code>
     * 
     * @param   frc the FontRenderContext used to create the layouts.
     */
    public DetailedTextLayout[] createLayouts(FontRenderContext frc, AttributedString attrString,float width,boolean includeSelection) {
        int s1 = selection1;
        int s2 = selection2;

        frc = filterFRC(frc);
        
        // Selection highlighting is dropped unless the box is editing and includeSelection is
        // true.
        if (!editingMode || !includeSelection) {
            s1 = -1;
            s2 = -1;
        }
        DetailedTextLayout[] layouts = createLayouts(frc,attrString, width, Integer.MAX_VALUE, Float.MAX_VALUE, s1,s2);
        if (justification > .0001)
            layouts = justify(layouts,justification,width);
        return layouts;
    }

    /**
     * Splits the given string into DetailedTextLayouts at linebreaks
     * (\n or \r) and by word wrap, highlighting the selected range.
     * 
     * @param   frc the FontRenderContext used to create the layouts.
     * @param   attrString the underlying AttributedString
     * @param   width the wrapping width.  If it is not positive, no layouts are created.
     * @param   maxLineCount the maximum number of lines that we return
     * @param   maxHeight the maximum total height of the lines we return, measured in pixels
     * @param   selectionStart the beginning index of the selected range.  Use
     * -1 to suppress selection.
     * @param   selectionEnd the ending index of the selected range.  Use
     * -1 to suppress selection.
     */
    public static DetailedTextLayout[] createLayouts(FontRenderContext frc,
        AttributedString attrString,float width,int maxLineCount,float maxHeight,int selectionStart,int selectionEnd) {

        frc = filterFRC(frc);

        // Any negative index is treated as -1, which means no selection.
        selectionStart = Math.max(-1,selectionStart);
        selectionEnd = Math.max(-1,selectionEnd);
 
        // The whole build holds the shared lines list, so concurrent calls from different boxes
        // run one at a time.
        synchronized (lines) {
            if (selectionStart != -1 && selectionEnd != -1 && selectionStart != selectionEnd) {
                try {
                    // Highlighting works on a copy, so the caller's AttributedString never
                    // receives the selection colours.
                    attrString = new AttributedString(attrString.getIterator());
                    String at = MiscAWT.getString(attrString);
                    // Clamp the selection if it extends beyond the text.
                    if (Math.max(selectionStart,selectionEnd) > at.length()) {
                        System.err.println("Error setting the selection: "+selectionStart+", "+selectionEnd+", "+at.length());
                        if (selectionStart > selectionEnd)
                            selectionStart = at.length();
                        else
                            selectionEnd = at.length();
                        Thread.dumpStack();
                    }

                    // Colours are read from SystemColor on the first highlight. On the Mac the
                    // foreground stays null, so selected text keeps its own colour.
                    if (selectionBackground == null) {
                        selectionBackground = SystemColor.textHighlight;
                        if (!usingMac)
                            selectionForeground = SystemColor.textHighlightText;
                    }

                    if (selectionBackground != null)
                        attrString.addAttribute(TextAttribute.BACKGROUND,selectionBackground,Math.min(selectionStart,selectionEnd),Math.max(selectionStart,selectionEnd));
                    if (selectionForeground != null)
                        attrString.addAttribute(TextAttribute.FOREGROUND,selectionForeground,Math.min(selectionStart,selectionEnd),Math.max(selectionStart,selectionEnd));
                } catch (IllegalArgumentException e) {
                    System.err.println("IllegalArgumentException while trying to highlight ["+selectionStart+","+selectionEnd+"].");
                    throw e;
                }
            }

            ////////////////////////////////////////////////
            // subdivide the AttributedString into 
            // substrings if linebreaks are found
            ////////////////////////////////////////////////
            AttributedCharacterIterator aci = attrString.getIterator();
            // An empty string yields an empty array. The shared list is not touched.
            if (aci.getEndIndex() == 0) 
                return new DetailedTextLayout[0];

            lines.clear();
            int startIndex = 0;
            while (aci.getIndex() < aci.getEndIndex()) {
                char c = aci.current();
                if (c == '\n' || c == '\r') {
                    int i = aci.getIndex();
                    // A blank line, where one newline follows another or the text starts with one,
                    // becomes a single space with that position's attributes, so it still takes up
                    // a row.
                    if (i == startIndex)
                        lines.add(new AttributedString(" ",aci.getAttributes()));
                    else
                        lines.add(new AttributedString(aci,startIndex,aci.getIndex()));
                    aci.setIndex(i);
                    startIndex = aci.getIndex() + 1;
                } 
                aci.next(); 
            } 
            // Text after the last newline forms a final paragraph. A trailing newline adds no
            // empty paragraph.
            if (startIndex != aci.getIndex())
                lines.add(new AttributedString(aci,startIndex,aci.getIndex()));
        
            AttributedString paragraphs[] = (AttributedString[])lines.toArray(new AttributedString[lines.size()]);
            lines.clear();
            // With a width of zero or less, no layouts are produced at all.
            if (width > 0) {
                /////////////////////
                // We split the paragraphs by word wrap.
                // (If width is not positive, this step is skipped.)
                float height = 0;
                for (int p=0;p<paragraphs.length ;p++) {
                    AttributedString paragraph = paragraphs[p];
                    int endIndex = paragraph.getIterator().getEndIndex();
                    
                    try {
                        LineBreakMeasurer lbm = new LineBreakMeasurer(paragraph.getIterator(),frc);
                        int startingOffset = 0;
                        boolean done = false;
                        while (!done) {
                            // With requireNextWord false, a word wider than the width is broken
                            // mid-word, so every pass moves forward.
                            int i = lbm.nextOffset(width,Integer.MAX_VALUE,false);
                            AttributedString runline = new AttributedString(paragraph.getIterator(),startingOffset,i);
                            DetailedTextLayout layout = new DetailedTextLayout(runline.getIterator(),frc);
                            lines.add(layout);
                            height += layout.getAscent() + layout.getDescent() + layout.getLeading();
                            // The limits stop only the current paragraph. Later paragraphs still
                            // add at least one line each.
                            if (lines.size() == maxLineCount || height >= maxHeight)
                                done = true;
                            if (i >= endIndex)
                                done = true;
                            lbm.setPosition(i);
                            startingOffset = i;
                        } 
                    } catch (Exception e) {
                    }
                }
            }
            DetailedTextLayout[] array = (DetailedTextLayout[])lines.toArray(new DetailedTextLayout[lines.size()]);
            return array;
        }
    }
    
  	public static DetailedTextLayout[] justify(DetailedTextLayout[] layouts,float justification,float totalWidth) {
        if (justification < 0 || justification > 1)
            throw new IllegalArgumentException("The justification property must be between zero (no justification) "+
                "and one (full justification).  Illegal value: "+justification);
            
        // Below .0001, justification has no effect and the array is returned untouched.
        if (justification < .0001)
            return layouts;
            
		for (int i=0;i<layouts.length;i++) {
			float lineWidth = layouts[i].getVisibleAdvance();
			float extra = totalWidth - lineWidth;
			if (extra > 0) {
				// Each line shorter than the width is stretched toward it in proportion. For
				// example, total 200, line 150 and justification .5 give a 175-wide layout. The
				// array passed in is overwritten in place.
				extra = extra * justification;
				lineWidth = lineWidth + extra;
				layouts[i] = layouts[i].getJustifiedLayout(lineWidth);
			}
		}
        return layouts;	
    }
    
    
    public DetailedTextLayout[] getLayouts(Graphics2D g,AttributedString attrString,float width,int includeSelection) {
        return getLayouts(g.getFontRenderContext(), attrString, width,includeSelection);
    }
    
    public DetailedTextLayout[] getLayouts(FontRenderContext frc,AttributedString attrString,float width,int includeSelection) {
        return getLayouts(frc,attrString,width,Integer.MAX_VALUE,Float.MAX_VALUE,includeSelection);
    }

    /**
     * Unlike the other overloads, this one uses the box height as the cap on total line height.
     */
    public DetailedTextLayout[] getLayouts(int includeSelection) {
        return getLayouts(getFontRenderContext(),getAttributedString(),(float)bounds.getWidth(),
            Integer.MAX_VALUE,(float)bounds.getHeight(),includeSelection);
    }
    
    public abstract Shape getCaretShape(int caret);
    
	public abstract Shape getCaretShape();
	
	public Point2D getCaretLocation(int caretPosition) {
		Rectangle2D r = getCaretShape(caretPosition).getBounds();
		return new Point2D.Float((float)r.getX(),(float)(r.getY()+ r.getHeight()/2));
	}
    

    /**
     * Creates the layouts for the given string, highlighting the current
     * selection unless this box is not editing or includeSelection is
     * HIDE_SELECTION, and justifies them if a justification is set.
     */
    public DetailedTextLayout[] getLayouts(FontRenderContext frc,
        AttributedString attrString,float width,int maxLineCount,float maxHeight,int includeSelection) {

        int s1 = selection1;
        int s2 = selection2;

        frc = filterFRC(frc);
        
        // INCLUDE_SELECTION and IGNORE_SELECTION both highlight. Only HIDE_SELECTION, or not
        // editing, removes the highlight.
        if (!editingMode || includeSelection == HIDE_SELECTION) {
            s1 = -1;
            s2 = -1;
        }
        
        DetailedTextLayout[] layouts = createLayouts(frc,attrString, width, maxLineCount, maxHeight, s1,s2);
        
        if (justification > .0001)
            layouts = justify(layouts,justification,width);
        
        return layouts;
    }   
}
