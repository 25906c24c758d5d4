package com.t4l.html;

import static org.junit.Assert.*;

import com.t4l.io.MiscIO;
import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteOutputStream;
import com.t4l.io.remote.ftp.FTP;
import com.t4l.io.remote.ftp.FTPAccount;
import com.t4l.io.remote.ftp.FTPFileDialog;
import com.t4l.io.remote.ftp.FTPOutputStream;
import com.t4l.io.remote.webdav.WebDav;
import com.t4l.io.remote.webdav.WebDavOutputStream;
import com.t4l.prefs.PreferenceManager;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

/**
 * Publishing a site to an FTP server and to a WebDAV server (small servers
 * run by the test on this machine).
 */
public class RemotePublishTest {

	/** Publishes through a connected remote, as the FTP and WebDAV writers do once their dialog connected. */
	static RemoteHTMLWriter writer(final Remote remote, final boolean ftp) {
		// Every call gets the same connected remote, and a new output stream wrapping it.
		return new RemoteHTMLWriter(null) {
			public Remote getRemote() {
				return remote;
			}

			public RemoteOutputStream getRemoteOutputStream() {
				try {
					return ftp ? (RemoteOutputStream) new FTPOutputStream(remote) : new WebDavOutputStream(remote);
				} catch (Exception e) {
					// getRemoteOutputStream declares no checked exceptions, so failures are
					// rethrown unchecked.
					throw new RuntimeException(e.toString());
				}
			}
		};
	}

	/** The rules of a remote site: pages and media sent, the file list kept, unused media removed. */
	static void publishTwice(Remote remote, File root, boolean ftp) throws Exception {
		TestPage page = new TestPage();
		// 60000 bytes that are not comparable. The second publish sends the same length of
		// different bytes.
		page.extra = TestPage.filled(60000, 'A');
		// Connected before each publish.
		remote.connect();
		assertTrue(writer(remote, ftp).write(new HTMLExporter[] { page }, null));
		assertTrue(MiscIO.readFile(new File(root, "MyPage.html")).toString().indexOf("<p>Hello</p>") != -1);
		assertTrue(new File(root, "media/picture.png").length() > 0);
		// A remote site keeps its file list in site_files.list, where a folder keeps
		// site_files.map.
		String list = MiscIO.readFile(new File(root, "media/site_files.list")).toString();
		assertTrue(list.indexOf("media/picture.png\t") != -1);

		page.picture = false;
		page.extra = TestPage.filled(60000, 'B');
		remote.connect();
		assertTrue(writer(remote, ftp).write(new HTMLExporter[] { page }, null));
		assertFalse(new File(root, "media/picture.png").exists());
		// a changed resource too big for a CRC, of the same length, is sent again
		assertEquals("B", MiscIO.readFile(new File(root, "media/broken.png")).substring(0, 1));
	}

	/**
	 * The server serves this folder, so it must exist before the server starts.
	 */
	static File folder() throws Exception {
		File dir = FolderPublishTest.folder();
		dir.mkdirs();
		return dir;
	}

	@Test
	public void ftp() throws Exception {
		File root = folder();
		TinyFTPServer server = new TinyFTPServer(root, "pub", "secret");
		try {
			FTP remote = new FTP(null);
			remote.setRemoteHost(server.getHost());
			remote.setPort(server.getPort());
			remote.setTimeout(5000);
			// The server answers 530 to a wrong password, so connect must throw.
			remote.setLogin("pub", "wrong");
			try {
				remote.connect();
				fail("connected with a wrong password");
			} catch (Exception e) {
			}
			// A new FTP object, so nothing from the failed login is reused.
			remote = new FTP(null);
			remote.setRemoteHost(server.getHost());
			remote.setPort(server.getPort());
			remote.setTimeout(5000);
			remote.setLogin("pub", "secret");
			publishTwice(remote, root, true);
			// closing twice leaves the sent file as it was
			remote.connect();
			FTPOutputStream out = new FTPOutputStream(remote);
			out.setFilename("a.txt");
			out.write("hello".getBytes());
			out.close();
			// The second close must not send the file again or truncate it: the file stays 5
			// bytes.
			out.close();
			assertEquals(5, new File(root, "a.txt").length());
		} finally {
			server.close();
		}
	}

	@Test
	public void webDav() throws Exception {
		File root = folder();
		TinyWebDavServer server = new TinyWebDavServer(root, "pub", "secret");
		try {
			WebDav remote = new WebDav(null);
			remote.setRemoteHost(server.getHost());
			remote.setPort(server.getPort());
			remote.setTimeout(5000);
			remote.setLogin("pub", "wrong");
			// With a wrong login, WebDav reports not connected rather than throwing.
			assertFalse(remote.isConnected());
			remote.setLogin("pub", "secret");
			publishTwice(remote, root, false);
		} finally {
			server.close();
		}
	}

	/** A site made in the site manager is offered by the publish dialog until it is deleted. */
	@Test
	public void sitesAreOfferedUntilDeleted() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Fresh shared preferences, so no stored account from another run appears.
		PreferenceManager.shared = new PreferenceManager("test", new Properties());
		FTPAccount site = new FTPAccount("My Site");
		// Creating an FTPAccount stores it where the dialog finds it; the stored values are site
		// names.
		assertTrue(new FTPFileDialog(null).getStoredAccounts().containsValue("My Site"));
		site.delete();
		assertFalse(new FTPFileDialog(null).getStoredAccounts().containsValue("My Site"));
	}
}
