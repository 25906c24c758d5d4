/*
 * Answers FTP control connections, each on its own thread. handle keeps the login name, the
 * working directory and the last PORT address as locals of that one connection, and it replies
 * with numbered status lines through reply. File commands resolve their argument under root. STOR,
 * RETR and NLST each open a new outgoing data socket to the address the last PORT gave, so a
 * client sends PORT before each of them. copy moves the bytes and closes both streams.
 */
package com.t4l.html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * A small FTP server for tests: one user, the commands a publishing client
 * sends, active (PORT) data connections.
 */
class TinyFTPServer extends TinyServer {
	/**
	 * The only name and password that PASS accepts.
	 */
	String user, password;

	TinyFTPServer(File root, String user, String password) throws Exception {
		super(root);
		this.user = user;
		this.password = password;
		// Accepting starts only once the credentials are set, because handle reads them on the
		// connection threads.
		start();
	}

	void handle(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		String cwd = "/";
		String name = null;
		String activeHost = null;
		int activePort = 0;
		reply(out, "220 Tiny FTP ready");
		String line;
		while ((line = in.readLine()) != null) {
			int sp = line.indexOf(' ');
			// The command is the text before the first space, upper-cased, so "stor a.txt" matches
			// STOR. The argument is the rest, trimmed, or empty when there is no space.
			String cmd = (sp == -1 ? line : line.substring(0, sp)).toUpperCase();
			String arg = sp == -1 ? "" : line.substring(sp + 1).trim();
			// An argument that starts with / is taken under root, and any other under root plus
			// cwd. For example, cwd /site and a.html give root/site/a.html. f is built for every
			// command, including those that ignore it.
			File f = new File(arg.startsWith("/") ? root : new File(root, cwd), arg);
			if (cmd.equals("USER")) {
				name = arg;
				reply(out, "331 Password required");
			} else if (cmd.equals("PASS")) {
				// A PASS with no earlier USER compares the expected name with null and fails.
				reply(out, user.equals(name) && password.equals(arg) ? "230 Logged in" : "530 Login incorrect");
			} else if (cmd.equals("QUIT")) {
				reply(out, "221 Bye");
				s.close();
				return;
			} else if (cmd.equals("TYPE")) {
				reply(out, "200 OK");
			} else if (cmd.equals("PWD")) {
				reply(out, "257 \"" + cwd + "\" is the current directory");
			} else if (cmd.equals("CWD")) {
				// A relative name is appended after a slash, so going from / to site gives //site.
				cwd = arg.startsWith("/") ? arg : cwd + "/" + arg;
				reply(out, "250 OK");
			} else if (cmd.equals("MKD")) {
				reply(out, f.mkdir() ? "257 Created" : "550 Cannot create");
			} else if (cmd.equals("DELE")) {
				reply(out, f.delete() ? "250 Deleted" : "550 Cannot delete");
			} else if (cmd.equals("PORT")) {
				String[] p = arg.split(",");
				activeHost = p[0] + "." + p[1] + "." + p[2] + "." + p[3];
				activePort = Integer.parseInt(p[4]) * 256 + Integer.parseInt(p[5]);
				reply(out, "200 PORT OK");
			} else if (cmd.equals("RETR") && !f.isFile()) {
				reply(out, "550 No such file");
			} else if (cmd.equals("STOR") || cmd.equals("RETR") || cmd.equals("NLST")) {
				reply(out, "150 Opening data connection");
				// In active mode the server connects out to the socket the client is listening on.
				Socket data = new Socket(activeHost, activePort);
				if (cmd.equals("STOR")) {
					// STOR keeps reading until the client closes its end of the data connection.
					copy(data.getInputStream(), new FileOutputStream(f));
				} else if (cmd.equals("RETR")) {
					copy(new FileInputStream(f), data.getOutputStream());
				} else {
					String[] names = f.list();
					// NLST writes one name of f per line, each ending in CRLF.
					for (int i = 0; i < names.length; i++)
						data.getOutputStream().write((names[i] + "\r\n").getBytes("UTF-8"));
				}
				data.close();
				// 226 goes out only after the data socket has closed, so every byte has been sent
				// before the client reads it.
				reply(out, "226 Transfer complete");
			} else {
				reply(out, "502 Not implemented");
			}
		}
	}

	static void reply(PrintWriter out, String s) {
		// FTP replies end in CRLF whatever the platform's line separator is, so print is used with
		// an explicit flush rather than println.
		out.print(s + "\r\n");
		out.flush();
	}

	static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] b = new byte[4096];
		int k;
		while ((k = in.read(b)) != -1)
			out.write(b, 0, k);
		in.close();
		out.close();
	}
}
