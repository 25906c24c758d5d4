package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import javax.swing.SwingUtilities;

/**
 *  Static methods for checking how much disk space is available.
 *  <P>
 *  checkTempDirectory() warns once per session if the temp directory
 *  is low on available space.
 */
public class DiskSpaceMonitor {
	
	/**
	 *  If directory that java.io.tmpdir is set to has this many bytes left before
	 *  it freaks out and throws a dialog.
	 */
	static public long TEMP_DIRECTORY_THRESHOLD = 1024*1024;
	
	/**
	 *  Checks that the temp directory has enough space left for the program
	 *  to run, and warns the user if it does not.
	 */
	static public void checkTempDirectory() {
		// A result of -1 means the free space could not be found, and the check is skipped.
		long i = OSTricks.getDiskFreeSpace(System.getProperty("java.io.tmpdir"));
		if (i==-1) return;
		// warnedAlready is set before the dialog is queued, so at most one warning is shown for
		// each load of this class.
		if (i<TEMP_DIRECTORY_THRESHOLD && !warnedAlready) {
			warnedAlready = true;
			System.err.println("Warning: disk space for temp files is running low.");
			System.err.println("java.io.tmpdir = \"" + System.getProperty("java.io.tmpdir")+"\"");
			System.err.println("available space = " + (i/1024) + " MB");
			System.err.println("recommended available space = " + (TEMP_DIRECTORY_THRESHOLD/1024) + " MB");
			System.err.println("This will not be reported again this session, although it needs to be addressed.");
			
			Runnable r = new WarningRunnable();
			// The dialog is built on the Swing event thread, not on the caller's thread.
			SwingUtilities.invokeLater(r);
			
			
		}
	}
	
	static class WarningRunnable implements Runnable {
            public void run() {
                MessageDialog.showWarningDialog(
                    WindowManager.getForemost(),
                    MiscIO.strings.get("IO.TempDiskSpaceWarning"),
                    "tempDirSpaceWarning");
            }
        }
	
	/**
	 * Only checkTempDirectory() sets this, and nothing resets it.
	 */
	private static boolean warnedAlready = false;
	
}
