/*
 * Crops or trims visual content in one of three modes, chosen by the constructor: cutting a whole
 * canvas to a rectangle, cutting one image to a rectangle, or trimming an image down to its
 * non-transparent pixels. Canvas cropping resizes the canvas, drops children outside the
 * rectangle, shifts the rest by the rectangle's origin and runs a nested image crop on each image
 * child synchronously. Rectangle cropping redraws the image into a new buffer on the calling
 * thread. Trimming scans the pixels here but hands the new image and bounds to the Swing event
 * thread through AssignImageRunnable, followed by a RepaintRunnable.
 */
package com.t4l.visual.job;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;
import com.t4l.job.RenderJob;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.SwingUtilities;

//--------------------------------------------------
//  CropJob
//--------------------------------------------------

public class CropJob implements RenderJob {

  protected static final int CROP_ENTIRE_CANVAS = 1;
  protected static final int CROP_IMAGE = 2;
  protected static final int TRIM_IMAGE = 3;

  final int type;
  VisualCanvas vc;
  /**
   * Kept as a copy so later changes to the caller's rectangle don't alter the job; it stays null
   * for trim jobs.
   */
  Rectangle size;
  VisualImage vi;

  public CropJob(VisualCanvas vc, Rectangle size) {
    this.type = CROP_ENTIRE_CANVAS;
    this.vc = vc;
    this.size = (Rectangle)size.clone();
  }

  public CropJob(VisualImage vi, Rectangle size) {
    this.type = CROP_IMAGE;
    this.vi = vi;
    this.size = (Rectangle)size.clone();
  }

  public CropJob(VisualImage vi) {
    this.type = TRIM_IMAGE;
    this.vi = vi;
  }

  public int getPriority() { return 100;}
  /**
   * Only one of vc and vi is set, so this gives the canvas for canvas crops and the image for the
   * other two modes.
   */
  public VisualComponent getComponent() {
    if (vc != null) {
      return vc;
    } else {
      return vi;
    }

  }

  public void run() {
    long time, realTime;
    time = realTime = System.currentTimeMillis();
    if (type == CROP_ENTIRE_CANVAS) {
      int i = 0;
      vc.setWidth(size.width);
      vc.setHeight(size.height);
      // i only advances when a child is kept, because remove shifts the following children down
      // into slot i.
      while (i < vc.getRealChildCount()) {
        VisualMember child = (VisualMember)vc.getChildAt(i);
        Rectangle2D bounds = child.getBounds();
        if (bounds.intersects(size) == false) {
          vc.remove(child);
        } else {
          if (child instanceof VisualImage) {
            // The nested crop runs before the translate because size is in the canvas's old
            // coordinates, and the image's bounds must still be in them too.
            CropJob job = new CropJob((VisualImage)child, size);
            job.run();
          }
          // Moves a kept child so the rectangle's corner becomes the new origin; for example, a
          // child at (50,40) with size at (30,10) ends at (20,30).
          child.translate(-size.x, -size.y);
          i++;
        }
      }
    } else if (type == CROP_IMAGE) {
      Rectangle2D bounds = vi.getBounds();
      Rectangle r = MiscAWT.round(bounds);
      Rectangle cropSize = size.intersection(r);
      boolean original;
      boolean shadow;
      // When the rectangles don't overlap, Rectangle.intersection can give a negative width or
      // height; size (0,0,10,10) with r at (20,0,5,10) gives (20,0,-10,10), which these steps flip
      // to (10,0,10,10).
      if (cropSize.height < 0) {
        cropSize = new Rectangle(cropSize.x, cropSize.y + cropSize.height, cropSize.width, -cropSize.height);
      }
      if (cropSize.width < 0) {
        cropSize = new Rectangle(cropSize.x + cropSize.width, cropSize.y, -cropSize.width, cropSize.height);
      }

      // Read before the image is replaced so the original cache can be rebuilt afterward if one
      // existed.
      original = vi.isOriginalCached();

      BufferedImage image, image2;
      image = vi.getBufferedImage();
      if (OSTricks.usingTiger) {
        ImageUtilities.prepImageForTiger(image);
      }

      // If the current pixels already match the crop size nothing is redrawn, and only the
      // original cache is refreshed.
      if (image.getWidth() != cropSize.width || image.getHeight() != cropSize.height) {
        image2 = ImageUtilities.checkoutImage(cropSize.width, cropSize.height, BufferedImage.TYPE_INT_ARGB, true);

        Graphics2D g2 = image2.createGraphics();

        // Shifts drawing so the crop rectangle's top left corner lands at pixel (0,0) of the new
        // buffer.
        g2.translate(-cropSize.x, -cropSize.y);

        // The shadow is turned off while painting so it isn't drawn into the cropped pixels, then
        // restored.
        shadow = vi.isShadowActive();
        if (shadow) {
          vi.setShadowActive(false);
        }

        vi.paint(g2, false);

        if (shadow) {
          vi.setShadowActive(true);
        }

        g2.dispose();

        vi.setBufferedImage(image2);
        vi.setBounds(cropSize);
        vi.resampleCachedPreview(true);

        if (original) {
          vi.cacheOriginal();
        }

        Repaintable repaintable = vi.getRepaintable();
        if (repaintable != null) {
          repaintable.repaint(vi);
        }
      } else {
        if (original) {
          vi.cacheOriginal();
        }
        return;
      }
    } else if (type == TRIM_IMAGE) {
      // A set debugger mask skips trimming entirely, including the repaint.
      if (Debugger.getMask(Debugger.ENLARGE_AND_CROP_MASK)) {
        return;
      }
      boolean original;

      original = vi.isOriginalCached();

      BufferedImage image, image2;
      image = vi.getBufferedImage();
      int width, height;
      if (OSTricks.usingTiger) {
        ImageUtilities.prepImageForTiger(image);
      }

      width = image.getWidth();
      height = image.getHeight();

      // A 1x1 image skips the scan but is still repainted below.
      if (width > 1 || height > 1) {
        WritableRaster raster = image.getRaster();

        // The array is borrowed from Closet and handed back at the end; reading data elements into
        // an int array relies on the raster holding one int per pixel.
        int[] buf = Closet.getIntArray(width * height);
        raster.getDataElements(0, 0, width, height, buf);

        int trimLeft = 0;
        int trimTop = 0;
        int trimWidth = width;
        int trimHeight = height;
        boolean found = false;
        int x, y, row;

        // first row containing a non-transparent pixel
        for (y = 0; y < height; y++) {
          row = y * width;
          found = false;
          for (x = 0; x < width; x++) {
            // Any nonzero int counts as content, so a pixel with zero alpha but nonzero colour
            // bits is kept.
            if (buf[row + x] != 0) {
              found = true;
              // Setting the loop variable past its limit ends the scan early; the loops below use
              // the same pattern.
              x = width;
            }
          }
          if (found) {
            trimTop = y;
            y = height;
          }
        }

        // found is false here only if no row had content, which sends control to the fully
        // transparent branch.
        if (found) {
          // last row containing a non-transparent pixel
          for (y = height - 1; y >= trimTop; y--) {
            row = y * width;
            found = false;
            for (x = 0; x < width; x++) {
              if (buf[row + x] != 0) {
                found = true;
                x = width;
              }
            }
            if (found) {
              trimHeight = y - trimTop + 1;
              y = trimTop;
            }
          }

          if (trimTop + trimHeight > height) {
            trimHeight--;
          }

          // first column containing a non-transparent pixel
          for (x = 0; x < width; x++) {
            found = false;
            // Column scans only look at rows between trimTop and the last content row.
            for (y = trimTop; y < trimTop + trimHeight; y++) {
              if (buf[(y * width) + x] != 0) {
                found = true;
                y = height + 1;
              }
            }
            if (found) {
              trimLeft = x;
              x = width;
            }
          }

          // last column containing a non-transparent pixel
          for (x = width - 1; x >= trimLeft; x--) {
            found = false;
            for (y = trimTop; y < trimTop + trimHeight; y++) {
              if (buf[(y * width) + x] != 0) {
                found = true;
                y = height + 1;
              }
            }
            if (found) {
              // This is the distance from the first to the last content column, one less than the
              // number of columns they span.
              trimWidth = x - trimLeft;
              x = trimLeft;
            }
          }

          // Adds two so the result covers the content plus one more column, capped at the right
          // edge; width 10 with content in columns 2 to 5 gives 3, then min(8,5)=5, covering
          // columns 2 to 6.
          trimWidth = Math.min(width - trimLeft, trimWidth + 2);

          // Nothing to trim, so only the preview and original cache are refreshed, on the event
          // thread.
          if (trimLeft == 0 && trimTop == 0 && trimHeight == height && trimWidth == width) {
            Runnable runnable = new AssignImageRunnable(vi, original);
            SwingUtilities.invokeLater(runnable);
          } else {
            image2 = ImageUtilities.createBufferedImage(trimWidth, trimHeight, BufferedImage.TYPE_INT_ARGB, true);

            int[] buf2 = Closet.getIntArray(trimWidth * trimHeight);

            for (y = trimTop; y < trimTop + trimHeight; y++) {
              // For row y the source starts at y*width+trimLeft and the target at
              // (y-trimTop)*trimWidth.
              System.arraycopy(buf, (y * width) + trimLeft, buf2, (y - trimTop) * trimWidth, trimWidth);
            }

            image2.getRaster().setDataElements(0, 0, trimWidth, trimHeight, buf2);

            // setDataElements has copied the pixels into the raster, so the borrowed array can go
            // back.
            Closet.putIntArray(buf2);

            Rectangle2D bounds = vi.getBounds(false, true);
            // Shifts the bounds' origin by the trimmed top and left counts, rounding by adding .5
            // before truncating.
            Rectangle newBounds = new Rectangle((int)(bounds.getX() + trimLeft + .5), (int)(bounds.getY() + trimTop + .5), trimWidth, trimHeight);

            Runnable runnable = new AssignImageRunnable(vi, image2, newBounds, original);
            SwingUtilities.invokeLater(runnable);
          }
        } else {
          // the image is entirely transparent
          image2 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
          vi.setBufferedImage(image2);
          vi.setBounds(new Rectangle(0, 0, 1, 1));
          Runnable runnable = new AssignImageRunnable(vi, original);
          SwingUtilities.invokeLater(runnable);
        }

        Closet.putIntArray(buf);
      }

      // The immediate repaint shows the current state; the queued one runs after the
      // AssignImageRunnable posted above, because invokeLater keeps order, so the new image gets
      // painted too.
      Repaintable repaintable = vi.getRepaintable();
      if (repaintable != null) {
        repaintable.repaint(vi);
        SwingUtilities.invokeLater(new RepaintRunnable(repaintable, vi));
      }
    }
    realTime = System.currentTimeMillis() - realTime;

  }

  /**
   * Implementation of Runnable to repaint the target with the
   * Event Dispatch Thread (EDT)
   *
   */

  class RepaintRunnable implements Runnable {

    Repaintable repaintable;
    Object target;

    public RepaintRunnable(Repaintable repaintable, Object target) {
      super();
      this.target = target;
      this.repaintable = repaintable;
    }

    public void run() {
      repaintable.repaint(target);

    }
  }

  /**
   * Applies a trim result on the event thread; with no image it only resamples the preview and, if
   * requested, rebuilds the original cache.
   */
  class AssignImageRunnable implements Runnable {

    VisualImage vi;
    BufferedImage bi;
    Rectangle r;
    boolean cache;

    public AssignImageRunnable(VisualImage vi, BufferedImage image, Rectangle bounds, boolean cache) {
      super();
      this.vi = vi;
      this.bi = image;
      this.r = bounds;
      this.cache = cache;
    }

    public AssignImageRunnable(VisualImage vi, boolean cache) {
      super();
      this.vi = vi;
      this.cache = cache;
    }

    public void run() {
      if (bi == null) {
        vi.resampleCachedPreview(true);
        if (cache) {
          vi.cacheOriginal();
        }
      } else {
        vi.setBufferedImage(bi);
        vi.setBounds(r);
        vi.resampleCachedPreview(true);
        if (cache) {
          vi.cacheOriginal();
        }
      }
    }
  }
}
