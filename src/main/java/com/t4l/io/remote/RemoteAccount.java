package com.t4l.io.remote;

/**
 * A saved remote site (FTP, WebDAV): its name, server, login and the
 * settings used to connect to it. Accounts sort by name.
 */
public interface RemoteAccount extends Comparable {
	public String getName();

	public void setName(String name);

	public String getHost();

	public void setHost(String host);

	public String getUser();

	public void setUser(String user);

	public String getPassword();

	public void setPassword(String password);

	/** Whether the password is stored with the account. */
	public boolean getRememberPass();

	public void setRememberPass(boolean remember);

	public int getPort();

	public void setPort(int port);

	/** The connection timeout in milliseconds. */
	public int getTimeout();

	public void setTimeout(int timeout);

	/** The folder opened after connecting. */
	public String getDefaultDir();

	public void setDefaultDir(String dir);

	/** Passes the account's connection settings (port, timeout...) to a remote. */
	public void putSettings(Remote target);

	/** Removes the stored account. */
	public void delete();

	/** A new stored account with the same settings, under a new name. */
	public Object clone();
}
