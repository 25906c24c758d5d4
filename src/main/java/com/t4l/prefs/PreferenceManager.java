package com.t4l.prefs;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.net.ProxySettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Typed preference values kept as strings in a Properties table, read from and saved to a
 * PreferenceStorageHandler.
 * <P>
 * initialize() opens the program's stores: <code>roaming</code> (the user's preference folder),
 * <code>nonroaming</code> (the machine's), <code>hidden</code> (a quiet machine store under its
 * own name) and <code>shared</code> (the user's store common to all the programs). They are
 * saved when the program quits (saveAll), and whenever a caller calls save().
 * <P>
 * A value missing here is looked up in the backups, in the order they were added, before the
 * default is returned.
 */
public class PreferenceManager {

	/**
	 * When true, failed saves are reported; otherwise save() fails quietly.
	 */
	public static boolean debugging = false;

	/**
	 * Set by initialize(); null before it runs. hidden stays null when its store cannot be opened.
	 */
	public static PreferenceManager roaming, nonroaming, hidden, shared;

	/** File name of the store shared by all the programs, in the roaming folder. */
	public static final String SHARED_NAME = "Shared Prefs.pref";

	/**
	 * Shared by all managers; the Mac menu is set up only for the first handler added.
	 */
	private static Vector preferenceHandlers = new Vector();

	String name;
	Properties data;
	PreferenceStorageHandler handler;
	/**
	 * Searched in order by getValue for keys missing here.
	 */
	Vector backups = new Vector();

	/**
	 * A manager made this way has no store: save() and canWrite() return false. A null data starts
	 * empty.
	 */
	public PreferenceManager(String name, Properties data) {
		this.name = name;
		this.data = (data == null) ? new Properties() : data;
	}

	/** Loads the values of handler; a store that cannot be read starts empty. */
	public PreferenceManager(PreferenceStorageHandler handler) {
		this.handler = handler;
		this.name = handler.toString();
		try {
			data = handler.load();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		if (data == null)
			data = new Properties();
	}

	/**
	 * Opens the roaming, nonroaming, hidden and shared stores. prefsName names the program's own
	 * preference file and hiddenName the hidden one. A roaming, nonroaming or shared store that
	 * cannot be opened is kept in memory only; a hidden one is left null. Then the stored proxy
	 * preference is applied.
	 */
	public static synchronized void initialize(String prefsName, String hiddenName) {
		// roaming and shared are opened in the roaming folder, nonroaming and hidden in the
		// machine's.
		roaming = open(prefsName, true, true);
		nonroaming = open(prefsName, false, true);
		// Opened without error output, so a failure here is silent, and it gets no in-memory store
		// below.
		hidden = open(hiddenName, false, false);
		shared = open(SHARED_NAME, true, true);
		if (roaming == null)
			roaming = new PreferenceManager(prefsName, new Properties());
		if (nonroaming == null)
			nonroaming = new PreferenceManager(prefsName, new Properties());
		if (shared == null)
			shared = new PreferenceManager(SHARED_NAME, new Properties());
		ProxySettings.apply();
	}

	private static PreferenceManager open(String fileName, boolean roaming, boolean includeOutput) {
		try {
			// Any Throwable, including a failure to load a class, gives null so that initialize
			// can use an in-memory store.
			return new PreferenceManager(new FilePreferenceHandler(fileName, roaming, includeOutput, true));
		} catch (Throwable t) {
			// includeOutput also decides whether the failure is reported.
			if (includeOutput)
				ErrorManager.println(t);
			return null;
		}
	}

	/** Saves every store that initialize opened. */
	public static synchronized void saveAll() {
		// hidden may be null; in-memory stores have no handler, so their save() only returns
		// false.
		PreferenceManager[] all = new PreferenceManager[] { roaming, nonroaming, hidden, shared };
		for (int i = 0; i < all.length; i++) {
			if (all[i] != null)
				all[i].save();
		}
	}

	/**
	 * Adds a handler called when the user picks Preferences in the Mac application menu.
	 */
	public static void addPreferenceHandler(PreferenceHandler h) {
		preferenceHandlers.add(h);
		// The menu item and listener are installed once, for the first handler; later handlers are
		// only added to the list, which the listener reads on each request. On other systems
		// handlers are kept but not called from here.
		if (preferenceHandlers.size() > 1 || !OSTricks.usingMac)
			return;
		try {
			// Catching Throwable also covers a runtime without the com.apple.eawt classes.
			com.apple.eawt.Application app = com.apple.eawt.Application.getApplication();
			app.addPreferencesMenuItem();
			app.setEnabledPreferencesMenu(true);
			app.addApplicationListener(new com.apple.eawt.ApplicationAdapter() {
				public void handlePreferences(com.apple.eawt.ApplicationEvent e) {
					for (int i = 0; i < preferenceHandlers.size(); i++)
						((PreferenceHandler) preferenceHandlers.get(i)).preferencesRequested();
					e.setHandled(true);
				}
			});
		} catch (Throwable t) {
			ErrorManager.println(t);
		}
	}

	/** Values missing here are looked up in b. */
	public void addBackup(PreferenceManager b) {
		// Ignores null, this manager itself and a backup already added.
		if (b != null && b != this && !backups.contains(b))
			backups.add(b);
	}

	/** Copies every value of this manager into its backups. */
	public void saveToBackups() {
		for (int i = 0; i < backups.size(); i++) {
			PreferenceManager b = (PreferenceManager) backups.get(i);
			// Values here overwrite same-key values in the backup; keys found only in the backup
			// stay.
			b.data.putAll(data);
		}
	}

	/** The table of raw values; changes to it change this manager. */
	public Properties getData() {
		return data;
	}

	/** Writes the values to the store. Returns false when there is no store or writing failed. */
	public boolean save() {
		if (handler == null)
			return false;
		try {
			// Properties methods lock the table itself, so holding its lock keeps other threads
			// from changing it while the handler writes it.
			synchronized (data) {
				handler.save(data);
			}
			return true;
		} catch (Exception e) {
			if (debugging)
				ErrorManager.println(e);
			return false;
		}
	}

	public boolean canWrite() {
		return handler != null && handler.canWrite();
	}

	public void remove(String key) {
		data.remove(key);
	}

	public void clear() {
		data.clear();
	}

	/** Returns the values whose keys start with prefix, under their whole keys. */
	public Properties getFamily(String prefix) {
		Properties p = new Properties();
		String start = prefix;
		Enumeration e = data.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			// Only this manager's own values are searched, not its backups.
			if (key instanceof String && ((String) key).startsWith(start))
				p.put(key, data.get(key));
		}
		return p;
	}

	/** Removes every value that getFamily(prefix) would return. */
	public void deleteFamily(String prefix) {
		// The keys are collected first, so data is not changed while its own keys are being
		// enumerated.
		Enumeration e = getFamily(prefix).keys();
		while (e.hasMoreElements())
			data.remove(e.nextElement());
	}

	/** The stored text under key, here or in a backup, or null. */
	protected String getValue(String key) {
		// A value here wins over any backup; each backup in turn also searches its own backups.
		Object v = data.get(key);
		if (v != null)
			return v.toString();
		for (int i = 0; i < backups.size(); i++) {
			String s = ((PreferenceManager) backups.get(i)).getValue(key);
			if (s != null)
				return s;
		}
		return null;
	}

	/** Stores value under key; null removes the key. Returns true when the stored value changed. */
	protected boolean setValue(String key, String value) {
		Object old;
		if (value == null)
			old = data.remove(key);
		else
			old = data.put(key, value);
		// Setting "a" over "a" returns false, and so does removing a key that is not there.
		return (old == null) ? value != null : !old.equals(value);
	}

	public String getString(String key, String defaultValue) {
		String s = getValue(key);
		return (s == null) ? defaultValue : s;
	}

	public boolean setString(String key, String value) {
		return setValue(key, value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String s = getValue(key);
		if (s == null)
			return defaultValue;
		// Any stored text other than "true", ignoring case and spaces, reads as false, not as the
		// default.
		return s.trim().equalsIgnoreCase("true");
	}

	public boolean setBoolean(String key, boolean value) {
		return setValue(key, String.valueOf(value));
	}

	public int getInt(String key, int defaultValue) {
		try {
			// A missing key makes getValue return null; the resulting NullPointerException falls
			// back to the default, as unparsable text does. The other number getters work the same
			// way.
			return Integer.parseInt(getValue(key).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean setInt(String key, int value) {
		return setValue(key, String.valueOf(value));
	}

	public long getLong(String key, long defaultValue) {
		try {
			return Long.parseLong(getValue(key).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean setLong(String key, long value) {
		return setValue(key, String.valueOf(value));
	}

	public float getFloat(String key, float defaultValue) {
		try {
			return Float.parseFloat(getValue(key).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean setFloat(String key, float value) {
		return setValue(key, String.valueOf(value));
	}

	public double getDouble(String key, double defaultValue) {
		try {
			return Double.parseDouble(getValue(key).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean setDouble(String key, double value) {
		return setValue(key, String.valueOf(value));
	}

	/** Dates are kept as milliseconds since 1970. */
	public Date getDate(String key, Date defaultValue) {
		try {
			return new Date(Long.parseLong(getValue(key).trim()));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean setDate(String key, Date value) {
		return setValue(key, (value == null) ? null : String.valueOf(value.getTime()));
	}

	public File getFile(String key, File defaultValue) {
		String s = getValue(key);
		return (s == null) ? defaultValue : new File(s);
	}

	public boolean setFile(String key, File value) {
		// Kept as an absolute path, so a relative file is resolved against the working directory
		// at the time it is set.
		return setValue(key, (value == null) ? null : value.getAbsolutePath());
	}

	/** Colors are kept as their ARGB value. */
	public Color getColor(String key, Color defaultValue) {
		try {
			// Parsed as a long, then cast, so both the negative value getRGB writes and an
			// unsigned one read back: -16777216 is opaque black, and 4294967295 gives opaque
			// white.
			return new Color((int) Long.parseLong(getValue(key).trim()), true);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean setColor(String key, Color value) {
		return setValue(key, (value == null) ? null : String.valueOf(value.getRGB()));
	}

	public Dimension getDimension(String key, Dimension defaultValue) {
		try {
			// Kept as "640x480"; a missing key, a single number or text that is not a number gives
			// the default.
			StringTokenizer st = new StringTokenizer(getValue(key), "x");
			return new Dimension(Integer.parseInt(st.nextToken().trim()), Integer.parseInt(st.nextToken().trim()));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public boolean setDimension(String key, Dimension value) {
		return setValue(key, (value == null) ? null : value.width + "x" + value.height);
	}

	/**
	 * A Color is kept like setColor keeps it, a GradientPaint as its two points and colors, and
	 * any other serializable paint in serialized form. Other paints cannot be kept and leave the
	 * stored value as it was.
	 */
	public Paint getPaint(String key, Paint defaultValue) {
		String s = getValue(key);
		if (s == null)
			return defaultValue;
		try {
			// The prefixes are checked before plain colours; 9 and 7 are the lengths of
			// "gradient:" and "object:".
			if (s.startsWith("gradient:")) {
				StringTokenizer st = new StringTokenizer(s.substring(9), ",");
				float x1 = Float.parseFloat(st.nextToken());
				float y1 = Float.parseFloat(st.nextToken());
				Color c1 = new Color((int) Long.parseLong(st.nextToken()), true);
				float x2 = Float.parseFloat(st.nextToken());
				float y2 = Float.parseFloat(st.nextToken());
				Color c2 = new Color((int) Long.parseLong(st.nextToken()), true);
				boolean cyclic = st.nextToken().equals("true");
				return new GradientPaint(x1, y1, c1, x2, y2, c2, cyclic);
			} else if (s.startsWith("object:")) {
				// The bytes are read as one serialized object; one that is not a Paint fails the
				// cast and the default is returned.
				byte[] b = Base64.getDecoder().decode(s.substring(7));
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
				Object obj = in.readObject();
				in.close();
				return (Paint) obj;
			}
			// Text without a prefix is a colour as setColor writes it.
			return new Color((int) Long.parseLong(s.trim()), true);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public void setPaint(String key, Paint p) {
		if (p == null) {
			setValue(key, null);
		} else if (p instanceof Color) {
			setColor(key, (Color) p);
		} else if (p instanceof GradientPaint) {
			GradientPaint g = (GradientPaint) p;
			// White to black over 100 pixels downwards is kept as
			// "gradient:0.0,0.0,-1,0.0,100.0,-16777216,false".
			setValue(key, "gradient:" + g.getPoint1().getX() + "," + g.getPoint1().getY() + "," + g.getColor1().getRGB() + ","
				+ g.getPoint2().getX() + "," + g.getPoint2().getY() + "," + g.getColor2().getRGB() + "," + g.isCyclic());
		} else if (p instanceof Serializable) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(p);
				out.close();
				setValue(key, "object:" + Base64.getEncoder().encodeToString(bytes.toByteArray()));
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		} else {
			System.err.println("PreferenceManager: a " + p.getClass().getName() + " cannot be stored under \"" + key + "\".");
		}
	}

	/**
	 * Passwords are kept enciphered with a key made from the user's name, so that they cannot be
	 * read off the preference file at a glance. It is no protection against a determined reader.
	 */
	public String getEncryptedString(String key, String defaultValue) {
		String s = getValue(key);
		if (s == null)
			return defaultValue;
		try {
			// A value that does not decode or decipher, such as one saved under another user name,
			// gives the default.
			byte[] b = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(s));
			return new String(b, "UTF-8");
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public void setEncryptedString(String key, String value) {
		if (value == null) {
			setValue(key, null);
			return;
		}
		try {
			byte[] b = cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes("UTF-8"));
			setValue(key, Base64.getEncoder().encodeToString(b));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		// The AES key is the first 16 bytes of this digest, so it depends only on the user name:
		// the same user name reads the same values on any machine.
		byte[] k = MessageDigest.getInstance("SHA-256").digest(("preferences " + System.getProperty("user.name")).getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, 0, 16, "AES"));
		return c;
	}

	public String toString() {
		return "PreferenceManager[" + name + "]";
	}
}
