/*
 * Stands in for an animation member whose media could not be opened, so a document can still load
 * and show it. The XML constructor restores its keys and original file, and painting shows a
 * preview image or a gray block. When controls are being painted it also overlays a warning icon.
 * Playback methods do nothing and timing queries return zero or null, so callers see an empty,
 * zero-length animation. Cloning and serialization only copy the superclass member state.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Placeholder for media files that can not be opened.
 */
public class VisualBrokenAnimationMember extends VisualAnimationMember
{
  /**
   * Gray placeholder built on first need by getCurrentImage at the member's size; transient, so it
   * is rebuilt after deserialization.
   */
  transient BufferedImage brokenImage;
  transient BufferedImage alertImage;
  /**
   * Cached class used to resolve the warning icon resource; shared by all instances and filled on
   * first use.
   */
  static Class componentClass;

  /**
   * Do not use this method to instantiate this type of VisualMember.
   */
  public VisualBrokenAnimationMember(Repaintable frame, File file, Cancellable cancellable)
  {
    // Always throws; instances come from the XML or clone constructors.
    throw new IllegalArgumentException("Cannot create a VisualBrokenAnimationMember this way.");
  }

  /**
   * Clone constructor.
   */
  public VisualBrokenAnimationMember(VisualBrokenAnimationMember v)
  {
    // The source's repaintable is taken before assign copies the remaining member state.
    frame = v.getRepaintable();
    assign(v);
  }

  public VisualBrokenAnimationMember(XMLTag tag, Hashtable resourceTable, FeedbackMonitor pm)
  {
    // Cancellation is checked both before and after loading keys, so a cancelled load aborts with
    // UserCancelledException.
    if ((pm != null) && pm.isCancelled()) throw new UserCancelledException();
    loadKeys(tag, resourceTable);

    // load animation
    boolean wasLocked = isLocked();
    // The lock state is saved, cleared for the file update and restored afterward.
    setLocked(false);
    URL url = (URL)getValue("animation");
    // Only file: URLs map to a local File; other schemes or a missing "animation" key leave the
    // original file unchanged.
    if ((url != null) && url.toString().startsWith("file:"))
    {
      File file = new File(url.getFile());
      setOriginalFile(file);
    }
    setLocked(wasLocked);
    if ((pm != null) && pm.isCancelled()) throw new UserCancelledException();
  }

  @Override
  public void paintMember(Graphics2D g, boolean destOver)
  {
    super.paintMember(g, destOver);
    boolean paintingControls = g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);

    // Without the controls hint only the superclass painting happens, so plain renders never show
    // the warning icon.
    if (!paintingControls) return;

    BufferedImage bi = getMediaTypeImage();
    if (bi != null)
    {
      Rectangle2D r = getBounds(false, true);
      AffineTransform originalTransform = g.getTransform();
      AffineTransform newTransform = new AffineTransform(originalTransform);
      // Moving to the member's top-left and then dividing out the current scale draws the icon at
      // its native pixel size, 5 pixels in; at 2x zoom the added 0.5 scale cancels to 1.
      newTransform.translate(r.getX(), r.getY());
      newTransform.scale(1 / originalTransform.getScaleX(), 1 / originalTransform.getScaleY());
      g.setTransform(newTransform);
      g.drawImage(bi, 5, 5, null);
      // Restoring the transform keeps later painting on this Graphics unaffected.
      g.setTransform(originalTransform);
    }
  }

  /**
   * @return the current image
   */
  public BufferedImage getCurrentImage()
  {
    // Order of preference: cached preview, then the "movie.preview" URL, then the gray
    // placeholder.
    if (previewImage != null) return previewImage;
    Object previewFile = getValue("movie.preview");
    if (previewFile != null)
    {
      previewImage = ImageUtilities.getBufferedImage((URL)previewFile, false);
      // If the preview cannot be loaded, the gray placeholder is used instead.
      if (previewImage != null) return previewImage;
    }
    if (brokenImage == null)
    {
      brokenImage = ImageUtilities.checkoutImage(getWidth(), getHeight());
      Graphics2D g = brokenImage.createGraphics();
      g.setColor(Color.gray);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.dispose();
    }
    return brokenImage;
  }

  public int getCurrentTime()
  {
    // A broken member always reports time zero.
    return 0;
  }

  public BufferedImage getMediaTypeImage()
  {
    if (alertImage == null) 
    {
      Class cls = componentClass;
      // On the first call the class is resolved by name, and a lookup failure is rethrown as an
      // error.
      if (cls == null) 
      {
        try 
        {
          cls = Class.forName("com.t4l.visual.VisualComponent");
        } catch (ClassNotFoundException x) 
        {
          throw new NoClassDefFoundError(x.getMessage());
        }
        componentClass = cls;
      }
      // The icon path is resolved relative to the VisualComponent class.
      alertImage = ImageUtilities.createBufferedImage(cls.getResource("resources/iconWarning.png"));
    }
    return alertImage;
  }

  //------------------------------------------------------------------------------------------------------------------------
  // stubs to satisfy VisualAnimationMember

  public void pause()
  {
  }

  public void setTime(int time)
  {
  }

  public void start()
  {
  }

  public void stop()
  {
  }

  public void assign(Object obj)
  {
    super.assignMember((VisualMember)obj, false);
  }

  public Object clone()
  {
    return new VisualBrokenAnimationMember(this);
  }

  public boolean canAdjustFps()
  {
    return false;
  }

  public AudioTrack getAudioTrack(int index)
  {
    return null;
  }

  public int getAudioTrackCount()
  {
    return 0;
  }

  public int getFrameCount()
  {
    return 0;
  }

  public int getFrameLength(int which, int timescale)
  {
    return 0;
  }

  public double getLength()
  {
    return 0;
  }

  public int getPreferredTimeScale()
  {
    return 0;
  }

  public boolean isFrameAlphaEnabled(int frame)
  {
    return false;
  }

  public Rectangle[] paint(Graphics2D g, int frame)
  {
    return null;
  }

  public void setFps(int i)
  {
  }

  protected BufferedImage drawControlsImage(int width, int height, boolean enabled)
  {
    // The controls are always drawn disabled, whatever enabled says, and no control rectangles are
    // left.
    BufferedImage r = super.drawControlsImage(width, height, false);
    if (controlRects != null)
    {
      controlRects.clear();
    }
    return r;
  }

  private void writeObject(ObjectOutputStream out)
          throws IOException
  {
    // Only superclass data is written; both images are transient and rebuilt on demand.
    super.writeObjectData(out);
  }

  private void readObject(ObjectInputStream in)
          throws IOException, ClassNotFoundException
  {
    super.readObjectData(in);
  }

}
