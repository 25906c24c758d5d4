/*
 * Keeps the undo/redo history of one document editor and runs its actions in order. perform(),
 * undo() and redo() turn actions into {action, type} entries on the pending stack, then call
 * handlePending(), which runs entries that want the event dispatch thread right there and starts a
 * worker thread for the rest. processAction() does or undoes each entry, merges it with the
 * previous action where possible, and moves it into the done or undone vector. savePerformed()
 * snapshots done so isDirty() can tell whether the history changed since the last save. The static
 * members hold the undo limit, an optional action log and a shared Timer for scheduled runnables.
 */
package com.t4l.action;

import com.t4l.TechnicalException;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileLogger;
import com.t4l.io.SessionManager;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.util.Strings;
import com.t4l.visual.action.ConstraintsException;
import com.t4l.window.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ActionManager {
	private static final String BUNDLE_NAME = "com.t4l.action.resources.messages";//$NON-NLS-1$
	public static Strings strings = Strings.getStrings(BUNDLE_NAME); //$NON-NLS-1$

	/**
	 * Default undo limit, counted in non-transparent actions; the static block below replaces it
	 * with the roaming preference when one exists.
	 */
	public static long undoLimit = 50;

	static {
		if (PreferenceManager.roaming != null)
			undoLimit = PreferenceManager.roaming.getLong(UndoLimitPreference.prefKey, 50);
	}

	public static Preference createUndoLimitPanel() {
		return new UndoLimitPreference();
	}

	public static File actionLogFile = null;

	public static FileLogger logger = null;

	static {
		// Re-reads the debug mask whenever the debugger changes, so the action log is opened or
		// dropped while running; the block after it applies the same check once at class load.
		Debugger.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				try {
					if (Debugger.getMask(Debugger.ACTION_LOG_MASK)) {
						actionLogFile = getActionLogFile();
						logger = new FileLogger(actionLogFile, true, 1);
					} else {
						actionLogFile = null;
						logger = null;
					}
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		});
		try {
			if (Debugger.getMask(Debugger.ACTION_LOG_MASK)) {
				actionLogFile = getActionLogFile();
				logger = new FileLogger(actionLogFile, true,
						1);
			} else {
				actionLogFile = null;
				logger = null;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Puts "Action Log.txt" in the session file's folder; any Throwable, such as having no session
	 * file, gives null.
	 */
	private static File getActionLogFile() {
		try {
			return new File(SessionManager.getFile().getParentFile(),
					"Action Log.txt"); //$NON-NLS-1$

		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Set when trimDoneVector() drops a non-transparent action, because the saved snapshot can
	 * then no longer be matched; cleared by revertPerformed() and savePerformed().
	 */
	private boolean forcedDirty = false;

	public void setForcedDirty(boolean newState) {
		forcedDirty = newState;
	}

	public void revertPerformed() {
		undone.clear();
		done.clear();
		forcedDirty = false;
	}

	/**
	 * Performed actions, oldest first; the last element is the next one undo() reverses.
	 */
	Vector done = new Vector();

	/**
	 * Undone actions in the order they were undone; redo() takes its batch from the end.
	 */
	Vector undone = new Vector();

	Vector actionListeners = new Vector();

	Vector preActionListeners = new Vector();

	/**
	 * Entries are Object[] {action, type} with type DO, UNDO, REDO or EXTRA. It is a Stack, so
	 * pop() takes the most recently added entry first; undo() and redo() rely on that order to
	 * process a batch from its end. perform() inserts its entries at the bottom instead, so they
	 * run after everything already pending, in the order performed.
	 */
	Stack pending = new Stack();

	private Thread queueHandler;

	private static Timer timer;

	private static Hashtable timerTasks;

	/**
	 * Entry types are compared by identity in processAction(), so only these instances are
	 * recognised.
	 */
	private static final Integer DO = new Integer(1);

	private static final Integer UNDO = new Integer(2);

	private static final Integer REDO = new Integer(3);

	private static final Integer EXTRA = new Integer(4);

	public static void scheduleTimedRunnable(Runnable r, long wait) {
		scheduleTimedRunnable(r, wait, true);
	}

	/**
	 * Uses a non-daemon Timer. A runnable already registered as repeating is not scheduled again.
	 * Only repeating tasks are recorded in timerTasks, so only they can be found by stopRunnable()
	 * and isRunning(). A one-shot task runs with no delay and ignores wait.
	 */
	public static void scheduleTimedRunnable(final Runnable runnable,
			long wait, boolean repeating) {
		if (timer == null)
			timer = new Timer(false);
		if (timerTasks != null)
			if (timerTasks.get(runnable) != null)
				return;

		TimerTask task;
		// A TimerTask is scheduled as is; any other Runnable is wrapped so the Timer can run it.
		if (runnable instanceof TimerTask)
			task = (TimerTask) runnable;
		else
			task = new TimerTask() {
				public void run() {
					runnable.run();
				}
			};

		if (repeating) {
			if (timerTasks == null)
				timerTasks = new Hashtable();
			timerTasks.put(runnable, task);
		}

		if (repeating)
			timer.scheduleAtFixedRate(task, 0, wait);
		else
			timer.schedule(task, 0);
	}

	/**
	 * Runs garbage collection and finalization once on the timer thread; skipped while the
	 * application is trying to quit.
	 */
	public static void cleanMemory() {
		TimerTask cleanMemory = new TimerTask() {
			public void run() {
				System.gc();
				System.runFinalization();
			}
		};
		if (!WindowManager.isTryingToQuit())
			scheduleTimedRunnable(cleanMemory, 1, false);
	}

	/**
	 * Cancels and forgets a repeating task; null, or a runnable that was never registered, is
	 * ignored.
	 */
	public static void stopRunnable(Runnable runnable) {
		if (timerTasks == null)
			return;
		if (runnable == null)
			return;
		TimerTask task = (TimerTask) timerTasks.get(runnable);
		if (task == null)
			return;
		task.cancel();
		timerTasks.remove(runnable);
	}

	public static boolean isRunning(Runnable r) {
		if (timerTasks == null || r == null)
			return false;
		TimerTask task = (TimerTask) timerTasks.get(r);
		if (task != null)
			return true;
		return false;
	}

	/**
	 * Cancelling the Timer discards every task scheduled on it; timerTasks keeps its entries.
	 */
	public static void cancelTimedEvents() {
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Loads the thumbnail listener by reflection. Any failure is printed and ignored, so the
	 * manager still works without it.
	 */
	public ActionManager() {
		// try to add thumbnail action listener using reflection
		try {
			Class c = Class
					.forName("com.t4l.visual.action.ThumbnailActionListener"); //$NON-NLS-1$
			addActionListener((ActionListener) c.newInstance());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private DocumentEditor document; // the document this action manager belongs to

	public void setDocumentEditor(DocumentEditor doc) {
		this.document = doc;
	}

	public DocumentEditor getDocumentEditor() {
		return document;
	}

	public void addActionListener(ActionListener a) {
		if (actionListeners.contains(a))
			return;
		actionListeners.add(a);
	}

	/**
	 * Each listener gets a new ActionEvent with the action as source, id 0 and the action's
	 * "ShortDescription" value as command. An exception from one listener is printed and the later
	 * listeners are still called.
	 */
	private void fireActionListeners(Action a) {
		for (int i = 0; i < actionListeners.size(); i++)
			try {
				((ActionListener) actionListeners.elementAt(i))
						.actionPerformed(new ActionEvent(a, 0, (String) a
								.getValue("ShortDescription"))); //$NON-NLS-1$
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public void addPreActionListener(ActionListener a) {
		if (preActionListeners.contains(a))
			return;
		preActionListeners.add(a);
	}

	private void firePreActionListeners(Action a) {
		for (int i = 0; i < preActionListeners.size(); i++)
			try {
				((ActionListener) preActionListeners.elementAt(i))
						.actionPerformed(new ActionEvent(a, 0, (String) a
								.getValue("ShortDescription"))); //$NON-NLS-1$
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public int getPendingActionCount() {
		return pending.size();
	}

	public int getPerformedActionCount() {
		return done.size();
	}

	public int getUndoneActionCount() {
		return undone.size();
	}

	public boolean canUndo() {
		if (done.size() > 0)
			return true;
		return false;
	}

	public boolean canRedo() {
		if (undone.size() > 0)
			return true;
		return false;
	}

	public Action peek() {
		if (done.size() == 0)
			return null;
		return (Action) done.elementAt(done.size() - 1);
	}

	/**
	 * Removes the last done action without undoing it; processAction() uses this to drop an action
	 * that the new one has absorbed.
	 */
	public Action pop() {
		if (done.size() == 0)
			return null;
		return (Action) done.remove(done.size() - 1);
	}

	public Action popUndo() {
		if (undone.size() == 0)
			return null;
		return (Action) undone.remove(undone.size() - 1);
	}

	public boolean isBusy() {
		if (done.size() > 0)
			return true;
		return false;
	}

	/**
	 * Takes the last undone action plus the transparent actions right before it. Example: undone =
	 * [T2, T1, N] with T1 and T2 transparent gives i = 0, so all three move. Pushing them onto the
	 * stack makes N pop first, then T1, then T2, which restores the order in which they were first
	 * performed.
	 */
	public boolean redo() {
		if (logger != null)
			logger.println("redo"); //$NON-NLS-1$
		if (undone.size() > 0) {
			int i = undone.size() - 2;
			if (i >= 0) {
				if (((Action) undone.get(i)).isTransparent()) {
					while (i - 1 >= 0) {
						if (((Action) undone.get(i - 1)).isTransparent())
							i--;
						else
							break;
					}
				} else {
					i = undone.size() - 1;
				}
			} else
				i = 0;
			while (undone.size() > i) {
				Action action = (Action) undone.remove(i);
				pending.add(new Object[] { action, REDO });
			}

			handlePending();
			return true;
		}
		return false;
	}

	/**
	 * Walks back from the end of done over transparent actions to the first non-transparent one,
	 * stopping at index 0. Example: done = [A, N, T1, T2] gives i = 1, so N, T1 and T2 are queued,
	 * and T2 is undone first because it is pushed last.
	 */
	public boolean undo() {
		if (logger != null)
			logger.println("undo"); //$NON-NLS-1$
		if (done.size() > 0) {
			int i = done.size() - 1;
			while (i > 0 && ((Action) done.get(i)).isTransparent())
				i--;
			while (done.size() > i) {
				Action action = (Action) done.remove(i);
				pending.add(new Object[] { action, UNDO });
			}

			handlePending();
			return true;
		}
		return false;
	}

	private Object handlingLock = new Object();

	private boolean isAlreadyHandlingPending;

	private Object threadLock = new Object();

	private boolean isThreadRunning = false;

	private Thread thread;

	/**
	 * The flag stops re-entrant runs, but it is bypassed while the dispatch thread waits in
	 * waitForActionsToFinish(), so that loop can call this repeatedly.
	 */
	protected void handlePending() {
		synchronized (handlingLock) {
			if (waitingInsideAWT)
				;
			else if (isAlreadyHandlingPending)
				return;
			else
				isAlreadyHandlingPending = true;
		}
		// Runs on the dispatch thread only while no worker is active, so entries keep their order.
		// It stops at the first entry that does not want AWT and leaves it, and everything under
		// it, to the worker.
		if (SwingUtilities.isEventDispatchThread() && !isThreadRunning) {
			boolean doTopmostActionsWantAWT = true;
			synchronized (pending) {
				while (pending.size() > 0 && doTopmostActionsWantAWT) {
					Object[] t = (Object[]) pending.peek();
					Action a = (Action) t[0];
					if (a.shouldRunInsideAWT()) {
						pending.pop();
						processAction(t);
					} else {
						doTopmostActionsWantAWT = false;
					}
				}
			}
		}

		// if there are more actions pending,
		// make sure the thread is running
		// otherwise, logically the thread should be dead by now
		boolean shouldThreadRun = false;
		if (pending.size() > 0)
			shouldThreadRun = true;
		if (shouldThreadRun)
			synchronized (threadLock) {
				// Setting the flag inside threadLock means the worker cannot clear it before it is
				// set, because the worker also needs this lock to exit.
				if (!isThreadRunning || thread == null) {
					startThread();
					isThreadRunning = true;
				}
			}
		synchronized (handlingLock) {
			if (waitingInsideAWT)
				;
			else
				isAlreadyHandlingPending = false;
		}

	}

	/**
	 * Pops entries until pending is empty. Actions that do not want AWT run on this thread. The
	 * others are sent to the dispatch thread, and this thread polls every 20 ms until they finish,
	 * so only one action runs at a time.
	 */
	private Runnable handleActionsRunnable = new Runnable() {
		public void run() {
			boolean run = true;
			while (run) {
				Object[] t = null;
				synchronized (pending) {
					int s = pending.size();
					if (s == 0) {
						run = false;
					} else {
						t = (Object[]) pending.pop();
					}
				}
				if (t != null) {
					Action a = (Action) t[0];
					if (!a.shouldRunInsideAWT()) {
						processAction(t);
					} else {
						ActionRunnable runnable = new ActionRunnable(t);
						boolean added = false;
						// While the dispatch thread is blocked in waitForActionsToFinish(),
						// invokeLater could not run, so the runnable goes to waitingList, which
						// that loop drains.
						synchronized (waitingLock) {
							if (waitingInsideAWT) {
								waitingList.add(runnable);
								added = true;
							}
						}
						if (!added)
							SwingUtilities.invokeLater(runnable);
						while (!runnable.isFinished()) {
							try {
								Thread.sleep(20);
							} catch (Exception e) {
								Thread.yield();
							}
						}
					}
				}
			}
			synchronized (threadLock) {
				isThreadRunning = false;
			}
		}
	};

	class ActionRunnable implements Runnable {
		Object[] obj;

		boolean finished = false;

		String stackTrace;

		/**
		 * Captures the stack trace on the queuing thread, so a failure on the dispatch thread can
		 * show where the action came from.
		 */
		public ActionRunnable(Object[] t) {
			this.obj = t;
			this.stackTrace = ErrorManager.getStackTrace();
		}

		public boolean isFinished() {
			return finished;
		}

		public void run() {
			try {
				processAction(obj);
				finished = true;
			} catch (RuntimeException e) {
				System.err
						.println("An exception occurred while processing a " //$NON-NLS-1$
								+ obj.getClass().getName()
								+ ".\n" //$NON-NLS-1$
								+ "This exception occurred in the event dispatch thread, but the following is the stack trace from when this action was invoked:\n" //$NON-NLS-1$
								+ stackTrace);
				throw e;
			}
		}
	};

	private void startThread() {
		thread = new Thread(handleActionsRunnable);
		thread.start();
	}

	private Vector actionState;

	/**
	 * DO, REDO and EXTRA entries run doAction() and go to done; UNDO entries run undoAction() and
	 * go to undone. Failures are logged and reported in a dialog rather than passed on.
	 */
	private void processAction(Object[] entry) {
		Object type = entry[1];
		Action action = (Action) entry[0];

		if (type == DO || type == REDO || type == EXTRA) {
			try {
				firePreActionListeners(action);

				// check and possibly concatenate before actually
				// performing anything
				boolean concatenate = false;
				// If the new action can concatenate the last done one, that one is popped and
				// absorbed. Merging is tried before doAction() and, if that fails, tried again
				// after it; EXTRA entries never merge.
				if (type == DO || type == REDO) {
					Action a = peek();
					if (a != null) {
						if (action.concatenate(a)) {
							concatenate = true;
							pop();
						}
					}
				}

				// set the mode in which the action was performed on
				DocumentEditor docEditor = getDocumentEditor();
				int actionMode = action.getActionMode();
				// Switches the canvas to the mode stored by perform(); -1 means no mode. Failures
				// here are only logged, so the action still runs.
				if ((docEditor != null)
						&& (docEditor.getRootFrame() instanceof ApplicationFrame)
						&& (actionMode != -1))
					try {
						// if the canvas is not in the same mode as the action
						// was
						if (((ApplicationFrame) docEditor.getRootFrame())
								.getVisualCanvasPanel().getMode() != actionMode)
							// switch to the action's mode
							((ApplicationFrame) docEditor.getRootFrame())
									.getVisualCanvasPanel()
									.setMode(actionMode);
					} catch (Throwable t) {
						ErrorManager.println(t);
					}

				action.doAction();

				if (!concatenate)
					if (type == DO || type == REDO) {
						Action a = peek();
						if (a != null)
							if (action.concatenate(a)) {
								pop();
							}
					}

				done.add(entry[0]);
				trimDoneVector();

				fireActionListeners(action);
			} catch (Exception e) {
				// Calls undoAction() to reverse any part that already ran. An empty message or a
				// TechnicalException gets the generic text, and a ConstraintsException gets no
				// dialog.
				ErrorManager.println(e);
				// revert, just in case part of it actually happened.
				try {
					action.undoAction();
				} catch (Exception ignore) {
				}
				String msg = e.getLocalizedMessage();
				if (msg == null || msg.length() <= 0
						|| e instanceof TechnicalException)
					msg = strings.getString("ActionManager.ActionError"); //$NON-NLS-1$
				if (!(e instanceof ConstraintsException)) {
					ErrorManager.showErrorDialog(e, strings
							.getString("ActionManager.ActionErrorLabel") + " " //$NON-NLS-1$ //$NON-NLS-2$
									+ msg, false);
				}
			}
		} else if (type == UNDO) {
			try {
				firePreActionListeners(action);
				// When undoing, the action is reversed before the canvas mode is switched, the
				// reverse of the order used when doing it.
				action.undoAction();

				// set the mode in which the action was performed on
				DocumentEditor docEditor = getDocumentEditor();
				int actionMode = action.getActionMode();
				if ((docEditor != null)
						&& (docEditor.getRootFrame() instanceof ApplicationFrame)
						&& (actionMode != -1))
					try {
						// if the canvas is not in the same mode as the action
						// was
						if (((ApplicationFrame) docEditor.getRootFrame())
								.getVisualCanvasPanel().getMode() != actionMode)
							// switch to the action's mode
							((ApplicationFrame) docEditor.getRootFrame())
									.getVisualCanvasPanel()
									.setMode(actionMode);
					} catch (Throwable t) {
						ErrorManager.println(t);
					}

				undone.add(entry[0]);

				fireActionListeners(action);
			} catch (Exception e) {
				ErrorManager.println(e);
				// performing it as a fallback if undoing didn't
				// do anything at all
				try {
					// If undoing fails, the action is done again to put the document back, and the
					// error dialog is always shown.
					action.doAction();
				} catch (Exception ignore) {
				}

				ErrorManager.showErrorDialog(
						e,
						strings.getString("ActionManager.UndoActionError") //$NON-NLS-1$
								+ " " + e.getMessage(), false);
			}
		} else
			throw new IllegalArgumentException(
					strings.get("ActionManager.UnrecognizedActionError") + type);//$NON-NLS-1$

		pending.remove(entry);
	}

	/**
	 * Runs only once done reaches undoLimit. Then it removes the oldest entries until the extra
	 * non-transparent actions are gone, and transparent ones ahead of them go too. Example: limit
	 * 50 and 51 non-transparent actions in done gives needToTrim = 1.
	 */
	private void trimDoneVector() {
		if (done.size() < undoLimit)
			return;
		int v = 0;
		for (int i = 0; i < done.size(); i++)
			if (!((Action) done.get(i)).isTransparent())
				v++;
		if (v > undoLimit) {
			long needToTrim = v - undoLimit;
			int c = 0;
			while (needToTrim > 0 && done.size() > 0) {
				Action a = (Action) done.get(0);
				if (!a.isTransparent()) {
					needToTrim--;
					setForcedDirty(true);
				}
				done.remove(0);
			}
		}

	}

	/**
	 * Records each done action with its getLastCompleted() value; isDirty() compares against this
	 * snapshot.
	 */
	public void savePerformed() {
		forcedDirty = false;
		// this is for checking if the actions have been invalidated.
		actionState = new Vector();
		for (int a = 0; a < done.size(); a++) {
			Action action = (Action) done.get(a);
			actionState.add(new Object[] { action,
					new Long(action.getLastCompleted()) });
		}
	}

	/**
	 * Clean means the same length after trailing transparent actions are ignored, and the same
	 * action instance with the same getLastCompleted() at each saved index, or a transparent
	 * action there. Example: saving [A, B] and then performing a transparent T still compares 2
	 * with 2, so the document is not dirty.
	 */
	public boolean isDirty() {
		boolean debugThis = false;
		if (forcedDirty) {
			if (debugThis)
				System.out.println(" isDirty() = true (1)"); //$NON-NLS-1$
			return true;
		}
		int actionStateSize = 0;
		if (actionState != null)
			actionStateSize = actionState.size();
		int doneSize = done.size();
		while (doneSize > 0 && ((Action) done.get(doneSize - 1)).isTransparent())
			doneSize--;
		while (actionStateSize > 0
				&& ((Action) ((Object[]) actionState.get(actionStateSize - 1))[0])
						.isTransparent())
			actionStateSize--;
		if (actionStateSize != doneSize) {
			if (debugThis)
				System.out.println(" isDirty() = true (2)"); //$NON-NLS-1$
			return true;
		}
		if (actionState != null) {
			for (int a = 0; a < actionState.size(); a++) {
				Object[] obj = (Object[]) actionState.get(a);

				Action action = (Action) done.get(a);

				if ((obj[0] == action && action.getLastCompleted() == ((Long) obj[1])
						.longValue())
						|| action.isTransparent()) {
				} else {
					if (debugThis)
						System.out.println(" isDirty() = true (3)"); //$NON-NLS-1$
					return true;
				}
			}
		}
		if (debugThis)
			System.out.println(" isDirty() = true (4)"); //$NON-NLS-1$
		return false;
	}

	/**
	 * Clears the histories and the queue but not the save snapshot or forcedDirty.
	 */
	public void reset() {
		done.clear();
		pending.clear();
		undone.clear();
	}

	Object waitingLock = new Object();

	boolean waitingInsideAWT = false;

	Vector waitingList = new Vector();

	/**
	 * On the dispatch thread this sets waitingInsideAWT. The worker then hands its AWT actions to
	 * waitingList, and this loop runs them and calls handlePending() to process AWT entries
	 * directly. On any other thread it only polls every 20 ms until pending is empty.
	 */
	public void waitForActionsToFinish() {
		boolean activated = false;
		synchronized (waitingLock) {
			if (SwingUtilities.isEventDispatchThread()) {
				waitingInsideAWT = true;
				activated = true;
			}
		}
		while (pending.size() > 0) {
			while (activated && waitingList.size() > 0) {
				Runnable r = (Runnable) waitingList.remove(0);
				r.run();
			}
			if (activated)
				handlePending();
			try {
				Thread.sleep(20);
			} catch (Exception e) {
				Thread.yield();
			}
		}
		synchronized (waitingLock) {
			if (activated)
				waitingInsideAWT = false;
		}
	}

	static String lastName = ""; //$NON-NLS-1$

	static Hashtable editorTable = new Hashtable();

	static int editorCtr = 1;

	static long startingTime = System.currentTimeMillis();

	/**
	 * Stores the canvas mode in the action, writes an optional log line, merges the action with a
	 * queued DO entry where possible, then queues it.
	 */
	public void perform(Action action) {
		// set the mode in which the action was performed on
		DocumentEditor docEditor = getDocumentEditor();
		if ((docEditor != null)
				&& (docEditor.getRootFrame() instanceof ApplicationFrame))
			try {
				// set the action's mode to the canvas's mode
				action.setActionMode(((ApplicationFrame) docEditor
						.getRootFrame()).getVisualCanvasPanel().getMode());
			} catch (Throwable t) {
				ErrorManager.println(t);
			}

		if (logger != null) {
			// Editor numbers and lastName are static, so they are shared by every manager.
			Integer i = (Integer) editorTable.get(docEditor);
			if (i == null) {
				i = new Integer(editorCtr++);
				editorTable.put(docEditor, i);
			}

			String name = action.getClass().getName();
			if (name.indexOf(".") != -1) //$NON-NLS-1$
				name = name.substring(name.lastIndexOf(".") + 1); //$NON-NLS-1$
			// Consecutive actions of the same class are logged once.
			if (!name.equals(lastName)) {
				lastName = name;
				// Used memory in hundredths of a percent: 25 MB free of 100 MB gives 10000 - 2500
				// = 7500, printed as 75.0.
				long fraction = 10000
						- 10000 * Runtime.getRuntime().freeMemory()
						/ Runtime.getRuntime().totalMemory();
				// Time since class load as h:m:s; 3,725,000 ms gives "1:2:5".
				long ms = System.currentTimeMillis() - startingTime;
				long s = ms / 1000;
				long min = s / 60;
				s -= min * 60;
				long hr = min / 60;
				min -= hr * 60;
				String time = hr + ":" + min + ":" + s; //$NON-NLS-1$ //$NON-NLS-2$
				logger.println("doc: " + i + " action: " + name + " at " //$NON-NLS-1$ //$NON-NLS-2$
						+ (((float) fraction) / 100f) + "% of " //$NON-NLS-1$
						+ Runtime.getRuntime().totalMemory() + " at " //$NON-NLS-1$
						+ time);
				if (action instanceof CombinedAction) {
					Action[] actions = ((CombinedAction) action).getActions();
					for (int a = 0; a < actions.length; a++)
						logger.println("\t" + (a + 1) + ".  " //$NON-NLS-1$ //$NON-NLS-2$
								+ actions[a].getClass().getName());
				}
			}
		}

		synchronized (pending) {
			if (pending.size() > 0) {
				Action lastDoneAction = null;
				Object[] lastDoneEntry = null;
				// perform() inserts at index 0, so scanning from 0 finds the most recently queued
				// DO entry. If the new action absorbs it, that entry is dropped before it runs.
				for (int i = 0; lastDoneAction == null
						&& i < pending.size(); i++) {
					Object[] t = (Object[]) pending.get(i);
					if (t[1] == DO) {
						lastDoneAction = (Action) t[0];
						lastDoneEntry = t;
					}
				}
				if (action.concatenate(lastDoneAction)) {
					action.setLastCompleted(0);
					pending.remove(lastDoneEntry);
				}
			}
		}

		// A non-transparent action clears redo history; a transparent one is queued as EXTRA and
		// leaves redo intact.
		if (!action.isTransparent()) {
			pending.add(0, new Object[] { action, DO });
			if (undone.size() > 0)
				undone.clear();
		} else {
			pending.add(0, new Object[] { action, EXTRA });
		}

		handlePending();
	}
}
