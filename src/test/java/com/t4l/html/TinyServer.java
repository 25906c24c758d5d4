package com.t4l.html;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A server for tests that serves one folder on a free port of the loopback
 * address; each connection is handled on its own thread.
 */
abstract class TinyServer extends Thread {
	ServerSocket server;
	File root;

	TinyServer(File root) throws Exception {
		this.root = root;
		// Port 0 picks a free port; binding to loopback keeps the server unreachable from other
		// machines.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Daemon, so a server left running cannot keep the JVM alive.
		setDaemon(true);
	}

	abstract void handle(Socket s) throws Exception;

	int getPort() {
		return server.getLocalPort();
	}

	String getHost() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/**
	 * Closing the socket makes accept throw, which ends run.
	 */
	void close() throws Exception {
		server.close();
	}

	public void run() {
		try {
			while (true) {
				final Socket s = server.accept();
				// One thread per connection, so a client that holds its connection open does not
				// block the next. Handler errors are dropped.
				new Thread() {
					public void run() {
						try {
							handle(s);
							s.close();
						} catch (Exception e) {
						}
					}
				}.start();
			}
		} catch (Exception e) {
		}
	}
}
