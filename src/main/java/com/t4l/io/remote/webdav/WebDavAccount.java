/*
 * Represents a WebDAV account whose settings live in the shared preferences under keys
 * "webdavaccount.<id>.<field>". Every getter and setter reads or writes the store directly; the
 * object holds only the id and an in-memory password. The public constructor makes a new account
 * with a fresh random id, while getAccount rebuilds an object for an id already stored. The
 * password stays in the store only while rememberpass is true, and putSettings hands the stored
 * port and timeout to a Remote.
 */
package com.t4l.io.remote.webdav;

import com.t4l.error.ErrorManager;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.prefs.PreferenceManager;

import java.util.Random;

public class WebDavAccount implements RemoteAccount
{


	/**
	 * Returns the stored WebDAV account with the given id, or null if no such
	 * account exists in the preferences.
	 *
	 * @param id
	 *            The id of the account.
	 */
	public static WebDavAccount getAccount (long id)
	{
		// The public constructor writes the ".id" key, so the default -1 means the id was never
		// stored; the error is logged and null is returned, not thrown.
		if (PreferenceManager.shared.getLong ("webdavaccount." + id + ".id", -1) == -1)
		{
			IllegalArgumentException e = new IllegalArgumentException ("Can't find WebDAV account id: " + id);
			ErrorManager.println (e);
			return null;
		}
		return new WebDavAccount (id);
	}


	/**
	 * -1 marks that no id has been chosen yet and keeps the constructor's loop running.
	 */
	long ID = -1;

	String pass;


	public WebDavAccount (String name)
	{
		Random r = new Random (System.currentTimeMillis ());

		// Draws random longs, seeded from the current time, until one has no stored keys under its
		// prefix.
		while (ID == -1)
		{
			long t = r.nextLong ();

			if (PreferenceManager.shared.getFamily ("webdavaccount." + t).isEmpty ())
			{
				ID = t;
				break;
			}
		}
		
		// Storing the id and name at once lets getAccount find this account and puts it among the
		// stored accounts.
		PreferenceManager.shared.setLong ("webdavaccount." + ID + ".id", ID);
		PreferenceManager.shared.setString ("webdavaccount." + ID + ".name", name);
	}
	

	private WebDavAccount (long id)
	{
		ID = id;
	}
	

	/**
	 * Method used for debugging from the SiteManager.
	 */
	public String toString ()
	{
		// The text leaves out the password.
		return "webdavaccount: name=" + getName () + " host=" + getHost () + " user=" + getUser () + " port=" + getPort () + " timeout=" + getTimeout ();
	}
	

	public String getName ()
	{
		return PreferenceManager.shared.getString ("webdavaccount." + ID + ".name", null);
	}
	

	public void setName (String newName)
	{
		// Writes only when the name changes; a null newName throws NullPointerException.
		if (!newName.equals (getName ()))
			PreferenceManager.shared.setString ("webdavaccount." + ID + ".name", newName);
	}
	

	public String getHost ()
	{
		return PreferenceManager.shared.getString ("webdavaccount." + ID + ".host", null);
	}
	

	public void setHost (String host)
	{
		PreferenceManager.shared.setString ("webdavaccount." + ID + ".host", host);
	}
	

	public String getUser ()
	{
		return PreferenceManager.shared.getString ("webdavaccount." + ID + ".user", null);
	}
	

	public void setUser (String user)
	{
		PreferenceManager.shared.setString ("webdavaccount." + ID + ".user", user);
	}
	

	public String getPassword ()
	{
		// A stored password wins; without one, the password last set on this object is returned,
		// or null.
		String stored = PreferenceManager.shared.getEncryptedString ("webdavaccount." + ID + ".password", null);

		if (stored != null)
			pass = stored;
		return pass;
	}
	

	public void setPassword (String pass)
	{
		// The in-memory copy is always kept, so the password works for this object even when it is
		// not remembered; with remember off, any stored copy is cleared.
		this.pass = pass;

		if (getRememberPass ())
			PreferenceManager.shared.setEncryptedString ("webdavaccount." + ID + ".password", pass);
		else
			PreferenceManager.shared.setEncryptedString ("webdavaccount." + ID + ".password", null);
	}
	

	public int getPort ()
	{
		// Unset values fall back to defaults: port 80, default directory "/", timeout 30000 ms and
		// rememberpass false.
		return PreferenceManager.shared.getInt ("webdavaccount." + ID + ".port", 80);
	}
	

	public void setPort (int port)
	{
		PreferenceManager.shared.setInt ("webdavaccount." + ID + ".port", port);
	}
	

	public String getDefaultDir ()
	{
		return PreferenceManager.shared.getString ("webdavaccount." + ID + ".defaultdir", "/");
	}
	

	public void setDefaultDir (String dir)
	{
		PreferenceManager.shared.setString ("webdavaccount." + ID + ".defaultdir", dir);
	}


	public boolean getRememberPass ()
	{
		return PreferenceManager.shared.getBoolean ("webdavaccount." + ID + ".rememberpass", false);
	}


	public void setRememberPass (boolean remember)
	{
		PreferenceManager.shared.setBoolean ("webdavaccount." + ID + ".rememberpass", remember);
	}
	

	public void setTimeout (int millis)
	{
		PreferenceManager.shared.setInt ("webdavaccount." + ID + ".timeout", millis);
	}
	

	public int getTimeout ()
	{
		return PreferenceManager.shared.getInt ("webdavaccount." + ID + ".timeout", 30000);
	}
	

	/**
	 * Sort the accounts.
	 */
	public int compareTo (Object obj)
	{
		// Only another WebDavAccount is accepted; accounts are ordered by name.
		if (! (obj instanceof WebDavAccount))
			throw new ClassCastException ("A webdavaccount object expected.");
		return getName ().compareTo (((RemoteAccount)obj).getName ());
	}
	

	/**
	 * Clone this Account's properties and store them with a new default name.
	 */
	public Object clone ()
	{
		// Tries "<name> <suffix>", then the same with " 1" through " 9", taking the first whose
		// lookup returns null; if all ten are found, " 10" is used without a check.
		String defaultName = getName () + " " + WebDav.strings.get ("CopiedSiteDefaultSuffix");
		String curName = defaultName;
		int ctr = 0;

		while (ctr < 10)
		{
			if (PreferenceManager.shared.getString ("webdavaccount." + curName + ".name", null) == null)
			{
				ctr = 10;
				break;
			}
			ctr++;
			curName = defaultName + " " + ctr;
		}
		RemoteAccount copy = new WebDavAccount (curName);
		copy.setDefaultDir (getDefaultDir ());
		copy.setHost (getHost ());
		// The remember flag is copied before the password so that setPassword stores the copy's
		// password whenever the original remembers its own.
		copy.setRememberPass (getRememberPass ());
		copy.setPassword (getPassword ());
		copy.setPort (getPort ());
		copy.setTimeout (getTimeout ());
		copy.setUser (getUser ());
		return copy;
	}
	

	/**
	 * Delete this account from Preferences.
	 */
	public void delete ()
	{
		// The trailing dot limits the delete to this id's keys.
		PreferenceManager.shared.deleteFamily ("webdavaccount." + ID + ".");
	}
	
	
	public void putSettings (Remote remote)
	{
		// Only timeout and port are applied; host, user and password are not set here.
		remote.setTimeout (getTimeout ());
		remote.setPort (getPort ());
	}
}
