package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;

/**
 * Decides where the program keeps its session files: a folder in the
 * user's home named after the program (for example ~/.Pixie) holding the
 * preferences and the logs. Each run writes its output to the session log,
 * "Session Log.txt" in that folder; the log of the run before is kept as
 * "Session Log.old.txt".
 * <p>
 * A session log can be sent to a support server when the system property
 * <code>t4l.sessionlog.url</code> names one (an HTTP URL that takes a POST).
 */
public class SessionManager {
	/** The system property naming the URL that session logs are sent to. */
	public static final String UPLOAD_URL_PROPERTY = "t4l.sessionlog.url";

	private static String name = null;
	private static float version = 0;
	private static File directory = null;
	private static File logFile = null;
	private static HashSet printed = new HashSet();

	private SessionManager() {
	}

	/**
	 * Sets up the session folder of a program and begins its session log.
	 * Later calls do nothing.
	 * @param appName the program's name; the folder is ~/.&lt;appName&gt; without spaces
	 * @param appVersion the program's version, written at the top of the log
	 * @param redirectOutput if true, System.out and System.err are written to
	 * the session log as well as to the console
	 */
	public static synchronized void initialize(String appName, float appVersion, boolean redirectOutput) {
		if (directory != null)
			return;
		name = appName == null ? "T4L" : appName;
		version = appVersion;
		directory = new File(System.getProperty("user.home"), "." + name.replaceAll("\\s", ""));
		if (!directory.exists() && !directory.mkdirs()) {
			// an unwritable home: keep the session in the temp folder
			directory = new File(System.getProperty("java.io.tmpdir"), "." + name.replaceAll("\\s", "") + "-" + System.getProperty("user.name"));
			directory.mkdirs();
		}
		logFile = new File(directory, "Session Log.txt");
		File old = new File(directory, "Session Log.old.txt");
		if (logFile.exists()) {
			old.delete();
			logFile.renameTo(old);
		}
		if (redirectOutput) {
			try {
				OutputStream log = new FileOutputStream(logFile);
				System.setOut(new PrintStream(new TeeOutputStream(System.out, log), true));
				System.setErr(new PrintStream(new TeeOutputStream(System.err, log), true));
			} catch (IOException e) {
				System.err.println("SessionManager: unable to write the session log " + logFile + ": " + e);
			}
		}
		System.out.println(name + " " + appVersion + ", session begun " + new Date());
		System.out.println("java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + "), "
				+ System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
	}

	/** The folder that holds the session files; set up with a default name if initialize() was not called. */
	public static synchronized File getDirectory() {
		if (directory == null)
			initialize(null, 0, false);
		return directory;
	}

	/** A file of the given name in the session folder. */
	public static File getFile(String fileName) {
		return new File(getDirectory(), fileName);
	}

	/** The session log of this run. */
	public static synchronized File getFile() {
		getDirectory();
		return logFile;
	}

	/** The name given to initialize(). */
	public static String getName() {
		return name;
	}

	/** The version given to initialize(). */
	public static float getVersion() {
		return version;
	}

	/** Prints a message to System.err the first time it is asked to in this session. */
	public static void printOnce(String message) {
		synchronized (printed) {
			if (!printed.add(message))
				return;
		}
		System.err.println(message);
	}

	/** Whether a session log can be sent: a server is named and the log exists. */
	public static boolean canUploadSessionLog() {
		String url = System.getProperty(UPLOAD_URL_PROPERTY);
		return url != null && url.length() > 0 && getFile().exists();
	}

	/**
	 * Sends the session log to the server named by t4l.sessionlog.url, as an
	 * HTTP POST with the error and the user's message as parameters.
	 * @param throwableMessage the error the log is sent for
	 * @param message the user's description
	 * @param blocking if false the log is sent on its own thread
	 * @return whether the server accepted it (always true when not blocking).
	 */
	public static boolean uploadSessionLog(final String throwableMessage, final String message, boolean blocking) {
		if (!canUploadSessionLog())
			return false;
		if (!blocking) {
			Thread t = new Thread("Session Log Upload") {
				public void run() {
					upload(throwableMessage, message);
				}
			};
			t.setDaemon(true);
			t.start();
			return true;
		}
		return upload(throwableMessage, message);
	}

	private static boolean upload(String throwableMessage, String message) {
		try {
			StringBuffer body = new StringBuffer();
			body.append("application=").append(URLEncoder.encode(String.valueOf(name), "UTF-8"));
			body.append("&version=").append(version);
			body.append("&error=").append(URLEncoder.encode(String.valueOf(throwableMessage), "UTF-8"));
			body.append("&message=").append(URLEncoder.encode(String.valueOf(message), "UTF-8"));
			body.append("&log=").append(URLEncoder.encode(MiscIO.readFile(getFile()).toString(), "UTF-8"));
			byte[] data = body.toString().getBytes("UTF-8");

			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(UPLOAD_URL_PROPERTY)).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setConnectTimeout(MiscIO.TIME_THRESHOLD);
			c.setReadTimeout(MiscIO.TIME_THRESHOLD);
			OutputStream out = c.getOutputStream();
			out.write(data);
			out.close();
			int code = c.getResponseCode();
			c.disconnect();
			return code >= 200 && code < 300;
		} catch (Exception e) {
			System.err.println("SessionManager: unable to send the session log: " + e);
			return false;
		}
	}

	/** Writes everything to two streams. */
	static class TeeOutputStream extends OutputStream {
		OutputStream a, b;

		TeeOutputStream(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		public synchronized void write(int i) throws IOException {
			a.write(i);
			try {
				b.write(i);
			} catch (IOException e) {
			}
		}

		public synchronized void write(byte[] bytes, int off, int len) throws IOException {
			a.write(bytes, off, len);
			try {
				b.write(bytes, off, len);
			} catch (IOException e) {
			}
		}

		public synchronized void flush() throws IOException {
			a.flush();
			try {
				b.flush();
			} catch (IOException e) {
			}
		}
	}
}
