package com.t4l.io.remote;

import static org.junit.Assert.assertTrue;

import com.t4l.io.remote.ftp.FTP;
import com.t4l.io.remote.ftp.FTPFileDialog;
import com.t4l.prefs.PreferenceManager;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** The folder list of the publish dialog (so this needs a display, such as Xvfb). */
public class RemoteFileDialogTest {

	/** Clicking a folder offers to open it, so a double click opens it. */
	@Test
	public void clickingAFolderEnablesOpen() throws Exception {
		// Skipped where no display is available.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// The dialog reads shared preferences; empty ones keep tests apart.
		PreferenceManager.shared = new PreferenceManager("test", new Properties());
		final RemoteFileDialog d = new FTPFileDialog(null);
		d.remote = new FTP(null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				d.updateControls(); // as after listing a folder, with none selected
				d.directories.setRowSelectionInterval(0, 0);
				d.directories.dispatchEvent(new MouseEvent(d.directories, MouseEvent.MOUSE_CLICKED,
						System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
			}
		});
		assertTrue(d.openButton.isEnabled());
	}

	/** A new folder is selected with its name open for editing, so it can be renamed at once. */
	@Test
	public void aNewFolderIsOpenForRenaming() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		PreferenceManager.shared = new PreferenceManager("test", new Properties());
		final RemoteFileDialog d = new FTPFileDialog(null);
		// a server holding one folder, the one just made
		d.remote = (Remote) Proxy.newProxyInstance(Remote.class.getClassLoader(), new Class[] { Remote.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("dir"))
							return new String[] { "New" };
						if (m.getName().equals("pwd"))
							return "/";
						// Every other boolean call reports success; all other calls return null.
						return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
					}
				});
		d.updateControls();
		d.mkdirPath = "New";
		// Makes the folder named by mkdirPath, as the New Folder command does.
		d.mkdirRunnable.run();
		assertTrue(d.directories.isEditing());
	}
}
