/*
 * Sends one hand-built WebDAV PROPFIND request with Basic authorization over a raw SocketChannel.
 * It prints the request and then everything the server returns until the connection closes. All
 * the work runs in the constructor; main builds one instance and exits.
 */
package com.t4l.io.remote.webdav;

import com.t4l.awt.Encrypt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Vector;

public class Test
{


	String host = "idisk.mac.com";
	String user = "demouser";
    String password = "password";
	int port = 80;
	int timeout = 2000;
	//create a connection to server
	
	
	public Test ()
	{
		// Basic authorization sends "user:password" through Encrypt.base64Encode; if encoding
		// throws, the unencoded text is sent.
		String basicAuthentication = user + ":" + password;
		try
		{
			basicAuthentication = Encrypt.base64Encode (basicAuthentication.getBytes ());
		}
		catch (IOException e1)
		{
			e1.printStackTrace ();
		}
		String headerResult = null;

		try
		{
			InetSocketAddress inetSocketAddress = new InetSocketAddress (host, port);//creates an platform address from string arguments
			SocketChannel sc = SocketChannel.open ();
			sc.socket ();
			sc.connect (new InetSocketAddress (host, port));
			Charset charset = Charset.forName ("ISO-8859-1");
			StringBuffer sb = new StringBuffer ();
			ByteBuffer buffer = ByteBuffer.allocateDirect (8192);
			sb.delete (0, sb.length ());
			//The Request Method
			sb.append ("PROPFIND  / HTTP/1.1\r\n");
			sb.append ("Content-Type: text/xml\r\n");
			sb.append ("Authorization: Basic " + basicAuthentication + "\r\n");
			sb.append ("Host: " + host + "\r\n");
			sb.append ("Depth: 1\r\n");
			sb.append ("\r\n");
			sb.append ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n");
			sb.append ("<propfind xmlns=\"DAV:\"><prop><getlastmodified/><getcontentlength/><resourcetype/><getcontenttype/><lockdiscovery/><resourcetype/></prop></propfind>\r\n");
			sb.append ("\r\n");
			// Example: if the first CRLFCRLF starts at 116, the last header ends at 117, the blank
			// line is at 118 to 119 and bodyStart is 120. Inserting at 118 makes Content-Length
			// the last header. Its value is the number of chars after bodyStart, and ISO-8859-1
			// maps one char to one byte.
			int bodyStart = sb.indexOf ("\r\n\r\n") + 4;
			sb.insert (bodyStart - 2, "Content-Length: " + (sb.length () - bodyStart) + "\r\n");
			String out = sb.toString ();
			//send request
			sc.write (charset.encode (CharBuffer.wrap (out)));
			System.out.println (out);
			sb.delete (0, sb.length ());
			// The count of the first read is printed, and its bytes stay in the buffer ahead of
			// the loop's reads.
			System.err.println (sc.read (buffer));

			while (sc.read (buffer) != -1)
			{
				System.err.println (buffer);
				// flip exposes the bytes read so far for decoding; compact keeps any undecoded
				// tail and readies the buffer for the next read.
				buffer.flip ();
				sb.append (charset.decode (buffer));
				buffer.compact ();
			}
			System.err.println (sb.toString ());

			sc.finishConnect ();
			sc.close ();

			Vector v = new Vector ();
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}
	

	public static void main (String[] args)
	{
		System.getProperties ().put ("http.keepAlive", "true");
		new Test ();
		System.exit (0);
	}
	

	private String headerResult (String header)
	{
		// Takes the status code from a status line, so "HTTP/1.1 207 Multi-Status" gives "207"; a
		// line with no space after the code throws StringIndexOutOfBoundsException.
		header = header.substring (header.indexOf (" ")).trim ();//gets the number of Http result
		header = header.substring (0, header.indexOf (" "));
		return header;
	}
}
