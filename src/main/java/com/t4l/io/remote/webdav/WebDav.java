/*
 * Implements the Remote interface over WebDAV by writing HTTP requests by hand onto plain sockets.
 * Most operations open a new socket to host:port, send a WebDavHeader plus any body, half-close
 * the output, then read the reply to end of stream and take the status code from the first line
 * that begins with "HTTP". Shared state is the connection settings, the Basic credential built by
 * setLogin and currentDirectory, against which relative names are resolved. chdir, cdup and
 * isDirectory change currentDirectory and put the old value back if the listing they send fails.
 * get instead uses HttpURLConnection, and every request and reply is passed to one optional
 * RemoteListener for logging and progress.
 */
package com.t4l.io.remote.webdav;

import com.t4l.awt.Encrypt;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteAccount;
import com.t4l.io.remote.RemoteListener;
import com.t4l.util.Strings;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * <p>
 * Title: WebDav File Transfer
 * </p>
 * <p>
 * Description: Remote file access over WebDAV, sending the HTTP requests
 * through plain sockets.
 * </p>
 */
public class WebDav implements Remote {
	private static final String BUNDLE_NAME = "com.t4l.io.remote.webdav.resources.messages";
	public static final Strings strings = Strings
			.getStrings(BUNDLE_NAME);
	JFrame frame;
	/**
	 * Default HTTP port, used until setPort or loadAccount replaces it.
	 */
	int port = 80;
	/**
	 * Passed to Socket.connect as the connect timeout in milliseconds; zero means wait
	 * indefinitely.
	 */
	int timeout;
	String host;
	String user;
	String password;
	String md5password;
	/**
	 * Base64 of "user:password", set by setLogin and placed in the Authorization header of every
	 * WebDavHeader.
	 */
	String basicAuthentication;
	/**
	 * Kept ending in "/" by chdir and cdup so that relative names can be appended directly.
	 */
	String currentDirectory = "/";
	String currentFilename;

	/**
	 * Separator appended after each reply line in some of the logged transcripts.
	 */
	String lf = "\r\n";

	public WebDav(JFrame frame) {
		this.frame = frame;
	}

	public WebDav(JFrame frame, RemoteAccount account) throws Exception {
		this(frame);
		loadAccount(account);
	}

	/**
	 * setRemoteHost and setLogin run first because chdir sends a PROPFIND, which needs the host
	 * and the Authorization header; a directory the server rejects makes this throw.
	 */
	public void loadAccount(RemoteAccount account) throws Exception {
		setRemoteHost(account.getHost());
		setLogin(account.getUser(), account.getPassword());
		chdir(account.getDefaultDir());
		setPort(account.getPort());
		setTimeout(account.getTimeout());
	}

	public void setRemoteHost(String host) {
		this.host = host;
	}

	/**
	 * Builds the Basic credential that WebDavHeader sends. For user "a" and password "b" the
	 * joined text "a:b" encodes to "YTpi". If the digest or the encoding fails, the error is
	 * printed and that field keeps its earlier value.
	 */
	public void setLogin(String user, String password) {
		this.user = user;
		this.password = password;
		this.md5password = password;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(this.password.getBytes());
			byte[] digest = md.digest();
			this.md5password = new String(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		String credentials = user + ":" + password;
		try {
			this.basicAuthentication = Encrypt.base64Encode(credentials
					.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * A null argument leaves the directory unchanged. A relative name is appended and a slash
	 * added, so "/docs/" with "img" gives "/docs/img/", and an absolute "/a" gives "/a/". The new
	 * directory is confirmed by a listing request.
	 */
	public void chdir(String d) throws Exception {
		if (d == null)
			return;
		String oldDir = currentDirectory;

		// if the path doesn't start with a slash, append it to the current directory
		if (!d.startsWith("/"))
			currentDirectory += d;

		// otherwise it is an absolute path
		else
			currentDirectory = d;

		if (!currentDirectory.endsWith("/"))
			currentDirectory += "/";

		// The failure is held and rethrown after the catch, so the caller sees the original
		// exception with the old directory already back in place.
		Exception ex = null;
		try {
			// Send the directory command to the server
			dir(null, false, true);
		} catch (Exception e) {
			currentDirectory = oldDir;
			ex = e;
		}
		if (ex != null)
			throw ex;
	}

	/**
	 * Drops the trailing slash and then everything after the last remaining slash, so "/a/b/"
	 * becomes "/a/b", then "/a", then "/a/", and "/a/" becomes "/". At the root it does nothing. A
	 * failed listing restores the old directory and is only printed.
	 */
	public void cdup() {
		if (currentDirectory.equals("/"))
			return;

		String oldDir = currentDirectory;

		currentDirectory = currentDirectory.substring(0, currentDirectory
				.length() - 1);
		currentDirectory = currentDirectory.substring(0, currentDirectory
				.lastIndexOf("/"));

		if (!currentDirectory.endsWith("/"))
			currentDirectory += "/";

		try {

			// Send the directory command to the server
			dir(null, false, true);
		} catch (Exception e) {
			currentDirectory = oldDir;
			e.printStackTrace();
		}
	}

	/**
	 * Strips the trailing slash, so the root "/" is returned as an empty string.
	 */
	public String pwd() throws Exception {
		return currentDirectory.substring(0, currentDirectory.length() - 1);
	}

	/**
	 * A directory gets its trailing slash so that DELETE names the collection. Any failure is
	 * printed, not thrown.
	 */
	public void rmdir(String dir) {
		try {
			if (!dir.endsWith("/") && isDirectory(dir))
				dir += "/";
			delete(dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delegates to rmdir(String) whatever recurse is.
	 */
	public void rmdir(String dir, boolean recurse) {
		rmdir(dir);
	}

	/**
	 * Sends MOVE with Overwrite F, which asks the server not to replace an existing destination.
	 * Both names are resolved against currentDirectory. Errors, including any status other than
	 * 201, are printed and not passed to the caller.
	 */
	public void rename(String f, String t) {
		try {

			String path;
			if (f.startsWith("/"))
				path = f;
			else
				path = currentDirectory + f;

			String dest;
			if (t.startsWith("/"))
				dest = t;
			else
				dest = currentDirectory + t;

			// When the source is a directory, both paths get a trailing slash so the request names
			// collections.
			if (!path.endsWith("/") && isDirectory(path)) {
				path += "/";
				if (!dest.endsWith("/"))
					dest += "/";
			}

			dest = host + ":" + port + dest;
			if (!dest.startsWith("http://"))
				dest = "http://" + dest;

			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), timeout);
			OutputStream os = sock.getOutputStream();
			StringBuffer sb = new StringBuffer();

			WebDavHeader header = new WebDavHeader(this, "MOVE", path);

			// MOVE sends no body, so the default text/xml Content-Type is dropped.
			header.remove("Content-Type");

			header.put("Destination", dest);
			header.put("Overwrite", "F");

			sb.append(header.toString());

			String out = sb.toString();
			logCommand(out);
			os.write(out.getBytes());
			os.write(0);
			os.flush();
			// Half-closing marks the end of the request while the socket stays open for reading
			// the reply to end of stream.
			sock.shutdownOutput();

			// gather return content
			InputStream is = sock.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String inputLine;
			String headerResult = null;
			sb.delete(0, sb.length());
			// Only the first status line counts. A reply with no status line leaves headerResult
			// null, and the exception raised below is caught by the outer handler.
			while ((inputLine = br.readLine()) != null) {
				sb.append(inputLine + lf);
				if (headerResult == null && inputLine.startsWith("HTTP")) {
					headerResult = headerResult(inputLine);
				}

			}
			br.close();
			sock.close();
			logReply(sb.toString());
			if (!headerResult.equals("201")) {
				System.err.println(sb.toString());
				throw new IllegalArgumentException("Server Error: "
						+ headerResult + " Could not delete: \"" + path + '\"');
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Relative names are appended to currentDirectory. Status 200 or 204 counts as success;
	 * anything else throws with the status and path.
	 */
	public void delete(String file) throws Exception {
		String path = currentDirectory;

		if (file.startsWith("/"))
			path = file;
		else
			path += file;

		Socket sock = new Socket();
		sock.connect(new InetSocketAddress(host, port), timeout);

		StringBuffer sb = new StringBuffer();

		OutputStream os = sock.getOutputStream();
		WebDavHeader header = new WebDavHeader(this, "DELETE", path);
		sb.append(header.toString());

		String out = sb.toString();
		logCommand(out);
		os.write(out.getBytes());
		sock.shutdownOutput();

		// gather return content
		InputStream is = sock.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String inputLine;
		String headerResult = null;
		sb.delete(0, sb.length());
		while ((inputLine = br.readLine()) != null) {
			sb.append(inputLine + "\n");
			if (headerResult == null && inputLine.startsWith("HTTP")) {
				headerResult = headerResult(inputLine);
			}
		}
		br.close();
		sock.close();
		logReply(sb.toString());

		if (!headerResult.equals("204") && !headerResult.equals("200"))
			throw new IllegalArgumentException("Server Error: " + headerResult
					+ " Could not delete: \"" + path + "\"");
	}

	public void get(OutputStream out, String file) throws Exception {
		String path = file;
		if (!path.startsWith("/"))
			path = currentDirectory + file;

		if (host.startsWith("http")) {
			path = host + path;
		} else {
			path = "http://" + host + ":" + port + path;
		}
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("Authorization", "Basic " + basicAuthentication);
		DataInputStream in = new DataInputStream(conn.getInputStream());
		int l;
		byte[] buffer = new byte[1024];

		// read blocks until data arrives and returns -1 at end of stream, which ends the copy.
		while ((l = in.read(buffer)) > 0) {
			out.write(buffer, 0, l);
		}
		in.close();
	}

	/**
	 * Collects the whole remote file in memory.
	 */
	public byte[] get(String file) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		get(bos, file);
		bos.close();
		return bos.toByteArray();
	}

	/**
	 * Writes the remote file to a local path, replacing any existing file.
	 */
	public void get(String local, String file) throws Exception {
		FileOutputStream fos = new FileOutputStream(local);
		get(fos, file);
		fos.close();
	}

	/**
	 * Create a directory at the specified path
	 */
	public void mkdir(String dir, String name) throws Exception {
		// A non-null dir is joined as given, so it must already end in "/"; with dir null, current
		// "/a/" and name "b" the path is "/a/b/".
		String path = dir;
		if (path == null)
			path = currentDirectory;
		path += name;
		if (!path.endsWith("/"))
			path += "/";

		// An existing path is rejected before MKCOL is sent. The server signals creation with 201,
		// the only status accepted below.
		if (exists(path))
			throw new IllegalArgumentException("Directory \"" + name
					+ "\" already exists.");

		Socket sock = new Socket();
		sock.connect(new InetSocketAddress(host, port), timeout);
		OutputStream os = sock.getOutputStream();
		WebDavHeader header = new WebDavHeader(this, "MKCOL", path);

		// MKCOL here carries no body, so the default Content-Type is dropped.
		header.remove("Content-Type");

		String out = header.toString();
		logCommand(out);
		os.write(out.getBytes());
		os.flush();
		sock.shutdownOutput();

		// gather return content
		InputStream is = sock.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String inputLine;
		String headerResult = null;
		StringBuffer sb = new StringBuffer();
		while ((inputLine = br.readLine()) != null) {
			sb.append(inputLine + "\n");
			if (headerResult == null && inputLine.startsWith("HTTP")) {
				headerResult = headerResult(inputLine);
			}

		}
		br.close();
		sock.close();
		logReply(sb.toString());
		if (!headerResult.equals("201"))
			throw new IllegalArgumentException("Server Error: " + headerResult
					+ " Could not create directory: \"" + path + '\"');
	}

	/**
	 * Lists currentDirectory with a PROPFIND and returns member names relative to it, keeping only
	 * names ending in "/" when directories is true. A non-null path first goes through chdir,
	 * which itself lists the target once. Any status other than 207 throws.
	 */
	public String[] dir(String path, boolean full, boolean directories)
			throws Exception {
		if (path != null)
			chdir(path);
		path = currentDirectory;
		String headerResult = null;

		Socket sock = new Socket();
		sock.connect(new InetSocketAddress(host, port), timeout);

		// gather return content
		InputStream is = sock.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader prop = new BufferedReader(isr);

		OutputStream os = new BufferedOutputStream(sock.getOutputStream());
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n");
		sb
				.append("<propfind xmlns=\"DAV:\"><prop><getlastmodified/><getcontentlength/><resourcetype/><getcontenttype/><lockdiscovery/><resourcetype/></prop></propfind>\r\n");
		sb.append("\r\n");
		String command = sb.toString();
		sb.delete(0, sb.length());

		WebDavHeader header = new WebDavHeader(this, "PROPFIND", path);
		// Depth 1 asks for the collection and its direct members only, not deeper levels.
		header.put("Depth", "1");
		// The header value must match the body's byte count, so it is taken from the encoded bytes
		// rather than the character count.
		header.put("Content-length", String.valueOf(command.getBytes().length));
		sb.append(header.toString());
		sb.append(command);

		String out = sb.toString();
		logCommand(out);
		os.write(out.getBytes());
		os.write(0);
		os.flush();

		sock.shutdownOutput();

		Vector files = new Vector();

		String hostpath = host;
		if (!hostpath.startsWith("http"))
			hostpath = "http://" + hostpath;
		hostpath += currentDirectory;

		boolean xml = false;

		String inputLine;
		sb.delete(0, sb.length());
		StringBuffer xmlBuffer = new StringBuffer();
		while ((inputLine = prop.readLine()) != null) {
			sb.append(inputLine + lf);
			if (headerResult == null && inputLine.startsWith("HTTP")) {
				headerResult = headerResult(inputLine);
				// 207 Multi-Status is the normal PROPFIND success, so any other status stops
				// reading at once and leads to the exception below.
				if (!headerResult.equals("207"))
					break;
			}

			// XML is gathered from the line holding the declaration onward and joined without
			// separators, stopping at a line that starts with "<html".
			if (!xml && inputLine.startsWith("<?xml")) {
				xml = true;
			}
			if (xml) {
				if (!inputLine.trim().startsWith("<html")) {
					xmlBuffer.append(inputLine);
				} else
					xml = false;
			}
		}
		logReply(sb.toString());
		prop.close();
		if (headerResult.equals("207")) {
			// A 207 reply with no XML gives an empty listing instead of an error.
			if (xmlBuffer.length() > 0) {
				XMLParser parser = new XMLParser(xmlBuffer.toString());
				Vector dir = new Vector();
				parseFileReturn(parser.getTags(), dir, directories);
				return (String[]) dir.toArray(new String[dir.size()]);
			} else
				return new String[0];
		}

		throw new IllegalArgumentException("Server Error: \"" + headerResult
				+ "\" Could not return directory listing: " + path);
	}

	/**
	 * Collects the href values of the PROPFIND reply, relative to the current
	 * directory.
	 */
	private void parseFileReturn(XMLTag tag, Vector vector, boolean dirOnly) {
		for (int i = 0; i < tag.getChildCount(); i++) {
			Object child = tag.getChild(i);
			if (child instanceof XMLTag) {
				XMLTag xmlTag = (XMLTag) child;
				if (xmlTag.getName().toLowerCase().indexOf("href") != -1) {
					if (xmlTag.getValue() != null) {
						String clean = cleanDirectoryPath(xmlTag.getValue());
						if (clean.length() > 1) {
							if (dirOnly) {
								if (clean.endsWith("/"))
									vector.add(clean);
							} else {
								vector.add(clean);
							}
						}
					}
				}
				parseFileReturn(xmlTag, vector, dirOnly);
			}
		}
	}

	private String cleanDirectoryPath(String p) {
		if (p.indexOf("://") != -1) {
			p = p.substring(p.indexOf("://") + 3, p.length());
			if (p.indexOf("/") != -1)
				p = p.substring(p.indexOf("/"), p.length());
		}

		if (p.startsWith(currentDirectory)) {
			p = p.substring(currentDirectory.length());
		}

		return p;
	}

	/**
	 * Joins path and file with exactly one slash; a null path means currentDirectory, so "/a/" and
	 * "b" give "/a/b". The isDirectory check may send further requests.
	 */
	public boolean exists(String path, String file) {
		if (path == null)
			path = currentDirectory;

		if (!path.endsWith("/"))
			path = path + "/";

		path += file;

		if (!file.endsWith("/") && isDirectory(path))
			path += "/";

		return exists(path);
	}

	/**
	 * One trailing slash is removed before a Depth 1 PROPFIND. Status 207 or 200 means present.
	 * Any exception, including a refused connection or a timeout, is printed and reported as
	 * false.
	 */
	public boolean exists(String path) {
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);

		boolean exists = false;
		try {
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), timeout);

			InputStream is = sock.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader prop = new BufferedReader(isr);

			OutputStream os = new BufferedOutputStream(sock.getOutputStream());
			StringBuffer sb = new StringBuffer();

			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n");
			sb
					.append("<propfind xmlns=\"DAV:\"><prop><getlastmodified/><getcontentlength/><resourcetype/><getcontenttype/><lockdiscovery/><resourcetype/></prop></propfind>\r\n");
			sb.append("\r\n");
			String command = sb.toString();
			sb.delete(0, sb.length());

			WebDavHeader header = new WebDavHeader(this, "PROPFIND", path);
			header.put("Depth", "1");
			header.put("Content-length", String.valueOf(command.getBytes().length));

			sb.append(header.toString());
			sb.append(command);
			String out = sb.toString();
			logCommand(out);
			os.write(out.getBytes());
			os.write(0);
			os.flush();

			sock.shutdownOutput();

			String headerResult = null;

			String inputLine;
			sb.delete(0, sb.length());
			while ((inputLine = prop.readLine()) != null) {
				sb.append(inputLine + lf);
				if (headerResult == null && inputLine.startsWith("HTTP")) {
					headerResult = headerResult(inputLine);
					exists = (headerResult.equals("207") || headerResult
							.equals("200"));

				}
			}
			prop.close();
			logReply(sb.toString());
			return exists;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	/**
	 * Turns checkConnection's exception into false.
	 */
	public boolean isConnected() {
		try {
			checkConnection();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Sends OPTIONS for currentDirectory and accepts status 200 or 207; any other status throws.
	 * Closing the reader also closes the socket, since a socket's streams close it.
	 */
	private void checkConnection() throws Exception {
		String headerResult = null;

		Socket sock = new Socket();
		sock.connect(new InetSocketAddress(host, port), timeout);

		OutputStream os = sock.getOutputStream();
		StringBuffer sb = new StringBuffer();

		String path = currentDirectory;
		WebDavHeader header = new WebDavHeader(this, "OPTIONS", path);
		sb.append(header.toString());

		String out = sb.toString();
		logCommand(out);
		os.write(out.getBytes());
		os.flush();

		sock.shutdownOutput();

		// gather return content
		InputStream is = sock.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String inputLine;
		sb.delete(0, sb.length());
		while ((inputLine = br.readLine()) != null) {
			sb.append(inputLine + lf);
			if (headerResult == null && inputLine.startsWith("HTTP")) {
				headerResult = headerResult(inputLine);
			}

		}
		br.close();
		logReply(sb.toString());
		if (headerResult.equals("207") || headerResult.equals("200")) {
			return;
		}
		throw new IllegalArgumentException("Server Error: \"" + headerResult
				+ "\" Could not connect.");
	}

	/**
	 * Sends OPTIONS for the path exactly as given, without resolving it against currentDirectory.
	 * The answer stays true unless a 200 or 207 reply has an Allow line lacking "PUT", so "Allow:
	 * OPTIONS, GET, PROPFIND" gives false. Any exception is rethrown with the status seen so far,
	 * which may be null.
	 */
	public boolean canWrite(String path) {
		String headerResult = null;
		boolean canWrite = true;
		try {
			Socket sock = new Socket();
			sock.connect(new InetSocketAddress(host, port), timeout);

			OutputStream os = sock.getOutputStream();
			StringBuffer sb = new StringBuffer();

			WebDavHeader header = new WebDavHeader(this, "OPTIONS", path);
			sb.append(header.toString());

			String out = sb.toString();
			logCommand(out);
			os.write(out.getBytes());
			os.flush();

			sock.shutdownOutput();

			// gather return content
			InputStream is = sock.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String inputLine;
			boolean connect = false;
			sb.delete(0, sb.length());
			while ((inputLine = br.readLine()) != null) {
				sb.append(inputLine + lf);
				if (headerResult == null && inputLine.startsWith("HTTP")) {
					headerResult = headerResult(inputLine);
					connect = (headerResult.equals("207") || headerResult
							.equals("200"));
				}
				if (connect) {
					if (inputLine.startsWith("Allow")) {
						canWrite = (inputLine.indexOf("PUT") != -1);
					}
				}
			}
			logReply(sb.toString());
			br.close();
			return canWrite;
		} catch (Exception e) {
			throw new IllegalArgumentException("Server Error: \"" + headerResult
					+ "\" Could not connect.");
		}
	}

	/**
	 * No lasting connection is kept; connecting only checks that the server answers OPTIONS.
	 */
	public void connect() throws Exception {
		checkConnection();
	}

	public void setFilename(String currentFilename) {
		this.currentFilename = currentFilename;
	}

	/**
	 * Nothing to close, because each request opens and closes its own socket.
	 */
	public void quit() throws Exception {
		return;
	}

	public boolean testConnection() {
		try {
			connect();
			quit();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public void put(byte[] b, String name) throws Exception {
		put(b, name, false);
	}

	/**
	 * The array length is sent as Content-Length.
	 */
	public void put(byte[] b, String name, boolean overwrite) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(b);
		put(is, b.length, name, overwrite);
		is.close();
	}

	public void put(String localPath, String name) throws Exception {
		put(localPath, name, false);
	}

	/**
	 * The file length is narrowed to int for the Content-Length header. The finally block closes
	 * the local stream even when the upload fails.
	 */
	public void put(String localPath, String name, boolean overwrite)
			throws Exception {
		File f = new File(localPath);
		if (!f.exists() && !f.canWrite())
			throw new NullPointerException();
		FileInputStream in = new FileInputStream(f);
		try {
			put(in, (int) f.length(), name, overwrite);
		} finally {
			in.close();
		}
	}

	/**
	 * Name is always appended to currentDirectory, so it is taken as relative. Unless overwrite is
	 * set, an existing path is refused first. The header goes out, then the body in 1024-byte
	 * chunks, and the listener gets the running total after each chunk. Any 2xx status or 100
	 * counts as success.
	 */
	private void put(InputStream in, int byteLength, String name,
			boolean overwrite) throws Exception {

		String path = currentDirectory + name;
		if (!overwrite && exists(path)) {
			throw new IllegalArgumentException("File \"" + path
					+ "\" already exists.");
		}

		Socket sock = new Socket();
		sock.connect(new InetSocketAddress(host, port), timeout);

		OutputStream os = sock.getOutputStream();
		StringBuffer sb = new StringBuffer();

		WebDavHeader header = new WebDavHeader(this, "PUT", path);
		header.put("Content-Length", String.valueOf(byteLength));

		// Overwrite T lets the server replace an existing resource.
		if (overwrite)
			header.put("Overwrite", "T");

		String out = header.toString();

		logCommand(out);
		os.write(out.getBytes());

		byte[] buffer = new byte[1024];
		int c;
		int realLength = 0;
		// Reporting zero first lets a listener reset its progress before the first chunk.
		bytesTransferred(0);
		while ((c = in.read(buffer)) > -1) {
			os.write(buffer, 0, c);
			realLength += c;
			bytesTransferred(realLength);
		}
		os.flush();
		sock.shutdownOutput();

		// gather return content
		InputStream is = sock.getInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String inputLine;
		String headerResult = null;
		sb.delete(0, sb.length());
		while ((inputLine = br.readLine()) != null) {
			sb.append(inputLine + "\n");
			if (headerResult == null && inputLine.startsWith("HTTP")) {
				headerResult = headerResult(inputLine);
			}

		}
		logReply(sb.toString());
		br.close();
		sock.close();
		// A missing or non-numeric status leaves r at -1, which fails the check below.
		int r = -1;
		try {
			r = Integer.parseInt(headerResult);
		} catch (Exception ex) {
		}
		if ((r >= 200 && r < 300) || r == 100)
			return;
		throw new IllegalArgumentException("Server Error: " + headerResult
				+ " Could not put file: \"" + path + '\"');
	}

	/**
	 * Transfers run on the calling thread to completion, and this method does nothing.
	 */
	public void abort() {
	}

	/**
	 * Returns the second space-separated token: "HTTP/1.1 207 Multi-Status" becomes "207
	 * Multi-Status" after the first cut, then "207". A status line with no reason phrase has no
	 * second space and makes substring throw.
	 */
	private String headerResult(String header) {
		header = header.substring(header.indexOf(" ")).trim();
		header = header.substring(0, header.indexOf(" "));
		return header;
	}

	/**
	 * A null root means currentDirectory, and a slash is added when missing before joining.
	 */
	private boolean isDirectory(String root, String name) {
		if (root == null)
			root = currentDirectory;

		if (!root.endsWith("/"))
			root += "/";

		return isDirectory(root + name);
	}

	/**
	 * A trailing slash settles it at once. Otherwise the path is checked with exists, and then the
	 * parent is listed. For "/a/b" the parent "/a/" is listed with directories only, and "b" or
	 * "b/" in that listing means true. A failed listing gives false.
	 */
	private boolean isDirectory(String path) {
		if (path.endsWith("/"))
			return true;
		if (exists(path + "/"))
			return true;

		// Otherwise look for the name in the listing of the parent directory.

		String oldDir = currentDirectory;

		try {
			String p = path.substring(0, path.lastIndexOf("/") + 1);
			String d = path.substring(path.lastIndexOf("/") + 1, path.length());

			String d2 = d + "/";

			currentDirectory = p;
			String s[] = dir(null, false, true);
			// currentDirectory is restored before the loop, so no return leaves it pointing at the
			// parent.
			currentDirectory = oldDir;
			for (int i = 0; i < s.length; i++) {
				if (s[i].equals(d) || s[i].equals(d2))
					return true; // It's a directory!
			}
			return false;
		} catch (Exception e) {
			currentDirectory = oldDir;
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Only one listener is held; adding another replaces it.
	 */
	RemoteListener remoteListener = null;

	public void addRemoteListener(RemoteListener remoteListener) {
		this.remoteListener = remoteListener;
	}

	/**
	 * Clears the listener only when the same instance is passed.
	 */
	public void removeRemoteListener(RemoteListener remoteListener) {
		if (remoteListener == this.remoteListener)
			this.remoteListener = null;
	}

	/**
	 * Each of these forwards to the listener when one is set and does nothing otherwise.
	 */
	public void bytesTransferred(long count, long total) {
		if (remoteListener != null)
			remoteListener.bytesTransferred(count, total);
	}

	public void bytesTransferred(long count) {
		if (remoteListener != null)
			remoteListener.bytesTransferred(count);
	}

	public void logCommand(String cmd) {
		if (remoteListener != null)
			remoteListener.logCommand(cmd);
	}

	public void logReply(String reply) {
		if (remoteListener != null)
			remoteListener.logReply(reply);
	}
	/**
	 * Request header preset with the fields every request sends: a User-Agent, Content-Type
	 * text/xml, Basic Authorization from basicAuthentication and Host from the bare host field.
	 * Methods that send no body remove the Content-Type entry.
	 */
	static class WebDavHeader extends HTTPHeader {
		final WebDav webDav;

		WebDavHeader(WebDav dav, String method, String path) {
			super(method, path);
			webDav = dav;
			put("User-Agent", "WebBlender (Example Software, Inc.)");
			put("Content-Type", "text/xml");
			put("Authorization", "Basic " + dav.basicAuthentication);
			put("Host", dav.host);
		}
	}

	/**
	 * Set and returned by the two accessors below.
	 */
	boolean ignoreExistingFiles = false;
	
	public void ignoreExistingFileCheck(boolean ignore) {
		ignoreExistingFiles = ignore;
	}
	
	public boolean isIgnoringExistingFileCheck () {
		return ignoreExistingFiles;
	}

}
