package com.t4l.io.remote.ftp;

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
 * A dialog used to choose files on an FTP host.
 */
public class FTPFileDialog extends RemoteFileDialog
{


	FTPSiteManager manager;
	

	/**
	 * Create a FTPFileDialog and parent it to the JFrame <code>frame</code>.
	 * @param frame the JFrame that owns this dialog
	 */
	public FTPFileDialog (JFrame frame) throws HeadlessException
	{
		super (frame);
	}
	

	/**
	 * A factory method for clients to inherit and create their own subclass of Remote if needed.
	 */
	public Remote getNewRemote (JFrame frame)
	{
		return new FTP (frame);
	}
	

	/**
	 * Returns null when no account with this id is stored, since the lookup goes through
	 * FTPAccount.getAccount.
	 */
	public RemoteAccount getRemoteAccount (long id)
	{
		return FTPAccount.getAccount (id);
	}
	

	public RemoteSiteManager getRemoteSiteManager (JFrame frame)
	{
	    // The manager is cached per frame, so a different owning frame gets a new manager rather
	    // than reusing one parented elsewhere.
	    if (manager == null || manager.getFrame () != frame)
	    {
            manager = new FTPSiteManager (frame);
	    }
		return manager;
	}
	

	public Strings getStrings ()
	{
		// The shared string table is reset to the current default locale on every call, so a
		// locale change shows up the next time the dialog asks.
		FTP.strings.setLocale (Locale.getDefault ());
		return FTP.strings;
	}
	

	public Properties getStoredAccounts ()
	{
		// Every stored FTP account key begins with this prefix, so the family holds all FTP
		// accounts and nothing from WebDAV.
		return PreferenceManager.shared.getFamily ("ftpaccount.");
	}
	

	/**
	 * Used in creating the prefs panel and prefs panel buttons.
	 */
	public String getSimpleName ()
	{
		return "ftp";
	}
}
