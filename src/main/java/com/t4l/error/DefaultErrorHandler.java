/*
 * Turns any throwable into a short user-facing message, prints it to standard error and queues an
 * error dialog through ErrorManager. Cancellations and stack-trace markers are claimed silently.
 * Messages that are bare numbers, class names, or from certain exception types are replaced by
 * resource strings. It returns true in every case, so it works as the catch-all handler.
 */
package com.t4l.error;

import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;

import java.util.MissingResourceException;

class DefaultErrorHandler implements ErrorHandler {

  public boolean handleThrowable(Throwable t) {
    // Cancellations and stack trace markers are not reported.
    if (t instanceof UserCancelledException)
      return true;

    if (t instanceof Exception)
      if ("Stack trace".equals(t.getMessage()))
        return true;

    // The fallback chain ends in an empty string, so the later startsWith and length calls never
    // see null.
    String message = t.getLocalizedMessage();
    if (message == null)
      message = t.getMessage();
    if (message == null)
      message = t.toString();
    if (message == null)
      message = "";
    if (t instanceof MissingResourceException)
      message = ErrorManager.getStrings().get("UserFriendlyErrorHandler.MissingResource");
    else if (t instanceof OutOfMemoryError)
      message = ErrorManager.getStrings().get("UserFriendlyErrorHandler.MemoryError");
    else if (t instanceof ArithmeticException)
      message = "";
    else if (t instanceof ClassCastException || t instanceof TechnicalException)
      message = "";
    else {
      // A bare number is not a meaningful message.
      try {
        String text;
        text = t.getMessage();
        // Reads t.getMessage(), not the localized text: for "42" parsing succeeds and blanks the
        // message; a null or non-numeric message throws and keeps it.
        Integer.parseInt(text);
        message = "";
      } catch (Exception ex) {
      }
    }
    // A bare class name is not a meaningful message either.
    if (message.startsWith("java")) {
      try {
        // "java.lang.NullPointerException" loads as a class and is blanked, while "java failed"
        // throws and is kept; blanks become the unknownError string below.
        Class.forName(message);
        message = "";
      } catch (Exception ex) {
      }
    }
    if (message == null || message.length() == 0)
      message = ErrorManager.getStrings().get("unknownError");
    if (message == null)
      message = "";
    System.err.println(message);
    // Only Errors are shown as fatal, which adds the save-and-exit line, and only they get a dump
    // of the current thread's stack.
    ErrorManager.showErrorDialog(t, message, (t instanceof Error));
    if (t instanceof Error) {
      System.err.println("Intercepted at:");
      Thread.dumpStack();
    }
    return true;
  }
}
