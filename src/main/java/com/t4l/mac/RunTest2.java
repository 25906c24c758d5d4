/*
 * Times drawing one 64 by 64 image through whole-number translation transforms, which
 * MacGraphics2D turns into drawImage at x, y.
 */
package com.t4l.mac;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/** Draws a translucent image with whole-pixel translation transforms. */
class RunTest2 extends Test {
	BufferedImage image = MacGraphics2DTests.createImage(64, 64);

	protected void draw(Graphics2D g) {
		for (int i = 0; i < 200; i++) {
			g.drawImage(image, AffineTransform.getTranslateInstance(r.nextInt(940), r.nextInt(940)), null);
		}
	}
}
