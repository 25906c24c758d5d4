/*
 * Runs queued Job objects one at a time on a dedicated thread per manager, taking the highest
 * priority first and, within one priority, the order they were added. addJob files a job into a
 * priority-keyed map and starts the worker thread if none is alive. The worker loop polls that map
 * under queueLock, and clearing the active flag pauses it without discarding jobs. While work is
 * pending the manager starts its registered idlers and counts jobs so a percentage label can show
 * progress; when the queue drains it stops the idlers and resets the counts. A Throwable from a
 * job goes to the registered error handlers and, if none handles it, to ErrorManager.
 */
package com.t4l.job;

import com.t4l.action.ActionManager;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.swing.JIdler;
import com.t4l.window.WindowManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JobManager {
  /**
   * Holds a WeakReference to every manager constructed, so priorityChangedGlobal can reach them
   * without keeping them alive.
   */
  static Vector managers = new Vector();

  public static JobManager background = new JobManager("Background");
  public static JobManager initializer = new JobManager("Initializer");

  private Object queueLock = new Object();

  /**
   * Maps an Integer priority to either a single Job or a Vector of Jobs sharing that priority; it
   * is created lazily, so null means no job was ever added, and its contents are read and changed
   * under queueLock.
   */
  private TreeMap queue;
  private Thread queueThread;
  private long threadStartTime = System.currentTimeMillis();

  private boolean active = true;

  public boolean isActive() {
    return active;
  }

  /**
   * Returns false as soon as any priority holds a job; a job the worker has already taken out and
   * is still running is no longer in the map, so it does not count.
   */
  public boolean isFinished() {
    if (queue == null) {
      return true;
    }

    synchronized (queueLock) {
      Iterator i = queue.keySet().iterator();

      while (i.hasNext()) {
        Object key = i.next();
        Object obj = queue.get(key);
        if (obj instanceof Vector) {
          Vector v = (Vector)obj;
          if (v.size() > 0) {
            return false;
          }
        } else if (obj instanceof Job) {
          return false;
        }
      }
    }

    return true;
  }

  public void setActive(boolean active) {
    setActive(active, false);
  }

  /**
   * Nesting counter for the running-count form of setActive; 0 means active.
   */
  private int runningActiveCount = 0;

  /**
   * With useRunningCount, calls nest like a counter: the manager stays active while the count is
   * at least zero, so one extra false deactivates it and a matching true restores it. A real
   * change of state made without the running count resets the count to zero.
   */
  public void setActive(boolean active, boolean useRunningCount) {

    if (useRunningCount) {
      if (active) {
        runningActiveCount++;
      } else {
        runningActiveCount--;
      }

      // For example, from 0 two false calls bring the count to -2 and deactivate; one true gives
      // -1, still inactive, and the second true reaches 0 and reactivates.
      boolean newActive = runningActiveCount >= 0;
      if (this.active != newActive) {
        this.active = newActive;
        fireChangeListeners();
      }
      return;
    }

    if (this.active == active) {
      return;
    }

    this.active = active;
    runningActiveCount = 0;

    fireChangeListeners();
  }

  private Vector listeners;

  /**
   * A listener already registered is not added again, so each is notified at most once per change.
   */
  public void addChangeListener(ChangeListener l) {
    if (listeners == null) {
      listeners = new Vector();
    }

    if (listeners.contains(l)) {
      return;
    }

    listeners.add(l);
  }

  public void removeChangeListener(ChangeListener l) {
    if (listeners == null) {
      return;
    }

    listeners.remove(l);
  }

  private void fireChangeListeners() {
    if (listeners == null) {
      return;
    }

    // Each listener gets its own ChangeEvent; an exception from one is printed and the rest are
    // still notified.
    for (int i=0; i<listeners.size(); i++) {
      ChangeListener l = (ChangeListener)listeners.get(i);

      try {
        l.stateChanged(new ChangeEvent(this));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Blocks the caller, polling every 25 ms, until no waiting job is an instance of c; a matching
   * job already taken by the worker may still be running when this returns. Called from a job on
   * the worker thread while matching jobs wait, it would never return, since that thread is the
   * one that takes them.
   */
  public void finishJobs(Class c) {
    if (queue == null) {
      return;
    }

    {
      boolean jobsExist = true;

      while (jobsExist) {
        jobsExist = doJobsExist(c);

        try {
          Thread.sleep(25);
        } catch (Exception e) {
          // we don't care if we get interrupted, we'll just go straight to
          // another doJobsExist() call anyway
          Thread.yield();
        }
      }
    }
  }

  /**
   * Checks both single-job and Vector entries with c.isInstance, so subclasses of c match as well.
   */
  private boolean doJobsExist(Class c) {
    if (queue == null) {
      return false;
    }

    synchronized (queueLock) {
      Collection collection = queue.values();

      Iterator i = collection.iterator();
      while (i.hasNext()) {
        Object obj = i.next();

        if (obj instanceof Vector) {
          Vector v = (Vector)obj;
          for (int j=0; j<v.size(); j++) {
            Object t = v.get(j);
            if (c.isInstance(t)) {
              return true;
            }
          }

        } else {
          if (c.isInstance(obj)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Jobs of equal priority are appended, so they run in the order added; an entry goes from
   * absent, to one Job, to a Vector of two or more. jobTotal counts each added job for
   * getFraction.
   */
  public void addJob(Job job) {
    synchronized (queueLock) {
      if (queue == null) {
        queue = new TreeMap();
      }

      guaranteeQueueRunning();

      Object key = new Integer(job.getPriority());
      Object obj = queue.get(key);

      if (obj == null) {
        queue.put(key, job);
      } else if (obj instanceof Vector) {
        Vector vector = (Vector)obj;
        vector.add(job);
      } else if (obj instanceof Job) {
        // A lone Job is moved into a new Vector ahead of the incoming one, so the earlier job
        // still runs first.
        Vector vector = new Vector();
        vector.add(obj);
        vector.add(job);
        queue.remove(key);
        queue.put(key, vector);
      }

      jobTotal++;
    }
  }

  /**
   * The worker thread is not started here but on the first addJob.
   */
  public JobManager(String name) {
    this.threadName = name;
    managers.add(new WeakReference(this));
  }

  /**
   * Each live manager gets the chance to move the job; entries whose manager has been collected
   * are removed from managers on the way.
   */
  protected static void priorityChangedGlobal(Job job, int oldPriority, int newPriority) {
    for (int i=0; i<managers.size(); i++) {
      JobManager m = (JobManager)((WeakReference)managers.get(i)).get();
      if (m == null) {
        managers.remove(i);
        continue;
      }
      m.priorityChanged(job, oldPriority, newPriority);
    }
  }

  /**
   * Looks only under oldPriority; a job found there is taken out and re-added through addJob,
   * which files it under job.getPriority(), after jobs already at that priority, and increments
   * jobTotal again. addJob locks queueLock too, which is allowed because Java monitors are
   * reentrant.
   */
  protected void priorityChanged(Job job, int oldPriority, int newPriority) {
    if (oldPriority == newPriority) {
      return;
    }

    if (queue == null) {
      queue = new TreeMap();
    }

    Integer k = new Integer(oldPriority);

    synchronized (queueLock) {
      Object obj = queue.get(k);

      if (obj instanceof Job) {
        if (obj == job) {
          queue.remove(k);
          addJob(job);
        }
      } else if (obj instanceof Vector) {
        if (((Vector)obj).remove(job)) {
          addJob(job);
        }
      }
    }
  }

  /**
   * Worker loop, running until WindowManager.systemClosing is set. Each pass takes at most one job
   * under queueLock and runs it after releasing the lock, so addJob callers are not blocked while
   * a job runs; with an empty queue or an inactive manager it sleeps 50 ms before checking again.
   */
  private Runnable executeQueue = new Runnable() {
    public void run() {

      boolean sleep = false;
      while (!WindowManager.systemClosing) {

        if (active) {

          Object key = null;
          Object obj = null;

          sleep = false;

          Job job;

          synchronized (queueLock) {
            if (queue.size() == 0) {
              // Only the first empty check after a busy period stops the idlers and resets the
              // progress counts, because iCtr is already 0 on later ones.
              if (iCtr == 1) {
                deactivateIdlers();
              }
              sleep = true;
              job = null;
            } else {
              if (iCtr == 0) {
                activateIdlers();
              }

              // lastKey is the largest priority number, so higher numbers run first; with jobs at
              // priorities 2 and 5, the one at 5 runs first.
              key = queue.lastKey();
              obj = queue.get(key);

              if (obj instanceof Job) {
                queue.remove(key);
                job = (Job)obj;
              } else if (obj instanceof Vector) {
                Vector v = (Vector)obj;
                if (v.size() > 0) {
                  // Taking index 0 gives first-in, first-out order within a priority; an emptied
                  // Vector is removed from the map, so an empty map means no jobs.
                  job = (Job)v.remove(0); // this should be ok, no modification in TreeMap

                } else {
                  job = null;
                }

                if (v.size() == 0) {
                  queue.remove(key);
                }

              } else {
                throw new RuntimeException("Unrecognized class: "+obj.getClass().getName());
              }
            }
          }

          if (sleep) {
            try {
              Thread.sleep(50);
            } catch (Exception e) {
              // we don't care if we get interrupted, we'll just go straight to
              // another queue check anyway
              Thread.yield();
            }
          }

          if (job != null) {
            executeJob(job);
          }

        } else { // not active

          try {
            Thread.sleep(50);
          } catch (Exception e) {
            // we don't care if we get interrupted, we'll just go straight to
            // another queue check anyway
            // also, this would execute if the manager was inactive.. we'll
            // check every 50 ms for an activation
            Thread.yield();
          }
        }
      }
    }
  };

  /**
   * WeakReferences to idlers made by createIdler; collected idlers are skipped when starting and
   * stopping.
   */
  private Vector idlerReferences;
  /**
   * Acts as a 0/1 flag for whether the idlers are started, so start and stop each run once per
   * busy period.
   */
  private int iCtr = 0;

  private void activateIdlers() {
    if (iCtr == 1) {
      return;
    }

    iCtr++;

    if (idlerReferences == null) {
      return;
    }

    for (int i=0; i<idlerReferences.size(); i++) {
      Reference r = (Reference)idlerReferences.get(i);
      JIdler idler = (JIdler)r.get();

      if (idler == null) {
        continue;
      }

      idler.start();
    }
  }

  private void deactivateIdlers() {
    // The progress counts start over with the next busy period.
    jobCtr = 0;
    jobTotal = 0;

    if (iCtr == 0) {
      return;
    }

    iCtr--;

    if (idlerReferences == null) {
      return;
    }

    for (int i=0; i<idlerReferences.size(); i++) {
      Reference r = (Reference)idlerReferences.get(i);
      JIdler idler = (JIdler)r.get();

      if (idler == null) {
        continue;
      }

      idler.stop();
    }
  }

  /**
   * A new idler is started at once if the manager is currently busy, matching the state of the
   * others.
   */
  public JIdler createIdler() {
    JIdler idler = new JIdler();

    if (iCtr > 0) {
      idler.start();
    }

    if (idlerReferences == null) {
      idlerReferences = new Vector();
    }

    idlerReferences.add(new WeakReference(idler));

    return idler;
  }

  public JLabel createPercentLabel() {
    return new ProgressLabel(this);
  }

  /**
   * jobTotal counts jobs added and jobCtr jobs started since the queue last emptied.
   */
  int jobTotal = 0;
  int jobCtr = 0;

  /**
   * Returns 0 until at least two jobs have been added; for example, 3 started of 4 added gives
   * 0.75. A job is counted when it starts, so the last job shows 1.0 while it runs.
   */
  public float getFraction() {
    if (jobTotal <= 1) {
      return 0.0f;
    }

    return (float)jobCtr / (float)jobTotal;
  }

  static class ProgressLabel extends JLabel {
    Runnable runnable;

    final JobManager outer;
    public ProgressLabel(JobManager manager) {
      super(" ");
      outer = manager;

      // Polls the owning manager every 250 ms through ActionManager and reschedules itself; if the
      // label is hidden at a tick it returns without rescheduling, so updates stop from then on.
      runnable = new Runnable() {
        public void run() {
          if (!isVisible()) {
            return;
          }

          float fraction = outer.getFraction();
          // The cast truncates, so 0.756 shows as 75%; anything under 1% shows a single space.
          int percent = (int)(fraction * 100);

          if (percent == 0) {
            String text = " ";
            if (!getText().equals(text)) {
              setText(text);
            }
          } else {
            String text = String.valueOf(percent) + "%";

            if (!getText().equals(text)) {
              setText(text);
            }
          }

          ActionManager.scheduleTimedRunnable(runnable, 250);
        }
      };

      ActionManager.scheduleTimedRunnable(runnable, 250);
    }
  }

  /**
   * Places the percent label and a new idler side by side in one row with 3-pixel insets.
   */
  public JPanel createLabeledIdler() {
    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(3, 3, 3, 3);

    p.add(createPercentLabel(), c);

    c.gridx++;
    p.add(createIdler(), c);

    return p;
  }

  String threadName;

  /**
   * Starts a fresh worker, named after the manager, when there is none or the previous one has
   * ended.
   */
  private void guaranteeQueueRunning() {
    if (queueThread == null || !queueThread.isAlive()) {
      queueThread = new Thread(executeQueue, threadName);
      queueThread.start();
    }

  }

  /**
   * Catches any Throwable, including Errors, so one failing job does not end the worker loop.
   */
  private void executeJob(Job job) {
    try {
      long startTime = System.currentTimeMillis();
        jobCtr++;
      job.run();
    } catch (Throwable t) {
      if (errors == null) {
        errors = new Hashtable();
      }

      // lets error handlers look up the failed job via getJobForError()
      errors.put(t, job);

      // Once a handler returns true the remaining ones are not asked; if none does, the Throwable
      // goes to ErrorManager.println.
      boolean handled = false;
      if (errorHandlers != null) {
        // the most recently added handler gets the first chance to handle it
        for (int i=errorHandlers.size() - 1; i >= 0; i--) {
          if (!handled) {
            ErrorHandler h = (ErrorHandler)errorHandlers.get(i);
            handled = h.handleThrowable(t);
          }
        }
      }

      if (!handled) {
        ErrorManager.println(t);
      }

      // The mapping exists only while the handlers run, so getJobForError returns null for this
      // Throwable afterwards.
      errors.remove(t);
    }
  } 

  private Vector errorHandlers;
  private Hashtable errors;

  public void addErrorHandler(ErrorHandler e) {
    if (errorHandlers == null) {
      errorHandlers = new Vector();
    }

    errorHandlers.add(e);
  }

  public void removeErrorhandler(ErrorHandler e) {
    if (errorHandlers == null) {
      return;
    }

    errorHandlers.remove(e);
  }

  /**
   * Returns a job only while its failure is being handled, that is, when called from an
   * ErrorHandler during handleThrowable.
   */
  public Job getJobForError(Throwable t) {
    if (errors == null) {
      return null;
    }

    return (Job)errors.get(t);
  }
}
