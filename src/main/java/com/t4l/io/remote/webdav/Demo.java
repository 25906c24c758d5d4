/*
 * Console demo that connects a WebDav remote with fixed login values, changes directory, and
 * prints the working directory and the listing. The listener prints every outgoing request and
 * incoming reply. main runs the work on a second thread, polls until that thread ends, then exits
 * the JVM.
 */
package com.t4l.io.remote.webdav;

import com.t4l.io.remote.Remote;
import com.t4l.io.remote.RemoteListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Program to test WebDav capabilities.
 */
public class Demo
{


	/**
	 * Transfer progress callbacks do nothing; only commands and replies are printed, each under a
	 * banner line.
	 */
	static RemoteListener listener = new RemoteListener ()
	{
		public void bytesTransferred (long byteCount)
		{
		}

		public void bytesTransferred (long byteCount, long total)
		{
		}

		public void logCommand (String command)
		{
			System.out.println ("====================== Outgoing Request ======================");
			System.out.println (command);
		}

		public void logReply (String reply)
		{
			System.out.println ("====================== Incoming Response ======================");
			System.out.println (reply);
		}
	};
	

	public Demo ()
	{
	}
	

	public static void main (String[] args)
	{
		Thread thread = new Thread (r);
		thread.start ();

		// Checks every 50 ms; if the sleep is interrupted it yields instead and keeps polling.
		while (thread.isAlive ())
		{
			try
			{
				Thread.sleep (50);
			}
			catch (Exception e)
			{
				Thread.yield ();
			}
		}
		
		// System.exit ends the JVM even if other non-daemon threads are still running.
		System.exit (0);
	}
	

	static boolean completed = false;

	static Runnable r = new Runnable ()
	{
		public void run ()
		{
			String host = "idisk.mac.com";
			String user = "demouser";
			String password = "password";
			int port = 80;
			String md5password = password;

			try
			{
				MessageDigest md = MessageDigest.getInstance ("MD5");
				md.update (password.getBytes ());
				md5password = md.toString ();
			}
			catch (NoSuchAlgorithmException e)
			{
			}

			try
			{
                Remote webdav = new WebDav (null);
				webdav.addRemoteListener (listener);
                webdav.setRemoteHost (host);
                webdav.setLogin (user, password);
				webdav.connect ();
                webdav.chdir ("/demouser/");
				System.out.println ("Directory Listing: " + webdav.pwd ());
				String[] files = webdav.dir (null, true, true);

			    for (int i = 0; i < files.length; i++)
			    {
			    	System.out.println ("  " + i + ": " + files [i]);
			    }
			}
			catch (Exception e)
			{
				// Any failure in the connect-and-list steps is printed and the thread then ends.
				e.printStackTrace ();
			}
		}
	};
}
