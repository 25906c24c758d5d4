package com.t4l.mac;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/** Draws an image scaled and rotated, which is passed on unchanged. */
class RunTest4 extends Test {
	BufferedImage image = MacGraphics2DTests.createImage(64, 64);

	protected void draw(Graphics2D g) {
		for (int i = 0; i < 100; i++) {
			AffineTransform t = AffineTransform.getTranslateInstance(r.nextInt(900), r.nextInt(900));
			// Rotation and scale take the type past TRANSLATION, so the transform goes to the
			// proxy.
			t.rotate(r.nextDouble() * Math.PI);
			t.scale(0.5 + r.nextDouble(), 0.5 + r.nextDouble());
			g.drawImage(image, t, null);
		}
	}
}
