package com.t4l.io.remote;

import com.t4l.UserFriendlyException;
import com.t4l.error.ErrorManager;

import java.awt.GraphicsEnvironment;

/**
 * A failure to connect to a remote site, with a message written for the
 * user. printStackTrace() logs it and tells the user, in an error dialog.
 */
public class RemoteConnectionException extends UserFriendlyException {

	public RemoteConnectionException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}

	public void printStackTrace() {
		super.printStackTrace();
		if (!GraphicsEnvironment.isHeadless())
			ErrorManager.showErrorDialog(this, getMessage(), false);
	}
}
