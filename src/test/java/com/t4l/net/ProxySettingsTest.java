package com.t4l.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.t4l.prefs.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;

import org.junit.Test;

/**
 * The proxy preference sends the program's HTTP requests to the proxy it names.
 */
public class ProxySettingsTest {

	@Test
	public void httpRequestsGoThroughTheProxyPreference() throws Exception {
		PreferenceManager.nonroaming = new PreferenceManager("nonroaming", new Properties());
		final ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final String[] requestLine = new String[1];
		Thread t = new Thread() {
			public void run() {
				try {
					Socket s = proxy.accept();
					requestLine[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					OutputStream out = s.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("ISO-8859-1"));
					out.close();
				} catch (Exception e) {
				}
			}
		};
		t.start();
		try {
			ProxySettings.setHttpProxy("localhost", proxy.getLocalPort());
			BufferedReader in = new BufferedReader(new InputStreamReader(new URL("http://library.example/query.xml").openStream()));
			assertEquals("ok", in.readLine());
			in.close();
			t.join(5000);
			assertEquals("GET http://library.example/query.xml HTTP/1.1", requestLine[0]);
			assertEquals("localhost", ProxySettings.getHttpProxy()[0]);
		} finally {
			ProxySettings.setHttpProxy(null, -1);
			proxy.close();
		}
		assertNull(ProxySettings.getHttpProxy());
		assertNull(System.getProperty("http.proxyHost"));
	}
}
