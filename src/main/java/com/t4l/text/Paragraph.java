package com.t4l.text;

import com.t4l.awt.MiscAWT;
import com.t4l.html.Links;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

/**
  * This class models a single paragraph of text.  It supports a variety
  * of attributes that effect the rendered text as well as a justification
  * attribute, AFI alignment (0,1,2) that specifies how the text block should
  * be aligned.  This class doesn't back onto a Swing Document, and doesn't
  * provide the interfaces or infrastucture neccessary to do so. Instances are
  * designed to be combined in blocks to model highly formatted chunks of text.
  */

public class Paragraph implements Serializable {

  /**
   * Returns the text of this paragraph.
   */
  public String getText() {
    return string;
  }

  /**
   * Returns whether the attribute is defined within the given range.
   */
  public synchronized boolean isAttributeDefined(int start, int end, Object attribute, boolean consistently) {
    // A paragraph whose element was never built (for example after deserializing a null element)
    // reports no attribute as defined.
    if (element == null) return false;
    return element.isAttributeDefined(start,end,attribute,consistently);
  }

  /**
   * Returns the range around the given index in which the attribute has the given value.
   */
  public synchronized int[] getAttributeRange(int aroundIndex, Object attribute, Object value) {
    // Returns null rather than an empty range when there is no element, so callers must check for
    // null.
    if (element == null) return null;
    return element.getAttributeRange(aroundIndex,attribute,value);
  }

  /**
   * Adds a simple utility for use by other classes to swap alias-links for new
   * link-objects.
   * @param replacements Table mapping alias-objects to link-objects.
   */
  public void replaceLinks(Hashtable replacements) {
    if (element == null) return;

    int i = 0;
    BasicElement b = null;
    // Only the direct child runs are examined; a run whose link is not a key in the table keeps
    // its current link.
    for(;i<element.getChildCount();i++) {
      b = (BasicElement) element.getChildAt(i);
      Object o, o2;
      o = b.getAttribute(BasicElement.Hyperlink);
      // A run with no link (null, for example a next-page link on the last page) is skipped,
      // since containsKey on a Hashtable throws on a null key.
      if (o == null || !replacements.containsKey(o))
        continue;
      o2 = replacements.get(o);

      b.addAttribute(BasicElement.Hyperlink,o2);
    }
  }

  /**
   * Need to be able to coordinate cut scale operations with document attribute scaling.
   * Pass in the scale and I will recompute the font size for every run and set that run
   * to the new size.  If a run does not declare any size, then the default size is used.
   * The default size for this paragraph should be the only run with a valid size.
   * @param scale The amount to scale the font by.
   */
  public void scaleFonts(float scale) {

    if (element == null) return;
    BasicElement b;
    Number x;
    boolean scaledAtLeastOnce = false;
    int i;
    for(i=0;i<element.getChildCount();i++) {
      b = (BasicElement) element.getChildAt(i);

      // Any Number is accepted, but the scaled size is always stored back as a Float; for example
      // a size of 12 and a scale of 1.5 becomes 18.0f.
      x = (Number) b.getAttribute(BasicElement.FontSize);
      if (x!=null) {
        float f = x.floatValue();
        f *= scale;
        x = new Float(f);
        b.addAttribute(BasicElement.FontSize,x);
        scaledAtLeastOnce = true;
      }

      // A run can carry both a FontSize and a FONT attribute; both are scaled so they stay
      // consistent with each other.
      Font font = (Font) b.getAttribute(TextAttribute.FONT);
      if (font != null) {
        float fSize = font.getSize2D() * scale;
        font = font.deriveFont(fSize);
        b.addAttribute(TextAttribute.FONT, font);
        scaledAtLeastOnce = true;
      }

    }

    // If no run had a custom size, then the default font size was
    // taken, so I have to set the default custom size that I just
    // scaled.
    if (!scaledAtLeastOnce) {
      // Fetching the attributes at 0 first makes a run there when the element has none.
      AttributeSet as = getAttributes(0);
      b = (BasicElement) element.getChildAt(0);
      Font font = BasicElement.getFont(as);
      float fSize = font.getSize2D()*scale;
      font = font.deriveFont(fSize);
      // Only the family, size, bold and italic are pushed back; every other argument is null and
      // the size goes through as the already scaled value.
      this.setAttributes(
        b.startOffset,
        b.endOffset,
        null,
        null,
        font.getFamily(),
        font.getSize2D(),
        new Boolean(font.isBold()),
        new Boolean(font.isItalic()),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
      );
    }

  }

  /**
   * Writes out the paragraph data to an object stream.
   */
  private void writeObject(ObjectOutputStream out)
    throws IOException {
    // The order here must match readObject: text first, then the element. shouldCollapse is
    // transient and is not written.
    out.writeObject(string);
    out.writeObject(element);
  }

  /**
   * Returns the basic element that overlaps the provided offset.
   * @param index The character offset to fetch the BasicElement based on.
   */
  public BasicElement getBasicElementAt(int index) {
    if (element == null) return null;
    return element.getBasicElementAt(index);
  }

  /**
   * Replaces numeric link ids with the objects they identify in the given node.
   */
  public void resolveLinkIDs(VectorSelectableNode vsn) {
    // Handle transfer of unsaved link-attributes.

    Element nav = this.element;
    AttributeSet as;

    int i = 0;
    for (; i<nav.getElementCount(); i++) {
      BasicElement e = (BasicElement) nav.getElement(i);
      as = e.getAttributes();
      if (as.isDefined(BasicElement.Hyperlink) && as instanceof MutableAttributeSet &&
        as.getAttribute(BasicElement.Hyperlink) instanceof Number) {

        MutableAttributeSet set = (MutableAttributeSet) as;
        Number id = (Number) set.getAttribute(BasicElement.Hyperlink);

        Object result = id;

        // A long id that has no object in the node leaves the numeric id in place, so the link
        // stays unresolved rather than being dropped.
        Object o = vsn.getObjectID(id.longValue());

        if (o!=null) {
          result = o;
        }

        // Only attribute sets that are mutable and hold a Number link are rewritten; object links
        // are left alone.
        e.addAttribute(BasicElement.Hyperlink, result);
      }
    }
  }

  /**
   * Replaces next/previous/first/last navigation links with the matching
   * canvases of the group.
   */
  public void resolveNavigationLinks(VisualCanvasGroup group, VisualCanvas canvas) {
    // Handle navigation link-attributes.

    Element nav = this.element;
    AttributeSet as;

    int i = 0;
    for (; i<nav.getElementCount(); i++) {
      BasicElement e = (BasicElement) nav.getElement(i);
      as = e.getAttributes();
      if (as.isDefined(BasicElement.Hyperlink) && as instanceof MutableAttributeSet) {

        MutableAttributeSet set = (MutableAttributeSet) as;
        Object o = set.getAttribute(BasicElement.Hyperlink);

        // Links that match none of the four navigation constants are written back unchanged. A
        // canvas lookup that returns null replaces the link with null.
        if (o.equals(Links.LINK_NEXT)) o = group.getNextCanvas(canvas);
        else if (o.equals(Links.LINK_PREVIOUS)) o = group.getPreviousCanvas(canvas);
        else if (o.equals(Links.LINK_FIRST)) o = group.getFirstCanvas();
        else if (o.equals(Links.LINK_LAST)) o = group.getLastCanvas();

        e.addAttribute(BasicElement.Hyperlink, o);
      }
    }
  }

  /**
   * Restore the Paragraph's contents from its object stream.
   */
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
      string = (String) in.readObject();
      // Fields are read in the same order writeObject wrote them; shouldCollapse comes back as its
      // default of true.
      element = (ParagraphElement) in.readObject();
  }

  /**
   * Returns a string representation of an instance of this class.
   */
  public String toString() {
    return new StringBuffer().
      append("ParagraphElement[ ").
      append("string: \"").
      append(string).
      append("\" ").
      append("attributes=").
      append(element).
      append("]").
      toString();
  }

  /**
   * Constructs a paragraph from the text and attributes of a Document.
   * By default a paragraph will collapse its long runs.
   * @exception NullPointerException If no document object is provided.
   */
  public Paragraph(Document doc) {
    this(doc,true);
  }

  /**
   * Made a version with a setshoulddocollapse
   * flag for systems that need to do their runs manually.
   */
  public Paragraph(Document doc,boolean shouldDoCollapse) {
    super();
    if (doc==null)
      throw new NullPointerException("No document was provided.");
    // The flag must be stored before setDocument, which hands it to the element.
    shouldCollapse = shouldDoCollapse;
    setDocument(doc);
  }

  /**
   * Set the document to the provided doc.
   */
  public void setDocument(Document doc) {
    if (element == null)
      element = new ParagraphElement();

    // Calling this again on an existing paragraph adds more runs to the same element rather than
    // replacing them.
    element.shouldCollapseRuns(shouldCollapse);

    try {
      // Setting the text first lets setText stretch any existing last two runs to the new length.
      this.setText(doc.getText(0,doc.getLength()));
    } catch (BadLocationException ble) {
      throw new IllegalArgumentException("Somehow a BadLocationException was thrown when I tried to fetch the text from (0,doc.getLength()).");
    }

    Element root = doc.getDefaultRootElement();
    int i = 0;

    for (; i<root.getElementCount(); i++) {
      Element p = root.getElement(i);
      // Every top-level document element merges its attributes into the paragraph element, so
      // later ones win where keys clash.
      element.addAttributes(p.getAttributes()); // Makes this a very redundant operation.

      int j = 0;
      Element youngun;
      for (; j<p.getElementCount(); j++) {
        youngun = p.getElement(j);
        BasicElement myElement = new BasicElement(youngun);

        element.add(myElement);
      }
    }
  }

  /**
   * Builds a string representation of an attribute set, listing each
   * attribute name with its value.
   */
  public static String toString(AttributeSet attr) {
    String result = "{";
    Enumeration e = attr.getAttributeNames();
    Object obj;
    String name;
    while (e.hasMoreElements()) {
      obj = e.nextElement();
      name = obj.toString();
      result = new StringBuffer().append(result).
        append("\"").append(name).append("\"=").
        append(attr.getAttribute(obj)).append(", ").toString();
    }
    // Trims the trailing separator; an empty set gives just "{}".
    if (result.endsWith(", ")) result = result.substring(0,result.length()-2);
    result = new StringBuffer().
      append(result).append("}").toString();

    return result;
  }

  /**
   * Builds an empty paragraph of text.  Defaults to no text.
   */
  public Paragraph() {
    this(""); //default string is ""
  }

  /**
   * Constructs a paragraph from an attributed string.
   */
  public Paragraph(AttributedString s) {
    String string = MiscAWT.getString(s);

    // The element is still null at this point, so setText only stores the string.
    this.setText(string); // tell the paragraph what it's text is

    // Transfer the attributed char iterator to the paragraph
    //  using it's mechanisms for changing the data model.
    AttributedCharacterIterator aci = s.getIterator();
    int us = aci.getEndIndex();
    // Walks one run at a time: each pass copies the attributes of the run from the current index
    // up to its limit, then jumps to that limit.
    while (aci.getIndex()<us) {
      int n = aci.getRunLimit();
      Map map = aci.getAttributes();

      this.setAttributes(map,aci.getIndex(),n);

      aci.setIndex(n);
    }
  }// end constructor

  /**
   * Constructs a paragraph from a string.
   */
  public Paragraph(String s) {
    setText(s);
    // The text is set before the element exists, so setText does not adjust any runs here.
    element = new ParagraphElement();
  }// end Constructor

  public void setAttributes(
    Map map,
    int start,
    int end) {

    if (element == null)
      element = new ParagraphElement();

    this.element.setAttributes(map,start,end);

  }

  public boolean transform(AffineTransform trans, Rectangle2D canvasBounds) {

    if (element == null)
      element = new ParagraphElement();


    return element.transform(trans,canvasBounds);
  }

  public boolean translate(double x, double y) {
    if (element == null)
      element = new ParagraphElement();
    return element.translate(x,y);
  }

  public void prepForSVG(Rectangle2D canvasBounds) {
    if (element == null) {
      element = new ParagraphElement();
    }
    element.prepForSVG(canvasBounds);
  }

  public void restoreFromSVG() {
    if (element == null) {
      element = new ParagraphElement();
    }
    element.restoreFromSVG();
  }

  /**
   * Creates an instance of a StyledDocument that is most like the paragraph
   * element, but doesn't really back onto an extention of AbstractDocument.
   */
  public DefaultStyledDocument createDocument(boolean shouldUseInlineFills) {
    if (element == null)
      element = new ParagraphElement();

    DefaultStyledDocument doc = new DefaultStyledDocument();
    try {
      doc.insertString(0,string,new SimpleAttributeSet());
    } catch (Exception e) {
      e.printStackTrace();
    }
    element.createDocument(doc,shouldUseInlineFills);
    return doc;
  }


  /** The text of the paragraph. */
  protected String string = "";

  /**
   * Sets the justification of the paragraph.
   * @param juts Must be AFI alignment (0,1,2)
   */
  public synchronized void setAlignment(int juts) {
    // Throws if the element is null; unlike most methods this one does not create it on demand.
    element.addAttribute(
      StyleConstants.Alignment,
      new Integer(juts)
    );
  }

  /**
   * Returns the justification of the AFI alignment (0,1,2).  Default is 1 (center)
   * for this class.
   */
  public synchronized int getAlignment() {
    Object obj = element.getAttribute(StyleConstants.Alignment);
    // A paragraph with no alignment attribute reports center.
    if (obj==null) return StyleConstants.ALIGN_CENTER;
    // Any stored value that is not an Integer causes a ClassCastException.
    return ((Integer) obj).intValue();
  }

  /**
   * Returns an attribute set holding the desired runs attributes.
   * Returns and empty attributeSet in the case that no runs exist in the paragraph.
   */
  public synchronized AttributeSet getAttributes(int location) {
    if (element == null)
      element = new ParagraphElement();

    return element.getAttributes(location);
  }

  /**
   * Returns the number of attributes.
   */
  public int getAttributeCount() {
    if (element == null)
      element = new ParagraphElement();

    return element.getElementCount();
  }

  /**
   * Returns the element that holds the backing data model of the paragraph.
   */
  public javax.swing.text.Element getElement() {
    if (element == null)
      element = new ParagraphElement();
    return (javax.swing.text.Element) element;
  }

  /** An element having both attributes and runs */
  protected ParagraphElement element = null;

  /**
   * Tell the paragraph what it's text is going to be.  This also
   * sets the default attributes
   */
  public synchronized void setText(String string) {
    this.string = string;

    // Stretch the last two runs so they cover the new text length.
    if ((element != null) && (element.getChildCount() >= 2)) {
      BasicElement b0 = (BasicElement) element.getChildAt
        (element.getChildCount() - 1);
      BasicElement b1 = (BasicElement) element.getChildAt
        (element.getChildCount() - 2);
      // For example, with text growing to 20 characters, a second-to-last run ending at 15 now
      // ends at 20 and a last run starting at 15 now starts at 20; shorter text never shrinks
      // them.
      b1.endOffset = Math.max(b1.endOffset,string.length());
      b0.startOffset = Math.max(b0.startOffset, string.length());
    }
  }

  /**
   * Returns true if the other object is a Paragraph with the same text,
   * elements and alignment.
   */
  public boolean equals(Object o) {
    if (!(o instanceof Paragraph))
      return false;
    if (o == this)
      return true;
    Paragraph p = (Paragraph) o; // convenience

    // make sure the elements exist
    if (element==null)
      element=new ParagraphElement();

    // Comparing can create an empty element on the other paragraph, so equals may change its
    // argument.
    if (p.element==null)
      p.element=new ParagraphElement();

    if (!p.string.equals(string))
      return false;

    if (!p.element.equals(element))
      return false;

    // Alignment is compared on its own, even though it is also held as an element attribute.
    if (getAlignment()!=p.getAlignment())
      return false;
    return true;
  }// end of equals()

  /**
   * First constructor that takes a Paragraph
   */
  public Paragraph(Paragraph p) {
    this.string = p.string;

    // make sure the element object exists
    if (p.element==null)
      p.element=new ParagraphElement();

    // Tell our element to copy the model of this element
    this.element = new ParagraphElement(p.element);
    // Alignment is set after the copy so the new paragraph keeps the same value even when the
    // source only has the center default.
    this.setAlignment(p.getAlignment());
  }// end of constructor

  /**
   * It makes a new paragraph, and then appends the other to the first one
   * copying in what it needs to.
   */
  public Paragraph(Paragraph p1, Paragraph p2) {
    this(p1);
    this.append(p2);
  }// end of constructor


  /**
   * Insert a paragraph into this paragraph
   */
  public void insert(Paragraph p, int index) {
    // Indexes from 0 to the text length inclusive are allowed, so inserting at the end is the same
    // as appending.
    if (index < 0)
      throw new IllegalArgumentException
        ("The index should not be less than zero.  (" + index + "<0)");
    if (index > this.string.length())
      throw new IllegalArgumentException
        ("The index should not be greater than the length of the text.  " +
         "(" + index + ">" + this.string.length() + ")");

    this.string = this.string.substring(0,index) +
      p.string + this.string.substring(index);

    // Make sure that the elements exist
    if (this.element==null)
      this.element=new ParagraphElement();
    if (p.element==null)
      p.element=new ParagraphElement();
    this.element.insert(p.element,index,p.string.length());
  }// end of insert

  /**
   * Append the paragraph p to the end of me.
   */
  public void append(Paragraph p) {

    if (this.element==null)
      this.element=new ParagraphElement();
    if (p.element==null)
      p.element=new ParagraphElement();

    // The element is inserted at the old length before the string grows, since the offset has to
    // be the end of the current text.
    this.element.insert(
      p.element,
      this.string.length(),
      p.string.length()
    );
    String string = this.string;
    this.string = string+p.string;
  }// append

  public Paragraph(Paragraph p, int start, int end) {
    super();
    // start and end follow String.substring rules; a bad range throws before any element is built.
    this.string = p.string.substring(start,end);

    if (p.element==null)
      p.element=new ParagraphElement();
    this.element = new ParagraphElement(p.element,start,end);
    setAlignment(p.getAlignment());
  }// end of constructor


  /**
   * Makes a copy of the paragraph and returns it
   */
  public Object clone() {
    return new Paragraph(this);
  }

  /**
   * Returns the length of the paragraph's text.
   */
  public synchronized int getLength() {
    return this.string.length();
  }

  /**
   * Sets the attributes for a specific range of the paragraph.
   */
  public synchronized void setAttributes(
    int start,
    int end,
    java.awt.Paint BackingColor,
    java.awt.Paint ForegroundColor,
    String FontFamily,
    float FontSize,
    Boolean FontBold,
    Boolean FontItalic,
    Boolean Subscript,
    Boolean Superscript,
    Boolean Strikeout,
    Boolean Underline,
    java.awt.geom.AffineTransform AffineTransform,
    Object Link,
    java.awt.Paint LinkColor,
    Boolean LinkUnderline,
    Object Misspelling
  ) {

    if (element == null)
      element = new ParagraphElement();

    element.setAttributes(
      start,
      end,
      BackingColor,
      ForegroundColor,
      FontFamily,
      FontSize,
      FontBold,
      FontItalic,
      Subscript,
      Superscript,
      Strikeout,
      Underline,
      AffineTransform,
      Link,
      LinkColor,
      LinkUnderline,
      Misspelling
    );
  }// end of setAttributes(...)

  /**
   * Sets attributes for a specific range of text.
   */
  public synchronized void setAttributes(
    int start,
    int end,
    AttributeSet attr) {

    if (element==null)
      element = new ParagraphElement();
    element.setAttributes(attr,start,end);
  }

  /**
   * Sets an attribute for a specific range of text.  Returns true if this object
   * was affected.  False otherwise.
   */
  public synchronized boolean addAttribute(
    Object type,
    Object value,
    int start,
    int end) {
    if (element==null)
      element = new ParagraphElement();
    return element.addAttribute(type,value,start,end);
  }

  /**
   * Insert text in a paragraph.  The same effect would be had by
   * inserting a paragraph who's text is equal to new text and has only one
   * attribute set for the whole range the default attributes.
   */
  public synchronized void insert(int offset, String str) {
    if (element==null)
      element = new ParagraphElement();
    // No bounds check; an offset outside 0 to the text length throws
    // StringIndexOutOfBoundsException before the runs are touched.
    string = string.substring(0,offset)+str+
      string.substring(offset,string.length());
    // Existing runs are widened at offset by the inserted length, so the new text takes the
    // surrounding run's attributes.
    this.element.expand(offset,str.length());
  }//end of insert

  /**
   * Insert a character in a paragraph.  The inserted text will have the
   * default attributes.
   */
  public synchronized void insert(int offset, char ch) {
    if (element==null)
      element = new ParagraphElement();
    string = string.substring(0,offset)+ch+
      string.substring(offset,string.length());
    element.expand(offset,1);
  }// end of insert

  /** RichTextFormat and HTML editor kits. Lazily initialized. */
  RTFEditorKit RTFKit;
  HTMLEditorKit HTMLKit;
  /**
   * For debugging there is a method save.
   */
  public void save(boolean RTFFormat) {
    if (RTFKit==null) RTFKit = MiscAWT.getRTFEditorKit();
    if (HTMLKit==null) HTMLKit = MiscAWT.getHTMLEditorKit();
    try {
      // Create a file object with the correct file
      File file = new File("/untitled.rtf");

      // Make sure the file exists.
      file.createNewFile();

      // Tell the RTF Kit to write a RTF to the file.
      RTFKit.write(
        new FileOutputStream(file),
        // Use this paragraphs style document as the source
        this.createDocument(false),
        0,
        string.length()
      );
    } catch (Exception e) {
      e.printStackTrace(); // Output error
    }
  }// end of method save--FOR DEBUGGING PURPOSES ONLY!

  /**
   * Delete characters from the paragraph.  The start index is inclusive,
   * and the end index is exclusive.
   */
  public synchronized void delete(int start, int end) {
    if (element==null)
      element = new ParagraphElement();
    // Only end is clamped to the length; a start past the text or past end still throws.
    if (end>string.length())
      end=string.length();
    string = string.substring(0,start)+string.substring(end,string.length());
    this.element.delete(start,end);
  }// end of delete

  /**
   * Returns a version of this paragraph as a collection of styled characters.
   */
  public synchronized AttributedString createAttributedString() {
    if (element==null)
      element = new ParagraphElement();
    // Passing -1 for selection and mouse and null for color means no selection or hover styling.
    return element.createAttributedString(string,-1,-1,-1,null);
  }

  /**
   * Returns a version of this paragraph as a collection of styled characters,
   * taking a selection range and the mouse position into account.
   *
   * @param selectionStart The start index for selection
   * @param selectionEnd The end index for selection
   * @param mouseIndex The index of the mouse that may be over a link.
   * @param linkColorAtMouse Color for the link under the mouse.
   */
  public synchronized AttributedString createAttributedString(
    int selectionStart,
    int selectionEnd,
    int mouseIndex,
    Color linkColorAtMouse
  ) {
    if (element==null)
      element = new ParagraphElement();
    return element.createAttributedString(
      string,
      selectionStart,
      selectionEnd,
      mouseIndex,
      linkColorAtMouse
    );
  }// end of method

  /**
   * Tells the paragraph to cache its data elements.
   */
  public void cache() {
    if (element==null)
      element = new ParagraphElement();
    element.cache();
  }

  /**
   * Tells the paragraph to uncache its data elements.
   */
  public void uncache() {
    if (element==null)
      element = new ParagraphElement();
    element.uncache();
  }

  /**
   * Checks for fancy fills that can't be implmented through only attribute
   * setting.
   */
  public boolean hasFancyFills() {
    if (element==null)
      element = new ParagraphElement();
    return element.hasFancyFills();
  }

  /**
   * Converts all the paints for this into web-safe color equivilents.
   */
  public void makeWebSafe() {
    if (element==null)
      element = new ParagraphElement();
    element.makeWebSafe();
  }// end makeWebSafe()

  /**
   * Returns true if the colors of this paragraph are web safe (if not,
   * false is returned).
   */
  public boolean isWebSafe() {
    if (element==null)
      element = new ParagraphElement();

    return element.isWebSafe();
  }// end isWebSafe


  /**
   * Collapses the data structure of the paragraph, consolidating runs.
   * Does nothing if collapsing has been turned off.
   */
  public void collapseDataStructure() {
    // Uses the paragraph's own flag, so a paragraph built with collapsing turned off never merges
    // runs here.
    if (!shouldCollapse)
      return;
    if (element==null)
      element = new ParagraphElement();
    element.collapseDataStructure();
  }

  /**
   * Returns the array of links that this paragraph hosts.
   */
  public Object[] getLinks(Class normalLinkClass) {
    if (element == null)
      element = new ParagraphElement();
    return element.getLinks(normalLinkClass);
  }

  /**
   * Controls if collapse happens.  Default is to collapse.
   */
  transient boolean shouldCollapse = true;
  public void shouldCollapseRuns(boolean flag) {
    shouldCollapse = flag;
    if (element==null)
      element = new ParagraphElement();
    element.shouldCollapseRuns(flag);
  }// end of tell it what to do

  /**
   * Removes an attribute from a specific range.
   */
  public void removeAttribute(
        int start,
        int end,
        java.text.AttributedCharacterIterator.Attribute attr) {

    if (element == null)
      element = new ParagraphElement();

    this.element.removeAttribute(start,end,attr);
  }

}
