package quicktime.app.view;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import quicktime.QTException;
import quicktime.std.StdQTException;

/**
 * Stand-in for QuickTime for Java's quicktime.app.view.QTImageProducer: produces the picture of a
 * GraphicsImporterDrawer, scaled to the size given, for java.awt.Toolkit.createImage().
 */
public class QTImageProducer implements ImageProducer {
	ImageProducer source;

	public QTImageProducer(GraphicsImporterDrawer drawer, Dimension size) throws QTException {
		BufferedImage src = drawer.importer.getImage();
		if (src == null) throw new StdQTException("No picture to produce.", -50);
		BufferedImage bi = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, bi.getWidth(), bi.getHeight(), null);
		g.dispose();
		source = bi.getSource();
	}

	public void addConsumer(ImageConsumer ic) {
		source.addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic) {
		return source.isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic) {
		source.removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic) {
		source.startProduction(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		source.requestTopDownLeftRightResend(ic);
	}
}
