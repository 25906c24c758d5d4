/*
 * Acts as the static hub for error reporting. catchError offers a throwable to the registered
 * ErrorHandlers, newest first, until one claims it. Stack traces are rendered into a shared
 * in-memory PrintStream under a lock on that stream. showErrorDialog queues one entry per error
 * and schedules errorWatcher on the Swing event thread. errorWatcher drains the queue into one
 * shared panel and shows a modal option dialog, appending to it instead if one is already open.
 * The static initializer wraps System.out and System.err and registers the three built-in
 * handlers.
 */
package com.t4l.error;

import com.t4l.UserCancelledException;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public final class ErrorManager {

  /**
   * The fresh Exception only snapshots the caller's stack; printing happens only if this exact
   * text was never printed before.
   */
  public static void dumpOnce() {
    String s = getStackTrace();
    printOnce(s);
  }

  private static final String BUNDLE_NAME = "com.t4l.error.resources.messages";

  /**
   * Loaded lazily from BUNDLE_NAME by whichever method needs a string first; lookups are by key.
   */
  public static Strings strings;

  /**
   * catchError walks this from the end, so the handler added last is asked first.
   */
  private static Vector errorHandlers = new Vector();
  /**
   * Scratch buffer for getStackTrace, which writes into it through carbonCopy, then reads and
   * resets it while holding the lock on carbonCopy.
   */
  private static ByteArrayOutputStream byteStream;

  private static PrintStream carbonCopy;
  /**
   * Holds every distinct trace printed by printOnce; entries are never removed.
   */
  private static Vector printedMessages;

  /**
   * The body is empty, but calling it forces the static initializer to run.
   */
  public static void initialize() {
  }

  public static void addErrorHandler(ErrorHandler e) {
    errorHandlers.add(e);
  }

  public static void removeErrorHandler(ErrorHandler e) {
    errorHandlers.remove(e);
  }

  /**
   * ThreadDeath is dropped before any handler sees it, including the one DisruptEvent throws to
   * end a dispatch thread.
   */
  public static void catchError(Throwable t) {
    // We don't report thread death!
    if (t instanceof ThreadDeath)
      return;
    if (t instanceof UserCancelledException)
      return;
    // The first handler returning true stops the walk, so the message below appears only when
    // every handler returns false.
    for (int i = (errorHandlers.size() - 1); i >= 0; i--) {
      ErrorHandler h = (ErrorHandler) errorHandlers.get(i);
      if (h.handleThrowable(t))
        return;
    }
    System.err.println("The ErrorManager wasn't correctly initialized, " + "so the error " + t + " " + "was not correctly reported.");
  }

  public static String getStackTrace() {
    return getStackTrace(new Exception("Stack Trace"));
  }

  public static Strings getStrings() {
    if (strings == null)
      strings = Strings.getStrings(BUNDLE_NAME);
    return strings;
  }

  /**
   * The result is a headline, a newline, then the printed trace. The headline is the localized
   * message, else toString, else the unknown-error string plus the class name.
   */
  public static String getStackTrace(Throwable t) {
    String msg = "";
    synchronized (carbonCopy) {
      try {
        msg = t.getLocalizedMessage();
        if (msg == null || msg.equals(""))
          msg = t.toString();
        if (msg == null || msg.equals("")) {
          if (strings == null)
            strings = Strings.getStrings(BUNDLE_NAME);
          msg = strings.get("ErrorManager.UnknownError") + ": " + t.getClass().getName();
        }
        // The lock keeps concurrent callers from interleaving traces in the one buffer; the reset
        // lets the next call start empty.
        t.printStackTrace(carbonCopy);
      } catch (Throwable failure) {
        // If describing t itself throws, the failure's own trace goes into the buffer instead, so
        // the method still returns text.
        try {
          carbonCopy.println("A serious error occurred while trying to describe a " + t.getClass().getName() + ":\n");
          failure.printStackTrace(carbonCopy);
        } catch (Throwable failure2) {
          carbonCopy.println("Two serious errors occurred while trying to describe an error.");
        }
      }
      String output = byteStream.toString();
      byteStream.reset();
      return msg + "\n" + output;
    }
  }

  public static void println(Throwable t) {
    System.err.println(getStackTrace(t));
  }

  public static boolean printOnce(Throwable t) {
    return printOnce(getStackTrace(t));
  }

  /**
   * Matching is by exact string equality; it returns true only when the trace is printed by this
   * call.
   */
  public static boolean printOnce(String trace) {
    if (printedMessages == null)
      printedMessages = new Vector();
    if (printedMessages.contains(trace))
      return false;
    printedMessages.add(trace);
    System.err.println(trace);
    return true;
  }

  /**
   * With printTraceToo set, the full trace goes to standard error before the dialog is queued.
   */
  public static void showErrorDialog(Throwable t, boolean fatal, boolean printTraceToo) {
    if (printTraceToo)
      println(t);
    String msg = t.getLocalizedMessage();
    if (msg == null)
      msg = t.getMessage();
    if (msg == null)
      msg = t.toString();
    showErrorDialog(t, msg, fatal);
  }

  /**
   * Queued without a throwable, so the entry's third line is empty and the error is not fatal.
   */
  public static void showErrorDialog(String error) {
    showErrorDialog(null, error, false);
  }
  public static void flush() {
    System.out.println("ERRORMANAGER.FLUSH _ IMPLEMENTATION");
  }

  static {
    // The instanceof checks stop the streams from being wrapped twice.
    if (!(System.out instanceof ErrorFilter))
      System.setOut(new ErrorFilter(System.out));
    if (!(System.err instanceof ErrorFilter))
      System.setErr(new ErrorFilter(System.err));

    //The order that handlers are added is important.
    //The later handlers get first pick.
    addErrorHandler(new DefaultErrorHandler());
    addErrorHandler(new IgnorableErrorHandler());
    addErrorHandler(new UnsatisfiedLinkPrintBugHandler());

    // getStackTrace locks on and writes to these, so they must exist before it is first called.
    byteStream = new ByteArrayOutputStream();
    carbonCopy = new PrintStream(byteStream);
  }

  static Font defaultFont = new Font("Default", Font.PLAIN, 12);
  static Frame errorFrame = null;

  static JPanel errorPanel;
  static JLabel warningLabel;
  static JTextArea textArea;
  static JScrollPane scrollPane;
  static JLabel introLabel;
  /**
   * Passes ErrorHolder entries from showErrorDialog, on any thread, to errorWatcher on the event
   * thread; Vector's methods are synchronized.
   */
  static Vector errors = new Vector();
  static Object errorDialogLock = new Object();
  /**
   * True while the option dialog is open; later errorWatcher runs then only append text and bring
   * the dialog forward.
   */
  static boolean showingError = false;

  /**
   * Creates the panel on first use: intro label in row 0, the scrolling text in row 1 taking all
   * spare height, and the warning label in row 2. Each call queues a three-string entry: the
   * message, the save-and-exit text or an empty string, and t.toString() or an empty string.
   */
  public static void showErrorDialog(Throwable t, String message, boolean fatal) {
    if (strings == null)
      strings = Strings.getStrings(BUNDLE_NAME);
    // The locale is reset on every call, and the label text is refreshed below, so both follow the
    // current default locale.
    strings.setLocale(Locale.getDefault());
    if (errorPanel == null) {
      errorPanel = new JPanel(new GridBagLayout());
      textArea = new JTextArea(6, 20);
      textArea.setLineWrap(true);
      textArea.setWrapStyleWord(true);
      textArea.setEditable(false);
      textArea.setOpaque(false);
      textArea.setTabSize(2);
      textArea.setFont(new Font("dialog", Font.PLAIN, 10));
      scrollPane = new JScrollPane(textArea);
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0f;
      c.weighty = 0.0f;
      c.fill = GridBagConstraints.HORIZONTAL;
      introLabel = new JLabel(strings.get("ErrorManager.DialogLabel") + ":");
      errorPanel.add(introLabel, c);

      c.gridy = 1;
      c.weighty = 1.0f;
      c.fill = GridBagConstraints.BOTH;
      errorPanel.add(scrollPane, c);

      c.gridy = 2;
      c.weighty = 0.0f;
      c.fill = GridBagConstraints.HORIZONTAL;
      warningLabel = new JLabel();
      errorPanel.add(warningLabel, c);
    }
    if (introLabel != null) {
      introLabel.setText(strings.get("ErrorManager.DialogLabel") + ":");
    }
    String msg[] = new String[3];
    msg[0] = message;
    if (fatal)
      msg[1] = strings.get("ErrorManager.SaveAndExitMessage");
    else
      msg[1] = "";

    if (t != null) {
      msg[2] = t.toString();
    } else {
      msg[2] = "";
    }
    errors.add(new ErrorHolder(t, msg));
    SwingUtilities.invokeLater(errorWatcher);
  }

  static Runnable errorWatcher = new Runnable() {
    @Override
    public void run() {
      // Parents the dialog on the foremost window, or on one hidden Frame that is reused when
      // there is none.
      Frame frame = WindowManager.getForemost();
      if (frame == null) {
        if (errorFrame == null)
          errorFrame = new Frame();
        frame = errorFrame;
      }
      // Only the first queued error's message, description and throwable are kept for the upload
      // and the send-log check; later ones appear only in the text.
      String throwableMessage = null;
      String message = null;
      Throwable dialogThrowable = null;

      // The outer loop picks up errors queued while the dialog was open, and shows them in a new
      // dialog once it closes.
      while (errors.size() > 0) {
        StringBuffer sb = new StringBuffer();
        while (errors.size() > 0) {
          ErrorHolder err = (ErrorHolder) errors.remove(0);
          Throwable t = err.t;
          String msg[] = err.msg;
          sb.append(msg[0] + "\n");
          // The longest warning wins: a fatal entry's save-and-exit text replaces the empty one,
          // and stays until the dialog closes.
          if (msg[1].length() > warningLabel.getText().length())
            warningLabel.setText(msg[1]);
          if (message == null) {
            message = msg[0];
          }
          if (throwableMessage == null) {
            throwableMessage = msg[2];
          }
          if (dialogThrowable == null) {
            dialogThrowable = t;
          }
        }
        textArea.setText(textArea.getText() + sb.toString() + "\n");

        // A dialog is already open: the new errors were appended to it.
        if (showingError) {
          Window w = SwingUtilities.getWindowAncestor(textArea);
          if (w != null)
            w.toFront();
          return;
        }
        synchronized (errorDialogLock) {
          showingError = true;
          // While the application is quitting, no dialog is shown.
          if (!WindowManager.isTryingToQuit()) {
            float fontSize = 12.0f;
            try {
              // Any failure reading the preference keeps the 12-point default.
              fontSize = PreferenceManager.roaming.getFloat("dialog.font.size", 12.0f);
            } catch (Throwable t) {
            }
            introLabel.setFont(introLabel.getFont().deriveFont(fontSize));
            warningLabel.setFont(introLabel.getFont());
            textArea.setFont(introLabel.getFont());

            scrollPane.setAutoscrolls(true);
            scrollPane.getVerticalScrollBar().setValue(0);

            Object possibleValues[];
            if (strings == null)
              strings = Strings.getStrings(BUNDLE_NAME);
            // The send-log button is offered only when uploads are possible and
            // ReportableErrorHandler accepts the first throwable; a null throwable counts as
            // reportable.
            if (SessionManager.canUploadSessionLog() && ReportableErrorHandler.reportThrowable(dialogThrowable)) {
              possibleValues = new Object[] { strings.get("ErrorManager.DialogButton"), strings.get("ErrorManager.DialogSendLog") };
            } else {
              possibleValues = new Object[] { strings.get("ErrorManager.DialogButton") };
            }
            // Blocks until the dialog closes; choice 1 is the send-log button, and closing the
            // window returns -1.
            int choice = JOptionPane.showOptionDialog(frame, errorPanel, strings.get("ErrorManager.DialogTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, possibleValues, possibleValues[0]);
            textArea.setText("");
            warningLabel.setText("");
            showingError = false;
            if (choice == 1)
              SessionManager.uploadSessionLog(throwableMessage, message, false);
          }
        }
      }
    }
  };

}
