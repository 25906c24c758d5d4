/*
 * Implements a gradient fill tool: a press on a VisualImage is turned into image-relative
 * coordinates and, if inside the image, the region around it is filled at once on the calling
 * thread. doFill creates a new FloodFiller, passes it to setupFiller, fills the image and repaints
 * the changed rectangle. setupFiller copies the gradient type, tolerance, colours, angle and
 * displacement from the roaming preferences and the frame's colour list into a filler. It also
 * reports whether any of them differed from what that filler already held, so a caller that keeps
 * a filler can tell whether to redraw. The six static presets build ready-made gradient fillers.
 */
package com.t4l.ib.painttools;

import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class GradientFill extends Painter {

    ApplicationFrame frame;

    VisualImage vi;
    private final Object synchronizationLock = new Object();

    FloodFiller filler;
    float tolerance = .5f;

    public static Object fillFile = null;
    BufferedImage bi;

    /**
     * Preference keys read by setupFiller from PreferenceManager.roaming.
     */
    public static String gradient_filltype = "gradient_filltype";
    public static String gradient_tolerance = "gradient_tolerance";
    public static String gradient_colorcount = "gradient_colorcount";
    public static String gradient_angle = "gradient_angle";
    public static String gradient_displacement = "gradient_displacement";
    public static String gradient_defaultcolor = "gradient_defaultcolor";

    static int fillcycle = 0;

    public GradientFill(ApplicationFrame frame) {
        super(frame);
        this.frame = frame;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        VisualMember m = getTargetMember();
        if (m instanceof VisualImage) {
            vi = (VisualImage) m;
            int x = e.getX();
            int y = e.getY();
            final Rectangle2D vib = vi.getBounds();

            VisualCanvasPanel vcp = getVCP();
            Point2D p1 = vcp.transformToAbstract(new Point2D.Double(x, y));
            // Subtracting the image's origin gives a point relative to its top-left corner, e.g.
            // abstract (150, 80) on an image at (100, 50) becomes (50, 30).
            final double p1x = p1.getX() - vib.getX();
            final double p1y = p1.getY() - vib.getY();

            if (vib.contains(p1.getX(), p1.getY())) {

                try {
                    // Built before the fill and performed after vi.setBufferedImage, so it is
                    // created while the image is unchanged; a LockedException from perform is
                    // printed and not rethrown.
                    ChangeImageAction changeImageAction =
                        new ChangeImageAction(frame.getDocumentEditor(), vi, null);
                    bi = vi.getBufferedImage();
                    doFill(p1x, p1y);
                    vi.setBufferedImage(bi);
                    frame.getDocumentEditor().getActionManager()
                        .perform(changeImageAction);
                } catch (LockedException e1) {
                    e1.printStackTrace();
                }


            }
        } else {
            System.out.println("getSelectedMember isnt a VisualImage");
        }
    }

    public void doFill(double x, double y) {

        filler = new FloodFiller();
        setupFiller(filler,frame);

        // Fills the image from vi directly; the (int) casts truncate fractional positions toward
        // zero.
        Rectangle area = filler.fill(vi.getBufferedImage(), (int) x, (int) y);
        getVCP().repaint(area, false);
    }

    /**
     * Requires frame to be an ImageBlenderFrame, since its colour list is read through a cast.
     * Each preference read sits in its own try, so a failed read leaves that one setting as it
     * was. The result is true if any compared setting differed from the filler's current value.
     */
    public static boolean setupFiller(FloodFiller filler, ApplicationFrame frame){
        boolean needtoupdate = false;

        try {
            int t = PreferenceManager.roaming.getInt(gradient_filltype, FloodFiller.GRADIENT_TYPE_LINEAR);
            if ( filler.getFillType() != t )
            	needtoupdate = true;

            // The preference holds the gradient shape; the main fill type is always
            // FILL_TYPE_GRADIENT.
            filler.setFillType(FloodFiller.FILL_TYPE_GRADIENT, t);

        } catch (Exception ee) {}

        try {
            float f = PreferenceManager.roaming.getFloat(gradient_tolerance, 0f);
            if ( filler.getTolerance() != f )
            	needtoupdate = true;
            filler.setTolerance(f);

        } catch (Exception ee) {}

        Color[] use;

        Color[] c = ( (ImageBlenderFrame) frame).getColors();
        // With no frame colours the gradient falls back to black to white.
        if (c == null){
            use = new Color[] {Color.BLACK, Color.WHITE};
        }else{
            try {
                int cc = PreferenceManager.roaming.getInt(gradient_colorcount, 2);

                // One colour still gets a two-slot array, because the second slot is filled below
                // with a transparent copy.
                if (cc == 1){
                    use = new Color[2];
                }else{
                    use = new Color[cc];
                }

                // Takes the first cc frame colours. If cc exceeds the frame's list, the index
                // exception is caught below and the black-to-white pair is used. A negative cc
                // fails the same way when the array is created.
                for (int i = 0; i < cc; i++) {
                    use[i] = MiscAWT.paintToColor(c[i]);
                }


                // A single colour becomes a fade to transparent: e.g. red (255,0,0,255) gives
                // {(255,0,0,255), (255,0,0,0)}. A stored default colour, if set, replaces the
                // frame's first colour.
                if (cc == 1) {
                    Paint p = PreferenceManager.roaming.getPaint(gradient_defaultcolor, null);
                    if (p != null){
                        use[0] = MiscAWT.paintToColor(p);
                    }
                    // create a color with same values as [0] but 0 alpha
                    use[1] = new Color(use[0].getRed(),use[0].getGreen(),use[0].getBlue(),0);
                }

            } catch (Exception ee) {
              use = new Color[] {Color.BLACK, Color.WHITE};
            }

        }
        // Only the flag depends on this test; the colours on the next line are always set.
        if (filler.getFillColor() == null || !filler.getFillColor().equals(use) )
        	needtoupdate = true;
          filler.setFillColor(use);




        try {
            float f = PreferenceManager.roaming.getFloat(gradient_angle, 0f);
            if ( filler.getAngle() != f )
            	needtoupdate = true;

            // The stored angle f is applied as 2π − f, e.g. f = π/2 is set as 3π/2.
            filler.setAngle(6.283185307179586-f);

        } catch (Exception ee) {}

        try {
            float f = PreferenceManager.roaming.getFloat(gradient_displacement, 1f);
            if ( filler.getDisplacement() != f )
            	needtoupdate = true;
            filler.setDisplacement(f);

        } catch (Exception ee) {}

        // Read again outside any try. For radial gradients the angle and displacement read above
        // are overridden with π/4 and 1.
        int t = PreferenceManager.roaming.getInt(gradient_filltype, FloodFiller.GRADIENT_TYPE_LINEAR);
        if (t == FloodFiller.GRADIENT_TYPE_RADIAL) {
            filler.setAngle(Math.PI / 4);
            filler.setDisplacement(1);

        }

        return needtoupdate;

    }

    /**
     * Angular gradient through four colours.
     */
    public static FloodFiller PRESET1() {
        FloodFiller f = new FloodFiller();
        f.setFillType(FloodFiller.FILL_TYPE_GRADIENT,
                      FloodFiller.GRADIENT_TYPE_ANGULAR);
        Color[] c = {
            Color.blue, Color.yellow, Color.green, Color.red};
        f.setFillColor(c);
        return f;
    }

    /**
     * Linear gradient at angle 0 from dark blue to yellow.
     */
    public static FloodFiller PRESET2() {
        FloodFiller f = new FloodFiller();
        f.setFillType(FloodFiller.FILL_TYPE_GRADIENT,
                      FloodFiller.GRADIENT_TYPE_LINEAR);
        f.setAngle(0);
        Color purple = new Color(128, 0, 128);
        Color darkblue = new Color(0, 0, 139);
        Color[] c = {
            darkblue, purple, Color.red, Color.orange, Color.yellow};
        f.setFillColor(c);
        return f;
    }

    /**
     * Radial gradient through seven colours from red to violet.
     */
    public static FloodFiller PRESET3() {
        FloodFiller f = new FloodFiller();
        f.setFillType(FloodFiller.FILL_TYPE_GRADIENT,
                      FloodFiller.GRADIENT_TYPE_RADIAL);
        Color indigo = new Color(75, 0, 130);
        Color violet = new Color(238, 130, 238);

        Color[] c = {
            Color.red, Color.orange, Color.yellow, Color.green,
            Color.blue, indigo, violet};
        f.setFillColor(c);
        return f;
    }

    /**
     * Linear gradient at π/2 from dark blue to dark green.
     */
    public static FloodFiller PRESET4() {
        FloodFiller f = new FloodFiller();
        f.setFillType(FloodFiller.FILL_TYPE_GRADIENT,
                      FloodFiller.GRADIENT_TYPE_LINEAR);
        f.setAngle(Math.PI / 2);
        Color darkgreen = new Color(0, 139, 0);
        Color darkblue = new Color(0, 0, 139);
        Color[] c = {
            darkblue, darkgreen};
        f.setFillColor(c);
        return f;
    }

    /**
     * Radial gradient from orange-red to purple.
     */
    public static FloodFiller PRESET5() {
        FloodFiller f = new FloodFiller();
        f.setFillType(FloodFiller.FILL_TYPE_GRADIENT,
                      FloodFiller.GRADIENT_TYPE_RADIAL);
        Color purple = new Color(128, 0, 128);
        Color orangered = new Color(255, 69, 0);

        Color[] c = {
            orangered, purple};

        f.setFillColor(c);
        return f;
    }

    /**
     * Linear gradient at π/4 from orange-red to yellow.
     */
    public static FloodFiller PRESET6() {
        FloodFiller f = new FloodFiller();
        f.setFillType(FloodFiller.FILL_TYPE_GRADIENT,
                      FloodFiller.GRADIENT_TYPE_LINEAR);
        f.setAngle(Math.PI / 4);
        Color orangered = new Color(255, 69, 0);

        Color[] c = {
            orangered, Color.yellow};

        f.setFillColor(c);
        return f;
    }

}
