/*
 * Wraps a styled text box as a drawable, transformable member. The inner StyledTextBox holds the
 * document, the selection and the untransformed bounds, while the member adds a transform,
 * key/value properties, locking and dirty tracking, and forwards nearly every text operation to
 * the box. The styling setters share one selection rule: when start and end are both -1 they act
 * on the whole text, and when only one of them is -1 they do nothing. Bounds are kept both in the
 * RECTANGLE_KEY value and in the box, and setValue keeps the two in step. For Java serialization
 * and XML output, non-Color paints and hyperlinks are stripped out into TextRun records, written
 * after the document and reapplied on load; translucent Colors are recorded as runs but stay in
 * the document. Geometry changes fold any size change into new bounds and re-solve the transform
 * so that the resized rectangle lands on the same corners.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasFont;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Links;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.io.TempFileResourceManager;
import com.t4l.job.JobManager;
import com.t4l.math.Equations;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.BasicElement;
import com.t4l.text.HasAttributedString;
import com.t4l.text.Paragraph;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.TreeNode;

public class VisualTextBox 
    extends VisualMember 
    implements Fillable, BackgroundFillable, HasAttributedString, HasFont, HasMultipleFills, 
               java.io.Serializable, Flippable, HasSelectionState {

	/** Preference key that defines whether inline spellchecking is active. */
	public static final String INLINE_SPELLHECK_PREF_KEY = "com.t4l.visual.spell.inline.active";

	/**
	 * Counts up from 0, skipping any value equal to SwingConstants.CENTER, TOP or BOTTOM, and
	 * returns the first value that matches none of them. With the Swing values CENTER 0, TOP 1 and
	 * BOTTOM 3, the loop passes 0 and 1 and stops at 2, so the result cannot collide with the
	 * three alignments that getVerticalAlignment and setVerticalAlignment compare against.
	 */
	private static final int getVerticalAlignmentValue() {
		int i = 0;
		while (i == SwingConstants.CENTER || i == SwingConstants.TOP || i==SwingConstants.BOTTOM) {
			i++;
		}
		return i;
	}

	/** Vertical alignment value for justified text; chosen to differ from SwingConstants.TOP, CENTER and BOTTOM.
	 * When set, the textbox's VERTICAL_ALIGNMENT_KEY value is "justified".
	 */
	public static final int ALIGN_VERTICAL_JUSTIFIED = getVerticalAlignmentValue();

	/** Run-time key for the VERTICAL_ALIGNMENT parameter.  Acceptable values are "center", "bottom", "top", or "justified".
	 * The default is "top".
	 */
	public static String VERTICAL_ALIGNMENT_KEY      = "vertical alignment";

	/** Run time key for the shape that is the bounding rectangle for this textbox. */
	public static final String RECTANGLE_KEY         = "rectangle";

	/** Runtime key for the optional background fill. */
	public static final String BACKGROUND_KEY        = "background";

	/** Runtime key for defining whether the background is active or not. Values should be Boolean.TRUE, Boolean.FALSE, or null (which is the same as Boolean.FALSE). */	
	public static final String BACKGROUND_ACTIVE_KEY = "background_active";	

	/**
	 * Delegates to the inner box with true, the same argument the editing methods pass after each
	 * change.
	 */
	public void checkSpelling() {
		textBox.checkSpelling(true);
	}
    
    /** 
     * Look at this member and look up all the objects its links point to,
     * resolving object ids and navigation links to canvases where possible.
     * 
     * @param cls If this value is non-null, restrict returned objects to being 
     * of the desired class.  If null, don't check.
     * @return all linked-to objects (of the specified class, if one is given).
     */
    public Object[] getLinks(Class cls) {
        // Raw links come from the inner box. Long values are object ids and Strings may be
        // relative navigation names; when this member sits on a canvas inside a group, both kinds
        // are replaced in the array by the canvases they reach. Without a canvas or group, the raw
        // values are returned or filtered as they are.
        VisualCanvas myCanvas = getCanvas();
        Object[] obj = textBox.getLinks(null);

        if (myCanvas != null) {
            // The canvas's parent is cast to VisualCanvasGroup, so this code expects the canvas to
            // be parented by a group or by nothing.
            VisualCanvasGroup myGroup = (VisualCanvasGroup) getCanvas().getParent();
            if (myGroup != null) {
                for (int i=0; i<obj.length; i++) {
                    if (obj[i] instanceof Long) {
                        long val = ((Long) obj[i]).longValue();
                        // Only a VisualCanvas target replaces the id. A missing id or a target of
                        // another type is reported on standard error, and the Long stays in the
                        // array.
                        Object target = myGroup.getObjectID(val);
                        if (target instanceof VisualCanvas) {
                            obj[i] = target;
                        } else {
                            if (target == null) {
                                System.err.println("Missing object id: " + val);
                            } else {
                                System.err.println("Unrecognized link type " + target.getClass().getName());
                            }
                        }
                    } else if (obj[i] instanceof String) {
                        // Strings other than the four navigation constants stay as the original
                        // String. So does a navigation link with no matching canvas, such as
                        // LINK_NEXT on the last canvas, because canvas is still null.
                        Object canvas = null;
                        if (obj[i].equals(Links.LINK_NEXT)) {
                            canvas = myGroup.getNextCanvas(myCanvas);
                        } else if (obj[i].equals(Links.LINK_PREVIOUS)) {
                            canvas = myGroup.getPreviousCanvas(myCanvas);
                        } else if (obj[i].equals(Links.LINK_FIRST)) {
                            canvas = myGroup.getFirstCanvas();
                        } else if (obj[i].equals(Links.LINK_LAST)) {
                            canvas = myGroup.getLastCanvas();
                        }
                        if (canvas != null) obj[i] = canvas;
                    }
                }
            }
        }
        // With a class filter, the result is a new array holding only the matching entries in
        // their original order; unresolved Longs and other types are dropped. Example: entries
        // {canvas A, Long 7, "x"} filtered by VisualCanvas.class give {A}.
        if (cls != null) {
            Vector result = new Vector();
            for (int i=0; i<obj.length; i++) {
                if (cls.isInstance(obj[i])) result.add(obj[i]);
            }
            obj = result.toArray();
            return obj;
        } else {
            return obj;
        }
    }

    public boolean isDeleteTextWhenEditingBegins() {
        return textBox.isDeleteTextWhenEditingBegins();
    }

    /**
     * Text boxes are leaf nodes in the member tree, so no child is ever accepted.
     */
    public boolean canAcceptChild(TreeNode n) {
        return false;
    }

    public boolean getAllowsChildren() {
        return false;
    }
    
    public boolean scalesProportionally() {
        return false;
    }

    /** Returns the current text selection span. */
    public Object getSelectionState() {
        // The state is the int[] span from getSelection, which setSelectionState expects to get
        // back.
        return getSelection();
    }

    public void setSelectionState(Object obj) {
        // Expects the two-element int[] produced by getSelectionState. Any other object fails the
        // cast, and a shorter array fails on indexing.
        int[] selectionSpan = (int[]) obj;
        setSelection(selectionSpan[0], selectionSpan[1]);
    }

    public Shape getCaretShape() {
        // The box normally keeps untransformed bounds. They are swapped for the transformed bounds
        // only while the caret shape is computed, then put back so that painting, hit testing and
        // transform, which all read textBox.bounds, see the usual value.
        Rectangle2D oldBounds = (Rectangle2D) textBox.bounds.clone();
        textBox.bounds = this.getBounds(); // get bounds with transform applied
        Shape caretShape = textBox.getCaretShape();
        textBox.bounds = oldBounds;
        return caretShape;
    }

    /**
     * Expresses flipping as an affine transform. The top-left, top-right and bottom-left corners
     * of the member bounds are mirrored within the given rectangle, and AffineTransformUtils
     * builds the transform that maps the three old corners onto the three new ones. Three
     * non-collinear points fix an affine transform exactly, so the mirror then goes through
     * transform like any other geometry change. A locked member is left unchanged.
     */
    public void flipHorizontal(Rectangle2D bounds) {
        if (isLocked()) return;
        Rectangle2D myBounds = getBounds();
        Point2D oldP1 = new Point2D.Double(myBounds.getX(), myBounds.getY());
        Point2D oldP2 = new Point2D.Double(myBounds.getX() + myBounds.getWidth(), myBounds.getY());
        Point2D oldP3 = new Point2D.Double(myBounds.getX(), myBounds.getY() + 
                               myBounds.getHeight());
        Point2D newP1 = MiscAWT.flipHorizontal(oldP1, bounds);
        Point2D newP2 = MiscAWT.flipHorizontal(oldP2, bounds);
        Point2D newP3 = MiscAWT.flipHorizontal(oldP3, bounds);
        transform(AffineTransformUtils.createTransform(oldP1, oldP2, oldP3,
                                          newP1, newP2, newP3));
    }


    /**
     * A non-empty link under the point shows the links cursor; null lets the caller keep its
     * default cursor.
     */
    public Cursor getCursor(Point2D p) {
    		Object link = getLink(p);
        if ((link != null) && !link.equals("")) return Links.getLinksCursor();
        else return null;
    }   

    /** Look up the link at the given point and return it, or null if none exists. */
    public Object getLink(Point2D p) {
    	// The point is mapped into member coordinates with the inverse of the member transform
    	// before the bounds test and the hyperlink lookup. A Number link is an object id and is
    	// resolved through the root node, so the caller gets the linked member rather than the id;
    	// other link values are returned unchanged. A transform that cannot be inverted, such as a
    	// zero scale, is rethrown as a RuntimeException.
    	try {
    		p = getTransform().createInverse().transform(p, null);
    		if (!getBounds().contains(p)) return null;
    		Object obj = textBox.getHyperlink(p);
    		if (obj instanceof Number) {
    			return ((VectorSelectableNode) getRoot()).getObjectID(((Number) obj).longValue());
    		} else {
    			return obj;
    		}
    	} catch (java.awt.geom.NoninvertibleTransformException e) {
    		throw new RuntimeException(e.getMessage());
    	}
    }

    /** See Java documentation for MouseEvent to understand the eventID parameter.  In summary, 
     * values should be MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_ENTERED, 
     * MouseEvent.MOUSE_EXITED, and MouseEvent.MOUSE_MOVED.
     */
    public boolean setMouse(Point2D p, int eventID, boolean useRectangularBounds) {
    	try {
    		// Hyperlink colour states default to on. The canvas group's HYPERLINK_COLOR_STATES
    		// value is used only when the group exists and the value is set, and it must then be a
    		// Boolean or the cast below fails.
    		VisualCanvasGroup vcg = getCanvas().getCanvasGroup();
    		Object colorStates = Boolean.TRUE;
    		if (vcg != null) {
    			if (vcg.getValue(Links.HYPERLINK_COLOR_STATES) != null) colorStates = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
    		}
    		boolean colorenabled = ((Boolean) colorStates).booleanValue();

    		/* p is converted to coordinates relative to the textbox */
    		if (p != null) {
    			// A null point is passed to the box as null, without conversion.
    			p = getTransform().createInverse().transform(p, null);
    		}
    		return textBox.setMouse(p, eventID, colorenabled);
    	} catch (java.awt.geom.NoninvertibleTransformException e) {
    		throw new RuntimeException(e.getMessage());
    	}
    }
    
    public String getLinkType(Point2D p) {
        return Links.getLinkType(getLink(p));
    }

    /**
     * Uses the same corner-mapping approach as flipHorizontal, applying MiscAWT.flipVertical to
     * each of the three corners.
     */
    public void flipVertical(Rectangle2D bounds) {
        if (isLocked()) return;
        Rectangle2D myBounds = getBounds();
        Point2D oldP1 = new Point2D.Double(myBounds.getX(), myBounds.getY());
        Point2D oldP2 = new Point2D.Double(myBounds.getX() + myBounds.getWidth(), myBounds.getY());
        Point2D oldP3 = new Point2D.Double(myBounds.getX(), myBounds.getY() + 
                               myBounds.getHeight());
        Point2D newP1 = MiscAWT.flipVertical(oldP1, bounds);
        Point2D newP2 = MiscAWT.flipVertical(oldP2, bounds);
        Point2D newP3 = MiscAWT.flipVertical(oldP3, bounds);
        transform(AffineTransformUtils.createTransform(oldP1, oldP2, oldP3,
                                   newP1, newP2, newP3));
    }


    /**
     * Java serialization writes three things in a fixed order that readObject reads back. First
     * comes a StyledTextBox built from this one but holding a stripped document. Next comes the
     * Vector of TextRun records that stripPaintRuns removed from that document. Last comes the
     * member data. The stripped document is the one returned by createDocument(false), and it is
     * installed on the second box.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        DefaultStyledDocument document = textBox.createDocument(false);
        Vector runs = stripPaintRuns(document);

        StyledTextBox box2 = new StyledTextBox(textBox);
        try {
            // Run collapsing and spellchecking are switched off only while the stripped document
            // is installed. The finally block turns both back on even if setDocument throws.
            box2.shouldCollapseRuns(false);
            box2.shouldRunSpellcheck(false);
            box2.setDocument(document);
        } finally {
            box2.shouldCollapseRuns(true);
            box2.shouldRunSpellcheck(true);
        }
        out.writeObject(box2);
        out.writeObject(runs);
        super.writeObjectData(out);
    }


    /**
     * Neither field initializers nor default field reading run for this class during
     * deserialization, so drawCursor and fill are set explicitly. The box, the runs and the member
     * data are then read in the order writeObject wrote them.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        drawCursor = true;
        fill = Color.black;
        textBox = (StyledTextBox) in.readObject();
        Vector runs = (Vector) in.readObject();
        // Each run puts its paint, link and link colour back onto the deserialized box over its
        // own offsets.
        for (int i=0; i<runs.size(); i++) {
            ((TextRun) runs.get(i)).restore(textBox);
        }
        super.readObjectData(in);
    }
    
    /**
     * A missing value counts as inactive, as does Boolean.FALSE.
     */
    public boolean isBackgroundFillActive() {
        Boolean active = (Boolean) this.getValue(BACKGROUND_ACTIVE_KEY);
        if (active == null) {
            return false;
        } else {
            return active.booleanValue();
        }
    }
    
    public void setBackgroundFillActive(boolean active) {
        // Locked members ignore the change.
        if (this.isLocked()) return;
        this.setValue(BACKGROUND_ACTIVE_KEY, new Boolean(active));
    }

    
    /**
     * Passed to the box's draw call as its cursor flag when the graphics hints ask for controls;
     * otherwise painting draws no cursor.
     */
    public boolean drawCursor = true;
    /**
     * The last known text fill. getFill returns it for empty text and refreshes it from the
     * Foreground attribute otherwise, setFill overwrites it, and assign copies it.
     */
    Paint fill = Color.black;
    /**
     * The inner text engine that owns the document, selection, bounds and locked flag. Nearly
     * every public method here forwards to it, and assign and the StyledTextBox constructor
     * replace it outright.
     */
    protected StyledTextBox textBox = new StyledTextBox();
	
    /** Used to determine if we've explained text runs yet when writing textboxes as XML. */
    private static Vector explainedRunsYetList = new Vector(); 

    /**
     * Written by outputXML as the text length at save time. The XML constructor compares it with
     * the loaded length to trim one surplus trailing character.
     */
    public static final String SAVED_TEXT_LENGTH_KEY = "saved_text_length_key";

    public DefaultStyledDocument createDocument(boolean fullyFunctional) {
        return textBox.createDocument(fullyFunctional);
    }
    
    /** 
     * Set the attributed text for this textbox.
     *
     * @param attributedString The text for this textbox.
     */
    public void setAttributedString(AttributedString attributedString) {
        textBox.setAttributedString(attributedString);
    }
    
    /** A convenience, return the text as a string. */
    public String getText() {
        return textBox.getText();
    }

    /** A convenience, set the text as a String. */
    public void setText(String text) {
        textBox.setText(text);
    }

    /**
     * Given a point2D return a textSelection of the word at that point. As a side effect,
     * the as parameter, if non-null, will be set to the starting and
     * ending characters of the selection.
     */
    public AttributedString getTextAtPoint(Point2D point2D , int[] as){
    	// Resolves the point to a character index, widens it to the surrounding run of letters
    	// with getStartingIndex and getEndingIndex, and copies that span along with its
    	// attributes. Example with text "hi there": a hit on index 4 gives start 3 and end 7, so
    	// the result is "there" and as becomes {3, 7}. A hit on the space at index 2 gives start 3
    	// and end 1, so null is returned. A null point or a missed hit also returns null.
    	AttributedString attributedString = getAttributedString();  
    	TextHitInfo textHitInfo = null;
    	if(point2D != null){
    		textHitInfo = getTextHitInfo(point2D);
    	}
    	if(textHitInfo == null){
    		return null;
    	}
    	int selectionPosition = textHitInfo.getCharIndex();
    	getText();
    	
    	int startingIndex = getStartingIndex(selectionPosition);
    	
    	/**
    	 * Find the ending index for the word.
    	 */
    	int endingIndex = getEndingIndex(selectionPosition);
    	
    	// A start beyond the end means the hit landed on a non-letter, so there is no word to
    	// return.
    	if (startingIndex > endingIndex) {
    		return null;
    	}
    	
    	// AttributedString takes an exclusive end index while endingIndex is inclusive, hence the
    	// +1.
    	AttributedString newAttributedString = new AttributedString(
    			attributedString.getIterator(),
    			startingIndex,endingIndex + 1);
    	
    	// as receives the inclusive end, not the exclusive one used to build the substring.
    	if (as != null) {
    		as[0] = startingIndex;
    		as[1] = endingIndex;
    	}
    	return newAttributedString;
    }

	/**
	 * The starting index for this word.
	 */
	public int getStartingIndex(int orginalSelectionPosition){
		// Walks left from the position while the characters are letters and returns the index just
		// after the first non-letter, or 0 when letters reach the start. Example with "ab cd":
		// position 4 checks 'd', then 'c', then stops at the space at 2, giving 3. If the position
		// itself is not a letter, the result is position + 1. The position must be a valid index
		// into getText(), or charAt throws.
		int selectionPosition = orginalSelectionPosition;
		String testString = getText();
		char letterAtIndex;
		int i;
		for(i=selectionPosition; i>=0; i--){
			letterAtIndex = testString.charAt(i);
			if(!Character.isLetter(letterAtIndex)){
	        	break;
	        }
		}
		int startingIndex = i+1;
		return startingIndex;
	}
	
	/**
	 * The end index for this word.
	 */
	public int getEndingIndex(int postition){
		// Walks right from the position while the characters are letters and returns the inclusive
		// index of the last letter, or length - 1 when letters reach the end. Example with "ab
		// cd": position 0 checks 'a', then 'b', then stops at the space at 2, giving 1. A
		// non-letter position yields position - 1, which getTextAtPoint treats as no word.
		String testString = getText();
		char letterAtIndex;
		int i;
		for(i=postition; i< testString.length(); i++){
	        letterAtIndex = testString.charAt(i);
	        if(!Character.isLetter(letterAtIndex)){
	        	break;
	        }
	    }
		int endingIndex = i-1;
		return endingIndex;
	}

	
    /**
     * Keeps the rectangle's origin and width, and sets the height to the laid-out text height at
     * that width. One font size is added when the text ends in a line break, and the result is
     * never less than the rectangle's own height. Example: width 100, height 50, a laid-out height
     * of 80 and a trailing '\n' in a 24-point font give bounds (x, y, 100, 104). A laid-out height
     * of 30 with no trailing break keeps the height at 50.
     */
    public void resizeToScrollingPane(Rectangle2D comparisonRect) {
        double x = comparisonRect.getX();
        double y = comparisonRect.getY();
        double width = comparisonRect.getWidth();
        double height = comparisonRect.getHeight();

        // Extra height for a trailing line break, so the last line is not cut off.
        float slopFactor = 0.0f;

        try {
            FontRenderContext frc = textBox.getFontRenderContext();
            float wrapWidth = (float) width;
            // Wrap widths below 2 are raised to 2 before measuring, so even a collapsed rectangle
            // produces a layout.
            if (wrapWidth < 2) {
                wrapWidth = (float) 2;
            }
            double heightPlus = textBox.getHeight(frc, wrapWidth);
            String text = getText();
            if (text.length() > 0) {
                char lastChar = text.charAt(text.length()-1);
                if (lastChar == '\n' || lastChar == '\r') {
                    // getFont reads the attributes the box currently reports, so the extra height
                    // follows that font's size.
                    slopFactor += getFont().getSize2D();
                }
            }
            heightPlus += slopFactor;
            if (heightPlus < height) {
                heightPlus = height;
            }
            setBounds(new Rectangle2D.Double(x, y, width, heightPlus));
        }
        catch (RuntimeException e) {
            // The sizes are logged for diagnosis and the same exception is rethrown.
            System.err.println("width = " + width +
                               " height = " + height +
                               " extra = " + slopFactor );
            throw e;
        }
    }
    
    public VisualTextBox(XMLTag tag, Hashtable resources, Cancellable cancel) {
        // The default constructor runs first, so preference fonts, alignment and a 200 by 200
        // rectangle exist before the tag's values replace them.
        this();
        // Cancellation is checked before any loading and again after the text is set up; either
        // check throws UserCancelledException.
        if (cancel != null && cancel.isCancelled()) throw new UserCancelledException();
        loadKeys(tag, resources);
        // The member stays unlocked for the rest of loading because setBounds, setAlignment,
        // delete and the font setters all return early when locked. The original lock state is
        // restored near the end.
        boolean wasLocked = isLocked();
        setLocked(false);
		// Inline spellchecking is turned off while the document and runs are applied, and the
		// saved setting is restored just before returning.
		boolean wasSpellCheckEnabled = textBox.isSpellCheckEnabled(); // should inline spelling be on or off?
		textBox.setSpellCheckEnabled(false); // no inline-spellchecking for now
        // The "text" value holds the loaded Document. It is moved into the box and then cleared,
        // so the member does not keep it as a property.
        textBox.setDocument((Document) getValue("text"));
        setValue("text", null);
        // Bounds are assigned to the box straight from RECTANGLE_KEY rather than through
        // setBounds. setBounds would return early here because the stored value already equals the
        // rectangle.
        textBox.bounds = (Rectangle2D) getValue(RECTANGLE_KEY);
        
        // Each "run" child is parsed into a TextRun and applied by type. Foreground runs set the
        // paint in the foreground slot, Background runs set it in the background slot, and
        // Hyperlink runs set the link and link colour; any other type is reported and skipped.
        // Argument position decides which attribute each value sets, so these calls must keep the
        // slot order that setAttributes expects.
        for (int i = 0; i < tag.getTagCount(); i++) {
            XMLTag c = tag.getTag(i);
            if (c.getName().equalsIgnoreCase("run")) {
                TextRun run = new TextRun(c, resources);
                if (run.type.equalsIgnoreCase(StyleConstants.Foreground.toString())) {
                    textBox.setAttributes(run.startOffset, run.endOffset, null, run.paint, null, -1, null, null, null, null, null, null, null, null, null, null, null);
                } else if (run.type.equalsIgnoreCase(StyleConstants.Background.toString())) {
                    textBox.setAttributes(run.startOffset, run.endOffset, run.paint, null, null, -1, null, null, null, null, null, null, null, null, null, null, null);
                } else if (run.type.equalsIgnoreCase(BasicElement.Hyperlink.toString())) {
                    textBox.setAttributes(run.startOffset, run.endOffset, null, null, null, -1, null, null, null, null, null, null, null, run.link, run.linkColor, null, null);
                } else {
                    System.err.println("Illegal attempt to set an unknown attribute \"" + run.type + "\" in a run of text.  Run types should be \"" + StyleConstants.Foreground + "\" or \"" + StyleConstants.Background + "\".");
                }
            }
        }
        
        //for setting the alignment with a lowercase character
        String alignment = (String) getValue("alignment");
        // Only the first letter of the lower-cased value matters: "l" and "j" both select left, so
        // justified text loads left-aligned, "c" selects center and "r" selects right. Example:
        // "Center" becomes "center" and selects ALIGN_CENTER. Any other value keeps the alignment
        // set by the default constructor.
        if(alignment != null){
        	alignment = alignment.toLowerCase();
        	if(alignment.startsWith("l") || alignment.startsWith("j")) 
        		textBox.setAlignment(StyleConstants.ALIGN_LEFT);
        	else if(alignment.startsWith("c"))
        		textBox.setAlignment(StyleConstants.ALIGN_CENTER);
        	else if(alignment.startsWith("r"))
        		textBox.setAlignment(StyleConstants.ALIGN_RIGHT);
        }

        /* If the text is exactly one character longer than the saved text length,
         * delete characters from the end until the lengths match, keeping the shadow image path.
         */
        int savedTextLength = getSavedTextLength(); // returns the text length from saved resource
        int textLength = getTextLength(); // gets the actual text length
        // Example: a saved length of 10 and a loaded length of 11 cause one deletion. With no
        // saved length, getSavedTextLength returns the current length, so the condition is false.
        // The transient shadow value is set again afterwards to the value it had before the
        // deletions.
        if (textLength == savedTextLength + 1) {
            String savedShadow = (String) this.getTransientValue("shadow image path");

            while (getSavedTextLength() != getTextLength()) {
                // Each pass places the selection at the current end of the text before calling
                // delete(); the saved length is re-read on every pass.
                setSelection(getTextLength(), -1);
                delete();
            }
            if(savedShadow != null) this.setTransientValue("shadow image path", savedShadow);
        }
        // Loading leaves no selection, so later whole-text operations see start and end of -1.
        setSelection(-1, -1);

        // The automatic_text_deletion value, written by outputXML, is applied only when present.
        // Editing is stopped and the delete-on-edit flag is set from it; when the flag is true,
        // the text is replaced by the localized "newTextBoxText" placeholder.
        Boolean automaticDeletion = (Boolean) this.getValue("automatic_text_deletion");
        if (automaticDeletion != null) {
            textBox.setEditing(false);
            textBox.setDeleteTextWhenEditingBegins(automaticDeletion.booleanValue());
            if (automaticDeletion.booleanValue()) {
                // The alignment variable is reused here to hold the placeholder string.
                alignment = strings.get("newTextBoxText");
                // The attributes are read before the text is deleted and are then reapplied over
                // the whole placeholder, so the placeholder keeps the loaded text's style.
                AttributeSet attr = textBox.getAttributes();
                textBox.delete(0, textBox.getTextLength());
                textBox.insert(alignment);
                textBox.setAttributes(0, textBox.getTextLength(), attr);
            }
        }

        setSelection(-1, -1);

        /* Apply the vertical alignment to the text box while keeping the
         * stored VERTICAL_ALIGNMENT_KEY value unchanged.
         */
        Object oldAlignment = this.getValue(VERTICAL_ALIGNMENT_KEY);
        // Example: with no stored value, getVerticalAlignment yields TOP, the setter configures
        // the box and writes "top", and the next statement puts back null.
        this.setVerticalAlignment(this.getVerticalAlignment());
        this.setValue(VERTICAL_ALIGNMENT_KEY, oldAlignment);
		
        // Locking is restored only after all edits; setLocked(true) also ends editing.
        setLocked(wasLocked);

        if (cancel != null && cancel.isCancelled()) throw new UserCancelledException();
        textBox.setSpellCheckEnabled(wasSpellCheckEnabled);
        textBox.shouldRunSpellcheck(false); // don't spellcheck again when we first open the document.
        // Reading the fill refreshes the cached fill from the loaded text's Foreground attribute.
        this.getFill();
    }

    /** Returns the saved text length, or the current text length if none is stored. */
    protected int getSavedTextLength() {
        // Falls back to the live length when no value is stored, which makes the constructor's
        // one-extra-character check false.
        Number number = (Number) this.getValue(SAVED_TEXT_LENGTH_KEY);
        if (number == null) {
            return getTextLength();
        } else {
            return number.intValue();
        }
    }

    /** Stores the saved text length for this instance. */
    protected void setSavedTextLength(int length) {
        this.setValue(SAVED_TEXT_LENGTH_KEY, new Integer(length));
    }

    /**
     * The type name "text" identifies this member in XML output.
     */
    public synchronized String getXMLObjectType() {
        return "text";
    }

    /**
     * A span of text whose foreground paint, background paint or hyperlink is kept outside the
     * document during saving; type holds the attribute's name. The offsets come from document
     * element start and end offsets and are passed straight back to setAttributes.
     */
    class TextRun
        implements XMLSerializable, Serializable {

        int startOffset;
        int endOffset;
        Paint paint;
        String type;
        Object link;
        Paint linkColor;

        /**
         * Fields are written in the order readObject reads them: offsets, type, the resource
         * manager, the paint as XML, the link with node references turned into ids, and the link
         * colour as XML. Paints are stored as XML text produced by XMLUtils, together with the
         * resource manager passed to the encoder.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeInt(startOffset);
            out.writeInt(endOffset);
            out.writeObject(type);
            TempFileResourceManager resourceManager = new TempFileResourceManager();
            String xml = XMLUtils.encode(paint, resourceManager);
            out.writeObject(resourceManager);
            out.writeObject(xml);
            out.writeObject(encode(link));
            xml = XMLUtils.encode(linkColor, resourceManager);
            out.writeObject(xml);
        }
        
        /** If object is a VectorSelectableNode, return its id as a Long.  Otherwise, return the object unchanged. */
        private Object encode(Object obj) {
            // A node link becomes its numeric id, which getLink and getLinks later resolve back to
            // a member.
            if (obj instanceof VectorSelectableNode) {
                return new Long(((VectorSelectableNode) obj).getID());
            } else {
                return obj;
            }
        }
        
        /**
         * Each stored XML string is unwrapped by hand. The text between the first "<" and the
         * first ">" is the type, and the body is everything after that ">" up to the last "<".
         * Example: "<tag>body</tag>" gives type "tag" and body "body". Both paints are decoded
         * against the same resource table, which is read before either of them.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            startOffset = in.readInt();
            endOffset = in.readInt();
            type = (String) in.readObject();
            TempFileResourceManager resourceManager = (TempFileResourceManager) in.readObject();
            String xml = (String) in.readObject();
            xml = xml.trim();
            String xmlType = xml.substring(1, xml.indexOf(">"));
            xml = xml.substring(xml.indexOf(">") + 1);
            xml = xml.substring(0, xml.lastIndexOf("<"));
            paint = (Paint) XMLUtils.decode(xmlType, xml, resourceManager.getTable());
            link = in.readObject();
            xml = (String) in.readObject();
            xml = xml.trim();
            xmlType = xml.substring(1, xml.indexOf(">"));
            xml = xml.substring(xml.indexOf(">") + 1);
            xml = xml.substring(0, xml.lastIndexOf("<"));
            linkColor = (Paint) XMLUtils.decode(xmlType, xml, resourceManager.getTable());
        }
        
        /**
         * Reapplies paint, link and link colour from startOffset to endOffset on the given box in
         * a single setAttributes call. It uses the same slots as the XML constructor's foreground
         * and hyperlink runs.
         */
        public void restore(StyledTextBox sdox) {
            sdox.setAttributes(startOffset, endOffset, null, paint, null, -1, null, null, null, null, null, null, null, link, linkColor, null, null);
        }

        public TextRun(XMLTag tag, Hashtable resources) {
            // Reads the run's keys into a private map. "start" and "end" must be numbers, while
            // type, paint, link and linkColor may be absent and then stay null.
            Hashtable map = new Hashtable();
            VisualTextBox.loadKeys(tag, resources, map);
            startOffset = ((Number) map.get("start")).intValue();
            endOffset = ((Number) map.get("end")).intValue();
            type = (String) map.get("type");
            paint = (Paint) map.get("paint");
            link = map.get("link");
            linkColor = (Paint) map.get("linkColor");
        }

        public TextRun(int startOffset, int endOffset, Paint paint, String type, Object link, Paint linkColor) {
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.type = type;
            this.paint = paint;
            this.link = link;
            this.linkColor = linkColor;
        }
        
        public String toString() {
            return "TextRun[startOffset=" + startOffset + " endOffset=" + endOffset + " type=" + type + " paint=" + paint + " link=" + link + " linkColor=" + linkColor + "]";
        }

        public void outputXML(PrintStream out, String offset, ResourceManager resourceManager) {
        	// Runs with an empty link and no paint are not written. The explanatory XML comment is
        	// printed once per resource manager, keyed by class name and id in the static
        	// explainedRunsYetList shared by all text boxes. A link is written only when it is
        	// non-empty, encoded as an id if it is a node, and its colour only together with it;
        	// these keys match what TextRun(XMLTag, Hashtable) reads.
        	if(link != null && link.equals("") && paint == null) return; // empty link and no paint, do not write this run
            String key = resourceManager.getClass().getName() + " " + resourceManager.getID();
            if (explainedRunsYetList.contains(key) == false) {
                out.println(offset + "<!-- Runs are used to support gradients, complicated fills, and hyperlinks in text objects, because the RTF encoder used doesn't support them. -->");
                explainedRunsYetList.add(key);
            }
            out.println(offset + "<run>");
            out.println(offset + "\t<key>start</key>");
            out.println(offset + "\t<number>" + startOffset + "</number>");
            out.println(offset + "\t<key>end</key>");
            out.println(offset + "\t<number>" + endOffset + "</number>");
            out.println(offset + "\t<key>type</key>");
            out.println(offset + "\t<string>" + type + "</string>");
        	if(paint != null){
        		out.println(offset + "\t<key>paint</key>");
        		out.println(offset + "\t" + XMLUtils.encode(paint, resourceManager)); 
        	}
        	if((link != null) && !link.equals("")){
	        	out.println(offset + "\t<key>link</key>");
	        	out.println(offset + "\t" + XMLUtils.encode(encode(link), resourceManager));
	        	if(linkColor != null){
	        		out.println(offset + "\t<key>linkColor</key>");
	        		out.println(offset + "\t" + XMLUtils.encode(linkColor, resourceManager));
	        	}
        	}
            out.println(offset + "</run>");
        }
    }

    /**
     * Fill translation is a no-op for text boxes.
     */
    public void translateFill(double dx, double dy) {
    }

    /** Remove non-color and hyperlink attributes from the document, return a vector of explicit textruns. */
    private synchronized Vector stripPaintRuns(DefaultStyledDocument doc) {
        // Walks every leaf element of every paragraph. Foreground and Background values that are
        // not Colors, or are translucent Colors, are recorded as TextRuns, but only the non-Color
        // ones are removed from the document; translucent Colors stay and are also recorded. Every
        // hyperlink is recorded and removed together with its hyperlink foreground. Example: an
        // element covering 0 to 5 with a gradient foreground yields TextRun(0, 5, gradient,
        // "foreground", null, null), and the element loses its foreground attribute. The document
        // passed in is changed in place and the runs are returned.
        Element rootElement = doc.getDefaultRootElement();
        Vector textRuns = new Vector(); /* The runs that were found. */
        for (int i=0; i<rootElement.getElementCount(); i++) {
            Element paragraphElement = rootElement.getElement(i);
            for (int j=0; j<paragraphElement.getElementCount(); j++) {
                Element textElement = paragraphElement.getElement(j);
                AttributeSet valueSet = textElement.getAttributes();
                AttributeSet original = valueSet;
                /* Record non-opaque or non-Color paints; non-Color paints are also removed from the document. */
                if (valueSet.isDefined(StyleConstants.Foreground)) {
                    Object obj = valueSet.getAttribute(StyleConstants.Foreground);
                    // True for any non-Color paint and for Colors with alpha below 255. Opaque
                    // Colors are left alone and produce no run.
                    if ((!(obj instanceof Color)) || ((Color) obj).getAlpha() < 255) {
                        if (!(obj instanceof Color)) {
                            SimpleAttributeSet sas = new SimpleAttributeSet();
                            sas.addAttributes(valueSet);
                            sas.removeAttribute(StyleConstants.Foreground);
                            valueSet = sas;
                        }
                        textRuns.add(new TextRun(textElement.getStartOffset(), textElement.getEndOffset(), (Paint) obj, StyleConstants.Foreground.toString(), null, null));
                    }
                }
                if (valueSet.isDefined(StyleConstants.Background)) {
                    Object obj = valueSet.getAttribute(StyleConstants.Background);
                    if ((!(obj instanceof Color)) || ((Color) obj).getAlpha() < 255) {
                        if (!(obj instanceof Color)) {
                            SimpleAttributeSet sas = new SimpleAttributeSet();
                            sas.addAttributes(valueSet);
                            sas.removeAttribute(StyleConstants.Background);
                            valueSet = sas;
                        }
                        textRuns.add(new TextRun(textElement.getStartOffset(), textElement.getEndOffset(), (Paint) obj, StyleConstants.Background.toString(), null, null));
                    }
                }

                // handle hyperlinks
                if (valueSet.isDefined(BasicElement.Hyperlink)) {
                    Object obj = valueSet.getAttribute(BasicElement.Hyperlink);
                    Object linkForeground = valueSet.getAttribute(BasicElement.HyperlinkForeground);
                    // The copy starts from valueSet, so it keeps every other attribute, including
                    // any paint removal made above.
                    SimpleAttributeSet sas = new SimpleAttributeSet();
                    sas.addAttributes(valueSet);
                    sas.removeAttribute(BasicElement.Hyperlink);
                    sas.removeAttribute(BasicElement.HyperlinkForeground);
                    valueSet = sas;                
                    textRuns.add(new TextRun(textElement.getStartOffset(), textElement.getEndOffset(), null, BasicElement.Hyperlink.toString(), obj, (Paint) linkForeground));
                }

                if (valueSet != original) {
                    // Attributes are written back only when a copy was made. replace is true so
                    // that removed keys are dropped rather than merged back in.
                    doc.setCharacterAttributes(textElement.getStartOffset(), textElement.getEndOffset() - textElement.getStartOffset(), valueSet, true);
                }
            }
        }
        return textRuns;
    }

    /**
     * Refreshes the properties that XML output needs, with the member unlocked: the automatic
     * deletion flag, RECTANGLE_KEY from the box bounds, the saved text length, the horizontal
     * alignment, and a stripped copy of the document under "text". The superclass then writes the
     * member keys and the TextRun records are printed after them. The "text" value is cleared
     * afterwards, so the document is held only during output.
     */
    public synchronized void outputXML(PrintStream out, String offset, ResourceManager rm) {
        getLinks(null);
        boolean wasLocked = isLocked();
        // Stored as a value so that the XML constructor can restore the delete-on-edit placeholder
        // behaviour.
        this.setValue("automatic_text_deletion", new Boolean(this.isDeleteTextWhenEditingBegins()));
        setLocked(false);

        DefaultStyledDocument doc = textBox.createDocument(false);
        Vector textRuns = stripPaintRuns(doc);
        this.setBounds(textBox.bounds);
        setSavedTextLength(this.getTextLength());

        // Build the alignment string from the first paragraph
        Object alignAttr = ((MutableAttributeSet) doc.getParagraphElement(0)).getAttribute(StyleConstants.Alignment);
        // Center is used when the first paragraph has no Integer alignment; a value other than the
        // four StyleConstants alignments throws below.
        int alignValue = StyleConstants.ALIGN_CENTER;
        if (alignAttr instanceof Integer) {
            alignValue = ((Integer) alignAttr).intValue();
        }
        String alignment;
        if (alignValue == StyleConstants.ALIGN_RIGHT) {
            alignment = "right";
        } else if (alignValue == StyleConstants.ALIGN_LEFT) {
            alignment = "left";
        } else if (alignValue == StyleConstants.ALIGN_JUSTIFIED) {
        		alignment = "justified";
        } else if (alignValue == StyleConstants.ALIGN_CENTER) {
            alignment = "center";
        } else {
            throw new RuntimeException("Unrecognized alignment type: " + alignValue);
        }
        // Justified is saved as "justified", which the XML constructor maps to left alignment
        // because it reads only the first letter.
        this.setValue("alignment", alignment);
        
        /* The document with paint runs stripped is written; the runs follow separately. */
        this.setValue("text", doc);
    	setLocked(wasLocked);
    	
    	super.outputXML(out, offset, rm);
        for (int i=0; i<textRuns.size(); i++) {
            ((TextRun) textRuns.get(i)).outputXML(out, offset, rm);
        }
        this.setValue("text", null);
	}

    /** Assign a textbox-like object to this textbox. */
    public synchronized void assign(Object obj) {
        // After the superclass copies the member data, the source's RECTANGLE_KEY is synced to its
        // own box bounds, so the source object can change too. The fill is copied, the inner box
        // is replaced by a clone of the source's box, and bounds and alignment go through the
        // setters, which do nothing if this member is locked. Anything that is not a VisualTextBox
        // throws IllegalArgumentException.
        if (obj instanceof VisualTextBox) {

            super.assignMember((VisualMember) obj, false);

            VisualTextBox tb = (VisualTextBox) obj;
            tb.setBounds(tb.getBounds(false, false));

            fill = tb.fill;
            textBox = (StyledTextBox) tb.textBox.clone();
            setBounds(tb.getBounds(false, false));
            setAlignment(tb.getAlignment());
            return;
        } else {

        throw new IllegalArgumentException("Was expecting a VisualTextBox, "
        		+ "instead received a " + obj.getClass().getName());
        } 
    }
    
    public synchronized int[] getSelection() {
        return textBox.getSelection();
    }
    
    public synchronized java.awt.geom.Rectangle2D getTextLocation(TextHitInfo textHitInfo) {
        return textBox.getTextLocation(textHitInfo);
    }

    public synchronized boolean processSpecialKey(int keyCode, boolean isShiftDown) {
        // A locked member reports the key as not handled, and the box never sees it.
        if (isLocked()) return false;
        else        return textBox.processSpecialKey(keyCode, isShiftDown);
    }

    public synchronized boolean isEditing() {
        return textBox.isEditing();
    }

    public synchronized int getAlignment() {
        return textBox.getAlignment();
    }

    public synchronized AttributedString getAttributedString() {
        return textBox.getAttributedString();
    }
    
    public synchronized TextHitInfo getTextHitInfo(Point2D p) {
        return textBox.getTextHitInfo(p);
    }

    public synchronized boolean setAlignment(int alignment) {
        // Locked members refuse the change; a successful change also invalidates the shadow.
        if (isLocked()) return false;
        else {
            if (textBox.setAlignment(alignment)) {
                invalidateShadow();
                return true;
            } else {
                return false;
            }
        }
    }
    
    public synchronized void setEditing(boolean isEditing) {
        getTextLength();
        // Only a real change of editing state marks the member dirty and toggles the background
        // JobManager. Background jobs are made inactive while editing and active again afterwards.
        boolean editingChanged = textBox.setEditing(isEditing);
        if (editingChanged) {
            setDirty(true);
            JobManager.background.setActive(!isEditing);
        }
    }
    
    public synchronized void setSelection(int a, int b) {
        textBox.setSelection(a, b);
    }
    public synchronized boolean handleMouseEvent(java.awt.event.MouseEvent e, 
                                        Point2D pointInMemberCoords) {
        // An event the box consumes puts this member into editing through setEditing, so the dirty
        // flag and background jobs follow.
        if (textBox.handleMouseEvent(e, pointInMemberCoords)) {
            setEditing(true);
            return true;
        } else {
            return false;
        }
    }
    
    public synchronized void setFontName(String fontName) {
        // The selection rule shared by the styling setters: when start and end are both -1 there
        // is no selection, so the whole text from 0 to its length is changed; when exactly one is
        // -1, nothing happens. Example: selection (2, 7) styles characters 2 to 7, while (2, -1)
        // changes nothing. Only the font name slot is set here; -1 leaves the size unchanged and
        // the nulls leave the other attributes.
        if (isLocked()) return;
        int selectionStart = textBox.getSelectionStart();
        int selectionEnd = textBox.getSelectionEnd();
        if ((selectionStart == -1) && (selectionEnd == -1)) {
            selectionStart = 0;
            selectionEnd = textBox.getTextLength();
        } else if ((selectionStart == -1) || (selectionEnd == -1)) {
            return;
        }
        textBox.setAttributes(selectionStart, selectionEnd, null, null, fontName, -1, null, null, null, null, null, null, null, null, null, null, null);
        setDirty(true);
    }

    /** Turn this member into a VisualShape, complete with outlines.  In some circumstances, this can be quite a lot of shapes. */
    public synchronized VisualShape toShape() {
        // The current selection is saved, set to (0, -1) while the fill is read and the outline is
        // built, and restored at the end. The box bounds are reset to the untransformed member
        // bounds so the outline is built in member space, and the member transform is then applied
        // to the shape. The result is filled with the text fill, has no stroke, and every path is
        // closed.
        int[] selectionSpan = getSelection();
        setSelection(0, -1);
        Paint paint = getFill();
        this.textBox.bounds = this.getBounds(false, true); 
        VisualShape shape = new VisualShape(textBox.getShape());
        shape.setFill(paint);
        shape.setFillActive(true);
        shape.setStrokeActive(false);
        shape.transform(this.getTransform());
        for (int i=0; i<shape.getPathCount(); i++) {
            shape.setPathClosed(i, true);
        }
        setSelection(selectionSpan[0], selectionSpan[1]);
        return shape;
    }

    public synchronized void setFontSize(float size) {
        // Uses the same selection rule as setFontName; only the size slot is set.
        if (isLocked()) return;
        int selectionStart = textBox.getSelectionStart();
        int selectionEnd = textBox.getSelectionEnd();
        if ((selectionStart == -1) && (selectionEnd == -1)) {
            selectionStart = 0;
            selectionEnd = textBox.getTextLength();
        } else if ((selectionStart == -1) || (selectionEnd == -1)) {
            return;
        }
        textBox.setAttributes(selectionStart, selectionEnd, null, null, null, size, null, null, null, null, null, null, null, null, null, null, null);
        setDirty(true);
    }
    
    public synchronized void setFontBold(boolean bold) {
        // Uses the same selection rule; only the bold slot is set.
        if (isLocked()) return;
        int selectionStart = textBox.getSelectionStart();
        int selectionEnd = textBox.getSelectionEnd();
        if ((selectionStart == -1) && (selectionEnd == -1)) {
            selectionStart = 0;
            selectionEnd = textBox.getTextLength();
        } else if ((selectionStart == -1) || (selectionEnd == -1)) {
            return;
        }
        textBox.setAttributes(selectionStart, selectionEnd, null, null, null, -1, new Boolean(bold), null, null, null, null, null, null, null, null, null, null);
        setDirty(true);
    }
    
    public synchronized void setFontItalic(boolean italic) {
        // Uses the same selection rule; only the italic slot is set.
        if (isLocked()) return;
        int selectionStart = textBox.getSelectionStart();
        int selectionEnd = textBox.getSelectionEnd();
        if ((selectionStart == -1) && (selectionEnd == -1)) {
            selectionStart = 0;
            selectionEnd = textBox.getTextLength();
        } else if ((selectionStart == -1) || (selectionEnd == -1)) {
            return;
        }
        textBox.setAttributes(selectionStart, selectionEnd, null, null, null, -1, null, new Boolean(italic), null, null, null, null, null, null, null, null, null);
        setDirty(true);
    }
    
    public synchronized void setFontUnderline(boolean u) {
        // Uses the same selection rule, but the flag goes into two slots: the plain underline slot
        // and the slot that setLink fills with its underline argument. Plain and hyperlinked text
        // in the span therefore get the same setting.
        if (isLocked()) return;
        int selectionStart = textBox.getSelectionStart();
        int selectionEnd = textBox.getSelectionEnd();
        if ((selectionStart == -1) && (selectionEnd == -1)) {
            selectionStart = 0;
            selectionEnd = textBox.getTextLength();
        } else if ((selectionStart == -1) || (selectionEnd == -1)) {
            return;
        }
        textBox.setAttributes(selectionStart, selectionEnd, null, null, null, -1f, null, null, null, null, null, new Boolean(u), null, null, null, new Boolean(u), null);
        setDirty(true);
    }

  /** Text counts as underlined if it is explicitly underlined, or if it has a
   * non-empty hyperlink whose underline attribute is null or Boolean.TRUE.
   */
  public boolean isFontUnderline() {
      // Both checks read the attribute set returned by getAttributes(). A non-null Underline value
      // must be a Boolean, while the hyperlink underline value is compared with Boolean.TRUE and
      // is not cast.
      Object sourceObject = getAttributes( )
          .getAttribute(BasicElement.Underline);
      if( (sourceObject != null) && ((Boolean)sourceObject).booleanValue() )
        {
          return true;
        }
     // it wasn't underlined, so check for a hyperlink
     sourceObject = getAttributes().getAttribute(BasicElement.Hyperlink);
     Object underlined = getAttributes().getAttribute(
             BasicElement.HyperlinkUnderline);
    
     // If HyperlinkUnderline is null or Boolean.TRUE, a non-empty link is underlined.
     if( (sourceObject != null) && !sourceObject.equals("") && 
             (underlined == null || underlined.equals(Boolean.TRUE)) )
          {
              return true;
          }
      else
          {
            return false;
          }
    
  }
  
    public synchronized void setFont(Font font) {
        // Uses the same selection rule. Family, size, bold and italic are all taken from the Font
        // and set in one call, and underline and the remaining slots are left alone.
        if (isLocked()) return;
        int selectionStart = textBox.getSelectionStart();
        int selectionEnd = textBox.getSelectionEnd();
        if ((selectionStart == -1) && (selectionEnd == -1)) {
            selectionStart = 0;
            selectionEnd = textBox.getTextLength();
        } else if ((selectionStart == -1) || (selectionEnd == -1)) {
            return;
        }
        textBox.setAttributes(selectionStart, 
                              selectionEnd, null, null, font.getFamily(), 
                              font.getSize2D(), new Boolean(font.isBold()), 
                              new Boolean(font.isItalic()),
                              null,null,null,null,null,null,null,null,null );
        setDirty(true);
    }
    
    public synchronized void setLocked(boolean isLocked) {
        // Locking first ends editing. The box's locked flag and the member's flag are then updated
        // together, so both refuse edits.
        if (isLocked == true) setEditing(false);
        textBox.locked = isLocked;
        super.setLocked(isLocked);
    }

    /** Return the linked object, or null if no link is available. */
    public Object getLink() {
    	// Reads the hyperlink attribute reported by getAttributes. Null and the empty string,
    	// which setLink stores to clear a link, both mean no link. A Number is an object id and is
    	// resolved through the root node.
    	Object obj = this.getAttributes().getAttribute(BasicElement.Hyperlink);
    	if (obj != null && !obj.equals("")) {
    		if (obj instanceof Number) {
    			return ((VectorSelectableNode) getRoot()).getObjectID(((Number) obj).longValue());
    		} else {
        	return obj;
    		}
    	} else {
    		return null;
    	}
    }

    /** Returns the color to use for the link, or null if there is no link color available. */
    public Paint getLinkColor() {
    	// An empty string also counts as no colour; any other value must be a Paint.
    	Object obj = this.getAttributes().getAttribute(BasicElement.HyperlinkForeground);
    	if (obj != null && !obj.equals("")) {
    		return (Paint) obj;
    	} else {
    		return null;
    	}
    }

    public String getLinkType() {
        return Links.getLinkType(getLink());
    }   

    public synchronized Font getFont() {
        // The font is built by BasicElement from the attribute set the box reports.
        AttributeSet attributeSet = textBox.getAttributes();
        return BasicElement.getFont(attributeSet);
    }
    
    public synchronized boolean equals(Object o) {
        // Equal when the other object is a VisualTextBox with equal box bounds, an equal inner box
        // and equal member data in the superclass.
        if (!(o instanceof VisualTextBox)) return false;
        if (o == this) return true;
        VisualTextBox tb = (VisualTextBox) o;
        if (!tb.textBox.bounds.equals(textBox.bounds)) return false;
        if (!tb.textBox.equals(textBox)) return false;
        if (!super.equals(o)) return false;
        return true;
    }
    
    public synchronized Paint getFill() {
        // Empty text returns the cached fill without reading attributes. Otherwise a present
        // Foreground attribute replaces the cache, so the next call on empty text returns the last
        // fill seen. Example: after text with a red fill is cleared, getFill still returns red.
        if (getTextLength() == 0) {
            return fill;
        }
        AttributeSet attributes = getAttributes();
        Paint trialFill = (Paint) attributes.getAttribute(BasicElement.Foreground);
        if (trialFill != null) fill = trialFill;
        return fill;
    }
    
    public synchronized void setFill(Paint newFill) {
        // Locked members keep both the text and the cached fill.
        if (isLocked()) return;
        
        // With no selection the whole text gets the new fill; with a selection only the
        // selected text does; with a half-defined selection the text is left unchanged.
        fill = newFill;
        
        int selectionStart = textBox.getSelectionStart();
        int selectionEnd = textBox.getSelectionEnd();
        // The cached fill has already been replaced by this point, even when a half-set selection
        // then leaves the text unchanged.
        if ((selectionStart == -1) && (selectionEnd == -1)) {
            textBox.setAttributes(0, textBox.getTextLength(), null, newFill, null, -1, null, null,
            		null, null, null, null, null, null, null, null, null);
        } else if ((selectionStart == -1) || (selectionEnd == -1)) {
        } else {
            textBox.setAttributes(selectionStart, selectionEnd, null, newFill, null, -1, null, null, null,
            		null, null, null, null, null, null, null, null);
        }
    }

	public synchronized void setBackgroundFill(Color color) {
		// Stores the colour only; painting it also needs setBackgroundFillActive(true).
		if (isLocked()) return;

		this.setValue(BACKGROUND_KEY, color);
    }
    
	public synchronized Color getBackgroundFill() {
		// A missing value reads as white.
		Color c = (Color) this.getValue(BACKGROUND_KEY);
		if (c == null) return Color.white;
		else return c;
	}
    

	public void trimProperties() {
		// Background entries equal to their defaults, a white colour or an inactive flag, are set
		// to null, because getBackgroundFill and isBackgroundFillActive return those defaults for
		// a missing value.
		super.trimProperties();
		if (getBackgroundFill().equals(Color.white)) {
			this.setValue(BACKGROUND_KEY, null, true);
		}
		if (!isBackgroundFillActive()) {
			this.setValue(BACKGROUND_ACTIVE_KEY, null, true);
		}
	}

	public synchronized AttributeSet getAttributes() {
        return textBox.getAttributes();
    }
    
    public synchronized AttributeSet getAttributes(int index) {
        return textBox.getAttributes(index);
    }
    
    public synchronized boolean isAttributeDefined(int startIndex, int endIndex, Object key, boolean applyToEntireRange) {
        return textBox.isAttributeDefined(startIndex, endIndex, key, applyToEntireRange);
    }
    
    public synchronized int getHeight(){
        // Rounds half up by adding 0.5 and truncating: a height of 99.5 gives 100, and 99.4 gives
        // 99.
        return (int) (textBox.bounds.getHeight() + 0.5); /* Round OK */
    }
    
    public synchronized int getWidth(){
        // Uses the same half-up rounding for the width.
        return (int) (textBox.bounds.getWidth() + 0.5); /* Round OK */
    }
    
    public VisualTextBox(VisualTextBox toCopy) {
        // Builds the defaults, then copies everything from the other text box through assign.
        this();
        assign(toCopy);
    }
    
    public synchronized int getTextLength() {
        return textBox.getTextLength();
    }
    
    public VisualTextBox() {
        // When roaming preferences exist, the font name, size and alignment come from them, with
        // Arial, 24 and left as fallbacks. The bounds start at 200 by 200 at the origin, and bold
        // is switched off.
        if (PreferenceManager.roaming != null){
            String fontName = PreferenceManager.roaming.getString("textbox.font.default", "Arial");
            float fontSize = PreferenceManager.roaming.getFloat("textbox.fontsize.default", 24f);
            textBox.setAttributes(0, textBox.getTextLength(), null, null, fontName, fontSize, null, null, null, null, null, null, null, null, null, null, null);
            setAlignment(PreferenceManager.roaming.getInt("textbox.alingment.default",StyleConstants.ALIGN_LEFT));
		}
        setBounds(new Rectangle2D.Float(0, 0, 200, 200));
        setFontBold(false);
    }
    
    public VisualTextBox(String string, boolean replace) {
    	// With replace true, the given string is ignored, the localized placeholder is used
    	// instead, and the text is set to be deleted when editing begins. The text first gets
    	// black Times New Roman 24; roaming preferences, when present, then replace the font name,
    	// size and alignment, so only the colour is certain to remain.
    	this();
    	if (replace == true) string = strings.get("newTextBoxText");
        textBox.setText(string);
        if (replace) {
            textBox.setDeleteTextWhenEditingBegins(true);
        }
        textBox.setAttributes(0, string.length(), null, Color.black, "Times New Roman", 24f, null, null, null, null, null, null, null, null, null, null, null);
    	setFontBold(false);
        if (PreferenceManager.roaming != null){
            String fontName = PreferenceManager.roaming.getString("textbox.font.default", "Arial");
            float fontSize = PreferenceManager.roaming.getFloat("textbox.fontsize.default", 24f);
            textBox.setAttributes(0, textBox.getTextLength(), null, null, fontName, fontSize, null, null, null, null, null, null, null, null, null, null, null);
            setAlignment(PreferenceManager.roaming.getInt("textbox.alingment.default",StyleConstants.ALIGN_LEFT));
        }
    }
    
    public VisualTextBox(StyledTextBox box) {
        // The given box becomes the inner box as it is. setBounds then stores its bounds under
        // RECTANGLE_KEY, and setValue passes them back to the same box.
        this();
        textBox = box;
        setBounds(textBox.bounds);
    }
    
    public VisualTextBox(Document doc) {
        // Sets four further character flags to false over the whole imported text, leaving the
        // other attributes alone.
        this();
        textBox.setDocument(doc);
        
        Boolean f = new Boolean(false);
        textBox.setAttributes(0, textBox.getTextLength(), null, null, null, -1, null, null, f, f, f, f, null, null, null, null, null);
        
    }
    
    public synchronized void insert(String string) {
        // Edits follow one sequence. Run collapsing and automatic spellcheck are turned off for
        // the insertion, the box enters editing, the member is marked dirty and an explicit
        // spellcheck runs. The finally block re-enables collapsing and spellcheck even if the
        // insert throws, and locked members ignore the call.
        if (isLocked()) return;
        try {
            textBox.shouldCollapseRuns(false);
            textBox.shouldRunSpellcheck(false);
            textBox.insert(string);
            textBox.setEditing(true);
            setDirty(true);
            textBox.checkSpelling(true);
        } finally {
            textBox.shouldCollapseRuns(true);
            textBox.shouldRunSpellcheck(true);        
        }
    }
        
    public synchronized void insert(AttributedString attrString) {
        // Uses the same edit sequence for attributed text.
        if (isLocked()) return;
        try {
            textBox.shouldCollapseRuns(false);
            textBox.shouldRunSpellcheck(false);
            textBox.insert(attrString);
            textBox.setEditing(true);
            setDirty(true);
            textBox.checkSpelling(true);
        } finally {
            textBox.shouldCollapseRuns(true);
            textBox.shouldRunSpellcheck(true);        
        }
    }

	/** Return the code for vertical alignment of the text.  Values should be SwingConstants.TOP, SwingConstants.CENTER, SwingConstants.BOTTOM, or ALIGN_VERTICAL_JUSTIFIED.  
	 * @see #VERTICAL_ALIGNMENT_KEY .
	 */
	public int getVerticalAlignment() {
		// Null and unrecognised strings, as well as "top", give SwingConstants.TOP.
		String s = (String) this.getValue(VERTICAL_ALIGNMENT_KEY);
		if (s != null && s.equals("center")) return SwingConstants.CENTER;
		else if (s != null && s.equals("bottom")) return SwingConstants.BOTTOM;
		else if (s !=null && s.equals("justified")) return ALIGN_VERTICAL_JUSTIFIED;
		else                      return SwingConstants.TOP;
	}

	/** Sets the vertical alignment of the text within the textbox.  
	 * If incoming value is not SwingConstants.TOP, SwingConstants.CENTER, SwingConstants.BOTTOM, or ALIGN_VERTICAL_JUSTIFIED, an exception is thrown.
	 * @see #VERTICAL_ALIGNMENT_KEY .
	 */
	public void setVerticalAlignment(int i) {
		// The box receives an alignment fraction (top 0, center 0.5, bottom 1) and a justification
		// value that is 1 only for ALIGN_VERTICAL_JUSTIFIED. In that case the alignment fraction
		// is 0. Any other code throws before anything is stored.
		if (i == SwingConstants.TOP) {
			this.setValue(VERTICAL_ALIGNMENT_KEY, "top");
			textBox.setVerticalAlignment(0f);
			textBox.setVerticalJustification(0f);
		} else if (i == SwingConstants.BOTTOM) {
			this.setValue(VERTICAL_ALIGNMENT_KEY, "bottom");
			textBox.setVerticalAlignment(1f);
			textBox.setVerticalJustification(0f);
		} else if (i == SwingConstants.CENTER) {
			this.setValue(VERTICAL_ALIGNMENT_KEY, "center");
			textBox.setVerticalAlignment(0.5f);
			textBox.setVerticalJustification(0f);
		} else if (i == ALIGN_VERTICAL_JUSTIFIED) {
			this.setValue(VERTICAL_ALIGNMENT_KEY, "justified");
			textBox.setVerticalAlignment(0f);
			textBox.setVerticalJustification(1f);
		} else {
			throw new IllegalArgumentException("The argument i should be " + 
			"SwingConstants.TOP, SwingConstants.BOTTOM, SwingConstants.CENTER, " + 
			"or VisualTextBox.ALIGN_VERTICAL_JUSTIFIED.");
		}
		if (this.isInsideButton()) {
		    this.setDirty(true); // force the updating of text within a button after alignment changes
		}
	}

    public synchronized void insert(Paragraph paragraph) {
        // Uses the same edit sequence for a whole paragraph.
        if (isLocked()) return;
        try {
            textBox.shouldCollapseRuns(false);
            textBox.shouldRunSpellcheck(false);
            textBox.insert(paragraph);
            textBox.setEditing(true);
            setDirty(true);
            textBox.checkSpelling(true);
        } finally {
            textBox.shouldCollapseRuns(true);
            textBox.shouldRunSpellcheck(true);        
        }
    }
    
    public synchronized void insert(char c) {
        // Uses the same edit sequence for a single character.
        if (isLocked()) return;
        try {
            textBox.shouldCollapseRuns(false);
            textBox.shouldRunSpellcheck(false);
            textBox.insert(c);
            textBox.setEditing(true);
            setDirty(true);
            textBox.checkSpelling(true);
        } finally {
            textBox.shouldCollapseRuns(true);
            textBox.shouldRunSpellcheck(true);        
        }
    }
    
    public synchronized void append(String string) {
        // Uses the same edit sequence, appending instead of inserting.
        if (isLocked()) return;
        try {
            textBox.shouldCollapseRuns(false);
            textBox.shouldRunSpellcheck(false);
            textBox.append(string);
            textBox.setEditing(true);
            setDirty(true);
            textBox.checkSpelling(true);
        } finally {
            textBox.shouldCollapseRuns(true);
            textBox.shouldRunSpellcheck(true);        
        }
    }
    
    public synchronized void appendContents(VisualTextBox box) {
        // Uses the same edit sequence; the other member's inner box is appended to this one.
        if (isLocked()) return;
        try {
            textBox.shouldCollapseRuns(false);
            textBox.shouldRunSpellcheck(false);
            textBox.appendContents(box.textBox);
            textBox.setEditing(true);
            setDirty(true);
            textBox.checkSpelling(true);
        } finally {
            textBox.shouldCollapseRuns(true);
            textBox.shouldRunSpellcheck(true);        
        }
    }
    
    public synchronized boolean delete() {
        // The editing state, dirty flag and spellcheck follow only when the box reports that
        // something was deleted.
        if (isLocked()) return false;
        boolean result = textBox.delete();
        if (result) {
            textBox.setEditing(true);
            setDirty(true);
            textBox.checkSpelling(true);
        }
        return result;
    }
    
    public synchronized void delete(int index0, int index1) {
        if (isLocked()) return;
        // An end index of 0 is rejected after both indices are logged, even when index0 is also 0.
        // Otherwise the box deletes the range and the usual edit steps follow.
        if (index1 == 0) {
            System.err.println("index1=" + index0);
            System.err.println("index2=" + index1);
            throw new RuntimeException("Illegal attempt to delete the zero-th character.");
        }
        textBox.delete(index0, index1);
        textBox.setEditing(true);
        setDirty(true);
        textBox.checkSpelling(true);
    }
    
    public synchronized void translateMember(double dx, double dy) {
        // Translation moves the box bounds directly rather than the transform, and locked members
        // do not move.
        if (isLocked()) return;
        textBox.translate(dx, dy);
    }

    public void prepForSVG() {
        // The box is given the transformed member bounds before SVG export; restoreFromSVG is the
        // matching call afterwards.
        textBox.prepForSVG(getBounds());
    }

    public void restoreFromSVG() {
        textBox.restoreFromSVG();
    }
    
    public synchronized Object clone() {
        // Cloning goes through the copy constructor, so the result holds a clone of the inner box.
        return new VisualTextBox(this);
    }

    /** Set the link of the selected text (or all text, if nothing is selected) to the specified object.
     * To remove the link, null may also be passed in.
     * To assign a "relative link," a String, use "Links.LINK_NEXT", "Links.LINK_FIRST", etc.
     * See {@link com.t4l.html.Links#LINK_NEXT} etc.
     */
	public synchronized void setLink(Object obj) {
		// Passes false for replacement, so an existing navigation link survives a null or empty
		// argument.
		setLink(obj, false);
	}

    private synchronized void setLink(Object obj, boolean replacingAnotherLink) {
		setLink(obj, null, null, replacingAnotherLink);
    }
        
    /** Replaces the links of the text using the given table. */
    public synchronized void replaceLinks(Hashtable replacementTable) {
        textBox.replaceLinks(replacementTable);
    }

    /** If replacingAnotherLink is false, a navigation link is not removed by passing a null or empty link.
     */
	public synchronized void setLink(Object link, Paint linkColor, Boolean underline, boolean replacingAnotherLink) {
    	// The navigation-link guard runs before the lock check. Example: with Links.LINK_NEXT on
    	// the text and replacingAnotherLink false, setLink(null) returns without change; with it
    	// true, the link is cleared. The selection follows the same rule as the font setters, and
    	// null is stored as the empty string, which getLink treats as no link.
    	Object oldLink = this.getLink();
    	
    	if (!replacingAnotherLink) {
    		if ((link == null || link.equals("")) && oldLink instanceof String) {
    			// attempting to remove a navigation link; not allowed here
    			if (Links.isNavigationLinkType(((String) oldLink))) return;
    		}
    	}

        if (isLocked()) return;
        
        int selectionStart = textBox.getSelectionStart();
		int selectionEnd   = textBox.getSelectionEnd();
		
        /* If there is no selection, apply the link to the whole thing. */
        if ((selectionStart == -1) && (selectionEnd == -1)) {
			selectionStart = 0;
			selectionEnd   = textBox.getTextLength();
		} else if ((selectionStart == -1) || (selectionEnd == -1)) {
			return;
		}
		
		if (link == null) link = "";

        textBox.setAttributes(selectionStart, selectionEnd, null, null, null, -1, null, null, null, null, null, null, null, link, linkColor, underline, null);
        setDirty(true);

    }
    
    public void setLinkType(String type) {
        setLinkType(type, null, null);
    }
    
    public void setLinkType(String type, Paint linkColor, Boolean underline) {
        // A null or empty type clears the link with replacement allowed, so navigation links are
        // removed too. A navigation type is set with replacement off, and any other string changes
        // nothing.
        if ((type == null) || type.equals("")) {
            setLink(null, linkColor, underline, true);
        }
        if (Links.isNavigationLinkType(type)) {
            setLink(type, linkColor, underline, false);
        }
    }
    
    /**
     * Applies the transform to the member, then folds the resulting size into the bounds. The
     * corners of the untransformed bounds are mapped by the full member transform, and their
     * distances give the new width and height. If either differs by more than 0.001, the bounds
     * are reset to that size and the transform is re-solved so it maps the new rectangle onto the
     * same three corners. Example: bounds (0, 0, 100, 50) under a member transform that scales by
     * 2 give corners (0,0), (200,0) and (0,100), then bounds (0, 0, 200, 100) and an identity
     * transform.
     */
    public synchronized void transform(AffineTransform affineTransform) {
        /* Change the clipping area for the member. */
        Shape clipping = getClipping();
        // The clipping is brought into outer coordinates with the current transform before that
        // transform changes. Afterwards it is moved by affineTransform and stored again, so it
        // follows the member.
        if (clipping != null) {
            if (!(clipping instanceof GeneralPath)) {
                clipping = new GeneralPath(clipping);
            }
            ((GeneralPath) clipping).transform(getTransform());
        }
        
        super.transform(affineTransform);
        
        double[] values = new double[6];
        // The rounded height before resizing, used below to scale fonts inside buttons.
        float oldHeight = getHeight();
        
        // getMatrix fills the array in the order m00, m10, m01, m11, m02, m12.
        getTransform().getMatrix(values);
        double m00 = values[0];
        double m10 = values[1];
        double m01 = values[2];
        double m11 = values[3];
        double m02 = values[4];
        double m12 = values[5];
        double oldX1 = textBox.bounds.getX();
        double oldY1 = textBox.bounds.getY();
        double oldX2 = oldX1 + textBox.bounds.getWidth();
        double oldY2 = oldY1;
        double oldX3 = oldX1;
        double oldY3 = oldY1 + textBox.bounds.getHeight();
        
        // Each corner is mapped as x' = x*m00 + y*m01 + m02 and y' = x*m10 + y*m11 + m12.
        double newX1 = oldX1 * m00 + oldY1 * m01 + m02;
        double newY1 = oldX1 * m10 + oldY1 * m11 + m12;
        
        double newX2 = oldX2 * m00 + oldY2 * m01 + m02;
        double newY2 = oldX2 * m10 + oldY2 * m11 + m12;
        
        double newX3 = oldX3 * m00 + oldY3 * m01 + m02;
        double newY3 = oldX3 * m10 + oldY3 * m11 + m12;
        
        double newWidth  = Math.sqrt((newX1 - newX2) * (newX1 - newX2) + (newY1 - newY2) * (newY1 - newY2));
        double newHeight = Math.sqrt((newX1 - newX3) * (newX1 - newX3) + (newY1 - newY3) * (newY1 - newY3));
        
        //Prevent the width and height from dropping to zero.
        if (newWidth < 0.1) {
            newWidth = 0.1;
            newX2 = newX1 + 0.1;
        }
        if (newHeight < 0.1) {
            newHeight = 0.1;
            newY3 = newY3 + 0.1;
        }
        // A change below 0.001 in both dimensions leaves the transform alone. A pure translation
        // or rotation keeps the size, so it never reaches the re-solve.
        if ((Math.abs(textBox.bounds.getWidth() - newWidth)>0.001)||
        		(Math.abs(textBox.bounds.getHeight() - newHeight)>0.001)) {
        	try {
	            // setBounds writes through RECTANGLE_KEY to the box, so the corners below are read
	            // back from the box bounds.
	            setBounds(new Rectangle2D.Double(newX1, newY1, newWidth, newHeight));
		        oldX1 = newX1;
		        oldY1 = newY1;
	            oldX2 = newX1 + textBox.bounds.getWidth();
	            oldY2 = newY1;
	            oldX3 = newX1;
	            oldY3 = newY1 + textBox.bounds.getHeight();
	            
	            // Solve for the transform that maps the new bounds onto the transformed corners.
	            double[][] matricies = {
	                {oldX1, oldY1, 1, newX1},
	                {oldX2, oldY2, 1, newX2},
	                {oldX3, oldY3, 1, newX3}
	                };
	                
	            // Each system has rows [x, y, 1, target]. After Equations.solve, the last column
	            // is read as the solution: m00, m01 and m02 for the x targets here, and m10, m11
	            // and m12 for the y targets below.
	            Equations.solve(matricies, true);
	            m00 = matricies[0][3];
	            m01 = matricies[1][3];
	            m02 = matricies[2][3];
	            matricies = new double[][]{
	                {oldX1, oldY1, 1, newY1},
	                {oldX2, oldY2, 1, newY2},
	                {oldX3, oldY3, 1, newY3}
	            };
	            Equations.solve(matricies, true);
	            m10 = matricies[0][3];
	            m11 = matricies[1][3];	            
                m12 = matricies[2][3];
                
                // Inside a button, the fonts scale with the height ratio; for example, an old
                // height of 50 and a new height of 100 double the fonts. A zero old height skips
                // scaling, which avoids a division by zero.
                if (this.isInsideButton() && oldHeight>0) {
                	textBox.scaleFonts((float) (newHeight / oldHeight));
                }
                                
	            AffineTransform at = new AffineTransform(m00, m10, m01, m11, m02, m12);
	            this.setTransform(at);
        	} catch (RuntimeException e) {
        		e.printStackTrace();
        	} 
        }
        
        if (clipping != null) {
            ((GeneralPath) clipping).transform(affineTransform);
            setClipping(clipping, true);
        }
        
        // Only a pure translation leaves the member clean; any other transform marks it dirty.
        boolean isDirty = true;
        if (AffineTransformUtils.isTranslation(affineTransform)) {
            isDirty = false;
        }

        setDirty(isDirty);
    }
    
    protected void transformFill(AffineTransform transform) {
        // The current fill is transformed relative to the member bounds and set back through
        // setFill, so the selection rule applies to the new fill.
        Paint oldFill = getFill();
        Paint newFill = transformPaint(oldFill, getBounds(), transform);
        setFill(newFill);
    }
        
    public synchronized Rectangle2D getBounds(boolean includeTransform, boolean includeClip) {
    	// Returns a Float copy of the box bounds, or, with includeTransform, the bounding box of
    	// that rectangle after the member transform.
    	AffineTransform affineTransform = null;
    	if (includeTransform) affineTransform = getTransform();
        Rectangle2D rect = new Rectangle2D.Float();
        rect.setRect(textBox.bounds);
        if (affineTransform != null) {
            rect = affineTransform.createTransformedShape(rect).getBounds2D();
        }
        return rect;
    }
    
    public boolean setValue(String key, Object value) {
        // Setting RECTANGLE_KEY also pushes the rectangle into the box, which keeps the property
        // and the box bounds in step; the value must be a Rectangle2D.
        if(key.equals(RECTANGLE_KEY)){
            textBox.setBounds((Rectangle2D)value);
        }
        return super.setValue(key, value);
    }
    
    public synchronized void setBounds(Rectangle2D bounds){
        // Locked members keep their bounds, and a rectangle equal to the stored one is not written
        // again.
        if (isLocked()) return;
        if(getValue(RECTANGLE_KEY) != null && ((Shape)getValue(RECTANGLE_KEY)).equals(bounds)) return;
        setValue(RECTANGLE_KEY, bounds);
    }
    
    public synchronized StyledTextBox getTextBox() {
        return textBox;
    }
    
    public synchronized Shape getMemberOutline(boolean includeTransform) {
        // Returns a new rectangle equal to the untransformed box bounds.
        java.awt.geom.Rectangle2D rect = new java.awt.geom.Rectangle2D.Float();
        rect.setFrame(textBox.bounds);
        return rect;
    }

    public GeneralPath getMemberOutline(boolean includeTransform, GeneralPath dest) {
    	// A reused path is cleared and switched to the even-odd rule before the bounds are
    	// appended; otherwise a new path is created.
    	if (dest == null) dest = new GeneralPath();
    	else {
    		dest.reset();
    		dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
    	}
    	dest.append(textBox.bounds, true);
		return dest;
	}

	/** Overridden to stop editing the text when this member is deselected.
     */
    public synchronized void setSelected(boolean selected) {
        // Deselecting ends editing in the box directly, before the superclass updates the
        // selection state.
        if (!selected) {
            textBox.setEditing(false);
        }
        super.setSelected(selected);
    }
    /**
     * A single 1-pixel stroke shared by all text boxes, used to outline the clip while editing.
     */
    private static java.awt.BasicStroke thinStroke = new java.awt.BasicStroke(1f);
    
    public boolean paintClipping(Graphics2D g2d, Shape clip) {
        // While editing with a clip, the part of the clip inside the untransformed bounds is
        // outlined in gray and true is returned. Otherwise nothing is drawn and false is returned.
        if (textBox.isEditing()) {
            if (clip != null) {
                g2d.setStroke(thinStroke);
                g2d.setColor(Color.gray);
                Area a = new Area(clip);
                Area b = new Area(getBounds(false, false));
                a.intersect(b);
                g2d.draw(a);
                return true;
            }
        }
        return false;
    }
    public void paintMember(Graphics2D g2d, boolean rest) {
        // Painting clips to the untransformed bounds and refreshes the box bounds from them. An
        // active background fill is painted before the text when rest is false and after it when
        // rest is true. The cursor and accessories are drawn only when the KEY_INCLUDE_CONTROLS
        // hint equals VALUE_INCLUDE_CONTROLS_TRUE, and the cursor then also needs drawCursor.
        g2d.clip(getBounds(false, false));

        textBox.bounds = getBounds(false, true);
        boolean includeAccessories = false;
        RenderingHints rh = g2d.getRenderingHints();
        if ((rh.get(KEY_INCLUDE_CONTROLS) != null) && (rh.get(KEY_INCLUDE_CONTROLS).equals(
            VALUE_INCLUDE_CONTROLS_TRUE))) {
            includeAccessories = true;
        }

        Color backgroundFill = getBackgroundFill();
        if (rest == false) {
            
            if (backgroundFill != null && isBackgroundFillActive()) {
                Paint originalPaint = g2d.getPaint();
                g2d.setPaint(backgroundFill);
                g2d.fill(textBox.bounds);
                g2d.setPaint(originalPaint);
            }
        }
        if(includeAccessories) textBox.draw(g2d, drawCursor, true);
        else                       textBox.draw(g2d, false, false);
        if (rest == true) {
            if (backgroundFill != null && isBackgroundFillActive()) {
                Paint originalPaint = g2d.getPaint();
                g2d.setPaint(backgroundFill);
                g2d.fill(textBox.bounds);
                g2d.setPaint(originalPaint);
            }
        }
    }
    

    public void setDefaultCursorSize(float defaultCursorSize) {
        textBox.setDefaultCursorSize(defaultCursorSize);
    }
        
    /**
     * Writes this textbox as an absolutely positioned div, with position and size given
     * as percentages of the canvas (or the table cell values when inside a table).
     */
    public void exportHTML(BufferedWriter out, 
    		String offset, ResourceManager resourceManager, StyleSheetManager linkStyleSheets, Dimension canvasSize ) throws IOException {
        // Placeholder text boxes are not exported, and a box that reports fancy fills is exported
        // by the superclass instead. Otherwise the text becomes an absolutely positioned div
        // holding a span. Example: bounds (80, 60, 320, 120) on an 800 by 600 canvas give top 10%,
        // left 10%, width 40% and height 20%, before HTMLUtils formats the numbers.
        if (textBox.isDeleteTextWhenEditingBegins()) return;
		if (hasFancyFills()) {
			super.exportHTML(out,offset,resourceManager, linkStyleSheets, canvasSize);
			return;
		}
		String crlf = "\r\n";
		Rectangle2D boundsRect = this.getBounds();
        boundsRect = MiscAWT.round(boundsRect);
		Rectangle2D r = boundsRect;
        String textboxName = this.getName();
        if(textboxName == null || textboxName.equals("")) textboxName = "visualtextbox" ;
		// The name, or "visualtextbox" when the name is empty, is turned into a unique resource
		// name that becomes the div id.
		String fileName = resourceManager.addUniqueResource(textboxName, null);
                VisualCanvas canvas = this.getCanvas();
                Rectangle2D canvasSizeInPixels = canvas.getBounds();                
		
                VisualTable myTable = getParentTable(this);
                boolean inTable = (myTable != null);
                String classDrawbleObject = "";
                if(inTable) classDrawbleObject = "class=\"table" +myTable.getID() + "\"";

                // The following adds background color of the table cell to the div elem
                String cellBackgroundHex = "";
                Color cellbackcol=(Color)this.getValue("cell background");
                         
                if(cellbackcol != null)
                    cellBackgroundHex=" background-color:#" + MiscAWT.RGBtoHex(cellbackcol) +";";
                    
                String spanTag = "<span>";
                
                String topPercentage  = HTMLUtils.formatDouble(100 * (r.getY() / canvasSizeInPixels.getHeight()));
                String leftPercentage  = HTMLUtils.formatDouble(100 * (r.getX() / canvasSizeInPixels.getWidth()));
                String widthPercentage = HTMLUtils.formatDouble(100 * (r.getWidth() / canvasSizeInPixels.getWidth()));
                String heightPercentage = HTMLUtils.formatDouble(100* (r.getHeight() / canvasSizeInPixels.getHeight()));
                
                // Inside a table, the transient table.cell values replace the computed percentages
                // unchanged. The alignment is then carried by the span: its id names the vertical
                // alignment and its style sets the horizontal alignment.
                if(inTable){
                    topPercentage  = ((Integer) this.getTransientValue("table.cell.top")).toString();
                    leftPercentage  = ((Integer) this.getTransientValue("table.cell.left")).toString();
                    widthPercentage = ((Integer) this.getTransientValue("table.cell.width")).toString();
                    heightPercentage  = ((Integer) this.getTransientValue("table.cell.height")).toString();
                    
                    // Add text alignment and vertical alignment attributes
                    String htmlAlignMode = "left";
                    String valignMode="valign_top";
                    int alignMode = this.getAlignment();
                    if(alignMode==StyleConstants.ALIGN_CENTER) {
                        htmlAlignMode = "center";
                    } else if(alignMode==StyleConstants.ALIGN_JUSTIFIED) {
                        htmlAlignMode = "justify";
                    } else if(alignMode==StyleConstants.ALIGN_RIGHT) {
                        htmlAlignMode = "right";
                    }    
                    int valignmode=this.getVerticalAlignment();
                    if(valignmode==SwingConstants.CENTER) valignMode="valign_middle";
                    else if(valignmode==SwingConstants.BOTTOM) valignMode="valign_bottom";
                    spanTag = "<span id=\"" + valignMode + "\" style=\"text-align: " + htmlAlignMode + ";width: 100%;\">";
                }
                
                String divAlignMode = "left";
                // In a table the div keeps left alignment, because the span carries the real
                // alignment.
                if(inTable) {
                } else {
                    int alignMode = this.getAlignment();
                    if(alignMode==StyleConstants.ALIGN_CENTER) {
                        divAlignMode = "center";
                    } else if(alignMode==StyleConstants.ALIGN_JUSTIFIED) {
                        divAlignMode = "justify";
                    } else if(alignMode==StyleConstants.ALIGN_RIGHT) {
                        divAlignMode = "right";
                    }
                }
        
        String htmlPre = "<div id=\"" + fileName +"\" " + classDrawbleObject +" style=\"" +cellBackgroundHex +  "overflow: hidden;text-align: "+divAlignMode+" ; position:absolute; top:" + topPercentage +"%; left:" + leftPercentage +"%; width:"+ widthPercentage +"%; height:" + heightPercentage + "%;\">" + crlf;
        out.write(crlf + offset +htmlPre);

		String htmlPost = "</div>" + crlf;
        // Link ids are resolved on the live box, but navigation links are resolved only on a
        // clone, so the box keeps its relative links after export.
        this.resolveLinkIDs();
        StyledTextBox stBox = (StyledTextBox)textBox.clone();
        VisualCanvasGroup vcGroup = null;
        if(canvas.getParent() instanceof VisualCanvasGroup) vcGroup = (VisualCanvasGroup) canvas.getParent();
        if(vcGroup != null) stBox.resolveNavigationLinks(vcGroup, canvas);
	    
        out.write(offset +spanTag + crlf);
                VisualCanvasGroup canvasGroup = this.getCanvas().getCanvasGroup();
                // The canvas group must exist here. Unlike in setMouse, a missing colour-state
                // value counts as false.
                Object colorStates=canvasGroup.getValue(Links.HYPERLINK_COLOR_STATES);
                boolean colorEnabled=colorStates!=null && ((Boolean)colorStates).booleanValue();
                linkStyleSheets.setHyperlinkColorStates(colorEnabled);
		stBox.exportHTML(out, offset,linkStyleSheets,resourceManager);
                out.write(offset +"</span>" + crlf);
		out.write(offset + htmlPost);        
    }
    
    public void resolveLinkIDs(){
        textBox.resolveLinkIDs((VectorSelectableNode) getRoot());
    }
	
    public String getName() {
        // Falls back to the text, and then to the superclass name, when no "name" value is set.
        String name = (String)this.getValue("name");
        if(name == null){ 
            String text = getText();
            if(text != null) name = text;
            else name = super.getName();
        }
        return name;
    }   
    
    public void cache() {
        // The box's cache is handled before the superclass's, and uncache follows the same order.
        textBox.cache();
        super.cache();
    }
    public void uncache() {
        textBox.uncache();
        super.uncache();
    }    
    public boolean hasFancyFills() {
        return textBox.hasFancyFills();
    }

	public boolean isWebSafe() {
		return textBox.isWebSafe();
	}
    
    public void makeWebSafe() {
        textBox.makeWebSafe();
    }
    
    /** Set the AttributeSet for the selected text.  If no selection, then apply to all text. */
    public synchronized void setAttributes(AttributeSet as) {
        // Applies a whole attribute set, using the same selection rule as the font setters, and
        // marks the member dirty.
        if (isLocked()) return;

        int selectionStart = textBox.getSelectionStart();
        int selectionEnd = textBox.getSelectionEnd();
        if (selectionStart == -1 && selectionEnd == -1) {
            selectionStart = 0;
            selectionEnd = textBox.getTextLength();
        } else if (selectionStart == -1 || selectionEnd == -1) {
            return;
        }
        textBox.setAttributes(selectionStart, selectionEnd, as);
        setDirty(true);
    }
}
