/*
 * Decides whether a throwable is worth offering for log upload, with true meaning report it. A
 * throwable is rejected if it is a debugger or non-reportable exception. It is also rejected if
 * its trace or toString contains any entry of ignoredList. ErrorManager's dialog reaches it
 * through reportThrowable.
 */
package com.t4l.error;

import com.t4l.DebuggerException;
import com.t4l.NonReportableException;
import com.t4l.debug.Debugger;

public class ReportableErrorHandler implements ErrorHandler {

  /**
   * Shared instance used by reportThrowable.
   */
  static ReportableErrorHandler runtime = new ReportableErrorHandler();
  protected ReportableErrorHandler() {
  }

  public static boolean reportThrowable(Throwable t) {
    //If the throwable is null, return true so it gets reported.
    if (t == null)
      return true;

    return runtime.handleThrowable(t);
  }

  /**
   * Plain substrings, matched against both the full trace and toString; for example, any trace
   * passing through WinNTFileSystem.createFileExclusively is ignored.
   */
  public static String ignoredList[] = {
    "com.t4l.io.FileLockedException",
    "com.t4l.OSTricks.openFile",
    "com.t4l.io.remote.RemoteConnectionException",
    "com.t4l.io.UnsupportedFileException",
    "at java.io.WinNTFileSystem.createFileExclusively"
  };

  public boolean handleThrowable(Throwable t) {
    String trace = ErrorManager.getStackTrace(t);
    // These types are skipped quietly unless debugging, while ignoredList matches below are always
    // logged.
    if ((t instanceof DebuggerException) || (t instanceof NonReportableException)) {
      if (Debugger.isDebugging())
        System.err.println("ReportableErrorHandler: Ignoring the following " + t.getClass().getName() + " that occurred:\n" + trace);
      return false;
    }

    String description = t.toString();
    for (int i = 0; i < ignoredList.length; i++) {
      if (trace.indexOf(ignoredList[i]) != -1 || description.indexOf(ignoredList[i]) != -1) {
        System.err.println("ReportableErrorHandler: Ignoring the following " + t.getClass().getName() + " that occurred:\n" + trace);
        return false;
      }
    }
    return true;
  }
}
