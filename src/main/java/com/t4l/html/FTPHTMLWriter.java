package com.t4l.html;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteOutputStream;
import com.t4l.io.remote.ftp.FTP;
import com.t4l.io.remote.ftp.FTPFileDialog;
import com.t4l.io.remote.ftp.FTPOutputStream;

import javax.swing.JFrame;

/**
 * Publishes over FTP. The connection is chosen through a modal dialog shown during construction.
 */
public class FTPHTMLWriter extends RemoteHTMLWriter {

	FTP remote;
		
	public FTPHTMLWriter(JFrame frame) {
		super(frame);
	    FTPFileDialog dialog  = new FTPFileDialog(frame);
        dialog.setVisible(true);
		// Whatever the dialog returns is kept, including null if it was cancelled.
		remote = (FTP) dialog.getResult();
	}

    public Remote getRemote() {
    	return remote;
    }
    
	/**
	 * Returns null if the stream cannot be opened.
	 */
	public RemoteOutputStream getRemoteOutputStream() {
			try {
				return new FTPOutputStream(remote);
			} catch ( Exception e ) {
				e.printStackTrace();
				return null;
			}
	}
	
}
