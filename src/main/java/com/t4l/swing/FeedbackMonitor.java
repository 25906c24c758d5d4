/*
 * A panel with a note label, a busy indicator and a progress bar that a long task updates through
 * setProgress, setNote and setIndeterminate, and that also serves as its Cancellable. Done and
 * title changes are pushed to change listeners, which are registered on both the bar and an
 * internal list. createDialog wraps the panel in a dialog with a cancel button and hides it once a
 * listener sees isDone. Bar updates are throttled to about one per hundredth of the range. When
 * the bar cannot switch to indeterminate mode, a separate idler animation is shown in its place.
 */
package com.t4l.swing;

import com.t4l.Cancellable;
import com.t4l.OSTricks;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Provides a way to report how much progress has been made on a task.
 */
public class FeedbackMonitor extends JPanel implements Cancellable {
	private JIdler idler;
	/**
	 * Creates a ProgressDialog containing this FeedbackMonitor and a cancel
	 * button. The dialog is hidden when
	 * {@link #isDone() isDone()} returns true.
	 */
	public JDialog createDialog(JFrame owner, String name, long minimum) {
		JDialog dialog = new ProgressDialog(this, owner, name, minimum);
		
		if (dialog.getContentPane() instanceof JComponent) {
			JComponent jc = ((JComponent) dialog.getContentPane());
			jc.setPreferredSize(new Dimension(300, 115));
			jc.setMinimumSize(new Dimension(300, 115));
		}
		
		JLabel iconLabel = new JLabel(MessageDialog.INFORMATION_ICON);
		dialog.getContentPane().setLayout(new GridBagLayout());
		
		// Grid: the icon sits at column 0 anchored to the top, this monitor at column 1 takes
		// spare width and height, and the cancel button on row 1 spans both columns without
		// stretching.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(9, 9, 9, 9);
		c.gridx = 0; c.gridy = 0;
		c.weightx = 0; c.weighty = 0;
		c.anchor = GridBagConstraints.NORTH;
		dialog.getContentPane().add(iconLabel, c);
		c.gridx++;
		c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL;
		c.weighty = 1;
		dialog.getContentPane().add(this, c);
		c.gridy++;
		c.gridx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 0; c.weighty = 0;
		// The button is created on the first call and reused afterwards, so setCancelButtonVisible
		// has no button to act on before then unless the public field was set.
		if (cancel == null) {cancel = new JButton(SaveablePanel.cancel);}
		final JButton cancelButton = cancel;
		dialog.getContentPane().add(cancelButton, c);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Component c = (Component) e.getSource();
				// Walks up the parents to the enclosing dialog; cancel() also sets done, which the
				// change listener below reacts to as well.
				while (!(c instanceof JDialog)) {c = c.getParent();}
				cancel();
				((JDialog)c).setVisible(false);
			}
  		});

		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		
		// The source is the bar for value changes and this monitor for setDone or setTitle, so
		// both are walked up to a dialog, and a chain with no dialog is skipped.
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (isDone()) {
					Component c = (Component) e.getSource();
					while (c != null && !(c instanceof JDialog)) {c = c.getParent();}
					if (c != null) {
						((JDialog)c).setVisible(false);
					}
				}
			}
		});
		dialog.setLocationRelativeTo(null);
		dialog.pack();
		return dialog;
	}

	public JButton cancel = null;
	private JProgressBar myBar;
	JLabel noteLabel;
	private boolean done = false;
	/**
	 * v is the last reported value, lastDisp the last value pushed to the bar, and reportDelta the
	 * step needed before the bar is updated again.
	 */
	private int v, min, max, lastDisp, reportDelta;
	private boolean updateLabel = true;
	private String note;
	private Vector listeners = new Vector();
	public FeedbackMonitor(String initialNote, int min, int max) {
		super(new GridBagLayout());

		this.min = min;
		idler = new JIdler();
		myBar = new JProgressBar(min, max) {
		};
		// setMaximum derives reportDelta from min, which is why min is assigned first.
		setMaximum(max);
		note = initialNote;
		
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 5, 5);
			// A null or empty note is shown as a single space so the label still takes a line of
			// height in the layout.
			if (initialNote == null || initialNote.equals("")) {initialNote = " ";}
			noteLabel = new JLabel(initialNote);
			add(noteLabel, c);
			c.gridx++;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			add(idler, c);
			c.weightx = 1;
			c.gridx = 0;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridy++;
			add(myBar, c);
		}
		
		if (OSTricks.usingMac) {
			noteLabel.setUI(new StableLabelUI(this));
		}
	}

	// Keeps the note label from growing wider than the progress bar
	static class StableLabelUI extends BasicLabelUI {
		final FeedbackMonitor monitor;
		StableLabelUI(FeedbackMonitor monitor) {
			this.monitor = monitor;
		}

		/**
		 * Caps the preferred width at the bar's width, or its preferred width minus 5 before the
		 * bar is laid out, less the idler's width plus 10 while the idler is visible; the height
		 * is unchanged.
		 */
		public Dimension getPreferredSize(JComponent c) {
			Dimension d = super.getPreferredSize(c);
			int width = monitor.myBar.getWidth();
			if (width == 0) {
				width = monitor.myBar.getPreferredSize().width-5;
			}
			
			if (monitor.idler.isVisible()) {width -= monitor.idler.getWidth()+10;}
			if (d.width > width) {d.width = width;}
			return d;
		}
	}

	public void setMaximum(int max) {
		this.max = max;
		// Example: min 0 and max 250 give reportDelta 2; a range under 100 gives 0, which is
		// raised to 1.
		reportDelta = (this.max - min)/100;
		if (reportDelta < 1) {reportDelta = 1;}
		myBar.setMaximum(max);
	}
	
	public void setCancelButtonVisible(boolean value) {
		if (cancel != null) {
			cancel.setVisible(value);
		}
	}

	public int getMaximum() {
		return max;
	}

	public void addChangeListener(ChangeListener listener) {
		myBar.addChangeListener(listener);
		listeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		// This removes the listener from both the bar and the list.
		myBar.removeChangeListener(listener);
		listeners.remove(listener);
	}
	
	public JProgressBar getProgressBar()
	{
		return myBar;
	}

	/**
	*	Returns the progress currently shown by the bar.
	*/
	public int getProgress() {
		return myBar.getValue();
	}

	/**
	*	Sets how much progress has been made so far.
	*/
	public void setProgress(int v) {
		// The raw value is stored, but the local copy is clamped to max. The bar moves only when
		// the value is at least reportDelta past lastDisp, has gone below it, or equals max: with
		// reportDelta 2 and lastDisp 10, 11 is skipped and 12 is shown.
		this.v = v;
		if (v >= max) {v = max;}
		if (isIndeterminate()) {
			return;
		}
		if (v >= lastDisp + reportDelta || v < lastDisp || v == max) {
			updateLabel = true;
			lastDisp = v;
			if (myBar != null) {myBar.setValue(v);}
		}
	}
	
	private boolean cancelled = false;
	
	public void cancel() {
		// Fills the bar and sets done, which fires the listeners so an open dialog hides.
		myBar.setValue(myBar.getMaximum());
		updateLabel = true;
		cancelled = true;
		setNote("Operation Cancelled.");
		setDone(true);
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * Resets for reuse: the bar goes to 0 rather than min, and cancelled and done are both
	 * cleared.
	 */
	public void clearStatus() {
		myBar.setValue(0);
		cancelled = false;
		myBar.setEnabled(true);
		updateLabel = true;
		setDone(false);
	}

	final void fireListeners() {
		// Each listener gets its own event with this monitor as the source; a listener that throws
		// is printed and the rest still run.
		for (int i = 0; i < listeners.size(); i++) {
			try {
				((ChangeListener) listeners.elementAt(i)).stateChanged(new ChangeEvent(this));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	String title = "";
	private boolean indeterminate;
	public void setTitle(String title) {
		if (title == null) {title = "";}
		// Listeners fire only when the title actually changes, with null treated as empty.
		if (this.title.equals(title)) {return;}
		this.title = title;
		fireListeners();
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns true when the bar handles indeterminate mode itself; otherwise the idler is started
	 * and swapped in for the bar, or stopped and hidden, and false is returned.
	 */
	public boolean setIndeterminate(boolean v) {
		indeterminate = v;
		// isIndeterminate() will return this value
		// as well !
		if (!setIndeterminate(myBar, v)) {
			if (v) {
				idler.start();
				idler.setVisible(true);
                myBar.setVisible(false);
            } else {
				idler.stopAll();
				idler.setVisible(false);
				myBar.setVisible(true);
			}
			return false;
		}
		return true;
	} 

	public boolean isIndeterminate() {
		return indeterminate;
	}

	/**
	 * The first outcome is kept for all bars, so after one failure JProgressBar.setIndeterminate
	 * is never tried again.
	 */
	private static transient boolean provenFailure = false;
	private static transient boolean provenSuccess = false;

	public static boolean setIndeterminate(JProgressBar bar, boolean v) {
		if (provenSuccess) {
			bar.setIndeterminate(v);
			return true;
		} else if (provenFailure) {
			return false;
		}
		try {
			bar.setIndeterminate(v);
			provenSuccess = true;
			return true;
		} catch (Throwable t) {
			provenFailure = true;
			return false;
		}
	}

	private void setDone(boolean newValue) {
		done = newValue;
		fireListeners();
	}

	/**
	*	Returns whether this task is finished.
	*/
	public boolean isDone() {
		return done;
	}
	
	public void finish() {
		setDone(true);
	}
	
	public void setNote(String note) {
		// A null note counts as a change on every call.
		boolean changedNow = note == null || !note.equals(this.note);
		this.note = note;
		final boolean finalChangedNow = changedNow;
		final String finalNote = note;
		// The label is set from a new thread through invokeAndWait, so setNote can be called from
		// the event thread, where invokeAndWait cannot be used directly; the text is applied if
		// the note changed or the label is on screen.
		Thread t = new Thread() {
			public void run() {
				if (finalChangedNow || noteLabel.isShowing()) {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								noteLabel.setText(finalNote);
							}
						});
					} catch (Exception e) {}
				}
			}
		};
		t.start();
	}
	
	public String getNote() {
		return note;
	}
	
	/**
	 * Halves the bar's preferred and minimum widths; each further call halves them again.
	 */
	public void halfSize() {
		Dimension d = myBar.getPreferredSize();
		d.width /= 2;
		myBar.setPreferredSize(d);
		
		d = myBar.getMinimumSize();
		d.width /= 2;
		myBar.setMinimumSize(d);
	}
}
