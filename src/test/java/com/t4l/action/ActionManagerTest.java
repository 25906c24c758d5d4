/*
 * Checks that ActionManager runs edits in the order they were performed, even when some are
 * performed while another is still working. The first edit blocks on a shared monitor, two more
 * are performed behind it, and releasing the monitor must leave the log as first, second, third.
 */
package com.t4l.action;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class ActionManagerTest {

	/** An edit that runs off the event thread and notes its name when it is done. */
	static class Edit extends Action {
		final String name;
		final Vector log;
		final Object gate;

		Edit(String name, Vector log, Object gate) throws LockedException {
			super(null, new Object[0], null);
			this.name = name;
			this.log = log;
			this.gate = gate;
		}

		public boolean shouldRunInsideAWT() {
			return false;
		}

		protected void doWork() throws Exception {
			if (gate != null)
				synchronized (gate) {
					// The wait is bounded so that a missed notify only delays the test.
					gate.wait(5000);
				}
			log.add(name);
		}

		protected void undoWork() throws Exception {
		}

		protected boolean concatenateAfter(Action earlierAction) {
			return false;
		}
	}

	@Test
	public void editsQueuedWhileBusyRunInTheOrderPerformed() throws Exception {
		ActionManager manager = new ActionManager();
		Vector log = new Vector();
		Object gate = new Object();
		manager.perform(new Edit("first", log, gate));
		// The pause lets the first edit reach its wait before notifyAll, since a notify sent
		// earlier would be lost.
		Thread.sleep(200);
		manager.perform(new Edit("second", log, null));
		manager.perform(new Edit("third", log, null));
		synchronized (gate) {
			gate.notifyAll();
		}
		long end = System.currentTimeMillis() + 5000;
		// The log is polled for up to five seconds so the assertion runs after all three edits
		// have finished.
		while (log.size() < 3 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals("[first, second, third]", log.toString());
	}
}
