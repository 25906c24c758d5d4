/*
 * Talks to a remote media catalog over HTTP and turns its XML replies into ExtendedURL entries for
 * the library browser. initialize starts a background job that hashes the registration code, asks
 * the server how many days of access remain, and stores the outcome in shared static status,
 * expiry and availability fields, possibly queuing a warning dialog; isAvailable blocks until that
 * job finishes. listChildren maps a local file under the media directory to a category query.
 * parseURL downloads each query URL once into a temp file cached by URL, then scans it line by
 * line, handing tag text to parseTag and parseKeys.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.Utilities;
import com.t4l.awt.Encrypt;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.job.Job;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.resources.Messages;
import com.t4l.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Supports connection to the media server to communicate via URL.
 */
public class MediaServer {
    /**
     * The <code>Strings</code> resource object for locale specific strings.
     */
    private static final String BUNDLE_NAME = "com.t4l.swing.resources.messages";
    /**
     * Localized text source for the expiry warnings shown by the initialize job.
     */
    public static Strings strings = Strings.getStrings(BUNDLE_NAME);

	/*****************************************************************************
	 *   server status
	 *****************************************************************************/

    public static int STATUS_OK = 0;
    public static int STATUS_ERROR = 1;
    public static int STATUS_EXPIRED = 0;
    public static int STATUS_UNCONNECTED = 2;
    public static int STATUS_UNKNOWN = 3;

    /**
     * Starts as STATUS_UNKNOWN and is overwritten by the initialize job once it has a result or an
     * error.
     */
    static int status = STATUS_UNKNOWN;

	/*****************************************************************************
	 *   query definitions
	 *****************************************************************************/

	public static Locale locale = Locale.getDefault();

	/**
	 * Random value from Utilities.getPassword(8), created once per class load and sent as the id
	 * parameter of every query.
	 */
	private static final String ID = Utilities.getPassword(8);

	private static final String server = "http://media.catalog.example/";

	/***** registration stuff *****/
	static String regHash = "";
	/**
	 * regHash and regTrim stay empty until the initialize job sets them, so queries built before
	 * that carry empty regcode and appID values.
	 */
	static String regTrim = "";
	/**
	 * Stays -1 until a validate reply is parsed, and is also -1 when the reply holds no value
	 * element.
	 */
	static int days_till_exp = -1;

	public static final long thresholdErrorWait = 2500L;


	/**
	 * Rebuilt on each call so it picks up regHash and regTrim once initialize has set them; it
	 * reads Locale.getDefault() directly rather than the locale field.
	 */
	public static String getQueryBase() {
		return	server+"query.xml?&id="+ID+"&locale="+Locale.getDefault()+
				"&root_cat=library"+
				"&regcode="+regHash+"&appID="+regTrim;
	}

	public static String getCategoryBase() {
		return getQueryBase()+"&category=library";
	}

	public static String getThemesBase() {
		return getQueryBase()+"&root_cat=themes";
	}



    /**
     * Tests for access to the media server.
     */
	public static void initialize(final ApplicationFrame frame, final String regcode) {
		// Returns only after a previous job has finished; a second call made while the first job
		// is still running starts another job.
		if (availabilityTested) return;
		Job test = new Job() {
			public int getPriority() { return 0; }

			public void run() {
				BufferedReader br = null;
				try {
					// Without a registration code both query parameters are sent as trial.
					String rhash = "trial";
					String trimcode = "trial";
					// Example: regcode ABCD-1234 has its dashes removed and is lowercased to
					// abcd1234, whose MD5 digest is Base64-encoded into regHash, while its first
					// four characters become regTrim abcd. A code shorter than four characters
					// makes substring throw, which the Throwable handler turns into
					// STATUS_UNKNOWN.
					if ((regcode!=null)&&(regcode.length()>0)) {
						String pregcode = MiscIO.replaceText(regcode,"-","",true).toLowerCase();
						MessageDigest md = MessageDigest.getInstance("MD5");
						md.reset();
						md.update(pregcode.getBytes());
						byte[] digest = md.digest();
						rhash = Encrypt.base64Encode(digest);
						trimcode = regcode.substring(0,4);
					}
					regHash = rhash;
					regTrim = trimcode.toLowerCase();
					String urlstr = getQueryBase()+"&validate=true";

					URL url = new URL(urlstr);
					br = new BufferedReader(new InputStreamReader(url.openStream(),"ISO-8859-1"));
					String str;
					String value = null;
					// Every line is scanned and the last value line wins; substring(7, ...) skips
					// the seven-character opening tag, so the opening and closing tags must share
					// one trimmed line.
					while ((str=br.readLine())!=null) {
						str = str.trim();
						if (str.startsWith("<value>")) {
							value = str.substring(7,str.indexOf("</value>"));
						}
					}
					br.close();
					int v = -1;
					// A reply with no value leaves v at -1, which falls into the expired branch
					// below.
					if (value!=null) v = Integer.parseInt(value);

					System.out.println("Maintenance/Subscription Server (days): "+v);

					days_till_exp = v;

					// More than 45 days means available with no dialog; 1 to 45 days means
					// available plus a warning, for example 30 gives the plural message and 1 the
					// singular one; 0 or less means unavailable.
					if (v>45) {
						availabilityResult = true;
						status = STATUS_OK;
					} else if (v>0) {
						if (regcode!=null) {
							final int expiredDays = v;
							// A separate thread polls every 250 ms until the frame is visible and
							// no other message dialog is showing, so the warning neither appears
							// before the window nor stacks on another dialog; it then hands the
							// dialog to the event dispatch thread.
							Thread r = new Thread() {
								public void run() {
									while ((!frame.isVisible())||(MessageDialog.isMessageShowing())) {
										try { Thread.sleep(250); }
										catch (Exception e) { Thread.yield(); }
									}
									Runnable dialogRunnable = new Runnable() {
										public void run() {
											if (expiredDays>1) {
												MessageDialog.showWarningDialog(frame,
													strings.get("MediaServer.AccessExpiringDays",expiredDays),
													"media.server.access.expiring");
											} else {
												MessageDialog.showWarningDialog(frame,
													strings.get("MediaServer.AccessExpiringDay",expiredDays),
													"media.server.access.expiring");
											}
										}
									};
									if (SwingUtilities.isEventDispatchThread()) {
										dialogRunnable.run();
									} else {
										SwingUtilities.invokeLater(dialogRunnable);
									}
								}
							};
							r.start();
						}
						availabilityResult = true;
						status = STATUS_OK;
					} else {
						if (regcode!=null) {
							Thread r = new Thread() {
								public void run() {
									while ((!frame.isVisible())||(MessageDialog.isMessageShowing())) {
										try { Thread.sleep(250); }
										catch (Exception e) { Thread.yield(); }
									}
									Runnable dialogRunnable = new Runnable() {
										public void run() {
											MessageDialog.showWarningDialog(frame,
												strings.get("MediaServer.AccessExpired"),
												"media.server.access.expired");
										}
									};
									if (SwingUtilities.isEventDispatchThread()) {
										dialogRunnable.run();
									} else {
										SwingUtilities.invokeLater(dialogRunnable);
									}
								}
							};
							r.start();
						}

						availabilityResult = false;
						// Only replaces STATUS_UNKNOWN, so a status already set by an earlier run
						// is kept.
						if (status==STATUS_UNKNOWN) status = STATUS_EXPIRED;
					}
				} catch (NumberFormatException e) {
					ErrorManager.println(e);
					status = STATUS_UNKNOWN;
				} catch (IOException e) {
					ErrorManager.println(e);
					status = STATUS_UNCONNECTED;
				} catch (Throwable e) {
					ErrorManager.println(e);
					status = STATUS_UNKNOWN;
				} finally {
					if (br!=null) {
						try { br.close(); }
						catch (IOException ex) { }
					}
				}
				// Set on every outcome, including errors, and only after status and the result
				// have been written; this is what releases isAvailable.
				availabilityTested = true;
			}
		};
		Thread t = new Thread(test);
		t.start();
	}

	/**
	 * Maps each query URL to the temp file holding its downloaded reply; no shown code removes
	 * entries, so a repeated query reuses the first download.
	 */
	private static Hashtable urlCache = new Hashtable();

	static boolean availabilityTested = false;
	static boolean availabilityResult = false;


	/**
	 * Polls every 50 ms and does not return until an initialize job has completed; being
	 * synchronized, concurrent callers wait one at a time.
	 */
	public static synchronized boolean isAvailable() {
		while (!availabilityTested) {
			try { Thread.sleep(50); }
			catch (InterruptedException e) { Thread.yield(); }
		}
		return availabilityResult;
	}

	public static boolean isTested() { return availabilityTested; }

	public static int getDaysToExpiration() { return days_till_exp; }

	public static int getStatus() { return status; }

	public static LibraryObject[] listChildren(LibraryPanel library,
									   File file,
									   LibraryObject parentObject,
									   SortedListModel lm,
									   Cancellable cancellable,
									   Vector ignorableNames) {

		boolean check = false;
		String p = file.getAbsolutePath();

		String sep = System.getProperty("file.separator");
		String path = null;

		// Walks up the absolute path one separator at a time, comparing each prefix
		// case-insensitively with MiscIO.mediaDirectory. Example: media directory /m and file
		// /m/animals/cats give the category path animals/cats. It gives up once no separator past
		// index 0 remains or the prefix is no longer longer than the media directory.
		for (; p!=null; p = p.substring(0,p.lastIndexOf(sep))) {
			if (p.equalsIgnoreCase(MiscIO.mediaDirectory)) {
				check=true;

				path = file.getAbsolutePath();
				if (path.length()>p.length()) {
					path = path.substring(p.length()+1,path.length());
					path = MiscIO.replaceText(path,sep,"/",true);
				} else {
					// The file is the media directory itself, so the whole absolute path is used.
					path = p;
				}
				break;
			} else if ((p.lastIndexOf(sep)>0)&&(p.length()>MiscIO.mediaDirectory.length())) {
				continue;
			} else {
				p = null;
				break;
			}
		}

		if (path==null) return null;

		URL url = null;
		try {
			// Spaces become %20 and single quotes are backslash-escaped before the path is
			// appended as the category parameter.
			String epath = MiscIO.replaceText(path," ","%20");
			epath = MiscIO.replaceText(epath,"'","\\'");
			url = new URL(getQueryBase()+"&category="+epath);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		LibraryObject[] children = null;
		Vector v = parseURL(url,parentObject);

		// With a list model, entries are pushed into it and null is returned, skipping any whose
		// lowercased category_name is in ignorableNames; without one, an unfiltered array is
		// returned. Cancellation yields null in both paths.
		if (lm!=null) {

			for (int i = 0; i<v.size(); i++) {
				if ((cancellable!=null)&&(cancellable.isCancelled())) return null;
				ExtendedURL eu = (ExtendedURL)v.get(i);
				boolean add = true;
				if (eu.get("category_name")!=null) {
					String cname = (String)eu.get("category_name");
					if ((ignorableNames!=null)&&
						(ignorableNames.contains(cname.toLowerCase()))) {
						add = false;
					}
				}
				if (add) {
					if ((cancellable!=null)&&(cancellable.isCancelled())) return null;
					MediaServerLibraryObject lo = new MediaServerLibraryObject(library,(ExtendedURL)v.get(i));
					lo.setParent(parentObject);
					library.addToList(lm,lo,null);
				}
			}

			return null;
		}
		children = new LibraryObject[v.size()];
		for (int i = 0; i<children.length; i++) {
			if ((cancellable!=null)&&(cancellable.isCancelled())) return null;
			MediaServerLibraryObject lo = new MediaServerLibraryObject(library,(ExtendedURL)v.get(i));
			lo.setParent(parentObject);
			children[i] = lo;
		}

		if ((cancellable!=null)&&(cancellable.isCancelled())) return null;

		return children;
	}

	public static Vector parseURL(URL url, LibraryObject parentObject) {
		Vector v = new Vector();
		File cacheXML = null;

		// A failed download returns an empty vector and caches nothing; a ConnectException also
		// marks the server unavailable.
		if (urlCache.get(url)==null) {
			try {
				File temp = FileManager.createTempFile();
				BufferedWriter writer = new BufferedWriter(
					new FileWriter(temp,true));

				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(),"ISO-8859-1"));
				String s2 = reader.readLine();
				while (s2!=null) {
					writer.write(s2+"\n");
					s2 = reader.readLine();
				}
				reader.close();
				writer.close();
				urlCache.put(url,temp);
				cacheXML = temp;
			} catch (Exception e) {
				ErrorManager.println(e);
				if (e instanceof ConnectException) {
					availabilityResult = false;
				}
				return v;
			}
		} else {
			cacheXML = (File)urlCache.get(url);
		}

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(cacheXML));
			String s = br.readLine();
			// A URL containing category=root is a root query: only category lines produce entries,
			// each a new category query named after its quoted attribute. Otherwise subcategory
			// and image blocks are collected and parsed by parseKeys.
			boolean isRootQuery = (url.toString().indexOf("category=root")!=-1);
			String parent = null;
			while (s!=null) {
				s = s.trim();
				if (s.startsWith("<category")) {
					parent = parseTag(s);
					if (isRootQuery) {
						ExtendedURL eu = new ExtendedURL(new URL(getQueryBase()+"&category="+parent));
						eu.setName(parent);
						eu.put("parent",parentObject);
						v.add(eu);
					}
				} else if (s.startsWith("<subcategory")) {
					if (!isRootQuery) {
						String k = "";
						// Gathers the lines between the opening and closing tag, excluding both,
						// as newline-separated text for parseKeys.
						s = br.readLine().trim();
						while ((s!=null)&&(!s.startsWith("</subcategory>"))) {
							k+=s+"\n";
							s = br.readLine();
							if (s!=null) s = s.trim();
						}
						ExtendedURL eu = parseKeys(k);
						if (eu!=null) {
							if (parentObject!=null) eu.put("parent",parentObject);
							v.add(eu);
						}
					}
				} else if (s.startsWith("<image>")) {
					String k = "";
					s = br.readLine().trim();
					while ((s!=null)&&(!s.startsWith("</image>"))) {
						k+=s+"\n";
						s = br.readLine();
						if (s!=null) s = s.trim();
					}
					ExtendedURL eu = parseKeys(k);
					if (eu!=null) {
						if (parentObject!=null) eu.put("parent",parentObject);
						v.add(eu);
					}
				}
				s = br.readLine();
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		} finally {
			if (br!=null) {
				try { br.close(); }
				catch (IOException ex) { }
			}
		}

		return v;
	}

	/**
	 * Returns the text between the first two double quotes, for example animals from a category
	 * line whose attribute is "animals"; returns null when there are not two quotes.
	 */
	private static String parseTag(String s) {
		try {
			String n = s.substring(s.indexOf("\"")+1);
			n = n.substring(0,n.indexOf("\""));
			return n;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Accumulates lines into s2: a leading tag opens a key, and once its closing tag appears, the
	 * text before it becomes the value, so values may span lines. Example: a line holding a name
	 * tag around Cat stores name=Cat. Values starting with http:/ have spaces encoded.
	 */
	private static ExtendedURL parseKeys(String keys) {
		try {
			Hashtable hashtable = new Hashtable();
			BufferedReader br = new BufferedReader(new StringReader(keys));
			String s = br.readLine();
			String key = null;
			String data = null;
			String s2 = "";

			while (s!=null) {
				s2+=s;
				s2 = s2.trim();

				if (key==null) {
					if (s2.charAt(0)=='<') {
						s2 = s2.substring(1);
						key = s2.substring(0,s2.indexOf(">"));
						s2 = s2.substring(key.length()+1);
					}
				}
				if (s2.indexOf("</"+key+">")!=-1) {

					data = s2.substring(0,s2.indexOf("</"+key+">"));
					if (data.startsWith("http:/")) {
						data = MiscIO.replaceText(data," ","%20");
					}

					hashtable.put(key,data);
					s2 = "";
					key = null;
				}
				s = br.readLine();
			}
			// An entry with src becomes a leaf pointing at that address; otherwise one with id
			// becomes a category query; an entry with neither yields null. In both cases all
			// parsed keys are copied onto the ExtendedURL.
			if (hashtable.get("src")!=null) {
				if (hashtable.get("src")==null) return null;
				ExtendedURL eu = new ExtendedURL(new URL((String)hashtable.get("src")));

				Enumeration e = hashtable.keys();
				while (e.hasMoreElements()) {
					String k = (String)e.nextElement();
					eu.put(k,hashtable.get(k));
				}
				if (hashtable.get("name")!=null) {
					eu.setName((String)hashtable.get("name"));
				}
				return eu;
			} else if (hashtable.get("id")!=null) {
				ExtendedURL eu = new ExtendedURL(
					new URL(getQueryBase()+"&category="+hashtable.get("id")));

				Enumeration e = hashtable.keys();
				while (e.hasMoreElements()) {
					String k = (String)e.nextElement();
					eu.put(k,hashtable.get(k));
				}
				if (hashtable.get("name")!=null) {
					eu.setName((String)hashtable.get("name"));
				}
				if (hashtable.get("category_name")!=null) {
					eu.put("category_name",hashtable.get("category_name"));
				}
				if (hashtable.get("icon")!=null) {
					eu.put("icon",hashtable.get("icon"));
				}
				return eu;
			}
		} catch (IOException e) {
			ErrorManager.println(e);
			// Read failures are rethrown unchecked with a localized message.
			throw new RuntimeException(Messages.getString("LibraryPanel.ImageRetrieveError"));
		}
		return null;
	}
}
