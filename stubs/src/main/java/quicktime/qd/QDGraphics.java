package quicktime.qd;

import java.awt.image.BufferedImage;

/**
 * Stand-in for QuickTime for Java's quicktime.qd.QDGraphics (a GWorld): an offscreen ARGB image.
 */
public class QDGraphics {
	BufferedImage image;
	PixMap pixMap;

	public QDGraphics(QDRect bounds) {
		image = new BufferedImage(Math.max(1, bounds.getWidth()), Math.max(1, bounds.getHeight()),
				BufferedImage.TYPE_INT_ARGB);
		pixMap = new PixMap(image);
	}

	public QDRect getBounds() {
		return new QDRect(image.getWidth(), image.getHeight());
	}

	public PixMap getPixMap() {
		return pixMap;
	}

	/** The image this GWorld draws into. */
	public BufferedImage getImage() {
		return image;
	}

	public void disposeQTObject() {
		image.flush();
	}
}
