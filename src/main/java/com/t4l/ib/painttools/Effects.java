/*
 * Paints image effects with a brush: each stamp along a mouse stroke replaces the pixels under the
 * brush with a filtered version of the target image, such as blur, sharpen, lighten, grayscale or
 * sepia. initPainter reads preferences, records the target VisualImage and its size, and builds
 * the brush. putFigure_texture copies the image's pixels into a pooled array on the first call of
 * a stroke and delegates to putFigure, which walks the segment in brush-spaced steps. At each step
 * fastEffect filters pixels from that copy, caching each result in filtered_array, and the result
 * is masked by the brush alpha and drawn onto g2. mouseReleased returns the pooled arrays, so the
 * next stroke takes a fresh copy.
 */
package com.t4l.ib.painttools;

import com.t4l.Closet;
import com.t4l.Tech4Learning;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.PixelUtils;
import com.t4l.raster.paint.AbstractBrush;
import com.t4l.raster.paint.Brushes;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.ImageIcon;

public class Effects extends Brush {

  /**
   * Preference keys read in initPainter for the effect type, the brush size and the softness.
   */
  public static String     effects_type                  = "effects_type";
  public static String     effects_size                  = "effects_size";
  public static String     effects_softness              = "effects_softness";

  // Cache used to store pixel data for clone-by-mask operations (see
  // putFigure_texture).
  int[]                    source_array;
  /**
   * Filtered pixels for the whole image, in the same row-major layout as source_array; min_int
   * marks a pixel not yet computed, so each pixel is filtered at most once per stroke.
   */
  int[]                    filtered_array;
  /**
   * Pixels for a single brush stamp, with a row stride of the stamp's clipped width.
   */
  int[]                    scratch_array;
  int                      source_width;
  int                      source_height;
  /**
   * Sentinel for "no value": it fills filtered_array before a stroke and is what fastEffect
   * returns when it produces no pixel.
   */
  int                      min_int                       = Integer.MIN_VALUE;
  BufferedImage            source;

  // Constants that specify the type of Effects filter that will be used

  public final static int  TYPE_LIGHTEN                  = 0;
  public final static int  TYPE_DARKEN                   = 1;
  public final static int  TYPE_BLUR                     = 2;
  public final static int  TYPE_SHARPEN                  = 3;
  public final static int  TYPE_DESATURATE               = 4;
  public final static int  TYPE_SATURATE                 = 5;
  public final static int  TYPE_REDEYE                   = 6;
  public final static int  TYPE_REMOVENOISE              = 7;
  public final static int  TYPE_GRAYSCALE                = 8;
  public final static int  TYPE_SEPIA                    = 9;

  /**
   * Kept within 0 to 1 by setPressure.
   */
  public float             PRESSURE                      = 1.0f;
  public float             LIGHTEN_AMOUNT                = 0.05f;
  public float             DARKEN_AMOUNT                 = -0.05f;
  public float             SATURATE_AMOUNT               = 0.15f;
  public float             DESATURATE_AMOUNT             = -0.15f;
  public float             SHARPEN_AMOUNT                = 1.0f;
  BufferedImage            clone_scratch;

  ImageFilter              filter;
  BufferedImage            mask;
  /**
   * One of the TYPE_ constants; it selects the branch taken in fastEffect.
   */
  int                      filterType                    = TYPE_GRAYSCALE;
  /**
   * Side in pixels of the square brush image; getCurrentBrush, clone_scratch and scratch_array are
   * all sized from it.
   */
  float                    strokeWidth                   = 20;
  float                    currentPressure               = 1.0f;
  float                    currentSoftness               = 0.0f;

  public Effects(ApplicationFrame frame) {
    this(frame, BRUSH_MODE);
  }

  public Effects(ApplicationFrame frame, int mode) {
    super(frame, mode);
  }

  double distance = 0;

  /**
   * Last point at which putFigure stamped; -999999 means none yet, and the first call then starts
   * from its own start point.
   */
  double drawnx   = -999999;

  double drawny   = -999999;

  /**
   * Allocation happens only when source_array is null, which is true before the first call of a
   * stroke because mouseReleased nulls the arrays. It depends on initPainter having set source,
   * source_width and source_height. The copy is taken once per stroke, so stamps that overlap
   * filter the original pixels rather than pixels already changed earlier in the same stroke.
   */
  protected void putFigure_texture(double x1, double y1, double x2, double y2, boolean forceDraw, AffineTransform transform) {

    if (source_array == null) {
      clone_scratch = ImageUtilities.createBufferedImage((int) strokeWidth, (int) strokeWidth, BufferedImage.TYPE_INT_ARGB, true);
      source_array = Closet.getIntArray(source_width * source_height);
      source.getRaster().getDataElements(0, 0, source_width, source_height, source_array);
      filtered_array = Closet.getIntArray(source_width * source_height);
      // Marks every pixel as not yet filtered.
      Arrays.fill(filtered_array, min_int);
      scratch_array = Closet.getIntArray((int) strokeWidth * (int) strokeWidth);
    }

    putFigure(x1, y1, x2, y2, forceDraw, transform);

  }

  long filterTime  = 0;
  long filterCycle = 0;

  /**
   * Resets the per-stroke timing counters that mouseReleased prints in debug mode.
   */
  public void mousePressed(MouseEvent e) {
    super.mousePressed(e);
    timer_counter = 0;

    timer_scratch = 0L;
    timer_filter = 0L;
    timer_mask = 0L;
    timer_draw = 0L;

  }

  public void mouseReleased(MouseEvent e) {
    super.mouseReleased(e);

    // Returns the three arrays to the Closet pool and nulls them; the null source_array makes the
    // next putFigure_texture take a fresh copy of the image.
    if (source_array != null) Closet.putIntArray(source_array);
    if (filtered_array != null) Closet.putIntArray(filtered_array);
    if (scratch_array != null) Closet.putIntArray(scratch_array);
    source_array = null;
    filtered_array = null;
    scratch_array = null;

    if (!Tech4Learning.isDebugging()) return;

    // Guards the averages below against division by zero when no stamp was drawn.
    if (timer_counter <= 0) return;

    System.out.println("Draw Scratch (ms): " + timer_scratch / timer_counter);
    System.out.println("Fitler (ms): " + timer_filter / timer_counter);
    System.out.println("Mask (ms): " + timer_mask / timer_counter);
    System.out.println("Draw Final (ms): " + timer_draw / timer_counter);

  }

  /**
   * Stamps the effect along the segment from (x1, y1) to (x2, y2) every stepSize pixels, then
   * repaints the segment on screen. It reads source_array, filtered_array and scratch_array
   * directly, so it must be reached through putFigure_texture, which allocates them.
   */
  protected void putFigure(double x1, double y1, double x2, double y2, boolean forceDraw, AffineTransform transform) {
    VisualCanvasPanel vcp = getVCP();
    if (vcp == null) return;

    // Builds the brush if needed so that abrush can supply its spacing.
    if (abrush == null) getCurrentBrush();

    double spacing = abrush.calculateSpacing();

    BufferedImage bimage = getCurrentBrush();
    bimage = ImageUtilities.createManagedImage(bimage);

    float pressure = Tablet.getTabletPressure();
    if (pressure >= 0) {
      // Tablet pressure below 0.95 is halved before becoming the draw opacity; for example 0.8
      // gives 0.4, while 0.97 is used as it is. A negative reading leaves the composite unchanged.
      if (pressure < .95) pressure *= .5f;
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pressure));
    }

    double dx = x2 - x1;
    double dy = y2 - y1;
    double distance = Math.sqrt(dx * dx + dy * dy);
    // A zero-length segment is given a length of 1 so that the slope division is safe; the loop
    // then stamps once at the start point.
    if (distance == 0) distance = 1;
    double slopex = dx / distance;
    double slopey = dy / distance;

    int brushWidth = bimage.getWidth();
    int brushHeight = bimage.getHeight();

    double brushWidthRadius = brushWidth * .5f;
    double brushHeightRadius = brushHeight * .5f;

    if (spacing <= 0) spacing = .025;
    // With a 100-pixel brush and the fallback spacing of 0.025, stamps fall 2.5 pixels apart.
    double stepSize = brushWidth * spacing;

    boolean drawfirst = true;// always draw the first point

    boolean draw = forceDraw;
    // Unless forceDraw is set, nothing is stamped until the end point has moved more than one step
    // from the last stamped point; small mouse moves are skipped and the stamped point then jumps
    // to x2, y2.
    if (forceDraw == false) {
      if (drawnx == -999999) drawnx = x1;
      if (drawny == -999999) drawny = y1;

      double ddx = x2 - drawnx;
      double ddy = y2 - drawny;
      double ddistance = Math.sqrt(ddx * ddx + ddy * ddy);

      if (ddistance > stepSize) {
        draw = true;
        drawnx = x2;
        drawny = y2;
      }

    }

    if (draw) {

      for (double i = 0; i <= distance; i += stepSize) {

        long start = System.currentTimeMillis();

        if (drawfirst) {

          // Top-left corner of the stamp, found by centring the brush on the current point along
          // the segment.
          int localX = (int) ((x1 + i * slopex) - brushWidthRadius);
          int localY = (int) ((y1 + i * slopey) - brushHeightRadius);

          brushWidth = bimage.getWidth();
          brushHeight = bimage.getHeight();
          int localDX1 = localX;
          int localDY1 = localY;
          int localDX2 = localX + brushWidth;
          int localDY2 = localY + brushHeight;

          int localSX1 = 0;
          int localSY1 = 0;
          int localSX2 = brushWidth;
          int localSY2 = brushHeight;

          // check for max dx and dy
          if (localDX2 > bi.getWidth()) {
            localDX2 = bi.getWidth();
            localSX2 = localDX2 - localDX1;
            brushWidth = localSX2;
          }
          if (localDX1 < 0) {
            localDX1 = 0;
            localSX1 = brushWidth - localDX2;
          }
          if (localDY2 > bi.getHeight()) {
            localDY2 = bi.getHeight();
            localSY2 = localDY2 - localDY1;
            brushHeight = localSY2;
          }
          if (localDY1 < 0) {
            localDY1 = 0;
            localSY1 = brushHeight - localDY2;
          }

          // A stamp that lies wholly outside the canvas ends the method, so later steps and the
          // paintSegment call are skipped.
          if (brushWidth < 1 || brushHeight < 1) return;

          timer_counter++;

          // Clear the scratch
          long s = System.currentTimeMillis();
          Arrays.fill(scratch_array, 0);
          s = System.currentTimeMillis();
          // Gather stenciled effects samples
          boolean set = false;
          for (int y = 0; y < brushHeight; y++) {

            for (int x = 0; x < brushWidth; x++) {
              // Canvas pixel under brush column x; with the left clip above, localSX1 offsets x,
              // so columns left of the canvas give a negative tx and are skipped by the bounds
              // test.
              int tx = localDX1 + (x - localSX1);
              int ty = localDY1 + (y - localSY1);
              if (tx >= 0 && tx < source_width && ty >= 0 && ty < source_height) {

                int pixel = filtered_array[(ty * source_width) + tx];

                // Have we already cached it?
                if (pixel == min_int) {
                  // Computed from source_array, so the result does not depend on what earlier
                  // stamps drew.
                  pixel = fastEffect(tx, ty);
                  if (pixel != min_int) {
                    filtered_array[(ty * source_width) + tx] = pixel;
                  }
                }

                if (pixel != min_int) {
                  scratch_array[(y * brushWidth) + x] = pixel;
                  set = true;
                }
              }
            }
          }

          // When no pixel under the stamp produced a value, the method ends without drawing or
          // repainting.
          if (!set) return;

          // Only the top-left brushWidth by brushHeight block of clone_scratch is refreshed; the
          // draw below reads just the region that lies inside that block.
          clone_scratch.getRaster().setDataElements(0, 0, brushWidth, brushHeight, scratch_array);

          s = System.currentTimeMillis();

          // Masks out pixels where there is transparency in mask image
          // Saves mask transparency in scratch's alpha
          Graphics2D g = clone_scratch.createGraphics();
          // DstIn keeps each filtered pixel scaled by the brush image's alpha, so the effect takes
          // the brush's shape and soft edge; the brush colour plays no part.
          g.setComposite(AlphaComposite.DstIn);
          g.drawImage(bimage, 0, 0, null);
          g.dispose();

          // Paint the masked result
          g2.drawImage(clone_scratch, localDX1, localDY1, localDX2, localDY2, localSX1, localSY1, brushWidth, brushHeight, null);

          timer_draw += System.currentTimeMillis() - s;
        }
        // drawfirst is always true here, so every step of the loop stamps.
        drawfirst = true;
        if (Tech4Learning.isDebugging()) {
          filterTime += System.currentTimeMillis() - start;
          filterCycle++;
          // In debug mode the average time per stamp is printed after every ten stamps and the
          // counters restart.
          if (filterCycle == 10) {
            System.out.println("Painting " + filterType + " Average(ms): " + (filterTime / 10.0f));

            filterCycle = 0;
            filterTime = 0;

          }
        }

      }

    }

    Point2D p2d1, p2d2;
    // Both ends are converted to screen coordinates; they are passed to paintSegment end point
    // first.
    p2d2 = vcp.transformToScreen(new Point2D.Double(x1, y1));
    p2d1 = vcp.transformToScreen(new Point2D.Double(x2, y2));

    paintSegment((int) p2d1.getX(), (int) p2d1.getY(), (int) p2d2.getX(), (int) p2d2.getY());

  }

  protected void paintSegment(int x1, int y1, int x2, int y2) {

    // Repaints using the brush width as the stroke width.
    super.paintSegment(strokeWidth, x1, y1, x2, y2);

  }

  BufferedImage   brushImage      = null;
  Paint           currentBrushColor = null;

  AbstractBrush   abrush            = null;

  /**
   * The fields from here on hold per-pixel working values for fastEffect; each branch assigns them
   * before reading them.
   */
  int             pixel;
  int             alpha;
  int             r;
  int             g;
  int             b;

  long            timer_scratch;

  int             gray;
  long            timer_filter;
  long            timer_mask;
  long            timer_draw;
  int             timer_counter;
  int             count;

  float[]         hsl;
  int[]           newColor;
  float           hue;
  float           sat;
  float           bri;

  /**
   * Rebuilds the brush only when abrush is null or needToRebuildBrush is set, and otherwise
   * returns the cached image. It always uses Brushes.DEFAULT_BRUSH, drawn in black into a
   * strokeWidth square with the current softness and without 3D, and it updates the alternate
   * cursor to the brush outline.
   */
  protected BufferedImage getCurrentBrush() {

    if (abrush == null || needToRebuildBrush) {
      Hashtable brushes = Brushes.getBrushes();
      currentBrush = Brushes.DEFAULT_BRUSH;
      abrush = (AbstractBrush) brushes.get(currentBrush);

      brushImage = ImageUtilities.checkoutImage((int) strokeWidth, (int) strokeWidth, BufferedImage.TYPE_INT_ARGB);

      if (abrush.hasSoftness()) {
        abrush.setSoftness(currentSoftness);
      }

      abrush.set3D(false);

      abrush.getImage(brushImage, Color.black);
      setAltCursorShape(getBrushShape());

      needToRebuildBrush = false;

    }
    return brushImage;
  }

  /**
   * Scales the brush outline so its longer side equals strokeWidth while keeping its proportions;
   * for example, a 10 by 5 outline with strokeWidth 20 gives ratio 2 and a 20 by 10 outline.
   */
  public Shape getBrushShape() {
    // scale the brush outline so that its larger side equals strokeWidth

    Shape s = abrush.getOutline();
    Rectangle2D b = s.getBounds2D();

    double ratio = strokeWidth / Math.max(b.getWidth(), b.getHeight());
    double nw = b.getWidth() * ratio;
    double nh = b.getHeight() * ratio;

    Rectangle2D nr = new Rectangle2D.Double(0, 0, nw, nh);

    // now remap the shape to an exact size.

    AffineTransform t = AffineTransformUtils.createTransform(b, nr);

    return abrush.getOutline(t);

  }

  /**
   * Does nothing unless the target is a VisualImage. strokeWidth must be read before
   * getCurrentBrush runs, because the brush image is sized from it, and source_width and
   * source_height must be set before the first putFigure_texture call allocates the arrays.
   */
  public void initPainter() {
    VisualMember m = getTargetMember();
    if (m instanceof VisualImage) {
      vi = (VisualImage) m;

      // Missing preferences fall back to blur, a size of 100 and a softness of 0.8.
      filterType = PreferenceManager.roaming.getInt(Effects.effects_type, TYPE_BLUR);
      strokeWidth = PreferenceManager.roaming.getFloat(Effects.effects_size, 100);
      currentPressure = PreferenceManager.roaming.getFloat(Effects.effects_size, 100);
      currentSoftness = PreferenceManager.roaming.getFloat(Effects.effects_softness, .8f);

      Hashtable brushes = Brushes.getBrushes();
      AbstractBrush abrush = (AbstractBrush) brushes.get(Brushes.DEFAULT_BRUSH);
      BufferedImage brushImage = ImageUtilities.checkoutImage((int) strokeWidth, (int) strokeWidth, BufferedImage.TYPE_INT_ARGB);
      abrush.getImage(brushImage, getPaint());
      // A temporary brush image is checked out, turned into mask and checked back in straight
      // away.
      mask = Brushes.makeMask(brushImage);
      ImageUtilities.checkinImage(brushImage);
      brushImage = null;

      source = vi.getBufferedImage();

      source_width = source.getWidth();
      source_height = source.getHeight();

      // Forces getCurrentBrush to rebuild at the newly read size and softness.
      needToRebuildBrush = true;

      getCurrentBrush();

    }

  }

  public float getPressure() {
    return PRESSURE;
  }

  public void setPressure(float pressure) {
    // Values outside 0 to 1 are clamped; the other setters below store their value unchanged.
    this.PRESSURE = PixelUtils.clamp(pressure, 0.0f, 1.0f);
  }

  public float getDarkenAmount() {
    return DARKEN_AMOUNT;
  }

  public void setDarkenAmount(float darken_amount) {
    DARKEN_AMOUNT = darken_amount;
  }

  public float getDesaturateAmount() {
    return DESATURATE_AMOUNT;
  }

  public void setDesaturateAmount(float desaturate_amount) {
    DESATURATE_AMOUNT = desaturate_amount;
  }

  public float getLightenAmount() {
    return LIGHTEN_AMOUNT;
  }

  public void setLightenAmount(float lighten_amount) {
    LIGHTEN_AMOUNT = lighten_amount;
  }

  public float getSaturateAmount() {
    return SATURATE_AMOUNT;
  }

  public void setSaturateAmount(float saturate_amount) {
    SATURATE_AMOUNT = saturate_amount;
  }

  public float getSharpenAmount() {
    return SHARPEN_AMOUNT;
  }

  public void setSharpenAmount(float sharpen_amount) {
    SHARPEN_AMOUNT = sharpen_amount;
  }

  public static int[] getAllTypes() {
    // Lists eight of the ten types in this order; TYPE_SATURATE and TYPE_DESATURATE are not
    // included.
    int[] result = { TYPE_BLUR, TYPE_DARKEN, TYPE_GRAYSCALE, TYPE_LIGHTEN, TYPE_REDEYE, TYPE_REMOVENOISE, TYPE_SEPIA, TYPE_SHARPEN };
    return result;
  }

  /**
   * Maps a type constant to its display name; any other value gives "Unknown Effect Type".
   */
  public static String getName(int type) {

    switch (type) {

      case TYPE_LIGHTEN:
        return LIGHTEN;
      case TYPE_DARKEN:
        return DARKEN;
      case TYPE_BLUR:
        return BLUR;
      case TYPE_SHARPEN:
        return SHARPEN;
      case TYPE_SATURATE:
        return SATURATE;
      case TYPE_DESATURATE:
        return DESATURATE;
      case TYPE_GRAYSCALE:
        return GRAYSCALE;
      case TYPE_REDEYE:
        return REDEYE;
      case TYPE_REMOVENOISE:
        return REMOVENOISE;
      case TYPE_SEPIA:
        return SEPIA;
      default:
        return UNKNOWN;

    }

  }

  /**
   * Resolves the icon resource path for a type; for a value that matches no case, s stays null and
   * that null is passed to Tech4Learning.getIcon.
   */
  public static ImageIcon getIcon(int type) {

    String s = null;
    switch (type) {

      case TYPE_LIGHTEN:
        s = "ib/resources/ib3_effects_painter_icons/fxpLighten.jpg";
        break;
      case TYPE_DARKEN:
        s = "ib/resources/ib3_effects_painter_icons/fxpDarken.jpg";
        break;
      case TYPE_BLUR:
        s = "ib/resources/ib3_effects_painter_icons/fxpBlur.jpg";
        break;
      case TYPE_SHARPEN:
        s = "ib/resources/ib3_effects_painter_icons/fxpSharpen.jpg";
        break;
      case TYPE_SATURATE:
        s = "ib/resources/ib3_effects_painter_icons/fxpSaturate.jpg";
        break;
      case TYPE_DESATURATE:
        s = "ib/resources/ib3_effects_painter_icons/fxpDesaturate.jpg";
        break;
      case TYPE_GRAYSCALE:
        s = "ib/resources/ib3_effects_painter_icons/fxpGreyscale.jpg";
        break;
      case TYPE_REDEYE:
        s = "ib/resources/ib3_effects_painter_icons/fxpRedEye.jpg";
        break;
      case TYPE_REMOVENOISE:
        s = "ib/resources/ib3_effects_painter_icons/fxpRemoveNoise.jpg";
        break;
      case TYPE_SEPIA:
        s = "ib/resources/ib3_effects_painter_icons/fxpSepia.jpg";
        break;

    }
    return Tech4Learning.getIcon(s);
  }

  /*
   * Optimized inline filter for individual pixel
   */
  protected int fastEffect(int x, int y) {
    // Returns the filtered ARGB pixel at (x, y) of source_array, or min_int when the branch
    // produces nothing. x and y must lie inside the image, because the single-pixel branches index
    // source_array without a check.
    switch (filterType) {

      case TYPE_LIGHTEN:

        pixel = source_array[(y * source_width) + x];
        alpha = (pixel >> 24) & 0xff;// Preserve alpha.
        r = (pixel >> 16) & 0xff;
        g = (pixel >> 8) & 0xff;
        b = (pixel >> 0) & 0xff;

        hsl = PixelUtils.RGBtoHSB(r, g, b);

        hue = hsl[0];
        sat = hsl[1];
        bri = hsl[2];

        // Adds 12.75, which is 0.05 of the 255 range, to brightness on the 0 to 255 scale the
        // clamp implies, then converts back to RGB.
        bri += 12.75f;
        bri = PixelUtils.clamp(bri, 0, 255);

        newColor = PixelUtils.HSBtoRGB(hue, sat, bri);

        r = PixelUtils.clamp(newColor[0], 0, 255);
        g = PixelUtils.clamp(newColor[1], 0, 255);
        b = PixelUtils.clamp(newColor[2], 0, 255);

        return (alpha << 24) | (r << 16) | (g << 8) | (b << 0);

      case TYPE_DARKEN:

        pixel = source_array[(y * source_width) + x];
        alpha = (pixel >> 24) & 0xff;// Preserve alpha.
        r = (pixel >> 16) & 0xff;
        g = (pixel >> 8) & 0xff;
        b = (pixel >> 0) & 0xff;

        hsl = PixelUtils.RGBtoHSB(r, g, b);

        hue = hsl[0];
        sat = hsl[1];
        bri = hsl[2];

        // Subtracts 12.75 (0.05 of 255) from brightness, clamped at 0.
        bri -= 12.75f;
        bri = PixelUtils.clamp(bri, 0, 255);

        newColor = PixelUtils.HSBtoRGB(hue, sat, bri);

        r = PixelUtils.clamp(newColor[0], 0, 255);
        g = PixelUtils.clamp(newColor[1], 0, 255);
        b = PixelUtils.clamp(newColor[2], 0, 255);

        return (alpha << 24) | (r << 16) | (g << 8) | (b << 0);

      case TYPE_BLUR:

        // Smoothing tool with very simple kernel.
        b = 0;
        g = 0;
        r = 0;
        alpha = 0;
        count = 0;

        // Averages the 3 by 3 neighbourhood for each channel, alpha included. At the image border
        // only the neighbours inside the image count; a corner pixel averages 4 pixels and an edge
        // pixel averages 6.
        for (int dy = -1; dy <= 1; dy++) {
          for (int dx = -1; dx <= 1; dx++) {
            int nx = x + dx;
            int ny = y + dy;

            if (nx >= 0 && nx < source_width && ny >= 0 && ny < source_height) {
              pixel = source_array[(ny * source_width) + nx];
              alpha += (pixel >> 24) & 0xff;
              r += (pixel >> 16) & 0xff;
              g += (pixel >> 8) & 0xff;
              b += (pixel >> 0) & 0xff;

              count++;
            }
          }
        }

        // count is at least 1 whenever (x, y) itself lies inside the image, which putFigure checks
        // before calling.
        if (count > 0) {
          alpha = alpha / count;
          r = r / count;
          g = g / count;
          b = b / count;

          alpha = PixelUtils.clamp(alpha, 0, 255);
          r = PixelUtils.clamp(r, 0, 255);
          g = PixelUtils.clamp(g, 0, 255);
          b = PixelUtils.clamp(b, 0, 255);

          return (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
        }

        break;

      case TYPE_SHARPEN:

        // Sharpen with a simple 3x3 kernel.
        b = 0;
        g = 0;
        r = 0;
        alpha = 0;
        count = 0;

        // Built once per instance: the sides are -1, the corners 0 and the centre 4 + 0 + 1 = 5,
        // so the weights sum to 1. In a flat interior area of value 100 the result is 5 × 100 − 4
        // × 100 = 100, unchanged.
        if (sharpen_kernel == null) {
          float corner = 0f;
          float side = -1f;
          float center = side * -4f + corner * -4f + 1f;

          float[] k = { corner, side, corner, side, center, side, corner, side, corner };

          sharpen_kernel = k;

        }

        int kp = 0;
        for (int dy = -1; dy <= 1; dy++) {
          for (int dx = -1; dx <= 1; dx++) {
            int nx = x + dx;
            int ny = y + dy;

            if (nx >= 0 && nx < source_width && ny >= 0 && ny < source_height) {
              pixel = source_array[(ny * source_width) + nx];

              // Maps the offset (dx, dy) to a kernel index from 0 to 8; (-1, -1) gives 0 and (0,
              // 0) gives the centre index 4.
              kp = ((dy + 1) * 3) + (dx + 1);

              // Each compound assignment converts the float product back to int, and the sums can
              // fall below 0 or rise above 255 before the clamps below; alpha is sharpened too.
              alpha += sharpen_kernel[kp] * ((pixel >> 24) & 0xff);
              r += sharpen_kernel[kp] * ((pixel >> 16) & 0xff);
              g += sharpen_kernel[kp] * ((pixel >> 8) & 0xff);
              b += sharpen_kernel[kp] * ((pixel >> 0) & 0xff);

              count++;
            }
          }
        }

        if (count > 0) {

          alpha = PixelUtils.clamp(alpha, 0, 255);
          r = PixelUtils.clamp(r, 0, 255);
          g = PixelUtils.clamp(g, 0, 255);
          b = PixelUtils.clamp(b, 0, 255);

          return (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
        }

        break;

      case TYPE_DESATURATE:

        pixel = source_array[(y * source_width) + x];
        alpha = (pixel >> 24) & 0xff;// Preserve alpha.
        r = (pixel >> 16) & 0xff;
        g = (pixel >> 8) & 0xff;
        b = (pixel >> 0) & 0xff;

        hsl = PixelUtils.RGBtoHSB(r, g, b);

        hue = hsl[0];
        sat = hsl[1];
        bri = hsl[2];

        // Lowers saturation by 38.25 (0.15 of 255), clamped at 0.
        sat -= 38.25f;
        sat = PixelUtils.clamp(sat, 0, 255);

        newColor = PixelUtils.HSBtoRGB(hue, sat, bri);

        r = PixelUtils.clamp(newColor[0], 0, 255);
        g = PixelUtils.clamp(newColor[1], 0, 255);
        b = PixelUtils.clamp(newColor[2], 0, 255);

        return (alpha << 24) | (r << 16) | (g << 8) | (b << 0);

      case TYPE_SATURATE:

        pixel = source_array[(y * source_width) + x];
        alpha = (pixel >> 24) & 0xff;// Preserve alpha.
        r = (pixel >> 16) & 0xff;
        g = (pixel >> 8) & 0xff;
        b = (pixel >> 0) & 0xff;

        hsl = PixelUtils.RGBtoHSB(r, g, b);

        hue = hsl[0];
        sat = hsl[1];
        bri = hsl[2];

        // Raises saturation by 38.25 (0.15 of 255), clamped at 255.
        sat += 38.25f;
        sat = PixelUtils.clamp(sat, 0, 255);

        newColor = PixelUtils.HSBtoRGB(hue, sat, bri);

        r = PixelUtils.clamp(newColor[0], 0, 255);
        g = PixelUtils.clamp(newColor[1], 0, 255);
        b = PixelUtils.clamp(newColor[2], 0, 255);

        return (alpha << 24) | (r << 16) | (g << 8) | (b << 0);

      case TYPE_REDEYE:

        pixel = source_array[(y * source_width) + x];
        alpha = (pixel >> 24) & 0xff;// Preserve alpha.

        r = (pixel >> 16) & 0xff;
        g = (pixel >> 8) & 0xff;
        b = (pixel >> 0) & 0xff;

        // Lowers red to no more than the smaller of green and blue, so a pixel is never left
        // redder than its other channels.
        r = Math.min(r, Math.min(g, b));

        return (alpha << 24) | (r << 16) | (g << 8) | (b << 0);

      case TYPE_REMOVENOISE:

        // Median filter over the 3x3 neighbourhood.
        b = 0;
        g = 0;
        r = 0;
        alpha = 0;
        count = 0;

        // Collects the in-bounds neighbours of each channel separately, so the result can mix
        // channels from different pixels.
        int[] aa = new int[9];
        int[] ra = new int[9];
        int[] ga = new int[9];
        int[] ba = new int[9];
        for (int dy = -1; dy <= 1; dy++) {
          for (int dx = -1; dx <= 1; dx++) {
            int nx = x + dx;
            int ny = y + dy;

            if (nx >= 0 && nx < source_width && ny >= 0 && ny < source_height) {
              pixel = source_array[(ny * source_width) + nx];
              aa[count] = (pixel >> 24) & 0xff;
              ra[count] = (pixel >> 16) & 0xff;
              ga[count] = (pixel >> 8) & 0xff;
              ba[count] = (pixel >> 0) & 0xff;

              count++;
            }
          }
        }

        if (count > 0) {

          // Compute the median of the channels discretely.
          Arrays.sort(aa, 0, count);
          Arrays.sort(ra, 0, count);
          Arrays.sort(ga, 0, count);
          Arrays.sort(ba, 0, count);
          // With all 9 neighbours m is 4, the middle value; with 4 neighbours at a corner m is 2,
          // the upper of the two middle values.
          int m = count / 2;
          alpha = aa[m];
          r = ra[m];
          g = ga[m];
          b = ba[m];

          return (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
        }

        break;

      case TYPE_GRAYSCALE:

        pixel = source_array[(y * source_width) + x];

        alpha = (pixel >> 24) & 0xff;// Preserve alpha.
        r = (pixel >> 16) & 0xff;
        g = (pixel >> 8) & 0xff;
        b = (pixel >> 0) & 0xff;

        // The weights sum to 1, so white stays 255; pure red (255, 0, 0) gives 0.3 × 255 = 76.
        gray = (int) (0.3 * r + 0.59 * g + 0.11 * b);
        return (alpha << 24) | (gray << 16) | (gray << 8) | (gray << 0);

      case TYPE_SEPIA:

        /*
         * Very simple sepia formula.
         */
        pixel = source_array[(y * source_width) + x];
        alpha = (pixel >> 24) & 0xff;// Preserve alpha.
        r = (pixel >> 16) & 0xff;
        g = (pixel >> 8) & 0xff;
        b = (pixel >> 0) & 0xff;

        hsl = PixelUtils.RGBtoHSB(r, g, b);

        hue = hsl[0];
        sat = hsl[1];
        bri = hsl[2];

        // Removes 229.5 (0.9 of 255) of saturation and adds 51 (0.2 of 255) of brightness; then
        // the channels are scaled by 0.72, 0.63 and 0.48 to tint towards brown.
        sat += -229.5f;
        bri += 51f;
        sat = PixelUtils.clamp(sat, 0, 255);

        newColor = PixelUtils.HSBtoRGB(hue, sat, bri);

        r = (int) (newColor[0] * 0.72);
        g = (int) (newColor[1] * 0.63);
        b = (int) (newColor[2] * 0.48);

        // Contrast table built once per instance; the table has indices 0 to 255 only. With
        // contrast -1 both loops reduce to ctable[i] = 2i − 128: 100 becomes 72, 50 becomes −28
        // and is clamped to 0 below, and 200 becomes 272 and is clamped to 255.
        if (ctable == null) {

          float contrast = -1f;

          ctable = new int[256];

          for (int i = 0; i < 128; i++) {
            // Shift values below 128 in proportion to their distance from 128
            ctable[i] = (int) (i + (Math.abs(128 - i) * (255.0f * contrast)) / 255f);
          }

          for (int i = 128; i <= 255; i++) {
            // Shift values from 128 up in proportion to their distance from 128
            ctable[i] = (int) (i - (Math.abs(128 - i) * (255f * contrast) / 255f));
          }

        }

        r = PixelUtils.clamp(ctable[r], 0, 255);
        g = PixelUtils.clamp(ctable[g], 0, 255);
        b = PixelUtils.clamp(ctable[b], 0, 255);

        return (alpha << 24) | (r << 16) | (g << 8) | (b << 0);

      default:
        // An unknown type is reported and falls through to min_int, so putFigure draws nothing for
        // that pixel.
        System.out.println("Unknow effects brush:" + filterType);
        break;

    }
    return min_int;
  }

  /**
   * Lazily built lookup table for the sepia branch.
   */
  int[] ctable = null;
  /**
   * Lazily built 3 by 3 kernel for the sharpen branch, in row-major order.
   */
  float[] sharpen_kernel;

  /**
   * Display names returned by getName.
   */
  private static final String UNKNOWN = "Unknown Effect Type";
  private static final String LIGHTEN = "Lighten";
  private static final String DARKEN = "Darken";
  private static final String BLUR = "Blur";
  private static final String SHARPEN = "Sharpen";
  private static final String SATURATE = "Saturate";
  private static final String DESATURATE = "Desaturate";
  private static final String REDEYE = "Red Eye Reduction";
  private static final String REMOVENOISE = "Remove Noise";
  private static final String GRAYSCALE = "Grayscale";
  private static final String SEPIA = "Sepia";

}
