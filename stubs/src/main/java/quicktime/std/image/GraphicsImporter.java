package quicktime.std.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import quicktime.QTException;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.DataRef;

/**
 * Stand-in for QuickTime for Java's quicktime.std.image.GraphicsImporter: reads a picture, here
 * through ImageIO. Data given as a PICT data reference has its 512 byte file header skipped.
 */
public class GraphicsImporter {
	BufferedImage image;

	public GraphicsImporter(int type) throws QTException {
	}

	public void setDataReference(DataRef ref) throws QTException {
		byte[] data = ref.getData();
		int offset = "PICT".equals(ref.getFileType()) ? 512 : 0;
		try {
			image = ImageIO.read(new ByteArrayInputStream(data, offset, data.length - offset));
		} catch (Exception e) {
			image = null;
		}
		if (image == null)
			throw new StdQTException("The picture data could not be read.", -8960);
	}

	public QDRect getSourceRect() throws QTException {
		if (image == null) throw new StdQTException("No picture has been set.", -50);
		return new QDRect(image.getWidth(), image.getHeight());
	}

	/** The picture read. */
	public BufferedImage getImage() {
		return image;
	}
}
