package com.t4l.io.remote;

/**
 * Told of the traffic of a remote connection: the commands sent, the
 * replies received and the progress of a transfer.
 */
public interface RemoteListener {
	public void logCommand(String command);

	public void logReply(String reply);

	/** The bytes transferred so far in the current transfer. */
	public void bytesTransferred(long bytes);

	/** The bytes transferred so far, out of max (-1 if unknown). */
	public void bytesTransferred(long bytes, long max);
}
