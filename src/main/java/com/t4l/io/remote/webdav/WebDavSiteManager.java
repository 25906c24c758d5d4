/*
 * Binds the generic site manager to WebDAV accounts: new accounts come from createAccount and
 * lookups by id from getAccount. getStoredAccounts returns every preference starting
 * "webdavaccount.", and UI text comes from WebDav.strings.
 */
package com.t4l.io.remote.webdav;

import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Properties;

import javax.swing.JFrame;

public class WebDavSiteManager extends RemoteSiteManager
{


	public WebDavSiteManager (JFrame frame)
		throws HeadlessException
	{
		super (frame);
	}
	

	public RemoteAccount createAccount (String name)
	{
		return new WebDavAccount (name);
	}


	public Strings getStrings ()
	{
		return WebDav.strings;
	}
	

	public String getSimpleName ()
	{
		return "webdav";
	}
	

	public Properties getStoredAccounts ()
	{
		return PreferenceManager.shared.getFamily ("webdavaccount.");
	}
	

	public RemoteAccount getAccount (long id)
	{
		// Returns null when the id is not stored.
		return WebDavAccount.getAccount (id);
	}
}
