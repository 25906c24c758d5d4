/*
 * A paint tool that drags a vector shape, loaded from a file whose path is stored in roaming
 * preferences, onto a VisualImage and then burns it into that image's bitmap. A mouse press on an
 * image loads the template (omember), applies fill and stroke settings from preferences, and adds
 * a hidden clone (vshape) to the image as a live preview. Each drag rebuilds the preview from the
 * template and gives it a fresh affine transform, either by stretching it between the press point
 * and the mouse or by rotating it about the press point. Release draws the visible preview into
 * the bitmap as an undoable action, removes the preview and clears the drag state. The putFigure
 * variants share vshape and omember and serialize on one lock.
 */
package com.t4l.ib.painttools;

import com.t4l.OSTricks;
import com.t4l.action.LockedException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.ib.ImageBlender;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Vector;

public class Shapes extends Painter {
    ApplicationFrame frame;

    VisualImage vi;

    /**
     * Guards the putFigure variants so the preview's transform and visibility are never rebuilt by
     * two callers at once.
     */
    private final Object synchronizationLock = new Object();

    private int prevX;

    private int prevY;

    private int startX;

    private int startY;

    private boolean active;

    /**
     * Set on a press over an image and cleared on release or a failed load; while true, further
     * presses are ignored and drags are honoured.
     */
    private boolean dragging;

    BufferedImage shapeBuffer;

    Color emptyColor = new Color(0, 0, 0, 0);

    double owidth;

    double oheight;

    /**
     * Template transform captured before cloning; cleanupPaint puts it back on the detached
     * preview.
     */
    AffineTransform originalTransform;

    /**
     * The preview clone living inside vi during a drag; null whenever no drag is in progress or
     * the template failed to load.
     */
    VisualMember vshape;

    /**
     * The loaded template, kept hidden and never added to the image; every drag event rebuilds the
     * preview from it.
     */
    VisualMember omember;

    public static String shape_file = "shapes_file";

    public static String shapesetting = "shapes_type";

    public static String fillsetting = "shapes_fill";

    public static String widthsetting = "shapes_width";

    public static String angledsetting = "shapes_angled";

    /**
     * Filled means fill on and stroke off; unfilled means the reverse, so exactly one of the two
     * is drawn.
     */
    boolean SHAPE_FILLED = true;

    float STROKE_WIDTH = 2f;

    boolean constrainProportions = false;

    /**
     * Chooses rotated placement in putFigure instead of the stretched bounding-box placement.
     */
    boolean angledShape = false;

    /**
     * Built once at class load; resources that are missing or fail to load are dropped, so the
     * array can be shorter than the name list.
     */
    public static VisualShape[] SHAPE_LIST = getShapes();

    /**
     * Resources resolve relative to ImageBlender; each loaded shape is moved so its bounds start
     * at the origin, e.g. bounds at (10,20) are translated by (-10,-20).
     */
    private static VisualShape[] getShapes() {
	Vector shapes = new Vector();
	String base = "resources/shapes/";
	String[] fileNames = { "circle", "square", "triangle", "roundedrect", "star", "diamond", "cross" };
	for (int i = 0; i < fileNames.length; i++) {
	    VisualShape shape = null;
	    String fileName = fileNames[i];
	    URL url = ImageBlender.class.getResource(base + fileName + ".shp");
	    if (url != null) {
		shape = loadShape(url);
	    }
	    if (shape != null) {
		Rectangle2D rect = shape.getBounds();
		shape.translate(-rect.getX(), -rect.getY());
		shapes.add(shape);
	    }
	}
	return (VisualShape[]) shapes.toArray(new VisualShape[shapes.size()]);
    }

    /**
     * An unsupported document type throws inside the try, so it ends in the error dialog and null;
     * a readable member that is not a VisualShape returns null without any dialog.
     */
    public static VisualShape loadShape(URL url) {
	try {
	    XMLZipReader reader = new XMLZipReader(url, -1L, null, new String[] { "large_preview.png", "preview.png" }, null);
	    reader.read();
	    XMLTag tag = reader.getMainTag();
	    XMLTag document = tag.getTag("document");
	    {
		XMLTag type = document.getTag("type");
		if (!VisualMember.supportsXMLType(type.getValue())) {
		    throw new RuntimeException("Unsupported object of type: \"" + type.getValue() + "\"");
		}
	    }
	    VisualMember member = VisualMember.createVisualMember(document, reader.resourceMap, null);
	    if (!(member instanceof VisualShape)) {
		return null;
	    } else {
		return (VisualShape) member;
	    }
	} catch (Exception e) {
	    ErrorManager.println(e);
	    ErrorManager.showErrorDialog("An error occurred while reading the data from \"" + url.getPath() + "\".  The file type may not be supported, or the file may be corrupted.  See the session log for details.");
	}
	return null;
    }

    public Shapes(ApplicationFrame frame) {
	super(frame);
	this.frame = frame;
    }

    public void setShape(VisualShape vshape) {
	this.vshape = vshape;
    }

    public void setShape(Shape shape) {
	vshape = new VisualShape(shape);
    }

    /**
     * Requires vi to have been set by mousePressed. Throws if no shape path is stored in
     * preferences. On a load failure it clears dragging and returns with vshape still null, so the
     * release only resets state.
     */
    protected void initPainter() {
	getVCP();
	String f = PreferenceManager.roaming.getString(shape_file, null);
	if (f == null) {
	    throw new IllegalArgumentException("Cannot load file....");
	}
	// Cleared first so a failed load leaves no stale preview for cleanupPaint to place.
	vshape = null;
	VisualMember[] members;

	try {
	    // Strings containing "file:/" are treated as URLs and anything else as a file path; only
	    // the first member loaded is used.
	    if (f.indexOf("file:/") > -1) {
		members = VisualMember.createVisualMember(new URL(f), null);
	    } else {
		members = VisualMember.createVisualMember(new File(f), null);
	    }
	    omember = members[0];

	} catch (Exception e) {
	    e.printStackTrace();
	    dragging = false;
	    return;
	}

	SHAPE_FILLED = PreferenceManager.roaming.getBoolean(fillsetting, false);
	angledShape = PreferenceManager.roaming.getBoolean(angledsetting, false);
	STROKE_WIDTH = PreferenceManager.roaming.getFloat(widthsetting, 2f);

	owidth = omember.getWidth();
	oheight = omember.getHeight();
	omember.setLocked(false);
	omember.setVisible(false);
	// The same stroke and paint go to the template and, if it is a group, to each of its real
	// children, so every part of a grouped shape follows the fill setting.
	BasicStroke stroke = new BasicStroke(STROKE_WIDTH);
	Paint paint = getPaint();
	if (omember instanceof HasStroke) {
	    HasStroke strokeTarget = (HasStroke) omember;
	    strokeTarget.setStroke(stroke);
	    strokeTarget.setStrokePaint(paint);
	    strokeTarget.setStrokeActive(!SHAPE_FILLED);
	}
	if (omember instanceof Fillable) {
	    ((Fillable) omember).setFill(paint);
	}
	if (omember instanceof HasOptionalFill) {
	    ((HasOptionalFill) omember).setFillActive(SHAPE_FILLED);
	}
	if (omember instanceof VisualGroup) {
	    VisualGroup group = (VisualGroup) omember;
	    for (int i = 0; i < group.getRealChildCount(); i++) {
		VisualMember child = (VisualMember) group.getChildAt(i);
		child.setLocked(false);
		if (child instanceof HasStroke) {
		    HasStroke strokeTarget = (HasStroke) child;
		    strokeTarget.setStroke(stroke);
		    strokeTarget.setStrokePaint(paint);
		    strokeTarget.setStrokeActive(!SHAPE_FILLED);
		}
		if (child instanceof Fillable) {
		    ((Fillable) child).setFill(paint);
		}
		if (child instanceof HasOptionalFill) {
		    ((HasOptionalFill) child).setFillActive(SHAPE_FILLED);
		}
	    }
	}
	originalTransform = omember.getTransform();
	// The clone starts hidden and becomes visible only once putFigure gives it an invertible
	// transform.
	vshape = (VisualMember) omember.clone();
	vshape.setVisible(false);
	vi.add(vshape);
	// Press and end points coincide here: scaled mode nudges the end point one unit on each axis,
	// giving a 1x1 figure, and rotated mode falls back to a distance of 5 at angle 0.
	putFigure(startX, startY, startX, startY, false);
    }

    public void mouseEntered(MouseEvent e) {
	// do nothing
    }

    /**
     * Acts only when the target member is a VisualImage; a press arriving during an active drag is
     * ignored so the current preview is not replaced.
     */
    public void mousePressed(MouseEvent e) {
	super.mousePressed(e);

	VisualMember member = getTargetMember();
	if (member instanceof VisualImage) {
	    if (dragging) {
		return;
	    }
	    vi = (VisualImage) member;
	    startX = e.getX();
	    startY = e.getY();
	    prevX = startX;
	    prevY = startY;
	    dragging = true;

	    initPainter();
	}
	else
	    System.out.println("getSelectedMember isnt a VisualImage");
    }

    public void mouseDragged(MouseEvent e) {
	super.mouseDragged(e);
	if (vi == null) {
	    return;
	}
	if (!dragging) {
	    return;
	}
	// Shift is re-read on every drag event, so constraining can be toggled mid-drag.
	constrainProportions = e.isShiftDown();
	active = true;
	int x = e.getX();
	int y = e.getY();

	putFigure(startX, startY, x, y, false);
	prevX = x;
	prevY = y;
	active = false;
    }

    public void mouseReleased(MouseEvent e) {
	super.mouseReleased(e);
	cleanupPaint();
    }

    /**
     * The order matters: placeShape must run while the preview is still attached and visible, and
     * only afterwards is it detached and its fields reset; the whole content panel is then
     * repainted to clear the preview.
     */
    private void cleanupPaint() {
	if (vshape == null) {
	    dragging = false;
	    return;
	}
	placeShape();
	vshape.removeFromParent();
	try {
	    if (((int) originalTransform.getDeterminant()) != 0) {
		vshape.setTransform(originalTransform);
	    }
	} catch (Exception e) {
	}
	shapeBuffer = null;
	dragging = false;
	vshape = null;
	getVCP().getContentPanel().repaint();

    }

    /**
     * Does nothing for an invisible preview, for example one whose last transform was singular.
     * The ChangeImageAction is created before the bitmap is drawn on and performed only after
     * setBufferedImage.
     */
    protected void placeShape() {
	if (vshape == null || (!vshape.isVisible())) {
	    return;
	}
	try {
	    BufferedImage bi = vi.getBufferedImage();
	    if (OSTricks.usingTiger) {
		ImageUtilities.prepImageForTiger(bi);
	    }
	    ChangeImageAction action = new ChangeImageAction(frame.getDocumentEditor(), vi, null);
	    Graphics2D graphics = bi.createGraphics();
	    try {
		// The inverse of the image transform maps document coordinates into bitmap pixels; if the
		// inverse fails, the graphics keep their default transform.
		graphics.setTransform(vi.getTransform().createInverse());
	    } catch (Exception e) {

	    }
	    setQuality(graphics, 1);
	    graphics.setRenderingHint(VisualImage.KEY_ANTIALIAS_IMAGES, VisualImage.VALUE_ANTIALIAS_IMAGES_DEFAULT);
	    Paint fillPaint = getPaint();
	    if (fillPaint != null) {
		Color oldColor = graphics.getColor();
		Composite comp = graphics.getComposite();
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0f));
		graphics.setPaint(fillPaint);
		graphics.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		graphics.setComposite(comp);
		graphics.setColor(oldColor);
		graphics.setComposite(AlphaComposite.SrcOver);
	    }

	    Rectangle2D vib = vi.getBounds();
	    // Offsets by the image's document-space origin so the preview lands where it was shown
	    // over the image.
	    graphics.translate(-vib.getX(), -vib.getY());
	    vshape.paint(graphics, false);
	    graphics.dispose();
	    vi.setBufferedImage(bi);
	    frame.getDocumentEditor().getActionManager().perform(action);
	} catch (LockedException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Deliberately empty, so segment painting adds no pixels; this tool draws only through
     * putFigure and placeShape.
     */
    protected void paintSegment(int x1, int y1, int x2, int y2) {
	// do nothing
	return;
    }

    /**
     * Dispatches on angledShape; the finalize flag is ignored by both branches.
     */
    protected void putFigure(double x1, double y1, double x2, double y2, boolean finalize) {
	if (angledShape) {
	    putFigure_rotated(x1, y1, x2, y2, finalize);
	} else {
	    putFigure_scaled(x1, y1, x2, y2, finalize);
	}
    }

    /**
     * Maps three corners of the template's bounds (top-left, top-right, bottom-right) to the press
     * point, (mouse x, press y) and the mouse point. For example, bounds (0,0,10,10), press (5,5)
     * and mouse (25,45) give a scale of 2 by 4 plus a translation by (5,5). Dragging up or left
     * yields negative scales, which mirror the shape.
     */
    protected void putFigure_scaled(double x1, double y1, double x2, double y2, boolean finalize) {
	synchronized (synchronizationLock) {
	    if (vshape == null) {
		throw new IllegalArgumentException("No valid shape selected.");
	    }
	    VisualCanvasPanel vcp = getVCP();
	    Point2D clickLoc = vcp.transformToAbstract(new Point2D.Double(x1, y1));
	    Point2D mouseLoc = vcp.transformToAbstract(new Point2D.Double(x2, y2));
	    // Old bounds are taken before the change so both the vacated and the new regions get
	    // repainted.
	    Rectangle oldSize = vcp.getRepaintable().getBounds(new Object[] { vshape });
	    vshape.assign(omember);

	    // Stroke is switched off while the bounds are measured so its width does not enter the
	    // corner mapping; it is switched back on before the transform is applied.
	    boolean strokeWasVisible = false;
	    if (vshape instanceof HasStroke) {
		strokeWasVisible = ((HasStroke) vshape).isStrokeActive();
		((HasStroke) vshape).setStrokeActive(false);
	    }
	    Rectangle2D r = vshape.getBounds();
	    Point2D oldP1 = new Point2D.Double(r.getX(), r.getY());
	    Point2D oldP2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
	    Point2D oldP3 = new Point2D.Double(r.getX() + r.getWidth(), r.getY() + r.getHeight());

	    // Ensure valid values for the creation of the
	    // affine transformation.
	    if (mouseLoc.getX() == clickLoc.getX()) {
		mouseLoc.setLocation(mouseLoc.getX() + 1, mouseLoc.getY());
	    }
	    if (mouseLoc.getY() == clickLoc.getY()) {
		mouseLoc.setLocation(mouseLoc.getX(), mouseLoc.getY() + 1);
	    }

	    if (constrainProportions) {
		MiscAWT.snapPoint(clickLoc, mouseLoc, (Math.PI / 2), (Math.PI / 4));
	    }

	    Point2D newP1 = (Point2D) clickLoc.clone();
	    Point2D newP2 = new Point2D.Double(mouseLoc.getX(), clickLoc.getY());
	    Point2D newP3 = (Point2D) mouseLoc.clone();
	    AffineTransform transform = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);

	    if (strokeWasVisible) {
		((HasStroke) vshape).setStrokeActive(true);
	    }
	    // A singular transform hides the preview, which makes placeShape skip it on release.
	    if (transform.getDeterminant() != 0d) {
		vshape.transform(transform);
		vshape.setVisible(true);
		Rectangle newSize = vcp.getRepaintable().getBounds(new Object[] { vshape });
		vcp.getContentPanel().repaint(oldSize);
		vcp.getContentPanel().repaint(newSize);
	    } else {
		vshape.setVisible(false);
	    }
	}
    }

    /**
     * Maps the template's centre to the press point, its top-centre to a point at the drag
     * distance along the drag angle, and its left-centre to a point at distance2 perpendicular to
     * that. Example: a 20x10 template at (0,0), press (100,100) and mouse (100,130) give distance
     * 30 and angle pi/2, so (10,5) maps to (100,100), (10,0) to (100,130) and (0,5) to (160,100),
     * a uniform scale of 6.
     */
    protected void putFigure_rotated(double x1, double y1, double x2, double y2, boolean finalize) {
	synchronized (synchronizationLock) {
	    if (vshape == null) {
		throw new IllegalArgumentException("No valid shape selected.");
	    }
	    VisualCanvasPanel vcp = getVCP();
	    Point2D p1 = vcp.transformToAbstract(new Point2D.Double(x1, y1));
	    Point2D p2 = vcp.transformToAbstract(new Point2D.Double(x2, y2));
	    Rectangle oldSize = vcp.getRepaintable().getBounds(new Object[] { vshape });

	    double nwidth = p2.getX() - p1.getX();
	    double nheight = p2.getY() - p1.getY();
	    double distance = p1.distance(p2);
	    // When press and mouse coincide, a fixed distance of 5 keeps the mapping invertible
	    // instead of collapsing it to a point.
	    if (distance < 0.001) {
		distance = 5;
	    }
	    double angle = Math.atan2(nheight, nwidth);
	    vshape.assign(omember);
	    boolean strokeWasVisible = false;
	    if (vshape instanceof HasStroke) {
		strokeWasVisible = ((HasStroke) vshape).isStrokeActive();
		((HasStroke) vshape).setStrokeActive(false);
	    }
	    if (constrainProportions) {
		angle = constrainAngle(angle);
	    }
	    Rectangle2D r = omember.getBounds();
	    // Scales the perpendicular arm by the template's aspect ratio so the shape keeps its
	    // proportions while it rotates.
	    double distance2 = distance * omember.getWidth() / omember.getHeight();
	    boolean success = false;
	    try {
		AffineTransform transform = AffineTransformUtils.createTransform(new Point2D.Double(r.getCenterX(), r.getCenterY()), new Point2D.Double(r.getCenterX(), r.getY()), new Point2D.Double(r.getX(), r.getCenterY()), new Point2D.Double(p1.getX(), p1.getY()),
			new Point2D.Double(p1.getX() + distance * Math.cos(angle), p1.getY() + distance * Math.sin(angle)), new Point2D.Double(p1.getX() + distance2 * Math.cos(angle - (Math.PI / 2)), p1.getY() + distance2 * Math.sin(angle - (Math.PI / 2))));
		if (transform.getDeterminant() != 0d) {
		    vshape.transform(transform);
		    vshape.setVisible(true);
		    Rectangle newSize = vcp.getRepaintable().getBounds(new Object[] { vshape });
		    vcp.getContentPanel().repaint(oldSize);
		    vcp.getContentPanel().repaint(newSize);
		    success = true;
		}
	    } catch (ArithmeticException e) {
		ErrorManager.println(e);
	    } finally {
		// Any failure, whether a singular transform or an arithmetic exception, hides the preview
		// and repaints only the region it used to cover.
		if (!success) {
		    vshape.setVisible(false);
		    vcp.getContentPanel().repaint(oldSize);
		}
	    }
	    if (strokeWasVisible) {
		((HasStroke) vshape).setStrokeActive(true);
	    }
	}
    }

    protected void putFigure_old(double x1, double y1, double x2, double y2, boolean finalize) {
	synchronized (synchronizationLock) {
	    if (vshape == null) {
		throw new IllegalArgumentException("No valid shape selected.");
	    }
	    VisualCanvasPanel vcp = getVCP();
	    Point2D p1 = vcp.transformToAbstract(new Point2D.Double(x1, y1));
	    Point2D p2 = vcp.transformToAbstract(new Point2D.Double(x2, y2));
	    Rectangle2D original = new Rectangle2D.Double(p1.getX(), p1.getY(), owidth, oheight);
	    double nwidth = p2.getX() - p1.getX();
	    double nheight = p2.getY() - p1.getY();
	    Rectangle2D newRect = new Rectangle2D.Double(p2.getX(), p2.getY(), 0d, 0d);
	    newRect.add(original.getX(), original.getY());
	    double distance = p1.distance(p2);
	    double angle = Math.atan2(nheight, nwidth);
	    vshape.assign(omember);
	    boolean strokeWasVisible = false;
	    if (vshape instanceof HasStroke) {
		strokeWasVisible = ((HasStroke) vshape).isStrokeActive();
		((HasStroke) vshape).setStrokeActive(false);
	    }
	    Rectangle2D orect = vshape.getBounds(true, true);
	    if (nwidth == 0.0) {
		nwidth = 1;
	    }
	    if (nheight == 0.0) {
		nheight = 1;
	    }
	    Rectangle2D.Double newRect2 = new Rectangle2D.Double(p1.getX(), p1.getY(), nwidth, nheight);
	    double scalex, scaley;
	    scalex = newRect.getWidth() / original.getWidth();
	    scaley = newRect.getHeight() / original.getHeight();
	    if (angledShape) {
		scalex = distance * 2d / original.getWidth();
		scaley = distance * 2d / original.getHeight();

	    }

	    if (constrainProportions) {
		if (angledShape) {
		    angle = constrainAngle(angle);
		} else if (scalex > scaley) {
		    scaley = scalex;
		} else {
		    scalex = scaley;
		}
	    }
	    if (!(angledShape)) {
		if (p2.getX() < p1.getX()) {
		    scalex = -scalex;
		}
		if (p2.getY() < p1.getY()) {
		    scaley = -scaley;
		}
	    }
	    AffineTransform scalingTransform = new AffineTransform();
	    if (angledShape) {
		scalingTransform.rotate(angle, p1.getX(), p1.getY());
		scalingTransform.translate((p1.getX() - (scalex * owidth) / 2), (p1.getY() - (scaley * oheight) / 2));

	    } else {
		scalingTransform.translate(p1.getX(), p1.getY());
	    }
	    scalingTransform.concatenate(AffineTransform.getScaleInstance(scalex, scaley));
	    if (strokeWasVisible) {
		((HasStroke) vshape).setStrokeActive(true);
	    }
	    if (scalingTransform.getDeterminant() == 0d) {
		vshape.setVisible(false);
	    } else {
		vshape.setVisible(true);
		vshape.setTransform(scalingTransform);
	    }
	    vcp.repaint(orect, false);
	    vcp.repaint(vshape.getBounds(true, true), false);
	}
    }

    public void keyPressed(KeyEvent e) {
    }

    /**
     * Any key release turns constraining off; the next drag re-reads the Shift state anyway.
     */
    public void keyReleased(KeyEvent e) {
	constrainProportions = false;
    }

    /** Snaps an angle to the nearest multiple of 45 degrees. */
    public double constrainAngle(double angle) {
	// Adding pi/8 makes the integer truncation round to the nearest sector, and adding 4*pi keeps
	// atan2 results positive so truncation acts as a floor. Example: 0.5 becomes 13.459, times
	// 4/pi is 17.14, truncated to 17, giving 17*pi/4, which is pi/4 plus two full turns.
	angle += ((Math.PI / 8) + (4 * Math.PI));
	int sector = (int) ((angle * 4) / Math.PI);
	return sector * (Math.PI / 4);
    }

}
