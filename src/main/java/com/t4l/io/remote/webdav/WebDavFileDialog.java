package com.t4l.io.remote.webdav;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteFileDialog;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.HeadlessException;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * A dialog used to choose files on a WebDAV host.
 */
public class WebDavFileDialog extends RemoteFileDialog
{


	/**
	 * Cached and rebuilt whenever the owning frame changes.
	 */
	WebDavSiteManager manager;
	

	/**
	 * Create a WebDavFileDialog and parent it to the JFrame <code>frame</code>.
	 * @param frame the JFrame that owns this dialog
	 */
	public WebDavFileDialog (JFrame frame) throws HeadlessException
	{
		super (frame);
	}
	

	/**
	 * A factory method for clients to inherit and create their own subclass of Remote if needed.
	 */
	public Remote getNewRemote (JFrame frame)
	{
		return new WebDav (frame);
	}
	

	public RemoteAccount getRemoteAccount (long id)
	{
		// Returns null when no WebDAV account with this id is stored.
		return WebDavAccount.getAccount (id);
	}
	

	public RemoteSiteManager getRemoteSiteManager (JFrame frame)
	{
	    if (manager == null || manager.getFrame () != frame)
	    {
            manager = new WebDavSiteManager (frame);
	    }
		return manager;
	}
	

	public Strings getStrings ()
	{
		// The shared string table is reset to the current default locale before it is returned.
		WebDav.strings.setLocale (Locale.getDefault ());
		return WebDav.strings;
	}
	

	public Properties getStoredAccounts ()
	{
		// All WebDAV account keys share this prefix, so FTP accounts are left out.
		return PreferenceManager.shared.getFamily ("webdavaccount.");
	}
	

	/**
	 * Used in creating the prefs panel and prefs panel buttons.
	 */
	public String getSimpleName ()
	{
		// This name is used to build the preferences panel and its buttons.
		return "webdav";
	}
}
