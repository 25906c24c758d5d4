package com.t4l.qt;

import java.awt.image.BufferedImage;

import quicktime.qd.PixMap;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.util.RawEncodedImage;

/**
 * Moves pictures between Java images and QuickTime GWorlds.
 */
public class QTImage {
	/**
	 * Copies the image's ARGB pixels into the GWorld, row by row; the part of the image outside the
	 * GWorld's bounds is left out.
	 */
	public static void paintImageInGWorld(BufferedImage img, QDGraphics gw) {
		QDRect r = gw.getBounds();
		PixMap pixMap = gw.getPixMap();
		RawEncodedImage raw = pixMap.getPixelData();
		// The stride is taken from rowBytes because a row can be padded past its width. Each pixel
		// is one int, so row y starts at y * rowInts.
		int rowInts = pixMap.getRowBytes() / 4;
		// Only the overlap of image and GWorld is copied.
		int w = Math.min(img.getWidth(), r.getWidth());
		int h = Math.min(img.getHeight(), r.getHeight());
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			img.getRGB(0, y, w, 1, row, 0, w);
			raw.copyFromArray(y * rowInts, row, 0, w);
		}
	}
}
