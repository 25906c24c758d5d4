/*
 * Serves one HTTP request per connection. handle reads the request line and the headers with
 * readLine, then reads exactly Content-Length body bytes. It compares the Authorization header
 * with the Basic value built from the user and password before it picks a reply by method. Paths
 * are URL-decoded and resolved under root. respond sends a status line, Content-Length and
 * Connection: close, so the client reads exactly one reply.
 */
package com.t4l.html;

import com.t4l.io.MiscIO;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;
import java.util.Hashtable;

/**
 * A small WebDAV server for tests: one user (basic authentication), one
 * request per connection, the methods a publishing client sends.
 */
class TinyWebDavServer extends TinyServer {
	String authorization;

	TinyWebDavServer(File root, String user, String password) throws Exception {
		super(root);
		// This is the exact header value a client must send. For example, user a and password b
		// give Basic YTpi, which is the Base64 of "a:b".
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
		start();
	}

	/**
	 * Reads single bytes from the raw stream rather than through a buffered reader, so the body
	 * after the headers stays unread for readFully. CR is dropped, and LF or the end of the stream
	 * ends the line.
	 */
	static String readLine(InputStream in) throws Exception {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				sb.append((char) c);
		return sb.toString();
	}

	void handle(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		String[] request = readLine(in).split(" ");
		Hashtable headers = new Hashtable();
		String line;
		// A blank line ends the headers. Names are lower-cased, so lookups ignore the case the
		// client used.
		while ((line = readLine(in)).length() > 0) {
			int i = line.indexOf(':');
			headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
		}
		byte[] body = new byte[0];
		if (headers.get("content-length") != null) {
			body = new byte[Integer.parseInt((String) headers.get("content-length"))];
			// readFully blocks until every declared body byte has arrived.
			new DataInputStream(in).readFully(body);
		}
		String method = request[0];
		String path = java.net.URLDecoder.decode(request[1], "UTF-8");
		File f = new File(root, path);
		OutputStream out = s.getOutputStream();
		if (!authorization.equals(headers.get("authorization"))) {
			respond(out, "401 Unauthorized", "");
		} else if (method.equals("OPTIONS")) {
			// The status string carries an extra header line, which respond writes before
			// Content-Length.
			respond(out, "200 OK\r\nAllow: PUT", "");
		} else if (!f.exists() && (method.equals("PROPFIND") || method.equals("GET"))) {
			respond(out, "404 Not Found", "");
		} else if (method.equals("PROPFIND")) {
			StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
			String[] names = f.list();
			// Each href joins the decoded request path and a child name with a slash.
			for (int i = 0; i < names.length; i++)
				xml.append("<D:response><D:href>" + path + "/" + names[i] + "</D:href></D:response>\n");
			xml.append("</D:multistatus>\n");
			respond(out, "207 Multi-Status", xml.toString());
		} else if (method.equals("MKCOL")) {
			f.mkdir();
			respond(out, "201 Created", "");
		} else if (method.equals("PUT")) {
			FileOutputStream fout = new FileOutputStream(f);
			fout.write(body);
			fout.close();
			respond(out, "201 Created", "");
		} else if (method.equals("GET")) {
			respond(out, "200 OK", MiscIO.readFile(f).toString());
		} else {
			// Any other method, such as DELETE, removes the file and reports 204.
			f.delete();
			respond(out, "204 No Content", "");
		}
	}

	static void respond(OutputStream out, String status, String body) throws Exception {
		// ISO-8859-1 gives one byte per character, so Content-Length equals the string's length.
		byte[] b = body.getBytes("ISO-8859-1");
		out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(b);
		out.flush();
	}
}
