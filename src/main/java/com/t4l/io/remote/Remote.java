package com.t4l.io.remote;

import java.io.OutputStream;

/**
 * Interface to common operations across remote protocols.
 */
public interface Remote {
  /**
   * Loads the account's information into this instance.
   */
  public void loadAccount(RemoteAccount account) throws Exception;

  /**
   * Sets the name of the remote host.
   */
  public void setRemoteHost(String host);

  /**
   * Sets the remote user and password
   */
  public void setLogin(String user, String password);

  /**
   * Sets the port to connect to for the remote host
   */
  public void setPort(int port);

  /**
   * Sets the connection timeout for the server in milliseconds.
   */
  public void setTimeout(int millis);

  /**
   * Changes to the specified remote directory
   */
  public void chdir(String path) throws Exception;

  /**
   * Changes to the parent directory.
   */
  public void cdup();

  /**
   * Obtains the current working directory
   */
  public String pwd() throws Exception;

  /**
   * Removes the specified directory.
   */
  public void rmdir(String path);

  /**
   * Removes the specified directory, recursively deleting all files and
   * subdirectories specified.
   */
  public void rmdir(String path, boolean recursive);

  /**
   * Renames a file or directory
   */
  public void rename(String oldName, String newName);

  /**
   * Deletes a specified file
   */
  public void delete(String file) throws Exception;

  /**
   * Gets the specified remote file, operating from the current working
   * directory.
   */
  public void get(OutputStream os, String remoteFileName) throws Exception;

  /**
   * Get the contents of the specified file
   */
  public byte[] get(String remPath) throws Exception;

  /**
   * Gets the specified remote file, operating from the current working
   * directory.
   */
  public void get(String localPath, String remoteFile) throws Exception;

  /**
   * Creates a new directory within the specified directory.
   */
  public void mkdir(String dir, String name) throws Exception;

  /**
   * Gets a directory listing.
   */
  public String[] dir(String path, boolean detail, boolean directoriesOnly) throws Exception;

  /**
   * Checks that a specific file exists in the selected remote directory
   */
  public boolean exists(String path, String file);

  /**
   * Checks that a specific file or directory exists
   */
  public boolean exists(String path);

  /**
   * Checks to see that the the ftp is not disconnected.
   */
  public boolean isConnected();

  /**
   * Reports whether the given remote path may be written to; callers use it before attempting a
   * put.
   */
  public boolean canWrite(String path);

  /**
   * Connects to the current remote host
   */
  public void connect() throws Exception;

  /**
   * Disconnects from the currently connected remote host
   */
  public void quit() throws Exception;

  /**
   * Pushes a byte array to the remote host
   */
  public void put(byte[] buf, String remoteName) throws Exception;

  /**
   * Pushes a byte array to the remote host
   */
  public void put(byte[] buf, String remoteName, boolean overwrite) throws Exception;

  /**
   * Pushes the contents of a file to the remote host
   */
  public void put(String localPath, String remoteFilename) throws Exception;

  /**
   * Pushes the contents of a file to the remote host
   */
  public void put(String localPath, String remoteFilename, boolean overwrite) throws Exception;

  /**
   * Aborts any remote operations.
   */
  public void abort();

  /**
   * Adds a remote listener.
   */
  public void addRemoteListener(RemoteListener listener);

  /**
   * Removes a remote listener.
   */
  public void removeRemoteListener(RemoteListener listener);

  /**
   * <p>
   * Sometimes, existing files need to be overwritten. This enables or disables
   * checking for an existing file.
   * </p>
   */
  public void ignoreExistingFileCheck(boolean ignore);

  /**
   * Checks to see if the existing file check is enabled.
   */
  public boolean isIgnoringExistingFileCheck();
}
