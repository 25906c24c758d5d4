/*
 * Collects written bytes in memory and uploads them only on close, first changing to the directory
 * given to chdir and then storing under the name given to setFilename.
 */
package com.t4l.io.remote.ftp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FTPOutputStream_ByteArray extends ByteArrayOutputStream
{


	FTP ftp;

	String dir;

	String currentFilename;


	public FTPOutputStream_ByteArray (FTP ftp)
	{
		// A null connection is replaced by a new FTP with no parent frame.
		if (ftp == null)
			this.ftp = new FTP (null);
		else
			this.ftp = ftp;
	}
	

	public void setFilename (String filename)
	{
		currentFilename = filename;
	}
	

	public void chdir (String dir)
	{
		this.dir = dir;
	}
	

	public void close () throws java.io.IOException
	{
		long then = System.currentTimeMillis ();
		byte[] array = toByteArray ();

		// An empty buffer uploads nothing but is still closed and reset.
		if (array.length > 0)
		{
			try
			{
				ftp.chdir (dir);
				ftp.put (array, currentFilename, true);
			}
			catch (Exception e)
			{
				System.err.println (e.getLocalizedMessage ());
				// On failure the stream is neither closed nor reset, so the buffered bytes remain.
				throw new IOException ("An FTP error occured. Please try again.");
			}
		}
		super.close ();
		reset ();
	}
}
