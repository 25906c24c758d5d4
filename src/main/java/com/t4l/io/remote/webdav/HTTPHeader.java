/*
 * Holds one HTTP request head: the request line in fields and header names mapped to values in the
 * inherited Hashtable. toString joins them with CRLF line ends and a closing blank line.
 */
package com.t4l.io.remote.webdav;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Simple class to wrap information surrounding HTTP requests.
 */
class HTTPHeader extends Hashtable
{


	String method;

	String path;

	String protocol = "HTTP/1.1";

	String lf = "\r\n";


	public HTTPHeader (String method, String path)
	{
		this (method, path, null);
	}
	

	public HTTPHeader (String method, String path, String protocol)
	{
		this.method = method;
		this.path = path;
		// A null protocol keeps HTTP/1.1.
		if (protocol != null)
			this.protocol = protocol;
	}
	

	public String toString ()
	{
		StringBuffer result = new StringBuffer ();

		result.append (method + " " + path + " " + protocol + lf);
		// Hashtable order is not insertion order, so headers may come out in any order.
		Enumeration e = keys ();

		while (e.hasMoreElements ())
		{
			Object key = e.nextElement ();
			Object value = get (key);
			result.append (key + ": " + value + lf);
		}
		result.append (lf);
		return result.toString ();
	}
}
