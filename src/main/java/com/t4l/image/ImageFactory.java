package com.t4l.image;

import java.awt.image.BufferedImage;

/**
 * Hands out images and takes them back, so a caller can reuse image memory.
 */
public interface ImageFactory {

	public BufferedImage checkoutImage(int width, int height, int type);

	/**
	 * An image given back may be handed out again to another caller.
	 */
	public void checkinImage(BufferedImage bi);
}
