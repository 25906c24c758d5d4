package com.t4l.io.remote.webdav;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteOutputStream;

import javax.swing.JFrame;

/**
 * Writes to a WebDAV host; only the Remote factory differs from the base stream.
 */
public class WebDavOutputStream extends RemoteOutputStream
{


	/**
	 * Creates an output stream to the remote host.
	 * @param ftp the remote connection to write through
	 */
	public WebDavOutputStream (Remote ftp) throws Exception
	{
		super (ftp);
	}
	

	/**
	 * A factory method for clients to inherit and create their own subclass of Remote if needed.
	 */
	public Remote getNewRemote (JFrame frame)
	{
		// Subclasses override this to supply their own Remote type.
		return new WebDav (frame);
	}
}
