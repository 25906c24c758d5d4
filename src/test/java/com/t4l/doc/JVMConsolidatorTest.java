/*
 * Checks JVMConsolidator's single running program. The first initialize on a port returns true. A
 * second one on the same port returns false and hands its arguments to the first, which constructs
 * Program with them. If another server holds the remembered port, the program becomes primary on a
 * new port and stores that port in the roaming preferences.
 */
package com.t4l.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.prefs.PreferenceManager;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;

public class JVMConsolidatorTest {

	/** Stands for a program's main class: a later launch constructs it with its arguments. */
	public static class Program {
		/**
		 * Static so that the test thread sees the arguments of the instance the consolidator
		 * constructs; reads and writes happen under the Program.class monitor.
		 */
		static String[] received = null;

		public Program(String[] args) {
			// Setting and notifying under the lock wakes the test thread waiting below.
			synchronized (Program.class) {
				received = args;
				Program.class.notifyAll();
			}
		}
	}

	@Test
	public void secondLaunchHandsItsFilesToTheRunningProgram() throws Exception {
		// Port 0 makes the system choose a free port; the socket is closed at once so the
		// consolidator can bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();

		assertTrue(JVMConsolidator.initialize(Program.class, new String[0], port));
		String[] files = new String[] { "/tmp/a picture.pxi", "/tmp/b.ibf" };
		// A listener already holds the port, so this launch passes its files over and reports
		// false.
		assertFalse(JVMConsolidator.initialize(Program.class, files, port));

		synchronized (Program.class) {
			long end = System.currentTimeMillis() + 5000;
			// The loop guards against spurious wakeups and gives up after 5 seconds, leaving
			// received null so the assertion fails.
			while (Program.received == null && System.currentTimeMillis() < end)
				Program.class.wait(100);
		}
		assertArrayEquals(files, Program.received);
	}

	/** Another program holding the remembered port makes this one the primary on a new port. */
	@Test
	public void startWhileAnotherProgramHoldsThePort() throws Exception {
		final ServerSocket other = new ServerSocket(0);
		// Accepts and closes every connection, so the port is in use but never answers as the
		// program would.
		Thread t = new Thread() {
			public void run() {
				try {
					while (true)
						other.accept().close();
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		String key = "com.t4l.doc.JVMConsolidator." + Program.class.getName() + ".magicPort";
		// A fresh in-memory roaming store holds only the key set here.
		PreferenceManager.roaming = new PreferenceManager("roaming", new Properties());
		PreferenceManager.roaming.setInt(key, other.getLocalPort());
		try {
			assertTrue(JVMConsolidator.initialize(Program.class, new String[0]));
			// The stored port must have changed away from the one the other server holds.
			assertNotEquals(other.getLocalPort(), PreferenceManager.roaming.getInt(key, -1));
		} finally {
			other.close();
		}
	}
}
