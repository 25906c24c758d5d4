package com.t4l.html;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Hashtable;

/**
 * A small WebDAV server for tests: one user (basic authentication), one
 * folder, one request per connection, the methods a publishing client
 * needs, on a free port of the loopback address.
 */
class TinyWebDavServer extends Thread {
	ServerSocket server;
	File root;
	String authorization;

	TinyWebDavServer(File root, String user, String password) throws Exception {
		this.root = root;
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	int getPort() {
		return server.getLocalPort();
	}

	String getHost() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	void close() throws Exception {
		server.close();
	}

	public void run() {
		try {
			while (true) {
				Socket s = server.accept();
				try {
					handle(s);
				} catch (Exception e) {
				}
				s.close();
			}
		} catch (Exception e) {
		}
	}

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
		while ((line = readLine(in)).length() > 0) {
			int i = line.indexOf(':');
			headers.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
		}
		byte[] body = new byte[0];
		if (headers.get("content-length") != null) {
			body = new byte[Integer.parseInt((String) headers.get("content-length"))];
			new DataInputStream(in).readFully(body);
		}
		String method = request[0];
		String path = java.net.URLDecoder.decode(request[1], "UTF-8");
		File f = new File(root, path);
		OutputStream out = s.getOutputStream();
		if (!authorization.equals(headers.get("authorization"))) {
			respond(out, "401 Unauthorized", "");
		} else if (method.equals("OPTIONS")) {
			respond(out, "200 OK\r\nAllow: OPTIONS, GET, PUT, DELETE, MKCOL, PROPFIND", "");
		} else if (method.equals("PROPFIND")) {
			if (!f.exists()) {
				respond(out, "404 Not Found", "");
				return;
			}
			StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
			String base = path.endsWith("/") || !f.isDirectory() ? path : path + "/";
			xml.append("<D:response><D:href>" + base + "</D:href></D:response>\n");
			String[] names = f.isDirectory() ? f.list() : new String[0];
			for (int i = 0; i < names.length; i++)
				xml.append("<D:response><D:href>" + base + names[i] + (new File(f, names[i]).isDirectory() ? "/" : "")
						+ "</D:href></D:response>\n");
			xml.append("</D:multistatus>\n");
			respond(out, "207 Multi-Status", xml.toString());
		} else if (method.equals("MKCOL")) {
			respond(out, !f.exists() && f.mkdir() ? "201 Created" : "405 Method Not Allowed", "");
		} else if (method.equals("PUT")) {
			FileOutputStream fout = new FileOutputStream(f);
			fout.write(body);
			fout.close();
			respond(out, "201 Created", "");
		} else if (method.equals("GET")) {
			if (!f.isFile()) {
				respond(out, "404 Not Found", "");
				return;
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			FileInputStream fin = new FileInputStream(f);
			byte[] buf = new byte[4096];
			int k;
			while ((k = fin.read(buf)) != -1)
				b.write(buf, 0, k);
			fin.close();
			respond(out, "200 OK", new String(b.toByteArray(), "ISO-8859-1"));
		} else if (method.equals("DELETE")) {
			respond(out, f.delete() ? "204 No Content" : "404 Not Found", "");
		} else {
			respond(out, "405 Method Not Allowed", "");
		}
	}

	static void respond(OutputStream out, String status, String body) throws Exception {
		byte[] b = body.getBytes("ISO-8859-1");
		out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(b);
		out.flush();
	}
}
