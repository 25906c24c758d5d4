/*
 * Claims only an UnsatisfiedLinkError whose message names the native default-printer lookup.
 * Instead of a normal dialog, it posts a DisruptEvent that ends the current event-dispatch thread
 * and schedules a message dialog. Every other throwable gets false, so older handlers still see
 * it.
 */
package com.t4l.error;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

import javax.swing.SwingUtilities;

public class UnsatisfiedLinkPrintBugHandler implements ErrorHandler {

  public boolean handleThrowable(Throwable t) {
    //Not a problem for this handler.
    if (!(t instanceof UnsatisfiedLinkError))
      return false;

    // The method signature is matched exactly; any other UnsatisfiedLinkError is passed on.
    if ("sun.print.CPrintServiceLookup.getDefaultPrinterName()Ljava/lang/String;".equals(t.getMessage())) {
      disruptEventQueue("An error occurred while printing.");
      return true;
    }
    return false;
  }

  public static void disruptEventQueue(String errorMessage) {
    EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
    // Posted with id 0 to the system queue, so it takes effect when the dispatch thread reaches
    // it.
    eq.postEvent(new DisruptEvent(eq, 0, errorMessage));
  }

  /** An event that kills the dispatch thread when it is dispatched. */
  static class DisruptEvent extends AWTEvent {

    /**
     * Private, so instances come only from disruptEventQueue.
     */
    private DisruptEvent(Object source, int id, String errorMessage) {
      super(source, id);
      this.errorMessage = errorMessage;
    }

    String errorMessage;

    /**
     * These overrides only delegate to AWTEvent; getSource alone adds behavior.
     */
    protected void consume() {
      super.consume();
    }

    public int getID() {
      return super.getID();
    }

    public Object getSource() {
      // A "dispatchEvent" frame on the current stack means the event is being dispatched; other
      // callers just get the normal source.
      String s = ErrorManager.getStackTrace();
      if (s.indexOf("dispatchEvent") != -1) {
        if (errorMessage != null) {
          Runnable showError = new Runnable() {
            public void run() {
              ErrorManager.showErrorDialog(errorMessage);
            }
          };
          // Queued before the throw, so the message runs later from the event queue.
          SwingUtilities.invokeLater(showError);
        }
        // ErrorManager.catchError ignores ThreadDeath, so no second report is made.
        throw new ThreadDeath();
      }
      return super.getSource();
    }

    protected boolean isConsumed() {
      return super.isConsumed();
    }

    public String paramString() {
      return super.paramString();
    }

    public void setSource(Object newSource) {
      super.setSource(newSource);
    }

    public String toString() {
      return super.toString();
    }
  }
}
