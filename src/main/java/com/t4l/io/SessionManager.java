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
 * Keeps the session log, "Session Log.txt" in a folder in the user's home
 * named after the program (for example ~/.Pixie), that each run writes its
 * output to. The log can be sent to the server that -Dt4l.sessionlog.url
 * names (an HTTP URL that takes a POST).
 */
public class SessionManager {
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
		if (logFile != null)
			return;
		String name = appName == null ? "T4L" : appName;
		File directory = new File(System.getProperty("user.home"), "." + name.replaceAll("\\s", ""));
		directory.mkdirs();
		logFile = new File(directory, "Session Log.txt");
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
	}

	/** The session log of this run; set up with a default name if initialize() was not called. */
	public static synchronized File getFile() {
		if (logFile == null)
			initialize(null, 0, false);
		return logFile;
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
		String url = System.getProperty("t4l.sessionlog.url");
		return url != null && url.length() > 0 && getFile().exists();
	}

	/**
	 * POSTs the session log with the error and the user's message to t4l.sessionlog.url,
	 * on its own thread unless blocking. Returns whether it was taken (true when not blocking).
	 */
	public static boolean uploadSessionLog(final String throwableMessage, final String message, boolean blocking) {
		if (!canUploadSessionLog())
			return false;
		if (!blocking) {
			new Thread("Session Log Upload") {
				public void run() {
					uploadSessionLog(throwableMessage, message, true);
				}
			}.start();
			return true;
		}
		try {
			String body = "error=" + URLEncoder.encode(String.valueOf(throwableMessage), "UTF-8")
					+ "&message=" + URLEncoder.encode(String.valueOf(message), "UTF-8")
					+ "&log=" + URLEncoder.encode(MiscIO.readFile(getFile()).toString(), "UTF-8");
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("t4l.sessionlog.url")).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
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
