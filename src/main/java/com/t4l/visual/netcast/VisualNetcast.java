/*
 * Bundles a scrolling channel of episodes with a one-row, four-column subscribe bar, keeps the two
 * stacked inside the group's bounds, and exports them as HTML plus an RSS feed. The constructors
 * build or adopt the scroll pane, then installButtons fills the bar, then layout sizes both
 * children from a target rectangle. Any transform of the group is turned into a new rectangle and
 * laid out again, so the bar keeps a fixed height while the scroll pane stretches. Fill, font and
 * background calls are forwarded to the channel. For export, episode files are first registered as
 * resources, then the RSS feed is written, then the HTML div and the bar with real subscription
 * links.
 */
package com.t4l.visual.netcast;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.EfficientArea;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasFont;
import com.t4l.awt.MiscAWT;
import com.t4l.html.HTMLResourceManager;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Links;
import com.t4l.html.StyleSheetManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The child order is relied on by assign: index 0 is the scroll pane whose first child is the
 * channel, and index 1 is the subscribe table.
 */
public class VisualNetcast extends VisualGroup implements BackgroundFillable, Fillable, HasFont {

    /**
     * Source of the alert texts used in the subscribe links; updateLocale switches its locale.
     */
    public static Strings strings = Strings.getStrings("com/t4l/visual/netcast/resources/messages");
    public static String LINK = "netcast_link";
    public static String DESCRIPTION = "netcast_description";
    public static String COPYRIGHT = "netcast_copyright";
    public static String AUTHOR = "netcast_author";
    public static String EMAIL = "netcast_email";
    public static String IMAGE = "netcast_image";
    public static String PUBDATE = "netcast_pubdate";
    /**
     * These three references mirror children of the group and are rebound in the constructors and
     * in assign; layout, painting and export assume they are set.
     */
    VisualNetcastChannel channel;
    VisualScrollPane scroll;
    VisualTable subscribeTable;
    /**
     * Measured width of the button label, plus 5 in installButtons or plus 2 in updateLocale;
     * layout adds 7 more to size the fourth table column.
     */
    float prefferredTextWidth = 1;

    private static String SUBSCRIBE_POD_KEY = "Subscribe_Podcast";
    private static String SUBSCRIBE_RSS_KEY = "Subscribe_RSS";
    /**
     * Stored on the netcast itself; when the key is absent, the links count as visible.
     */
    private static String SHOW_SUBSCRIPTION_KEY = "show.subscription";

    /**
     * Created lazily as 13-point Arial by installButtons or updateLocale.
     */
    Font buttonFont;

    /** Create a new VisualNetcast */
    public VisualNetcast() {
	// The channel is made with a null netcast because this cannot be passed to the super
	// constructor; it is bound a few lines below.
	super(
	    new Object[] {
		VisualScrollPane.create(new VisualNetcastChannel((VisualNetcast) null), false, true, null),
		new VisualTable(1, 4)
	    },
	    null,
	    null);
            
	scroll = (VisualScrollPane) getChildAt(0);
	channel = (VisualNetcastChannel) scroll.getChildAt(0);
	channel.setNetcast(this);
	// Sizes the channel to the scroll pane's current bounds before any layout.
	channel.resizeToScrollingPane(scroll.getBounds(false, false));
	subscribeTable = (VisualTable) getChildAt(1);
	// Must run before layout, which reads prefferredTextWidth and expects the icons to be in
	// columns 0 and 2.
	installButtons();
	// A null rectangle makes layout use its default 200 by 250 box.
	layout(null);
    }

    /**
     * Used by clone.
     */
    public VisualNetcast(VisualNetcast x) {
	super(x);
    }

    /**
     * Rebuilds a netcast from saved objects. The group is unlocked while its children are moved
     * and laid out, and the saved lock state is restored at the end.
     */
    public VisualNetcast(Object[] obj, XMLTag tag, Hashtable resources) {
	// Stays false when there is no tag, so the group ends unlocked.
	boolean wasLocked = false;
	if (tag != null) {
	    loadKeys(tag, resources);
	    wasLocked = isLocked();
	    setLocked(false);
	}

	// Bounds are taken after the keys load and before children are added, so layout returns the
	// group to its saved rectangle.
	Rectangle2D r = getBounds();
	TreeNode parent = null;
	Vector kiddos = new Vector();
	if (obj != null) {
	    for (int a = 0; a < obj.length; a++) {
		// Null entries are skipped silently; any other non-member aborts the whole constructor.
		if (!(obj[a] instanceof VisualMember)) {
		    if (obj[a] != null) {
			throw new IllegalArgumentException("At least one of the objects being grouped was not a VisualMember.  The object at index " + a + " was a " + (obj[a].getClass().getName()) + ".");
		    }
		}
            
		if (obj[a] instanceof VisualMember) {
		    try{
			/* remove this child from its parent */ 
		    
			TreeNode p = ((VisualMember)obj[a]).getParent();
			// Each member is detached from its old parent, and every member must share that same
			// parent.
			if (p != null) {
			    // in the case of using Ungroup, the children to ungroup will be
			    // siblings, and therefore have the same parent
			    if (parent == null) {
				parent = p;		
			    } else if (parent != p){
				throw new IllegalArgumentException("When grouping objects, all the objects being grouped must have the same parent.");
			    }
                
			    ((MutableTreeNode)p).remove((VisualMember)obj[a]);
			}

			// The channel is taken as the scroll pane's first child; a different child type fails
			// the cast and is handled by the catch below.
			if (obj[a] instanceof VisualScrollPane) {
			    scroll = (VisualScrollPane) obj[a];
			    channel = (VisualNetcastChannel) scroll.getChildAt(0);   
			}

			kiddos.add(obj[a]);		
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		}
	    }
	}
    
	// A fresh table is always built because outputXML leaves the table out of the saved XML.
	subscribeTable = new VisualTable(1, 4);
	installButtons();
	kiddos.add(subscribeTable);
	addAll(-1, kiddos);
    
	layout(r);
	// Syncs the table's visibility with the saved key before the outline is computed.
	clearCachedInfo();
	recalculateOutline();
	setLocked(wasLocked);
    }

    /**
     * Transient, so it is null after deserialization, which makes the next updateLocale redo every
     * label.
     */
    transient Locale myLocale = Locale.getDefault();  
    /**
     * Loaded on first need by paintAlertImage.
     */
    transient BufferedImage alertImage;
    
    /**
     * Redoes the names, alert links and button labels in all four table cells when the locale
     * differs from the last one applied. Each member is unlocked only for the edit and then gets
     * its old lock state back.
     */
    public void updateLocale(Locale l) {
	super.updateLocale(l);

	if (myLocale==null || !myLocale.equals(l)) {	
	    if (buttonFont == null) {
		buttonFont = new Font("Arial", Font.PLAIN, 13);
	    }
	    strings.setLocale(l);
		
	    VisualMember sPod = subscribeTable.getChildAt(0,0);
	    boolean sPodLocked = sPod.isLocked();
	    sPod.setLocked(false);
	    // Names and button text come from VisualComponent.strings, while the alert messages come
	    // from this class's own bundle.
	    sPod.setName(VisualComponent.strings.get("subscribeNetcastTip"));
	    sPod.setValue(SUBSCRIBE_POD_KEY, Boolean.TRUE);
	    sPod.setLinkType(Links.LINK_JAVASCRIPT);
	    sPod.setLink("javascript:alert('"+strings.get("podSubscribePlaybackError")+"')");
	    sPod.setValue("tableHAlign", new Float(1));
	    sPod.setLocked(sPodLocked);
    
	    VisualMember sRSS = subscribeTable.getChildAt(2,0);
	    boolean sRSSLocked = sRSS.isLocked();
	    sRSS.setLocked(false);
	    sRSS.setName(VisualComponent.strings.get("subscribeRSSTip"));
	    sRSS.setValue(SUBSCRIBE_RSS_KEY, Boolean.TRUE);
	    sRSS.setLinkType(Links.LINK_JAVASCRIPT);
	    sRSS.setLink("javascript:alert('"+strings.get("rssSubscribePlaybackError")+"')");
	    sRSS.setValue("tableHAlign", new Float(1));
	    sRSS.setLocked(sRSSLocked);
  
	    // Both text cells, in columns 1 and 3, show the same label.
	    String text = VisualComponent.strings.get("subscribeNetcastButton");
    
	    VisualTextBox vtb1 = (VisualTextBox) subscribeTable.getChildAt(1,0).getChildAt(0);
	    boolean vtb1Locked = vtb1.isLocked();
	    vtb1.setLocked(false);
	    vtb1.setText(text);
	    vtb1.setFont(buttonFont);
	    vtb1.setLinkType(Links.LINK_JAVASCRIPT, Color.black, Boolean.FALSE);
	    vtb1.setLink("javascript:alert('"+strings.get("podSubscribePlaybackError")+"')", Color.black, Boolean.FALSE, true);
	    vtb1.setLocked(vtb1Locked);
	    
	    VisualTextBox vtb2 = (VisualTextBox) subscribeTable.getChildAt(3,0).getChildAt(0);
	    boolean vtb2Locked = vtb2.isLocked();
	    vtb2.setLocked(false);
	    vtb2.setText(text);
	    vtb2.setFont(buttonFont);
	    vtb2.setLinkType(Links.LINK_JAVASCRIPT, Color.black, Boolean.FALSE);
	    vtb2.setLink("javascript:alert('"+strings.get("rssSubscribePlaybackError")+"')", Color.black, Boolean.FALSE, true);
	    vtb2.setLocked(vtb2Locked);
	    // ensures all elements of the subscribe links fit in the bounds of the netcast
	    FontRenderContext frc = new FontRenderContext(new AffineTransform(),true, true);
	    // Only the first label is measured, because both hold the same text; the result feeds the
	    // fourth column width in layout.
	    prefferredTextWidth  = vtb1.getTextBox().getWidth(frc)+2;
    
	    // Recorded so that later calls with an equal locale do nothing.
	    myLocale = l;
	}
    }
    
    /**
     * Loads the two icon snippets, sets up the text boxes that already sit in columns 1 and 3, and
     * places the icons in columns 0 and 2 of row 0. Any failure is printed, and the layout below
     * still runs.
     */
    private void installButtons() {
	// Captured first so layout puts the group back into the same rectangle.
	Rectangle2D r = getBounds();
	try {
	    if (buttonFont == null) {
		buttonFont = new Font("Arial", Font.PLAIN, 13);
	    }
	
	    // Only the first member built from each snippet is used.
	    VisualMember sPod = VisualMember.createVisualMember(VisualNetcast.class.getResource("resources/pod_icon.snippet"), null)[0];
	    sPod.setName(VisualComponent.strings.get("subscribeNetcastTip"));
	    VisualMember sRSS = VisualMember.createVisualMember(VisualNetcast.class.getResource("resources/rss_icon.snippet"), null)[0];
	    sRSS.setName(VisualComponent.strings.get("subscribeRSSTip"));
	
	    Rectangle2D r1 = sPod.getBounds();

	    FontRenderContext frc = new FontRenderContext(new AffineTransform(),true, true);
	
	    String text = VisualComponent.strings.get("subscribeNetcastButton");
	    VisualTextBox vtb1 = (VisualTextBox) subscribeTable.getChildAt(1,0).getChildAt(0);
	    vtb1.setText(text);
	    vtb1.setFont(buttonFont);
	    vtb1.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
	    vtb1.setLinkType(Links.LINK_JAVASCRIPT, Color.black, Boolean.FALSE);
	    vtb1.setLink("javascript:alert('"+strings.get("podSubscribePlaybackError")+"')", Color.black, Boolean.FALSE, true);
	    
	    VisualTextBox vtb2 = (VisualTextBox) subscribeTable.getChildAt(3,0).getChildAt(0);
	    vtb2.setText(text);
	    vtb2.setFont(buttonFont);
	    vtb2.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
	    vtb2.setLinkType(Links.LINK_JAVASCRIPT, Color.black, Boolean.FALSE);
	    vtb2.setLink("javascript:alert('"+strings.get("rssSubscribePlaybackError")+"')", Color.black, Boolean.FALSE, true);

	    // Recomputed here because layout sizes the fourth column from it.
	    prefferredTextWidth = vtb1.getTextBox().getWidth(frc)+5;
	
	    float h = (float)r1.getHeight();
    
	    sPod.setValue(SUBSCRIBE_POD_KEY, Boolean.TRUE);
	    sPod.setLinkType(Links.LINK_JAVASCRIPT);
	    sPod.setLink("javascript:alert('"+strings.get("podSubscribePlaybackError")+"')");
	    sPod.setValue("tableHAlign", new Float(1));
	    sRSS.setValue(SUBSCRIBE_RSS_KEY, Boolean.TRUE);
	    sRSS.setLinkType(Links.LINK_JAVASCRIPT);
	    sRSS.setLink("javascript:alert('"+strings.get("rssSubscribePlaybackError")+"')");
	    sRSS.setValue("tableHAlign", new Float(1));
    
	    subscribeTable.add(sPod, 0, 0);
	    subscribeTable.add(sRSS, 2, 0);
    
	
	} catch (Exception e) {
	    e.printStackTrace();
	}
	
	// Reapplies the column percents with the new text width and marks the group for repaint.
	layout(r);
	setDirty(true);
	clearCachedInfo(true, true);
    }
  
    /** Clones the object */
    public Object clone(){
	return new VisualNetcast(this);
    }
  
    /** Assigns from another object and rebinds the child references. */
    public void assign(Object obj){
	// super.assign replaces the children, so the three fields and the channel's back-reference to
	// this netcast are rebound from the new children.
	super.assign(obj);
	scroll = (VisualScrollPane) getChildAt(0);
	channel = (VisualNetcastChannel) scroll.getChildAt(0);
	channel.setNetcast(this);
	subscribeTable = (VisualTable)getChildAt(1);
    }
  
    public VisualNetcastChannel getChannel() {
	return channel;
    }  
  
    /**
     * Lays out into the same bounds, so hiding the links lets the scroll pane grow by the 28-pixel
     * bar height.
     */
    public void setSubscriptionLinksVisible(boolean b) {
	Rectangle2D r = getBounds();
	setValue(SHOW_SUBSCRIPTION_KEY, new Boolean(b));
	layout(r);
    }
  
    public boolean isSubscriptionLinksVisible() {
	Object o  = getValue(SHOW_SUBSCRIPTION_KEY);
	// An unset key counts as visible.
	if (o == null) return true;
	return ((Boolean)o).booleanValue();
    }
  
    public void add(VisualNetcastEpisode episode) {
	channel.add(episode);
    }

    public boolean scalesProportionally() {
	return false;
    }
    
    public boolean isUngroupable() {
	return false;
    }

    /**
     * Pushes the visibility key onto the table before the cache is cleared; the null check covers
     * calls made before subscribeTable is assigned.
     */
    public synchronized void clearCachedInfo() {

        boolean b = isSubscriptionLinksVisible();

	if (subscribeTable != null) {
	    subscribeTable.setVisible(b);
	}
	
        super.clearCachedInfo(false, true);
    }
    
 /** Paints the netcast normally when being edited. */
  public void paintMember(Graphics2D g, boolean destOver) {
    // The background fill covers only the scroll pane's area, not the subscribe bar, and is
    // painted before the children.
    Rectangle2D bounds =  scroll.getBounds(false, false);
       if (isBackgroundFillActive()) {
        
            Paint fill = getBackgroundFill();
            if (fill != null) {
                g.setPaint(fill);
                g.fill(bounds);
            }   
        }
    super.paintMember(g, destOver);
  }


 protected synchronized void paintMemberChildren(Graphics g,
     boolean previewMode){
   // The border and the alert icon are drawn after the children so they stay on top.
   super.paintMemberChildren(g, previewMode);
    Rectangle2D bounds =  scroll.getBounds(false, false);
    g.setColor(Color.black);
    ((Graphics2D)g).draw(bounds);    
    paintAlertImage((Graphics2D)g);
 }

  
  /** Overwrite the <code>outputXML</code> method so that the subscribe
      table is left out of the output.*/
  public void outputXML(PrintStream out, String offset,
			 ResourceManager rm){
      // temporarily remove the table from the heirarchey for export    
      remove(subscribeTable);    
      // With the table removed, the XML holds only the scroll pane; the XML constructor builds a
      // new table when loading.
      super.outputXML(out, offset, rm);
      add(subscribeTable);
  }
  
  public String getXMLObjectType(){
      return "netcast";
  }
    
  /** Transforms the object and all its children. */
  public synchronized void transform(AffineTransform t) {
    if (isLocked()) return;
    Rectangle2D r =  getBounds();
    r = AffineTransformUtils.transform(t, r);
	
    super.transform(t);
	
    layout(r);
  }
  /** Sets the object's AffineTransform. */
  public void setTransform(AffineTransform t) {
    // The transform is not kept on the group: it is reset to identity, and its effect is moved
    // into the children through layout.
    Rectangle2D r =  getBounds();
    r = AffineTransformUtils.transform(t, r);
    super.setTransform(new AffineTransform());
    layout(r);
  }

    /**
     * Splits rectangle r between the scroll pane and the bar. Example: r is 0,0,200,250 with links
     * shown, so the scroll pane gets 0,0,200,222 and the bar gets 0,222,200,28. With a label width
     * of 93, the columns are 0.14, 0.22, 0.14 and 0.5.
     */
    private void layout(Rectangle2D r) {
	if (r == null) {
	    r = new Rectangle2D.Float(0,0,200,250);
	}

	boolean b = isSubscriptionLinksVisible();

	// With the links hidden, the sizes are 0, so the scroll pane takes the full height and the
	// column percents are left as they were.
	final int buttonWidth = b? 28 : 0; 
	final int buttonHeight = b? 28 : 0;
    
	// Width and height are never below 200, whatever rectangle is passed.
	float w = (float) Math.max(r.getWidth(), 200);
	float h = (float) Math.max(r.getHeight(), 200);
    
	float x = (float) r.getX();
	float y = (float) r.getY();

	VisualCanvas vc = getCanvas();

	if (vc!=null && vc.isConstrainingChildren()) {
	    // Only shifts the box up or left so its bottom-right edge stays on the canvas; it never
	    // shrinks it.
	    if (y + h > vc.getHeight()) y = vc.getHeight() - h;
	    if (x + w > vc.getWidth()) x = vc.getWidth() - w;
	}	
	
	Rectangle2D r2 = new Rectangle2D.Float(x, y, w, h-buttonHeight );

	setBounds(scroll, r2);
    
	subscribeTable.setVisible(b);
	if (b) {
	    r2.setRect(x, y+h-buttonHeight, w, buttonHeight);
	    setBounds(subscribeTable, r2);
	    subscribeTable.setStrokeActive(false);
	    float[] colpercents = new float[4];
	    colpercents[0] = buttonWidth/(w*1f);
	    colpercents[2] = buttonWidth/(w*1f);
	    colpercents[3] = (prefferredTextWidth +7)/(w*1f);
	    // The second column takes whatever the other three leave.
	    colpercents[1] = 1-colpercents[0]-colpercents[2]-colpercents[3];
		    
	    subscribeTable.setColPercents(colpercents);
	}
    
	clearCachedInfo(true, true);
    }
  
    /** Helper routine for the layout method. */
    private static void setBounds(VisualMember m, Rectangle2D r) {
	Rectangle2D orig = m.getBounds();
	AffineTransform t = AffineTransformUtils.createTransform(orig, r);
	m.transform(t); 
    }
  
    
    
    //************************************************** Fillable methods	
    
    public Paint getFill() { return channel.getFill(); }
    
    /**
     * Fill and font state are read from and written to the channel; the netcast stores none of its
     * own.
     */
    public void setFill(Paint paint) { channel.setFill(paint); }
    
    
    //*************************************************** HasFont methods
     
    public Font getFont(){ return channel.getFont(); }
    public float getFontSize(){ return channel.getFontSize(); }
    public boolean isFontUnderline(){ return channel.isFontUnderline(); }
    
    public void setFont(Font font){channel.setFont(font); }
    public void setFontBold(boolean b){ channel.setFontBold(b); }
    public void setFontItalic(boolean b){ channel.setFontItalic(b); }
    public void setFontName(String name){  channel.setFontName(name); }
    public void setFontSize(float size){ channel.setFontSize(size); }
    public void setFontUnderline(boolean b){ channel.setFontUnderline(b); }
    
    /**
     * Writes the netcast as an absolutely placed div with the episodes, followed by the subscribe
     * bar. Episode files are registered first because exportRSS reads the encodedName they set.
     */
    public void exportHTML(BufferedWriter w, String offset,
	    ResourceManager rm, StyleSheetManager style,
	    Dimension d) throws IOException{
	
	// HTML lines end with CRLF, while the RSS file uses LF.
	String lf = "\r\n";  
	
	// export the episode files and an RSS feed
	for (int i=0; i<channel.getRealChildCount(); i++) {
	    if (channel.getChildAt(i) instanceof VisualNetcastEpisode) {
		VisualNetcastEpisode m = (VisualNetcastEpisode) channel.getChildAt(i);
		String name = m.getName();
		if (m.getFile()!=null) {
		    // The resource is named after the file's original name, not after the episode name.
		    name = m.getOriginalFileName();
		    String encodedName = rm.addResource(name, new FileResourceWriter(m.getFile()));
		    // Stored with a "./" prefix; the RSS enclosure URL is built from this value.
		    m.setTransientValue("encodedName",  "./"+encodedName);
		}
	    }
	}
	String feedFile = exportRSS(rm);
	
	
	// Rounded scroll pane bounds, so the bar is not part of this div.
	Rectangle2D r = scroll.getBounds();
	r = MiscAWT.round(r);
		
	String objName = getName();
	    
	if (objName == null || objName.length() == 0){
	    // Fallback base name for the unique div id when the netcast has no name.
	    objName = "visualtextbox";
	}
	    
	String sourceName = rm.addUniqueResource(objName, null);
	
	VisualCanvas canvas = getCanvas();
	Rectangle2D c = canvas.getBounds();
	
      
	// Position and size are percentages of the canvas: a y of 100 on a 500-high canvas gives a top
	// of 20%. Two pixels are taken off the height before dividing.
	String ptop = HTMLUtils.formatDouble(100*(r.getY()/c.getHeight()));
	String pleft = HTMLUtils.formatDouble(100*(r.getX()/c.getWidth()));
	String pwidth = HTMLUtils.formatDouble(100*(r.getWidth()/c.getWidth()));
	String pheight = HTMLUtils.formatDouble(100*((r.getHeight()-2)/c.getHeight()));
	    
	String bgcss = "";
	if (isBackgroundFillActive() && getBackgroundFill()!=null) {
	    Paint p = getBackgroundFill();
	    // The cast holds because getBackgroundFill returns a Color.
	    String bgcolor = MiscAWT.RGBtoHex((Color)p);
	    bgcss = " background-color:#"+bgcolor+";";
	}
	    	
	String textAlign ="left";
	w.write(lf);
	
	w.write(offset + "<div id=\"" + sourceName + "\" style=\"overflow: auto;border: black 2px solid;"+bgcss+" text-align: " + textAlign + " ; " + "position:absolute;" + " top:" + ptop +
		"%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">");

	w.write(lf);
	w.write(offset + "<div style=\"padding:2px\">");
	w.write(lf);
	
	// Puts an hr between episodes, not before the first one.
	boolean first = true;
	for (int i=0; i<channel.getRealChildCount(); i++) {
	    if (channel.getChildAt(i) instanceof VisualNetcastEpisode) {		
		if (!first) {
		    w.write(offset + "<hr>"+lf);
		} 
		
		VisualNetcastEpisode m = (VisualNetcastEpisode) channel.getChildAt(i);
	    
		m.exportHTML(w, offset+"\t", rm, style, d);	
		first = false;
	    }
	}
	w.write(offset+"</div>"+lf);
	
	w.write(offset + "</div>"+lf);
	w.write(lf);
	
	
	// The bar is exported only when it is visible and the channel has a link; otherwise nothing is
	// written for it.
	if (subscribeTable.isVisible()) {
	    VisualMember podImage = subscribeTable.getChildAt(0,0);
	    VisualTextBox podText = (VisualTextBox) subscribeTable.getChildAt(1,0).getChildAt(0);
	    VisualMember rssImage = subscribeTable.getChildAt(2,0);
	    VisualTextBox rssText = (VisualTextBox) subscribeTable.getChildAt(3,0).getChildAt(0);
	
	    // The editing-time links are saved here and put back after export, so the document keeps
	    // its JavaScript alerts.
	    String oldPodType = podImage.getLinkType();
	    Object oldPodLink = podImage.getLink();
	    String oldRSSType = rssImage.getLinkType();
	    Object oldRSSLink = rssImage.getLink();
    
	    if (channel.getNetcastLink() != null) {
		String plink = channel.getNetcastLink();
		String rlink = channel.getNetcastLink();
		
		if (plink.indexOf("://") != -1) {
		    plink = plink.substring(plink.indexOf("://") +3);
		}
    
		// The check runs on plink, but the slash is added to both links.
		if (!plink.endsWith("/")) {
		    plink += "/";
		    rlink += "/";
		}
	    
		String podLink = "itpc://" + plink+feedFile;
		String rssLink = rlink+feedFile;
    
		podImage.setLinkType(Links.LINK_URL);
		podImage.setLink(podLink);
		podText.setLinkType(Links.LINK_URL);
		podText.setLink(podLink, Color.black, Boolean.FALSE, false);
		rssImage.setLinkType(Links.LINK_URL);
		rssImage.setLink(rssLink);
		rssText.setLinkType(Links.LINK_URL);
		rssText.setLink(rssLink, Color.black, Boolean.FALSE, false);
    
		subscribeTable.exportHTML(w, offset, rm, style, d);

		podImage.setLinkType(oldPodType);
		podImage.setLink(oldPodLink);
		podText.setLinkType(oldPodType);
		podText.setLink(oldPodLink);
		rssImage.setLinkType(oldRSSType);
		rssImage.setLink(oldRSSLink);
		rssText.setLinkType(oldRSSType);
		rssText.setLink(oldRSSLink);
	    }
	}
    }
  
    /**
     * Writes an RSS 2.0 feed with the iTunes namespace to a temp file and registers it under a
     * unique name based on index.rss. The registered name is returned for the subscribe links.
     * Channel elements are written only for non-null values; rm must be an HTMLResourceManager or
     * the cast fails.
     */
    private String exportRSS(ResourceManager rm) throws IOException{
    
	HTMLResourceManager htmlrm = (HTMLResourceManager)rm;
    
	File tempRSS = FileManager.createTempFile();
	BufferedWriter out = new BufferedWriter(new FileWriter(tempRSS));
  
	out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	out.write("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" version=\"2.0\">\n");
	out.write("<channel>\n");
   
	String tab = "\t";
    
	if (channel.getName() != null) {
	    out.write(tab + "<title>" + escapeXML(channel.getName()) + "</title>\n");
	}
	
	if (channel.getNetcastLink() != null) {
	    out.write(tab + "<link>" + channel.getNetcastLink() + "</link>\n");
	}
	
	if (channel.getCopyright() != null) {
	    out.write(tab + "<copyright>" + escapeXML(channel.getCopyright()) + "</copyright>\n");
	}
	
	if (channel.getDescription() != null) {
	    out.write(tab + "<itunes:summary>" + escapeXML(channel.getDescription()) + "</itunes:summary>\n");
	    out.write(tab + "<description>" + escapeXML(channel.getDescription()) + "</description>\n");
	}
	
	if (channel.getEmail() != null) {
	    out.write(tab + "<itunes:owner>\n");
	    out.write(tab + tab + "<itunes:email>" + escapeXML(channel.getEmail()) + "</itunes:email>\n");
	    out.write(tab + "</itunes:owner>\n");
	}
	
	if (channel.getPubDate() != null) {
	    out.write(tab + "<pubDate>" + channel.getPubDate() + "</pubDate>\n");
	}
	
    
    
	// Only VisualNetcastEpisode children become items; other children are skipped.
	for (int i=0; i<channel.getRealChildCount(); i++) {
	    if (channel.getChildAt(i) instanceof VisualNetcastEpisode) {
		VisualNetcastEpisode m = (VisualNetcastEpisode) channel.getChildAt(i);
		out.write(tab + "<item>\n");
		
		if (m.getName() != null) {
		    out.write(tab + tab + "<title>" + escapeXML(m.getName()) + "</title>\n");
		}
	
		if (m.getAuthor() != null) {
		    out.write(tab + tab + "<itunes:author>" + escapeXML(m.getAuthor()) + "</itunes:author>\n");
		}
	
		if (m.getDescription() != null) {
		    out.write(tab + tab + "<itunes:summary>" + escapeXML(m.getDescription()) + "</itunes:summary>\n");
		}
			
		// An enclosure and guid are written only for episodes whose file was registered in
		// exportHTML and only when the channel has a link.
		if (channel.getNetcastLink() != null && m.getValue("encodedName") != null ) {
		    String link = channel.getNetcastLink();
		    if (link.indexOf("://") == -1) {
			link = "http://" + link;
		    }
		    
		    if (!link.endsWith("/")) {
			link += "/" +m.getValue("encodedName"); 
		    } else {
			link += m.getValue("encodedName"); 
		    }
		    String length = m.getFileSize();
		    String type = m.getFileType();
    
		    out.write(tab + tab + "<enclosure url=\"" + link + "\" length=\"" + length + "\" type=\"" + type + "\" />\n");
		    // The guid is the enclosure URL in lower case.
		    out.write(tab + tab + "<guid>" + link.toLowerCase() + "</guid>\n");
		}
	
		if (m.getPubDate() != null) {
		    out.write(tab + tab + "<pubDate>" + m.getPubDate() + "</pubDate>\n");
		}
    
		out.write(tab + "</item>\n");
	    }
		    
	}    
    
	out.write("</channel>\n");
	out.write("</rss>\n");
    
	// Closed before registering, so the whole feed is flushed to the temp file.
	out.close();
	
	return htmlrm.addUniqueResource("index.rss", new FileResourceWriter(tempRSS));
    }

    
    /** Replaces the characters that are special in XML text with entities. */
    private static String escapeXML(String s) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char ch = s.charAt(i);
	    if (ch == '&') sb.append("&amp;");
	    else if (ch == '<') sb.append("&lt;");
	    else if (ch == '>') sb.append("&gt;");
	    else sb.append(ch);
	}
	return sb.toString();
    }

    public Color getBackgroundFill() {
	return channel.getBackgroundFill();
    }
    
    public boolean isBackgroundFillActive() {
	return channel.isBackgroundFillActive();
    }
    
    /** Recalculates the outline of the object and stores it in the
     *  internal cache. 
     */  
    public synchronized void recalculateOutline() {
	if (getRealChildCount() == 0) {
	    return;
	}
	
	Rectangle2D rectBounds = null;
	
	getTransform();
	EfficientArea scratch = new EfficientArea();
	for (int a=0; a<getRealChildCount(); a++) {
	    // Need to create a new child coordinate space.
	    VisualMember obj = (VisualMember)getChildAt(a);
	    Shape newShape = obj.getMemberOutline(false);
	    
	    if (obj.isVisible()) {
		AffineTransform t2 = obj.getTransform();
		
		// Is Efficient Transform?
		if (EfficientArea.isEfficientTransform(t2) &&
		    newShape instanceof EfficientArea) {
		    
		    scratch = new EfficientArea(newShape);
		    scratch.transform(t2);
		} else {
		    scratch = new EfficientArea(t2.createTransformedShape(newShape));
		}
		
		if (rectBounds == null) {
		    rectBounds = scratch.getBounds2D();
		} else {
		    Rectangle2D.union(rectBounds, scratch.getBounds2D(),
				      rectBounds);
		}
	    }
	}

	
	setValue("untransformed member outline", new GeneralPath(rectBounds));
    }

    
    public void setBackgroundFill(Color paint) {
	 channel.setBackgroundFill(paint);
    }
    /** Sets the background fill active, or inactive. */
    public void setBackgroundFillActive(boolean active) {
	 channel.setBackgroundFillActive(active);
    }
    
    /**
     * The netcast holds no text attributes of its own; set calls are ignored.
     */
    public AttributeSet getAttributes(){return null;}
    public void setAttributes(AttributeSet set){}
    
    
    /** Sets a key value.  When the id changes, the channel is
     *  bound to this netcast again.
     */
    public boolean setValue(String key, Object o){
	boolean returnVal =  super.setValue(key, o);
	
	if ("id".equals(key) && channel != null) {
	    channel.setNetcast(this);
	}
	return returnVal;
    }

    /**
     * Draws a warning icon at the top-left corner while controls are being painted and the channel
     * has no link, whether null or empty.
     */
    public void paintAlertImage(Graphics2D g) {
	boolean paintingControls = g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
	if (!paintingControls) {
	    return;
	}

	// if netcast link == null, paint an alert icon
	String link = getChannel().getNetcastLink();
	if (link==null || link.length() == 0) {
	    if (alertImage == null) {
		alertImage = ImageUtilities.createBufferedImage(VisualComponent.class.getResource("resources/iconWarning.png"));
	    }

	    if (alertImage!=null) {
		Rectangle2D r = getBounds(false, true);
		AffineTransform originalTransform = g.getTransform();
		AffineTransform nt = new AffineTransform(originalTransform);
		nt.translate(r.getX(),r.getY());
		// Translating first and then undoing the scale keeps the icon at its pixel size and 5
		// pixels in from the corner at any zoom: at a zoom of 2, the scale is 0.5.
		nt.scale(1/originalTransform.getScaleX(), 1/originalTransform.getScaleY());

		g.setTransform(nt);
		g.drawImage(alertImage, 5, 5, null);
		// The caller's transform is restored so later painting is unaffected.
		g.setTransform(originalTransform);		
	    }
	}
    }

}
