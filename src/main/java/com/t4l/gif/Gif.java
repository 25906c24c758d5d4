package com.t4l.gif;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes GIF images, animated or not.
 * <p>
 * To read, construct it with an InputStream: the frames, their delays and
 * the loop count are read at once, and renderFrame() composes each frame of
 * an animation over the frames before it. To write, construct it with a
 * palette, add frames and call encode(); each frame's pixels are mapped to
 * the nearest palette color, optionally with Floyd-Steinberg diffusion.
 */
public class Gif {
	private static final String FORMAT = "javax_imageio_gif_image_1.0";

	/** One frame of a GIF. */
	public static class GifFrame {
		BufferedImage image;
		int x, y;
		int delay;
		int disposal;

		/** The time the frame is shown, in hundredths of a second. */
		public int getDelay() {
			return delay;
		}
	}

	Vector frames = new Vector();
	Dimension size = new Dimension(0, 0);
	int loopCount = -1;
	IndexColorModel colorTable;

	// reading: the whole image before frame restoreIndex was drawn, for its restore-to-previous disposal
	BufferedImage restoreImage;
	int restoreIndex = -1;

	// writing
	int backgroundIndex = 0;
	int transparentIndex = -1;

	/** Reads a GIF; the stream is read to its end and closed. */
	public Gif(InputStream in) throws IOException {
		ImageInputStream iis = ImageIO.createImageInputStream(in);
		try {
			Iterator readers = ImageIO.getImageReadersByFormatName("gif");
			if (!readers.hasNext())
				throw new IOException("No GIF reader is available.");
			ImageReader reader = (ImageReader) readers.next();
			reader.setInput(iis, false, false);
			readStreamMetadata(reader.getStreamMetadata());
			for (int i = 0;; i++) {
				BufferedImage bi;
				try {
					bi = reader.read(i);
				} catch (IndexOutOfBoundsException e) {
					break;
				}
				GifFrame f = new GifFrame();
				f.image = bi;
				readFrameMetadata(f, reader.getImageMetadata(i));
				if (colorTable == null && bi.getColorModel() instanceof IndexColorModel)
					colorTable = (IndexColorModel) bi.getColorModel();
				frames.add(f);
				if (size.width == 0 || size.height == 0)
					size = new Dimension(Math.max(size.width, f.x + bi.getWidth()), Math.max(size.height, f.y + bi.getHeight()));
			}
			reader.dispose();
		} finally {
			iis.close();
			in.close();
		}
		if (frames.size() == 0)
			throw new IOException("The GIF holds no image.");
	}

	/**
	 * Begins a GIF to write.
	 * @param palette the colors of the image (its transparent pixel, if any, is used as the transparent color)
	 * @param loopCount the number of times an animation repeats (0 forever), or -1 for no loop information
	 */
	public Gif(IndexColorModel palette, int loopCount) {
		this.colorTable = palette;
		this.loopCount = loopCount;
		this.transparentIndex = palette.getTransparentPixel();
	}

	/** Whether a file is a GIF with more than one frame. */
	public static boolean isAnimatedGif(File f) {
		try {
			ImageInputStream iis = ImageIO.createImageInputStream(f);
			if (iis == null)
				return false;
			try {
				Iterator readers = ImageIO.getImageReaders(iis);
				if (!readers.hasNext())
					return false;
				ImageReader reader = (ImageReader) readers.next();
				if (!reader.getFormatName().equalsIgnoreCase("gif"))
					return false;
				reader.setInput(iis, false, true);
				try {
					reader.getImageMetadata(1);
					return true;
				} catch (IndexOutOfBoundsException e) {
					return false;
				} finally {
					reader.dispose();
				}
			} finally {
				iis.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	private void readStreamMetadata(IIOMetadata m) {
		if (m == null)
			return;
		Node root = m.getAsTree("javax_imageio_gif_stream_1.0");
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals("LogicalScreenDescriptor")) {
				size = new Dimension(intAttribute(n, "logicalScreenWidth"), intAttribute(n, "logicalScreenHeight"));
			}
		}
	}

	private void readFrameMetadata(GifFrame f, IIOMetadata m) {
		Node root = m.getAsTree(FORMAT);
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			String name = n.getNodeName();
			if (name.equals("ImageDescriptor")) {
				f.x = intAttribute(n, "imageLeftPosition");
				f.y = intAttribute(n, "imageTopPosition");
			} else if (name.equals("GraphicControlExtension")) {
				f.delay = intAttribute(n, "delayTime");
				String d = ((IIOMetadataNode) n).getAttribute("disposalMethod");
				if (d.equals("restoreToBackgroundColor"))
					f.disposal = 2;
				else if (d.equals("restoreToPrevious"))
					f.disposal = 3;
				else if (d.equals("doNotDispose"))
					f.disposal = 1;
				else
					f.disposal = 0;
			} else if (name.equals("ApplicationExtensions")) {
				NodeList list = n.getChildNodes();
				for (int i = 0; i < list.getLength(); i++) {
					IIOMetadataNode ext = (IIOMetadataNode) list.item(i);
					if ("NETSCAPE".equals(ext.getAttribute("applicationID"))) {
						byte[] b = (byte[]) ext.getUserObject();
						if (b != null && b.length >= 3 && b[0] == 1)
							loopCount = (b[1] & 0xff) | ((b[2] & 0xff) << 8);
					}
				}
			}
		}
	}

	private static int intAttribute(Node n, String name) {
		try {
			return Integer.parseInt(((IIOMetadataNode) n).getAttribute(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The palette of the image (of its first frame when reading). */
	public IndexColorModel getGifColorTable() {
		return colorTable;
	}

	/** How many times an animation repeats: 0 is forever, -1 means the GIF does not say. */
	public int getLoopCount() {
		return loopCount;
	}

	/** The size of the whole image. */
	public Dimension getSize() {
		return new Dimension(size);
	}

	public int getFrameCount() {
		return frames.size();
	}

	public GifFrame getFrameAt(int i) {
		return (GifFrame) frames.get(i);
	}

	/**
	 * The whole image as it looks while frame i is shown: the frame drawn over
	 * the image of the frame before (given as previous, or null for the first
	 * frame), after that frame's disposal. A restore-to-previous disposal takes
	 * the image from before that frame was rendered here, so frames are rendered in order.
	 * @param inPlace if true the frame is drawn into previous itself, otherwise
	 * into a new image
	 */
	public BufferedImage renderFrame(int i, BufferedImage previous, boolean inPlace) {
		BufferedImage dest;
		if (previous != null && inPlace) {
			dest = previous;
		} else {
			dest = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			if (previous != null) {
				Graphics2D g = dest.createGraphics();
				g.drawImage(previous, 0, 0, null);
				g.dispose();
			}
		}
		Graphics2D g = dest.createGraphics();
		if (previous != null && i > 0) {
			GifFrame last = getFrameAt(i - 1);
			if (last.disposal == 2) {
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(last.x, last.y, last.image.getWidth(), last.image.getHeight());
				g.setComposite(AlphaComposite.SrcOver);
			} else if (last.disposal == 3 && restoreIndex == i - 1) {
				g.setComposite(AlphaComposite.Src);
				g.setClip(last.x, last.y, last.image.getWidth(), last.image.getHeight());
				g.drawImage(restoreImage, 0, 0, null);
				g.setClip(null);
				g.setComposite(AlphaComposite.SrcOver);
			}
		}
		GifFrame f = getFrameAt(i);
		if (f.disposal == 3) {
			restoreImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = restoreImage.createGraphics();
			g2.drawImage(dest, 0, 0, null);
			g2.dispose();
			restoreIndex = i;
		}
		g.drawImage(f.image, f.x, f.y, null);
		g.dispose();
		return dest;
	}

	/**
	 * Sets the size of the whole image and the palette index of its background.
	 * @param backgroundIndex the index, or -1 for the first color
	 */
	public void setLogicalDisplay(Dimension d, int backgroundIndex) {
		size = new Dimension(d);
		this.backgroundIndex = backgroundIndex < 0 ? 0 : backgroundIndex;
	}

	/** The palette index of the transparent color, or -1 for none. */
	public void setTransparentIndex(int i) {
		transparentIndex = i;
	}

	/**
	 * Adds a frame (shown without delay) made of the image's pixels mapped to
	 * the palette. Pixels less than half opaque become the transparent color,
	 * if there is one.
	 * @param diffusion whether the color error is spread to the neighboring
	 * pixels (Floyd-Steinberg), for smoother shades
	 */
	public void addFrame(BufferedImage image, boolean diffusion) {
		GifFrame f = new GifFrame();
		f.image = map(image, diffusion);
		frames.add(f);
		if (size.width == 0 || size.height == 0)
			size = new Dimension(image.getWidth(), image.getHeight());
	}

	private BufferedImage map(BufferedImage image, boolean diffusion) {
		int w = image.getWidth(), h = image.getHeight();
		int n = colorTable.getMapSize();
		int[] r = new int[n], gr = new int[n], b = new int[n];
		for (int i = 0; i < n; i++) {
			r[i] = colorTable.getRed(i);
			gr[i] = colorTable.getGreen(i);
			b[i] = colorTable.getBlue(i);
		}
		BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, colorTable);
		WritableRaster raster = dest.getRaster();
		int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
		float[] err = diffusion ? new float[(w + 2) * 3 * 2] : null;
		for (int y = 0; y < h; y++) {
			if (diffusion) {
				// rows of errors: this one and the next
				System.arraycopy(err, (w + 2) * 3, err, 0, (w + 2) * 3);
				java.util.Arrays.fill(err, (w + 2) * 3, err.length, 0f);
			}
			for (int x = 0; x < w; x++) {
				int p = argb[y * w + x];
				if (transparentIndex >= 0 && (p >>> 24) < 128) {
					raster.setSample(x, y, 0, transparentIndex);
					continue;
				}
				float pr = (p >> 16) & 0xff, pg = (p >> 8) & 0xff, pb = p & 0xff;
				int e = (x + 1) * 3;
				if (diffusion) {
					pr += err[e];
					pg += err[e + 1];
					pb += err[e + 2];
				}
				int best = 0;
				float bestDistance = Float.MAX_VALUE;
				for (int i = 0; i < n; i++) {
					if (i == transparentIndex)
						continue;
					float dr = pr - r[i], dg = pg - gr[i], db = pb - b[i];
					float d = dr * dr + dg * dg + db * db;
					if (d < bestDistance) {
						bestDistance = d;
						best = i;
					}
				}
				raster.setSample(x, y, 0, best);
				if (diffusion) {
					float[] q = new float[] { pr - r[best], pg - gr[best], pb - b[best] };
					int next = (w + 2) * 3;
					for (int c = 0; c < 3; c++) {
						err[e + 3 + c] += q[c] * 7 / 16;
						err[next + e - 3 + c] += q[c] * 3 / 16;
						err[next + e + c] += q[c] * 5 / 16;
						err[next + e + 3 + c] += q[c] * 1 / 16;
					}
				}
			}
		}
		return dest;
	}

	/** Writes the GIF. */
	public void encode(OutputStream out) throws IOException {
		Iterator writers = ImageIO.getImageWritersByFormatName("gif");
		if (!writers.hasNext())
			throw new IOException("No GIF writer is available.");
		ImageWriter writer = (ImageWriter) writers.next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			boolean sequence = frames.size() > 1 || loopCount >= 0;
			IIOMetadata sm = streamMetadata(writer);
			if (sequence)
				writer.prepareWriteSequence(sm);
			for (int i = 0; i < frames.size(); i++) {
				GifFrame f = (GifFrame) frames.get(i);
				ImageTypeSpecifier type = new ImageTypeSpecifier(f.image);
				IIOMetadata m = writer.getDefaultImageMetadata(type, null);
				IIOMetadataNode root = (IIOMetadataNode) m.getAsTree(FORMAT);
				IIOMetadataNode gce = child(root, "GraphicControlExtension");
				gce.setAttribute("disposalMethod", "none");
				gce.setAttribute("userInputFlag", "FALSE");
				gce.setAttribute("transparentColorFlag", transparentIndex >= 0 ? "TRUE" : "FALSE");
				gce.setAttribute("transparentColorIndex", Integer.toString(Math.max(0, transparentIndex)));
				gce.setAttribute("delayTime", Integer.toString(f.delay));
				if (i == 0 && loopCount >= 0) {
					IIOMetadataNode apps = child(root, "ApplicationExtensions");
					IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
					app.setAttribute("applicationID", "NETSCAPE");
					app.setAttribute("authenticationCode", "2.0");
					app.setUserObject(new byte[] { 1, (byte) (loopCount & 0xff), (byte) ((loopCount >> 8) & 0xff) });
					apps.appendChild(app);
				}
				m.setFromTree(FORMAT, root);
				IIOImage image = new IIOImage(f.image, null, m);
				if (sequence)
					writer.writeToSequence(image, null);
				else
					writer.write(sm, image, null);
			}
			if (sequence)
				writer.endWriteSequence();
		} finally {
			ios.close();
			writer.dispose();
		}
	}

	/** The size of the whole image, and the palette as the global color table with its background index. */
	private IIOMetadata streamMetadata(ImageWriter writer) throws IOException {
		String format = "javax_imageio_gif_stream_1.0";
		IIOMetadata sm = writer.getDefaultStreamMetadata(null);
		IIOMetadataNode root = (IIOMetadataNode) sm.getAsTree(format);
		IIOMetadataNode lsd = child(root, "LogicalScreenDescriptor");
		lsd.setAttribute("logicalScreenWidth", Integer.toString(size.width));
		lsd.setAttribute("logicalScreenHeight", Integer.toString(size.height));
		lsd.setAttribute("colorResolution", "8");
		lsd.setAttribute("pixelAspectRatio", "0");
		IIOMetadataNode table = child(root, "GlobalColorTable");
		while (table.getFirstChild() != null)
			table.removeChild(table.getFirstChild());
		int n = 2;
		while (n < colorTable.getMapSize() && n < 256)
			n *= 2;
		table.setAttribute("sizeOfGlobalColorTable", Integer.toString(n));
		table.setAttribute("backgroundColorIndex", Integer.toString(Math.min(backgroundIndex, n - 1)));
		table.setAttribute("sortFlag", "FALSE");
		for (int i = 0; i < n; i++) {
			IIOMetadataNode e = new IIOMetadataNode("ColorTableEntry");
			int k = i < colorTable.getMapSize() ? i : 0;
			e.setAttribute("index", Integer.toString(i));
			e.setAttribute("red", Integer.toString(colorTable.getRed(k)));
			e.setAttribute("green", Integer.toString(colorTable.getGreen(k)));
			e.setAttribute("blue", Integer.toString(colorTable.getBlue(k)));
			table.appendChild(e);
		}
		sm.setFromTree(format, root);
		return sm;
	}

	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals(name))
				return (IIOMetadataNode) n;
		}
		IIOMetadataNode n = new IIOMetadataNode(name);
		root.appendChild(n);
		return n;
	}
}
