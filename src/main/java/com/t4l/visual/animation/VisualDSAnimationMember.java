/*
 * Exposes a video file played through a dsj DSFiltergraph as an animation member. loadMovie builds
 * the graph from the original file, records its duration and display size, captures the first
 * frame into currentImage and caches it to a file. stop disposes the graph and nulls it; start,
 * setTime and getCurrentImage reload it when needed. While playing, ActionManager runs a scheduled
 * runnable that requests repaints and, at the end of the duration, rewinds or stops. Serialization
 * writes a version, the dimensions, the original file and the keyframe cache file, and reading
 * reloads the movie.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import de.rennotro.dsj.DSFiltergraph;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class VisualDSAnimationMember extends VisualAnimationMember
{
  static String[] supported = null;

  public static String[] getSupportedFileTypes()
  {
    if (supported == null)
    {
      Vector v = new Vector();
      v.add("avi");
      v.add("wmv");
      v.add("mp4");
      v.add("mpg");
      v.add("mpeg");
      v.add("flv");
      v.add("asf");
      v.add("divx");
      v.add("dv");
      v.add("3gp");
      // The extension list is built once and the same shared array is returned on every call, so
      // changes made by a caller affect all callers.
      supported = (String[])v.toArray(new String[v.size()]);
    }
    return supported;
  }

  /**
   * Both dimensions stay -1 until loadMovie reads the display size, and movieGetImage refuses to
   * run while either is -1.
   */
  private int imageWidth = -1;
  private int imageHeight = -1;
  int frameIndex = 0;
  transient BufferedImage currentImage;
  /**
   * File written by MiscAWT.cache from the first captured frame; it is serialized with the member.
   */
  transient File keyframeImageCache;

  transient DSFiltergraph movie;
  transient int time = 0;
  /**
   * Duration read from the graph at load, in the graph's own time units; it is not transient, so
   * it survives serialization.
   */
  int length = 0;
  transient AnimatorThread runnable = new AnimatorThread();

  transient long lastCall = 0;

  /**
   * Run repeatedly by ActionManager rather than as its own thread. Each run does nothing without a
   * repaintable frame, or while the member is hidden or paused. Otherwise it requests a repaint
   * and checks for the end of the movie.
   */
  class AnimatorThread implements Runnable
  {
    public void run()
    {
      if (frame == null)
      {
        return;
      }
      if (!isVisible()) return;
      if (isPaused())
      {
        return;
      }
      needToRepaint();
      if (movie.getTime() >= movie.getDuration())
      {
        if (isLooping()) movie.setTimeValue(0);
        else stop();
      }

    }
  }

  /**
   * The movie is loaded to learn its size and then stopped, which disposes the graph but keeps the
   * first frame. Bounds are set to the native size, and load exceptions propagate.
   */
  public VisualDSAnimationMember(Repaintable frame, File file, Cancellable cancellable)
          throws Exception
  {
    setRepaintable(frame);
    setOriginalFile(file);
    setName(MiscIO.getFileNameWithoutSuffix(file));
    loadMovie(true);
    setBounds(new Rectangle2D.Float(0, 0, imageWidth, imageHeight));
  }

  /**
   * Clone constructor.
   */
  public VisualDSAnimationMember(VisualDSAnimationMember v)
  {
    frame = v.getRepaintable();
    assign(v);
    imageWidth = v.imageWidth;
    imageHeight = v.imageHeight;
    // The clone shares the source's frame buffer reference rather than copying pixels.
    currentImage = v.currentImage;
  }

  public VisualDSAnimationMember(XMLTag tag, Hashtable resourceTable, FeedbackMonitor pm)
  {
    if ((pm != null) && pm.isCancelled()) throw new UserCancelledException();
    loadKeys(tag, resourceTable);

    // load animation
    boolean wasLocked = isLocked();
    setLocked(false);
    File file = null;
    // The file comes from a file: URL under "animation", or else from a readable original file;
    // with neither, construction fails with a RuntimeException.
    URL url = (URL)getValue("animation");
    if ((url != null) && url.toString().startsWith("file:"))
    {
      file = new File(url.getFile());
    } else
    {
      File f = getOriginalFile();
      if (f.exists() && f.canRead())
      {
        file = f;
      }
    }
    if (file != null)
    {
      setOriginalFile(file);
      setOriginalFile(file);
      try
      {
        // Load errors are printed and construction continues.
        loadMovie(true);
      } catch (Exception e)
      {
        e.printStackTrace();
      }
      // Bounds saved in the XML are kept; only when they are absent does the native video size
      // apply.
      if (getValue("bounds") == null)
      {
        Rectangle2D r = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
        setBounds(r);
      }
      setLocked(wasLocked);
      if ((pm != null) && pm.isCancelled()) throw new UserCancelledException();
    } else
    {
      throw new RuntimeException(
              "I couldn't read an image file.  It's possible that the machine "
                      + "this file was written on supports file formats that this machine "
                      + "doesn't support.  See the help files for more details.");
    }
  }

  private void loadMovie(boolean stopAfterLoad) throws Exception
  {
    // Creates a fresh graph from the file's absolute path; the previous graph reference is
    // replaced.
    movie = DSFiltergraph.createDSFiltergraph(getOriginalFile().getAbsolutePath(),
            2,
            null);
    length = movie.getDuration();
    // Rewinding and pausing first makes the captured image the opening frame.
    movie.setTimeValue(0);
    movie.pause();
    Dimension d = movie.getDisplaySize();
    imageWidth = d.width;
    imageHeight = d.height;
    currentImage = movieGetImage();
    keyframeImageCache = MiscAWT.cache(currentImage);

    // With true, the graph is released right after the capture; start passes false so playback can
    // continue.
    if (stopAfterLoad)
    {
      stop();
    }
  }

  private BufferedImage movieGetImage()
  {
    if (movie == null) throw new NullPointerException("Can't get movie image before loading movie.");
    if (imageWidth == -1) throw new NullPointerException("Can't get movie image before loading movie.");
    if (imageHeight == -1) throw new NullPointerException("Can't get movie image before loading movie.");
    // The ARGB buffer is allocated once and reused, so each call overwrites the image returned by
    // earlier calls.
    if (currentImage == null)
    {
      currentImage = ImageUtilities.checkoutImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB, true);
    }
    // Redraw is requested before the graph's image is copied into the buffer.
    movie.redraw();
    Graphics2D g = currentImage.createGraphics();
    g.drawImage(movie.getImage(), 0, 0, null);
    g.dispose();
    return currentImage;
  }

  // new ancestor methods

  public void pause()
  {
    if (movie == null) return;
    // Pausing marks the member as both running and paused; with no graph loaded it does nothing.
    setRunning(true);
    setPaused(true);
    movie.pause();
  }

  public void start()
  {
    setRunning(true);
    // Resume path: a loaded, paused graph simply plays on, without rewinding or rescheduling the
    // runnable.
    if ((movie != null) && isPaused())
    {
      setPaused(false);
      movie.play();
      return;
    }
    setPaused(false);
    frameIndex = 0;
    // Fresh start: the graph is reloaded if stop disposed it and rewound to 0. Ticks are scheduled
    // and playback begins only when a repaintable is present.
    if (movie == null)
    {
      try
      {
        loadMovie(false);
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    movie.setTimeValue(0);
    if (frame != null)
    {
      if (runnable == null)
      {
        runnable = new AnimatorThread();
      }
      ActionManager.scheduleTimedRunnable(runnable, 25);
      movie.play();
    }

  }

  @Override
  public synchronized void stop()
  {
    // Ticks are halted first. Frame 0 is then captured into currentImage before the graph is
    // disposed, so getCurrentImage can return a still frame with no graph loaded.
    setRunning(false);
    if (runnable != null)
    {
      ActionManager.stopRunnable(runnable);
    }
    if (movie != null)
    {
      movie.pause();
      movie.setTimeValue(0);
      currentImage = movieGetImage();
      movie.stop();
      movie.dispose();
      movie = null;
    }
  }

  public void assign(Object obj)
  {
    super.assignMember((VisualMember)obj, false);
    // The file and dimensions are copied only when the source is the same type.
    if (obj instanceof VisualDSAnimationMember)
    {
      VisualDSAnimationMember i = (VisualDSAnimationMember)obj;
      setOriginalFile(i.getOriginalFile());
      imageWidth = i.imageWidth;
      imageHeight = i.imageHeight;
    }
  }

  public Object clone()
  {
    return new VisualDSAnimationMember(this);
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
    // Returns -1 rather than a frame count; timing goes through getLength and getCurrentTime.
    return -1;
  }

  public int getFrameLength(int which, int timescale)
  {
    return -1;
  }

  public double getLength()
  {
    return length;
  }

  public int getPreferredTimeScale()
  {
    return 1000;
  }

  public boolean isFrameAlphaEnabled(int frame)
  {
    return true;
  }

  public Rectangle[] paint(Graphics2D g, int frame)
  {
    try
    {
      // The frame argument is applied as a time value on the graph, not as a frame index.
      if (movie != null) movie.setTimeValue(frame);
      BufferedImage bi = getCurrentImage();
      if (bi == null) return null;
      Rectangle2D r = getBounds(false, true);
      // Translating by minus the bounds origin puts the image drawn at the bounds at 0,0; the
      // translation is undone afterward.
      g.translate(-r.getX(), -r.getY());
      drawImage(g, bi, r, null);
      g.translate(r.getX(), r.getY());
      return new Rectangle[]
              {new Rectangle(0, 0, getWidth(), getHeight())};
    } catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }
  }

  public void setFps(int i)
  {
  }

  transient int lastIndex = -1;

  public BufferedImage getCurrentImage()
  {
    // With the graph disposed and a frame kept, that frame is returned without reloading. With no
    // graph and no frame, the movie is loaded and stopped again. With a loaded graph, a new frame
    // is captured.
    if ((currentImage != null) && (movie == null)) return currentImage;
    try
    {
      if (movie == null)
      {
        loadMovie(true);
      } else
      {
        currentImage = movieGetImage();
      }
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return currentImage;
  }

  private static final float version = 1.1f;

  private void writeObject(ObjectOutputStream out)
          throws IOException
  {
    // The version float comes first; readObject reads it and discards it.
    out.writeFloat(version);
    super.writeObjectData(out);
    out.writeInt(imageWidth);
    out.writeInt(imageHeight);
    out.writeObject(getOriginalFile());
    out.writeObject(keyframeImageCache);
  }

  private void readObject(ObjectInputStream in)
          throws IOException, ClassNotFoundException
  {
    in.readFloat();
    super.readObjectData(in);
    imageWidth = in.readInt();
    imageHeight = in.readInt();
    setOriginalFile((File)in.readObject());
    keyframeImageCache = (File)in.readObject();
    try
    {
      // Load failures are swallowed, so a member whose file is gone deserializes without a graph.
      loadMovie(true);
    } catch (Exception e)
    {
    }
  }

  public int getCurrentTime()
  {
    // Returns 0 when no graph is loaded or the time query throws.
    if (movie == null) return 0;
    try
    {
      return movie.getTime();
    } catch (Exception e)
    {
      return 0;
    }
  }

  public void setTime(int time)
  {
    // A missing graph is loaded without stopping, so the seek below has something to act on.
    if (movie == null)
    {
      try
      {
        loadMovie(false);
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    try
    {
      // Time is clamped to the duration range; with a duration of 5000, 7000 becomes 5000 and -3
      // becomes 0. Failures are ignored.
      if (time < 0) time = 0;
      if (time > movie.getDuration()) time = movie.getDuration();
      movie.setTimeValue(time);
      needToRepaint();
    } catch (Exception ignore)
    {
    }
  }

  BufferedImage mtImage;

  @Override
  public BufferedImage getMediaTypeImage()
  {
    if (mtImage == null)
    {
      // The media-type icon is loaded on first request and then kept for this instance.
      mtImage = Tech4Learning.getImage("visual/animation/resources/ds_resource.png");
    }
    return mtImage;
  }
}
