package com.t4l.html;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteOutputStream;
import com.t4l.io.remote.webdav.WebDav;
import com.t4l.io.remote.webdav.WebDavFileDialog;
import com.t4l.io.remote.webdav.WebDavOutputStream;

import javax.swing.JFrame;

public class WebDavHTMLWriter extends RemoteHTMLWriter {
	
	WebDav remote;
	
	public WebDavHTMLWriter(JFrame frame) {
		super(frame);
		WebDavFileDialog dialog = new WebDavFileDialog(frame);
		dialog.setVisible(true);
		remote = (WebDav)dialog.getResult();
	}
	
	public Remote getRemote() {
		return remote;
	}
	
	public RemoteOutputStream getRemoteOutputStream() {
		try {
			return new WebDavOutputStream(remote);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
