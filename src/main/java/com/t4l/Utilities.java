package com.t4l;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.security.SecureRandom;

/**
 * Image loading helpers used while starting up, and random identifiers.
 */
public class Utilities {

	/**
	 * An empty component that serves only as the MediaTracker's image observer; no window is
	 * needed.
	 */
	private static final Component observer = new Component() {
	};

	/**
	 * Loads the image at url and waits until it is fully decoded. Returns null when url is null
	 * or the image cannot be read.
	 */
	public static Image loadImage(URL url) {
		if (url == null)
			return null;
		Image image = Toolkit.getDefaultToolkit().createImage(url);
		MediaTracker tracker = new MediaTracker(observer);
		tracker.addImage(image, 0);
		try {
			// Blocks until loading ends. On interrupt the flag is set again and the image,
			// possibly unfinished, is still checked.
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (tracker.isErrorID(0))
			return null;
		return image;
	}

	/**
	 * Copies image into a new ARGB BufferedImage of the same size, or returns it as it is when it
	 * already is a BufferedImage.
	 */
	public static BufferedImage makeBufferedImage(Image image) {
		if (image == null)
			return null;
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		// Either size is -1 while not yet known, hence the floor of 1 below.
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		BufferedImage bi = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}

	/**
	 * Leaves out look-alike characters (l, o, I, O, 0, 1) so a written password reads one way
	 * only.
	 */
	private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SecureRandom random = new SecureRandom();

	/** Returns a random string of letters and digits of the given length. */
	public static String getPassword(int length) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++)
			sb.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
		return sb.toString();
	}
}
