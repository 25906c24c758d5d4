/*
 * HttpURLConnection whose connect and disconnect do nothing, which reports no proxy and which
 * accepts any request method string.
 */
package com.t4l.io.remote.webdav;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

class WebDavHttpURLConnection extends HttpURLConnection
{


	protected WebDavHttpURLConnection (URL url)
	{
		super (url);
	}


	public void setRequestMethod (String method) throws ProtocolException
	{
		// Sets the field directly, skipping the superclass check that throws ProtocolException for
		// methods outside the standard set, such as PROPFIND.
		this.method = method;
	}


	public void disconnect ()
	{
	}


	public boolean usingProxy ()
	{
		return false;
	}


	public void connect () throws IOException
	{
	}
}
