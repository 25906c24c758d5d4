package com.t4l.net;

import com.t4l.prefs.PreferenceManager;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * The HTTP proxy preference. It is kept in the nonroaming preferences and applied to all of the
 * program's HTTP and HTTPS connections through the JVM's proxy properties; a proxy user name and
 * password are answered to the proxy's requests for them.
 */
public class ProxySettings {

	static final String HOST_KEY = "proxy.http.host";
	static final String PORT_KEY = "proxy.http.port";
	static final String USER_KEY = "proxy.user";
	static final String PASSWORD_KEY = "proxy.password";

	private static boolean authenticatorInstalled = false;
	/** Whether the JVM's proxy properties were set from the preference (and not on the command line). */
	private static boolean propertiesSet = false;

	/** Returns {host, port} of the proxy in use, or null when there is none. */
	public static String[] getHttpProxy() {
		String host = prefs().getString(HOST_KEY, null);
		if (host == null || host.length() == 0)
			return null;
		int port = prefs().getInt(PORT_KEY, -1);
		// A port of -1, meaning none stored, becomes "", which apply turns into 80.
		return new String[] { host, (port < 0) ? "" : String.valueOf(port) };
	}

	/** Returns {user, password} for the proxy, or null when none is set. */
	public static String[] getUserInfo() {
		String user = prefs().getString(USER_KEY, null);
		if (user == null)
			return null;
		String password = prefs().getEncryptedString(PASSWORD_KEY, "");
		return new String[] { user, password };
	}

	/** Sets the proxy; a null or empty host means none. A negative port means the default, 80. */
	public static void setHttpProxy(String host, int port) {
		if (host == null || host.trim().length() == 0) {
			// The port is cleared along with the host, so an old port does not outlive it.
			prefs().setString(HOST_KEY, null);
			prefs().setString(PORT_KEY, null);
		} else {
			prefs().setString(HOST_KEY, host.trim());
			// A negative port is stored as given; getHttpProxy reports it as "".
			prefs().setInt(PORT_KEY, port);
		}
		apply();
	}

	/** Sets the user name and password given to the proxy; a null user means none. */
	public static void setUserInfo(String user, String password) {
		if (user == null) {
			prefs().setString(USER_KEY, null);
			prefs().setEncryptedString(PASSWORD_KEY, null);
		} else {
			prefs().setString(USER_KEY, user);
			// A null password is stored as "", so getUserInfo returns a full pair.
			prefs().setEncryptedString(PASSWORD_KEY, (password == null) ? "" : password);
		}
		apply();
	}

	/**
	 * Applies the stored proxy preference to the JVM's connections. With no proxy stored, proxy
	 * properties given on the command line are left as they are.
	 */
	public static synchronized void apply() {
		String[] proxy = getHttpProxy();
		String[] schemes = { "http", "https" };
		for (int i = 0; i < schemes.length; i++) {
			if (proxy == null) {
				// Only properties this class set are cleared, so ones given on the command line
				// survive.
				if (propertiesSet) {
					System.clearProperty(schemes[i] + ".proxyHost");
					System.clearProperty(schemes[i] + ".proxyPort");
				}
			} else {
				System.setProperty(schemes[i] + ".proxyHost", proxy[0]);
				System.setProperty(schemes[i] + ".proxyPort", (proxy[1].length() == 0) ? "80" : proxy[1]);
			}
		}
		// Updated after the loop, so both schemes are handled under the previous value.
		propertiesSet = proxy != null;
		// Installed at most once and never removed. It reads the preference at every request, so
		// later changes to the user or password take effect. Setting it replaces any other default
		// Authenticator.
		if (!authenticatorInstalled && getUserInfo() != null) {
			authenticatorInstalled = true;
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					String[] info = getUserInfo();
					// Only a proxy's request is answered; a server's gets null.
					if (info == null || getRequestorType() != RequestorType.PROXY)
						return null;
					return new PasswordAuthentication(info[0], info[1].toCharArray());
				}
			});
		}
	}

	private static PreferenceManager prefs() {
		// Falls back to the roaming preferences when there are no nonroaming ones.
		if (PreferenceManager.nonroaming != null)
			return PreferenceManager.nonroaming;
		return PreferenceManager.roaming;
	}
}
