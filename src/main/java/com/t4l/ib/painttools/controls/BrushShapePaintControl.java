/*
 * Paints a paint tool's cursor marker on the canvas, centred on the stored location. The marker is
 * either an image, scaled to its on-screen size, or a shape outline. The constructor stores the
 * instance in the document editor under BRUSH_SHAPE_CONTROL_KEY. Callers then feed it a location,
 * a marker and the active flag through the setters. It never reports a hit or handles an event.
 * Setting an image clears the shape and setting a shape clears the image, so at most one of them
 * is set at a time.
 */
package com.t4l.ib.painttools.controls;

import com.t4l.OSTricks;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Draws a custom marker on the screen at the current location, serving
 * as the cursor for a paint tool. The marker is either an image or a shape.
 **/
public class BrushShapePaintControl extends VisualComponentControls {
    public static final String BRUSH_SHAPE_CONTROL_KEY = "brushShapePaintControl";
    VisualCanvasPanel vcp;
    DocumentEditor docEditor;
    boolean active = false;
    BufferedImage image;
    Shape shape;
    Point2D loc;

    BasicStroke stroke1 = new BasicStroke(1f);
    BasicStroke stroke2 = new BasicStroke(1.5f);

    public BrushShapePaintControl(VisualCanvasPanel vcp, DocumentEditor docEditor) {
        this.docEditor = docEditor;
        this.vcp = vcp;
        // After this line the instance can be fetched from the editor by this key.
        docEditor.set(BRUSH_SHAPE_CONTROL_KEY, this);
    }

    /**
     * Always reports no hit, so the marker never counts as part of a component.
     */
    public boolean contains(VisualComponent c, java.awt.geom.Point2D p) {
        return false;
    }

    public boolean processEvent(AWTEvent e, VisualMember m, Point2D p,
                                AffineTransform screenTransform,
                                AffineTransform abstractTransform) {
        return false;
    }


    public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
                         AffineTransform abstractTransform) {
        vcp.getMode();
        // Draws only during the pass with no component, and only when a location, a marker and the
        // active flag are all set.
        if (c == null && loc != null && (image != null || shape != null) && isActive()) {
            if (image != null) {
                g.setTransform(screenTransform);

                Rectangle2D r = new Rectangle2D.Double(0, 0, image.getWidth(), image
                        .getHeight());
                // Maps the image's pixel size through the canvas, which gives its on-screen size
                // at the current scale. For example, if the canvas doubles sizes, a 20x20 image
                // becomes 40x40 and is drawn 20 pixels up and left of loc.
                Rectangle2D nr = vcp.transformToScreen(r);

                // In this branch loc is used as a screen coordinate and truncated to whole pixels.
                int nx = (int) loc.getX();
                int ny = (int) loc.getY();

                int chw = (int) (nr.getWidth() * .5);
                int chh = (int) (nr.getHeight() * .5);

                g.drawImage(image, nx - chw, ny - chh, (int) nr.getWidth(), (int) nr.getHeight(), null);
            } else if (shape != null) {

                // Works in abstract units: dx and dy are loc minus half the shape's bounds. This
                // centres a shape whose bounds start at 0,0.
                Point2D np = vcp.transformToAbstract(loc);
                Rectangle2D nr = shape.getBounds2D();
                double dx = np.getX() - nr.getWidth() * .5;
                double dy = np.getY() - nr.getHeight() * .5;

                Shape newShape = vcp.transformToScreen(shape);

                g.setTransform(screenTransform);
                double[] d = new double[6];
                abstractTransform.getMatrix(d);
                // Applies only the scale and shear part of abstractTransform (m00, m10, m01, m11)
                // to the offset, which converts it to screen units without adding the transform's
                // translation.
                g.translate(dx * d[0] + dy * d[2], dx * d[1] + dy * d[3]);

                // On Mac the outline is drawn black at 1.5 pixels, with a 1-pixel white line over
                // it.
                if (OSTricks.usingMac) {
                    AffineTransform at = g.getTransform();
                    // transform the shape bounds to figure out the width
                    Rectangle2D nb = AffineTransformUtils.transform(at, shape.getBounds2D());

                    g.setColor(Color.black);
                    g.setStroke(stroke2);
                    g.draw(newShape);

                    // The white line is skipped when the transformed bounds are 3 pixels wide or
                    // less.
                    if (nb.getWidth() > 3) {
                        g.setColor(Color.white);
                        g.setStroke(stroke1);
                        g.draw(newShape);
                    }
                } else {
                    // Elsewhere the outline is XOR-drawn. setPaintMode then returns the graphics
                    // to normal painting for later drawing.
                    g.setXORMode(Color.black);
                    g.draw(newShape);
                    g.setPaintMode();
                }

            }
            // Restores the abstract transform before reporting that something was drawn.
            g.setTransform(abstractTransform);
            return true;
        }
        return false;
    }

    public void eventWasConsumed(AWTEvent e) {

    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Point2D getLoc() {
        return loc;
    }

    public void setLoc(Point2D loc) {
        this.loc = loc;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.shape = null;
        this.image = image;
    }

    public Shape getShape() {
        return shape;
    }

    public void setShape(Shape shape) {
        this.image = null;
        this.shape = shape;
    }

    /**
     * Returns bounds in the marker's own units, not screen units. It returns null when neither an
     * image nor a shape is set.
     */
    public Rectangle2D getBounds() {
        Rectangle2D r = null;
        if (image != null) {
            r = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
        } else if (shape != null) {
            r = shape.getBounds2D();
        }
        if (r == null) return null;
        return r;
    }
}
