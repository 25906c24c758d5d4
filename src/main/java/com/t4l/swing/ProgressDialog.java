package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.Timer;

/**
 * The modeless window a FeedbackMonitor is shown in. It appears only once the task has run for
 * the given number of milliseconds and is still neither done nor cancelled, so short tasks show
 * no dialog at all.
 */
public class ProgressDialog extends JDialog {
	FeedbackMonitor monitor;

	public ProgressDialog(FeedbackMonitor monitor, JFrame owner, String name, long delay) {
		super(owner, name, false);
		this.monitor = monitor;
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// Timer takes an int, so the delay is clamped to 0..Integer.MAX_VALUE, and a negative
		// delay checks the task on the first tick.
		Timer timer = new Timer((int) Math.max(0, Math.min(Integer.MAX_VALUE, delay)), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!ProgressDialog.this.monitor.isDone() && !ProgressDialog.this.monitor.isCancelled()) {
					setVisible(true);
				}
			}
		});
		// The task is checked only once; if it is done or cancelled by then, this timer never
		// shows the dialog.
		timer.setRepeats(false);
		timer.start();
	}
}
