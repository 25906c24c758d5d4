package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * A menu item that opens a resource: a web address, or a file (such as the
 * help) given by a path relative to the program's folder. A backup address
 * is opened when the file is missing.
 */
public class ResourceMenuItem extends JMenuItem {
	String resource;
	URL backupURL;
	boolean preferBackup;

	/**
	 * @param text the item's text
	 * @param resource a URL, or a file path relative to the program's folder
	 * @param icon the item's icon, or null
	 * @param preferBackup whether the backup address is opened, when there is
	 * one, even if the file exists
	 */
	public ResourceMenuItem(String text, String resource, Icon icon, boolean preferBackup) {
		super(text, icon);
		this.resource = resource;
		this.preferBackup = preferBackup;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				open();
			}
		});
	}

	public void setBackupURL(URL url) {
		backupURL = url;
	}

	/** Opens the resource; returns false if it could not be opened. */
	public boolean open() {
		if (resource.indexOf("://") != -1)
			return OSTricks.openURL(resource);
		File f = new File(resource);
		if (!f.isAbsolute())
			f = new File(MiscIO.getCurrentDirectory(), resource);
		if (backupURL != null && (preferBackup || !f.exists())) {
			if (OSTricks.openURL(backupURL.toString()))
				return true;
		}
		if (f.exists() && OSTricks.openFile(f))
			return true;
		ErrorManager.showErrorDialog(MiscIO.strings.get("IO.MissingFileError", f.getName()));
		return false;
	}
}
