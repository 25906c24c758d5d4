package com.t4l.html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A small FTP server for tests: one user, one folder, the commands a
 * publishing client needs, active (PORT) and passive data connections, on
 * a free port of the loopback address.
 */
class TinyFTPServer extends Thread {
	ServerSocket server;
	File root;
	String user, password;

	TinyFTPServer(File root, String user, String password) throws Exception {
		this.root = root;
		this.user = user;
		this.password = password;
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
				final Socket s = server.accept();
				new Thread() {
					public void run() {
						try {
							session(s);
						} catch (Exception e) {
						}
					}
				}.start();
			}
		} catch (Exception e) {
		}
	}

	void session(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		String cwd = "/";
		boolean loggedIn = false;
		String name = null;
		String activeHost = null;
		int activePort = 0;
		ServerSocket passive = null;
		reply(out, "220 Tiny FTP ready");
		String line;
		while ((line = in.readLine()) != null) {
			int sp = line.indexOf(' ');
			String cmd = (sp == -1 ? line : line.substring(0, sp)).toUpperCase();
			String arg = sp == -1 ? "" : line.substring(sp + 1).trim();
			if (cmd.equals("USER")) {
				name = arg;
				reply(out, "331 Password required");
			} else if (cmd.equals("PASS")) {
				loggedIn = user.equals(name) && password.equals(arg);
				reply(out, loggedIn ? "230 Logged in" : "530 Login incorrect");
			} else if (cmd.equals("QUIT")) {
				reply(out, "221 Bye");
				s.close();
				return;
			} else if (!loggedIn) {
				reply(out, "530 Not logged in");
			} else if (cmd.equals("SYST")) {
				reply(out, "215 UNIX Type: L8");
			} else if (cmd.equals("TYPE") || cmd.equals("NOOP") || cmd.equals("MODE") || cmd.equals("STRU")) {
				reply(out, "200 OK");
			} else if (cmd.equals("PWD") || cmd.equals("XPWD")) {
				reply(out, "257 \"" + cwd + "\" is the current directory");
			} else if (cmd.equals("CWD") || cmd.equals("CDUP")) {
				String p = cmd.equals("CDUP") ? ".." : arg;
				String n = path(cwd, p);
				if (file(n).isDirectory()) {
					cwd = n;
					reply(out, "250 OK");
				} else
					reply(out, "550 No such directory");
			} else if (cmd.equals("MKD")) {
				String n = path(cwd, arg);
				reply(out, file(n).mkdir() ? "257 \"" + n + "\" created" : "550 Cannot create");
			} else if (cmd.equals("DELE") || cmd.equals("RMD")) {
				reply(out, file(path(cwd, arg)).delete() ? "250 Deleted" : "550 Cannot delete");
			} else if (cmd.equals("PORT")) {
				String[] p = arg.split(",");
				activeHost = p[0] + "." + p[1] + "." + p[2] + "." + p[3];
				activePort = Integer.parseInt(p[4]) * 256 + Integer.parseInt(p[5]);
				passive = null;
				reply(out, "200 PORT OK");
			} else if (cmd.equals("PASV")) {
				passive = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				byte[] a = InetAddress.getLoopbackAddress().getAddress();
				int port = passive.getLocalPort();
				reply(out, "227 Entering Passive Mode (" + (a[0] & 255) + "," + (a[1] & 255) + "," + (a[2] & 255) + ","
						+ (a[3] & 255) + "," + (port / 256) + "," + (port % 256) + ")");
			} else if (cmd.equals("STOR") || cmd.equals("RETR") || cmd.equals("NLST") || cmd.equals("LIST")) {
				File f = file(path(cwd, arg.startsWith("-") ? "" : arg));
				if (cmd.equals("RETR") && !f.isFile()) {
					reply(out, "550 No such file");
					continue;
				}
				reply(out, "150 Opening data connection");
				Socket data = passive != null ? passive.accept() : new Socket(activeHost, activePort);
				if (cmd.equals("STOR")) {
					copy(data.getInputStream(), new FileOutputStream(f));
				} else if (cmd.equals("RETR")) {
					copy(new FileInputStream(f), data.getOutputStream());
				} else {
					StringBuffer sb = new StringBuffer();
					String[] names = f.isDirectory() ? f.list() : new String[0];
					for (int i = 0; i < names.length; i++) {
						File c = new File(f, names[i]);
						if (cmd.equals("LIST"))
							sb.append(c.isDirectory() ? "drwxr-xr-x" : "-rw-r--r--").append(" 1 ftp ftp ").append(c.length())
									.append(" Jan 01 12:00 ");
						sb.append(names[i]).append("\r\n");
					}
					data.getOutputStream().write(sb.toString().getBytes("UTF-8"));
				}
				data.close();
				if (passive != null)
					passive.close();
				passive = null;
				reply(out, "226 Transfer complete");
			} else {
				reply(out, "502 Not implemented");
			}
		}
	}

	static void reply(PrintWriter out, String s) {
		out.print(s + "\r\n");
		out.flush();
	}

	static String path(String cwd, String p) {
		String full = p.startsWith("/") ? p : (cwd.endsWith("/") ? cwd : cwd + "/") + p;
		String[] parts = full.split("/");
		java.util.Vector v = new java.util.Vector();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() == 0 || parts[i].equals("."))
				continue;
			if (parts[i].equals("..")) {
				if (v.size() > 0)
					v.remove(v.size() - 1);
			} else
				v.add(parts[i]);
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++)
			sb.append('/').append(v.get(i));
		return sb.length() == 0 ? "/" : sb.toString();
	}

	File file(String path) {
		return new File(root, path.substring(1));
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
