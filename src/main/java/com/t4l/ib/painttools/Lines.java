/*
 * Implements a straight-line tool on a VisualImage. A press builds a zero-length VisualShape line
 * with an arrow stroke from the preferences, keeps a clone as a template and adds the line to the
 * image as a live preview. Each drag resets the preview from the template, moves its end point to
 * the mouse and repaints the old and new bounds. Release, or a drag with Control held, paints the
 * preview into the image's pixels through placeShape. Release also removes the preview and clears
 * the dragging flag, which guards against starting a second line mid-drag.
 */
package com.t4l.ib.painttools;

import com.t4l.OSTricks;
import com.t4l.action.LockedException;
import com.t4l.awt.ArrowStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.ShapeMaker;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class Lines extends Painter {

    ApplicationFrame frame;
    VisualImage vi;
    private final Object synchronizationLock = new Object();
    private int prevX;
    private int prevY;
    private int startX;
    private int startY;
    private boolean active;
    private boolean dragging;
    BufferedImage shapeBuffer;
    Color emptyColor = new Color(0, 0, 0, 0);
    double owidth;
    double oheight;
    AffineTransform originalTransform;
    VisualShape visualline;
    /**
     * Template holding the line as created, with both ends at the start point; putFigure restores
     * visualline from it before each move.
     */
    VisualShape originalvisualline;
    ArrowStroke arrowStroke;

    public static String widthsetting = "line_width";
    public static String beginarrow="begin_arrow";
    public static String endarrow="end_arrow";
    boolean SHAPE_FILLED = true;
    /**
     * Default only; initPainter reloads it from the preferences for each new line.
     */
    float STROKE_WIDTH = 2.0f;
    VisualShape simpleEnding = new VisualShape(ShapeMaker.
                                               simpleArrowLeftShape(100));
    VisualShape simpleBeginning = new VisualShape(ShapeMaker.simpleArrowShape(
        100));
    /**
     * Set from Shift on each drag and cleared on any key release; when true putFigure snaps the
     * line to π/4 steps.
     */
    boolean constrainProportions = false;

    public Lines(ApplicationFrame frame) {
        super(frame);
        this.frame = frame;
    }

    /**
     * Relies on vi and startX/startY having been set by mousePressed. Builds the preview line,
     * adds it as a child of vi and draws it once at zero length.
     */
    protected void initPainter() {
        VisualCanvasPanel vcp = getVCP();
        Point2D pt = vcp.transformToAbstract(new Point2D.Double(startX, startY));
        VisualShape t = new VisualShape(ShapeMaker.lineShape(100));

        if (t == null) {
            return;
        }

        STROKE_WIDTH = PreferenceManager.roaming.getFloat(widthsetting,2f);


        GeneralPath gp = new GeneralPath();
        gp.moveTo( (float) pt.getX(), (float) pt.getY());

        gp.lineTo( (float) pt.getX(), (float) pt.getY());

        gp.closePath();

        // Both ends start at the press point; putFigure later moves only point 1.
        Line2D line = new Line2D.Float( (float) pt.getX(), (float) pt.getY(),
                                       (float) pt.getX(), (float) pt.getY());

        visualline = new VisualShape(line);

        // The end-arrow preference is checked first, so when it is set the begin-arrow preference
        // is not read.
        if (PreferenceManager.roaming.getBoolean(endarrow,false)){
          arrowStroke = new ArrowStroke(STROKE_WIDTH,arrowStroke.ARROW_BOTH);
        }else if (PreferenceManager.roaming.getBoolean(beginarrow,false)){
          arrowStroke = new ArrowStroke(STROKE_WIDTH,arrowStroke.ARROW_END);
        }else{
          arrowStroke = new ArrowStroke(STROKE_WIDTH,arrowStroke.ARROW_NONE);
        }
        visualline.setStroke(arrowStroke);

        Paint paint = getPaint();

        visualline.setFill(paint);
        visualline.setStrokePaint(paint);

        // Only the stroke is drawn, since a line encloses no area to fill.
        visualline.setFillActive(false);
        visualline.setStrokeActive(true);

        visualline.finish(false);
        // The clone and the transform are taken before the line is added to vi, so they hold its
        // starting state for putFigure and cleanupPaint.
        originalvisualline = (VisualShape) visualline.clone();
        originalTransform = visualline.getTransform();
        vi.add(visualline);
        putFigure(pt.getX(), pt.getY(), pt.getX(), pt.getY(), false);
    }

    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);

        VisualMember m = getTargetMember();
        if (m instanceof VisualImage) {

            // A press during an active drag is ignored so that a second preview line is never
            // added.
            if (dragging) {
                return;
            }
            vi = (VisualImage) m;

            prevX = startX = e.getX();
            prevY = startY = e.getY();

            dragging = true;
            initPainter();

        } else {
            System.out.println("getSelectedMember isnt a VisualImage");
        }

    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e);

        if (vi == null) {
            return;
        }
        if (!dragging) {
            return;
        }

        constrainProportions = e.isShiftDown();

        // Control bakes the current preview into the image mid-drag and the drag continues, so
        // several lines can share one start point.
        if (e.isControlDown()) {
            placeShape();
        }

        active = true;

        int x = e.getX();
        int y = e.getY();
        // Always measured from the press point, so the line pivots around its start; prevX/prevY
        // only record the last position.
        putFigure(startX, startY, x, y, false);
        prevX = x;
        prevY = y;

        active = false;

    }

    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        if (!dragging) {
            return;
        }
        cleanupPaint();
    }

    /**
     * Order matters: the line is painted into the pixels before the preview is removed, and the
     * transform is reset so the shape can be reused.
     */
    private void cleanupPaint() {
        placeShape();
        visualline.removeFromParent();
        visualline.setTransform(originalTransform);

        shapeBuffer = null;
        dragging = false;

        getVCP().getContentPanel().repaint();

    }

    protected void placeShape() {
        try {
            // The image is drawn on in place, then set back on vi and recorded as a
            // ChangeImageAction.
            BufferedImage bi = vi.getBufferedImage();
            if (OSTricks.usingTiger) {
                     ImageUtilities.prepImageForTiger(bi);
            }
            ChangeImageAction action = new ChangeImageAction(frame.
                getDocumentEditor(), vi, null);

            Graphics2D g = bi.createGraphics();
            try {
                // The inverse of the image's transform maps the line from canvas space into pixel
                // space; if it cannot be inverted the identity transform stays.
                g.setTransform(vi.getTransform().createInverse());
            } catch (NoninvertibleTransformException e) {}

            // Strokes wider than 3 use quality setting 1, thinner ones setting 2.
            if (STROKE_WIDTH > 3) {
                setQuality(g, 1);
            }
            else {
                setQuality(g, 2);
            }

            Paint c = getPaint();
            // Covers the whole image with the paint's RGB at zero alpha, or transparent black when
            // the paint is not a Color.
            Color fc = new Color(0, 0, 0, 0);
            if (c != null && c instanceof Color) {
                fc = new Color( ( (Color) c).getRed(), ( (Color) c).getGreen(),
                               ( (Color) c).getBlue(), 0);
            }
            g.setColor(fc);

            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());

            Rectangle2D vib = vi.getBounds();
            // Shifts by the image's origin so the line's abstract coordinates land at
            // image-relative pixels.
            g.translate( -vib.getX(), -vib.getY());
            visualline.paint(g, false);

            g.dispose();

            vi.setBufferedImage(bi);
            frame.getDocumentEditor().getActionManager().perform(action);
        } catch (LockedException e) {
            e.printStackTrace();
        }
    }

    protected void paintSegment(int x1, int y1, int x2, int y2) {
    }

    /**
     * Runs under synchronizationLock so bounds, reset and point update happen as one step.
     * finalize is not read here.
     */
    protected void putFigure(double x1, double y1, double x2, double y2,
                             boolean finalize) {

        VisualCanvasPanel vcp = getVCP();

        synchronized (synchronizationLock) {
            Rectangle oldSize = vcp.getRepaintable().getBounds(new Object[] {
                visualline});
            Point2D p1 = vcp.transformToAbstract(new Point2D.Double(x1, y1));
            Point2D p2 = vcp.transformToAbstract(new Point2D.Double(x2, y2));

            if (constrainProportions) {
                // Passes both points to MiscAWT.snapPoint with a π/4 step, giving 45-degree
                // increments.
                MiscAWT.snapPoint(p1, p2, Math.PI / 4);
            }

            // Resetting from the template first means each call starts from the original line, not
            // from the previous drag position.
            visualline.assign(originalvisualline);

            // When the points are equal, point 1 keeps the template's start position and the line
            // stays zero-length.
            if (!p2.equals(p1)) {
                visualline.setUntransformedPoint(1, 0, p2);
            }

            Rectangle newSize = vcp.getRepaintable().getBounds(new Object[] {
                visualline});

            // Repainting both the old and the new bounds erases the previous preview and draws the
            // new one.
            vcp.getContentPanel().repaint(oldSize);
            vcp.getContentPanel().repaint(newSize);
        }
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
        // Any key release clears the constraint; the next drag sets it again from the Shift state.
        constrainProportions = false;

    }

    /**
     * Truncates an angle to a multiple of π/4 toward zero: 1.0 rad gives 1.27, then 1, then π/4;
     * -1.0 gives -π/4.
     */
    public double constainAngle(double a) {
        int d = (int) (a * 4 / Math.PI);
        return d * Math.PI / 4;
    }
}
