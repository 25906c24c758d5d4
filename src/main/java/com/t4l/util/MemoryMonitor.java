package com.t4l.util;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the program's memory. When less than LOW_MEMORY of the largest heap is left, even after
 * a garbage collection, the user is warned once to save their work. With the debugger's
 * MEMORY_MASK set the use is printed at every check.
 */
public class MemoryMonitor {

	/** The share of the heap that counts as running low. */
	public static float LOW_MEMORY = 0.1f;
	/** Milliseconds between checks. */
	public static long PERIOD = 5000;

	private static Timer timer;
	private static boolean warned = false;

	public static synchronized void initialize() {
		// Only one timer is ever made, however often this is called.
		if (timer != null)
			return;
		// The timer is a daemon, so it never keeps the JVM alive.
		timer = new Timer("Memory Monitor", true);
		timer.schedule(new TimerTask() {
			public void run() {
				check();
			}
		}, PERIOD, PERIOD);
	}

	static void check() {
		Runtime r = Runtime.getRuntime();
		long max = r.maxMemory();
		// left is the largest heap minus what is in use. For example, with max 512 MB, total 300
		// MB and free 100 MB, 312 MB is left.
		long left = max - (r.totalMemory() - r.freeMemory());
		if (Debugger.getMask(Debugger.MEMORY_MASK))
			System.out.println("MemoryMonitor: " + (left / 1024) + " KB of " + (max / 1024) + " KB left");
		if (left < max * LOW_MEMORY) {
			// Collect first, so garbage that could be freed does not cause a warning.
			System.gc();
			left = max - (r.totalMemory() - r.freeMemory());
			// warned is never reset, so the dialog shows at most once per run.
			if (left < max * LOW_MEMORY && !warned) {
				warned = true;
				System.err.println("MemoryMonitor: memory is running low (" + (left / 1024) + " KB left).");
				ErrorManager.showErrorDialog(ErrorManager.getStrings().get("UserFriendlyErrorHandler.MemoryError"));
			}
		}
	}
}
