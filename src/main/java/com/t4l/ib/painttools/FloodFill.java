/*
 * Implements a paint-bucket tool. A mouse press on a VisualImage is mapped from canvas pixels to
 * image-relative coordinates, and if it lands inside the image a task queued on the Swing event
 * thread fills the region around that point. doFill reads the roaming preferences for tolerance,
 * fill type, tint and fill file, and sets up a FloodFiller for a solid colour, an image pattern
 * (tinted or not) or one of six gradient presets. The filler runs on the image in the bi field, so
 * mousePressed must set bi before calling doFill. The edit is then performed through the document
 * editor's action manager as a ChangeImageAction.
 */
package com.t4l.ib.painttools;

import com.t4l.OSTricks;
import com.t4l.action.LockedException;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.DuoTone;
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
import java.io.File;

import javax.swing.SwingUtilities;

public class FloodFill extends Painter {

    ApplicationFrame frame;


    VisualImage vi;
    private final Object synchronizationLock = new Object();

    FloodFiller filler;
    /**
     * Default only; doFill overwrites it from the preferences on every fill.
     */
    float tolerance = .5f;
    

    
    public static Object fillFile = null;
    BufferedImage bi;
    
    
    /**
     * Preference keys read from PreferenceManager.roaming in doFill.
     */
    public static String flood_filltype = "flood_filltype";
    public static String flood_tolerance = "flood_tolerance";
    public static String flood_tint = "flood_tint";
    public static String flood_file = "flood_file";

    static int fillcycle = 0;
    public FloodFill(ApplicationFrame frame) {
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
            // Subtracting the image's origin makes the point relative to the image's top-left
            // corner, which is what FloodFiller.fill expects; e.g. an abstract point (150, 80) on
            // an image at (100, 50) becomes (50, 30).
            final double p1x = p1.getX() - vib.getX();
            final double p1y = p1.getY() - vib.getY();

// Presses outside the image's bounds do nothing, so the filler is never seeded off the image.
if (vib.contains(p1.getX(), p1.getY()))
{

            Runnable runnable = new Runnable() {
                  public void run() {
        try {
            // The action is built before the pixels change and performed after
            // vi.setBufferedImage, so it is created while the image still holds its old content.
            ChangeImageAction changeImageAction =
                new ChangeImageAction(frame.getDocumentEditor(), vi, null);
            bi = vi.getBufferedImage();
          if (OSTricks.usingTiger) {
                     ImageUtilities.prepImageForTiger(bi);
            }
            doFill( p1x, p1y);
            vi.setBufferedImage(bi);
            frame.getDocumentEditor().getActionManager()
                .perform(changeImageAction);
        } catch (LockedException e1) {
            e1.printStackTrace();
        }
      }};
      // The fill is queued rather than run inside the mouse handler; p1x and p1y are final so the
      // anonymous Runnable can capture them.
      SwingUtilities.invokeLater(runnable);
}
        } else {
            System.out.println("getSelectedMember isnt a VisualImage");
        }
    }




    public void doFill(double x, double y) {

      filler = new FloodFiller();
      // -1 stays only if reading the preferences throws before the fill type is read; a
      // non-ImageBlenderFrame then returns without filling.
      int filltype = -1;
      boolean filltint = false;
      File fillfile = null;
      // All preference reads share one try, so a failure keeps the values already read and the
      // defaults for the rest.
      try{
       tolerance = PreferenceManager.roaming.getFloat(flood_tolerance, .5f);
       filltype = PreferenceManager.roaming.getInt(flood_filltype, FloodFiller.FILL_TYPE_SOLID);
       filltint = PreferenceManager.roaming.getBoolean(flood_tint, false);
       String s = PreferenceManager.roaming.getString(flood_file, "");
       fillfile = new File(s);
      }catch(Exception ee){}



      filler.setTolerance(tolerance);

    if ( !(frame instanceof ImageBlenderFrame) ){
      if (filltype < 0)
         return;
      // Assumes the current paint is a Color; this branch is used by every frame that is not an
      // ImageBlenderFrame.
      Color c = (Color) getPaint();


      if (filltype == FloodFiller.FILL_TYPE_SOLID){
        filler.setFillType(filler.FILL_TYPE_SOLID);
        filler.setFillColor(c);
      }else{
        if (fillfile == null) return;
        // With tint on, the pattern image is recoloured by a DuoTone from white to the current
        // colour before it is used.
        if (filltint && fillfile.isFile()){
          BufferedImage image = ImageUtilities.createBufferedImage(fillfile);
          DuoTone tint = new DuoTone(Color.white, c);
          tint.filter(image);
          filler.setFillType(filler.FILL_TYPE_PATTERN);
          filler.setFillPattern(image);
        }else{

          if (fillfile.isFile()){
            filler.setFillType(filler.FILL_TYPE_PATTERN);
            filler.setFillPattern(fillfile);
          }else{

            // A path that is not a real file is matched by suffix to a built-in gradient:
            // "preset0" selects PRESET1, through "preset5" selecting PRESET6; any other path
            // leaves the filler as created above.
            String p = fillfile.toString();
            if (p.endsWith("preset0")){
              filler = PRESET1();
            }else if (p.endsWith("preset1")){
              filler = PRESET2();
            }else if (p.endsWith("preset2")){
              filler = PRESET3();
            }else if (p.endsWith("preset3")){
              filler = PRESET4();
            }else if (p.endsWith("preset4")){
              filler = PRESET5();
            }else if (p.endsWith("preset5")){
              filler = PRESET6();
            }
          }//end file.isFile
        }//end filltint
      }//end solid fill
    }else{
      // ImageBlenderFrame skips all fill-type preferences and fills with whatever Paint is
      // current.
      Paint p = getPaint();
      filler.setFillPaint(p);

    }//end instanceof imageBlender




    long s = System.currentTimeMillis();
      // The casts truncate toward zero, e.g. 12.7 becomes pixel 12; the returned rectangle is the
      // changed area, which alone is repainted.
      Rectangle area = filler.fill(bi, (int) x,(int) y);
      if (Debugger.isDebugging())
      System.out.println("FloodFiller.fill: "+(System.currentTimeMillis()-s)+"ms");

      getVCP().repaint(area, false);
    }




    /**
     * Angular gradient through four colours, chosen by the "preset0" suffix.
     */
    public static FloodFiller PRESET1()
    {
      FloodFiller f = new FloodFiller();
      f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_ANGULAR);
      Color[] c = {Color.blue, Color.yellow, Color.green, Color.red};
      f.setFillColor(c);
      return f;
    }


    /**
     * Left-to-right linear gradient (angle 0) from dark blue to yellow.
     */
    public static FloodFiller PRESET2()
    {
      FloodFiller f = new FloodFiller();
      f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_LINEAR);
      f.setAngle(0);
      Color purple = new Color( 128, 0, 128);
      Color darkblue = new Color( 0, 0, 139);
      Color[] c = {darkblue, purple, Color.red, Color.orange, Color.yellow};
      f.setFillColor(c);
      return f;
    }


    /**
     * Radial gradient through seven colours from red to violet.
     */
    public static FloodFiller PRESET3()
    {
      FloodFiller f = new FloodFiller();
      f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_RADIAL);
      Color indigo = new Color(75, 0, 130);
      Color violet = new Color(238, 130, 238);

      Color[] c = {Color.red, Color.orange, Color.yellow, Color.green,
                   Color.blue, indigo, violet};
      f.setFillColor(c);
      return f;
    }

    /**
     * Linear gradient at π/2 from dark blue to dark green.
     */
    public static FloodFiller PRESET4()
    {
      FloodFiller f = new FloodFiller();
      f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_LINEAR);
      f.setAngle(Math.PI/2);
      Color darkgreen = new Color(0, 139, 0);
      Color darkblue = new Color( 0, 0, 139);
      Color[] c = {darkblue, darkgreen};
      f.setFillColor(c);
      return f;
    }

    /**
     * Radial gradient from orange-red to purple.
     */
    public static FloodFiller PRESET5()
    {
      FloodFiller f = new FloodFiller();
      f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_RADIAL);
      Color purple = new Color( 128, 0, 128);
      Color orangered = new Color(255, 69, 0);

      Color[] c = { orangered, purple};

      f.setFillColor(c);
      return f;
    }

    /**
     * Linear gradient at π/4 from orange-red to yellow.
     */
    public static FloodFiller PRESET6()
    {
      FloodFiller f = new FloodFiller();
      f.setFillType(FloodFiller.FILL_TYPE_GRADIENT, FloodFiller.GRADIENT_TYPE_LINEAR);
      f.setAngle(Math.PI/4);
      Color orangered = new Color(255, 69, 0);

      Color[] c = { orangered, Color.yellow};

      f.setFillColor(c);
      return f;
    }




}
