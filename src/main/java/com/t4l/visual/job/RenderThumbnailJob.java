/*
 * Renders a canvas thumbnail as a background job and keeps, per frame, a count and a list of
 * unfinished thumbnail jobs as client properties on the frame's root pane. The constructor
 * registers each job, and run unregisters it in a finally block, both under one static lock, so
 * the count drops even when rendering fails. The static helpers read the same properties to find
 * an unfinished job for a canvas, report whether a frame has any left, or list them. Listeners are
 * told once run ends.
 */
package com.t4l.visual.job;

import com.t4l.error.ErrorManager;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.job.MutableJob;
import com.t4l.job.RenderJob;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//  RenderThumbnailJob
//--------------------------------------------------

public class RenderThumbnailJob extends MutableJob implements RenderJob {

  private final static String PENDING_THUMBNAIL_JOBS = "pend_thumb_jb";
  private final static String PENDING_THUMBNAIL_JOBS_LIST = "pend_thumb_jb_l";
  VisualCanvas vc;
  JFrame frame;
  static int idCtr = 1;
  int id = idCtr++;
  Vector listeners = null;
  Dimension size;
  ImageFactory factory;

  /**
   * Shared by all frames; every read and write of the two root pane properties happens while
   * holding it.
   */
  private static Object lock = new Object();

  public RenderThumbnailJob(JFrame frame, VisualCanvas vc, Dimension size, ChangeListener listener, ImageFactory factory) {
    this.vc = vc;
    this.factory = factory;
    if (size != null) {
      // Copied so caller changes don't reach the job; left null when null is passed.
      this.size = (Dimension)size.clone();
    }
    this.frame = frame;
    if (listener != null) {
      addChangeListener(listener);
    }
    synchronized (lock) {
      Number pending = (Number)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS);
      int cnt = 0;
      if (pending != null) {
        cnt = pending.intValue();
      }
      cnt++;
      // Incremented here and decremented at the end of run, so a job that is built but never run
      // keeps isFinished false.
      frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS, new Integer(cnt));
      Vector pendingJobs = (Vector)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
      if (pendingJobs == null) {
        pendingJobs = new Vector();
        frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS_LIST, pendingJobs);
      }
      pendingJobs.add(this);
    }
  }

  public void addChangeListener(ChangeListener listener) {
    if (listeners == null) {
      listeners = new Vector();
    }
    // Adding the same listener twice has no effect.
    if (listeners.contains(listener) == false) {
      listeners.add(listener);
    }
  }

  public VisualCanvas getCanvas() { return vc; }

  /**
   * Returns an unfinished job for the same canvas, matched by identity, if one exists; the
   * priority, size, listener and factory passed in then go unused. Otherwise a new job is
   * registered and queued on the background manager.
   */
  public static RenderThumbnailJob guaranteeJobFor(JFrame frame, VisualCanvas vc, int priority, Dimension thumbSize, ChangeListener listener, ImageFactory factory) {
    synchronized (lock) {
      Vector pendingJobs = (Vector)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
      if (pendingJobs != null) {
        for (int i = 0; i < pendingJobs.size(); i++) {
          RenderThumbnailJob job = (RenderThumbnailJob)pendingJobs.get(i);
          if (job.getCanvas() == vc) {
            return job;
          }
        }
      }
      RenderThumbnailJob job = new RenderThumbnailJob(frame, vc, thumbSize, listener, factory);
      job.setPriority(priority);
      JobManager.background.addJob(job);

      return job;
    }
  }

  public static RenderThumbnailJob getJob(JFrame frame, VisualCanvas vc) {
    synchronized (lock) {
      Vector pendingJobs = (Vector)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
      if (pendingJobs == null) {
        return null;
      }
      for (int i = 0; i < pendingJobs.size(); i++) {
        RenderThumbnailJob job = (RenderThumbnailJob)pendingJobs.get(i);
        if (job.getCanvas() == vc) {
          return job;
        }
      }
      return null;
    }
  }

  public static boolean isFinished(JFrame frame) {
    synchronized (lock) {
      Number pending = (Number)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS);
      if (pending == null) {
        return true;
      }
      // A missing count is treated as zero, so a frame that never had thumbnail jobs is finished.
      if (pending.intValue() == 0) {
        return true;
      } else {
        return false;
      }
    }
  }

  public static RenderThumbnailJob[] getJobs(JFrame frame) {
    synchronized (lock) {
      Vector pendingJobs = (Vector)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
      if (pendingJobs == null) {
        return new RenderThumbnailJob[0];
      }
      // Returns a snapshot array, so callers can iterate while jobs finish.
      return (RenderThumbnailJob[])pendingJobs.toArray(new RenderThumbnailJob[pendingJobs.size()]);
    }
  }

  public void run() {
    try {
      // Canvases that already have a thumbnail are skipped, but the bookkeeping and listeners in
      // finally still run.
      if (vc.hasThumbnail() == false) {
        Runnable runnable = new Runnable() {
          public void run() {
            // The cached state is read before rendering, and caching is redone afterward only if
            // it was set.
            boolean cache = vc.isCached();
            if (factory == null) {
              // The returned image is checked back in with the factory if one was given, otherwise
              // with ImageUtilities.
              ImageUtilities.checkinImage(vc.getThumbnail(null, size, false, null));
            } else {
              factory.checkinImage(vc.getThumbnail(null, size, false, factory));
            }
            if (cache) {
              vc.cache();
            }
          }
        };
        // Called directly, so rendering happens on the job's own thread.
        runnable.run();
      }
    } catch (Exception e) {
      ErrorManager.println(e);
    } finally {
      int i;
      ChangeListener listener;
      synchronized (lock) {
        Number pending = (Number)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS);
        int cnt = 0;
        if (pending != null) {
          cnt = pending.intValue();
        }
        cnt--;
        frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS, new Integer(cnt));
        Vector pendingJobs = (Vector)frame.getRootPane().getClientProperty(PENDING_THUMBNAIL_JOBS_LIST);
        if (pendingJobs == null) {
        } else {
          pendingJobs.remove(this);
          // The list property is cleared once empty, and getJobs then reports an empty array.
          if (pendingJobs.size() == 0) {
            frame.getRootPane().putClientProperty(PENDING_THUMBNAIL_JOBS_LIST, null);
          }
        }
      }
      // Listeners are called outside the lock, each with its own event; an exception from one is
      // printed and the rest are still called.
      if (listeners != null) {
        for (i = 0; i < listeners.size(); i++) {
          listener = (ChangeListener)listeners.get(i);
          try {
            listener.stateChanged(new ChangeEvent(this));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

}
