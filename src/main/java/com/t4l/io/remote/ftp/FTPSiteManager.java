/*
 * Extends the generic site manager with an FTP connect-mode choice. advancedPanel builds a
 * two-entry combo box, loadSite copies an account's mode into it and saveSite writes the selection
 * back, with index 0 meaning FTP.ACTIVE and index 1 meaning FTP.PASV. Accounts are kept under
 * preference keys starting "ftpaccount." and the text comes from FTP.strings. The combo box exists
 * only after advancedPanel has run, so loadSite, saveSite and setEditable need that call first.
 */
package com.t4l.io.remote.ftp;

import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteSiteManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A site manager used to set options for saving files to a remote FTP host.
 */
public class FTPSiteManager extends RemoteSiteManager
{


	/**
	 * Read from FTP.strings when the object is built; init and advancedPanel read it again through
	 * getStrings.
	 */
	String modeTitle = FTP.strings.getString ("ModeLabel");

	JComboBox modeCombobox;


	/**
	 * Create a SiteManager and parent it to the JFrame <code>frame</code>.
	 * @param frame the JFrame that owns this site manager
	 */
	public FTPSiteManager (JFrame frame) 
	{
		super (frame);
	}
	

	protected void init ()
	{
		super.init ();
		modeTitle = getStrings ().getString ("ModeLabel");
	}
	

	protected void saveSite (RemoteAccount site)
	{
		super.saveSite (site);
		int mode = FTP.ACTIVE;

		// Any selection other than index 1 is saved as active mode.
		if (modeCombobox.getSelectedIndex () == 1)
			mode = FTP.PASV;
		// A null site skips storing the mode, though the base save has already run.
		if (site != null)
			((FTPAccount)site).setConnectMode (mode);
	}
	

	protected void loadSite (RemoteAccount site)
	{
		super.loadSite (site);
		// The cast throws ClassCastException for an account that is not an FTPAccount.
		int mode = ((FTPAccount)site).getConnectMode ();

		// A stored mode matching neither constant leaves the current selection as it was.
		if (mode == FTP.ACTIVE)
			modeCombobox.setSelectedIndex (0);
		else if (mode == FTP.PASV)
			modeCombobox.setSelectedIndex (1);
	}
	

	public Strings getStrings ()
	{
		return FTP.strings;
	}
	

	/**
	 * Used in creating the prefs panel and prefs panel buttons.
	 */
	public String getSimpleName ()
	{
		return "ftp";
	}
	

	public Properties getStoredAccounts ()
	{
		return PreferenceManager.shared.getFamily ("ftpaccount.");
	}
	

	protected JPanel advancedPanel ()
	{
		// Read again here so the label built below uses the current strings.
		modeTitle = getStrings ().getString ("ModeLabel");
		String[] cbContents = {getStrings ().getString ("ActiveModeLabel"), getStrings ().getString ("PassiveModeLabel")};

		modeCombobox = new JComboBox (cbContents);
		portField.setToolTipText (getStrings ().getString ("PortTip"));
		modeCombobox.setToolTipText (getStrings ().getString ("ModeTip"));
		timeoutField.setToolTipText (getStrings ().getString ("TimeoutTip"));
		initialDirField.setToolTipText (getStrings ().getString ("DefaultDirectoryTip"));

		// Two-column grid: labels right-aligned in column 0, inputs left-aligned in column 1 with
		// weightx 1 so that column takes the extra width; rows 0 to 3 hold port, mode, timeout and
		// initial directory.
		JPanel advPanel = new JPanel (new GridBagLayout ());
		GridBagConstraints constraints = new GridBagConstraints ();

		//column 1
		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets (5, 5, 5, 5);
		constraints.ipadx = 0;
		constraints.ipady = 0;
		constraints.weightx = 0;
		constraints.weighty = 0;
		advPanel.add (new JLabel (portTitle), constraints);

		constraints.gridy++;
		advPanel.add (new JLabel (modeTitle), constraints);

		constraints.gridy++;
		advPanel.add (new JLabel (timeoutTitle), constraints);

		constraints.gridy++;
		advPanel.add (new JLabel (initialDirTitle), constraints);

		//column 2
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 1;

		// Insets, grid size and padding carry over from column 0 because the same constraints
		// object is reused.
		constraints.gridy = 0;
		constraints.gridx = 1;
		advPanel.add (portField, constraints);

		constraints.gridy++;
		advPanel.add (modeCombobox, constraints);

		constraints.gridy++;
		advPanel.add (timeoutField, constraints);

		constraints.gridy++;
		// Only the initial directory field stretches to fill its cell.
		constraints.fill = GridBagConstraints.BOTH;
		advPanel.add (initialDirField, constraints);

		// An empty panel in row 4 with weighty 1 takes up the leftover height, keeping the rows at
		// the top.
		constraints.weighty = 1;
		constraints.gridy++;
		advPanel.add (new JPanel (), constraints);
		return advPanel;
	}
	

	public RemoteAccount createAccount (String name)
	{
		return new FTPAccount (name);
	}
	

	protected void setEditable (boolean b)
	{
		super.setEditable (b);
		// Keeps the mode choice enabled or disabled together with the inherited fields.
		modeCombobox.setEnabled (b);
	}
	

	public RemoteAccount getAccount (long id)
	{
		return FTPAccount.getAccount (id);
	}
}
