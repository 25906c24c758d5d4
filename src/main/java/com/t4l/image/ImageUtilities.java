package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.image.editors.AbstractToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Reads, writes, scales and pools images. The file types come from the registered
 * ImageToolkits; initialize registers them (the other methods do so on first use).
 */
public class ImageUtilities {

	public static final Strings strings = Strings.getStrings("com/t4l/image/resources/image");

	public static final int TYPE_INT_ARGB_PRE = BufferedImage.TYPE_INT_ARGB_PRE;

	/**
	 * Null until the first initialize; each initialize builds a new Vector and swaps it in whole.
	 */
	static Vector toolkits = null;

	/**
	 * Registers the toolkits: ImageIO for PNG, JPEG and BMP, the GIF writer, TIFF, and with
	 * useQuickTime (when QuickTime works) QuickTime as a further reader.
	 */
	public static synchronized void initialize(boolean useQuickTime) {
		// Order matters: getToolkit takes the first match, so the ImageIO GIF toolkit reads GIF,
		// and SuperGifImageToolkit writes it because that one writes nothing.
		Vector v = new Vector();
		v.add(new IOToolkit("PNG", new String[] {"png"}, false));
		v.add(new IOToolkit("JPEG", new String[] {"jpg", "jpeg", "jpe"}, false));
		v.add(new IOToolkit("BMP", new String[] {"bmp"}, false));
		// GIF is read by ImageIO and written by the project's own palette-reducing writer
		v.add(new IOToolkit("GIF", new String[] {"gif"}, true));
		v.add(new SuperGifImageToolkit());
		v.add(new TiffImageToolkit());
		if (useQuickTime) {
			// Throwable, not Exception, so errors such as missing classes also just leave
			// QuickTime out instead of ending initialize.
			try {
				if (QTMiddleMan.isQTJavaWorking())
					v.add(new QTImageToolkit());
			} catch (Throwable t) {
				System.err.println("ImageUtilities: QuickTime is not available: " + t);
			}
		}
		toolkits = v;
	}

	static synchronized ImageToolkit[] getToolkits() {
		// Registers lazily without QuickTime; a later initialize(true) replaces the list.
		if (toolkits == null)
			initialize(false);
		// toArray copies, so the caller's array is unaffected when initialize swaps in a new list.
		return (ImageToolkit[]) toolkits.toArray(new ImageToolkit[toolkits.size()]);
	}

	/**
	 * The toolkits that have an editor and write something: these are the ones an export dialog
	 * offers.
	 */
	public static ImageToolkit[] getEditableToolkits() {
		ImageToolkit[] t = getToolkits();
		Vector v = new Vector();
		for (int i = 0; i < t.length; i++) {
			if (t[i].getWriteableFileTypes().length > 0 && t[i].getEditor() != null)
				v.add(t[i]);
		}
		return (ImageToolkit[]) v.toArray(new ImageToolkit[v.size()]);
	}

	/**
	 * Example: ".PNG" gives "png"; null gives an empty string.
	 */
	static String normalize(String type) {
		if (type == null)
			return "";
		type = type.toLowerCase();
		if (type.startsWith("."))
			type = type.substring(1);
		return type;
	}

	static String getSuffix(String name) {
		int i = name.lastIndexOf('.');
		int j = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		// A dot before the last slash belongs to a directory. Example: "a.d/file" gives "",
		// "x/Pic.JPG" gives "jpg".
		if (i < 0 || i < j)
			return "";
		return name.substring(i + 1).toLowerCase();
	}

	static boolean contains(String[] array, String s) {
		for (int i = 0; i < array.length; i++) {
			// Case-insensitive, so toolkits may list their suffixes in any case.
			if (array[i].equalsIgnoreCase(s))
				return true;
		}
		return false;
	}

	/** The first toolkit that writes (else reads) the type, or null. */
	static ImageToolkit getToolkit(String type, boolean write) {
		type = normalize(type);
		ImageToolkit[] t = getToolkits();
		for (int i = 0; i < t.length; i++) {
			if (contains(write ? t[i].getWriteableFileTypes() : t[i].getReadableFileTypes(), type))
				return t[i];
		}
		return null;
	}

	public static boolean supportsReadingFileType(String type) {
		return getToolkit(type, false) != null;
	}

	public static boolean supportsWritingFileType(String type) {
		return getToolkit(type, true) != null;
	}

	/** Every type some toolkit writes, without repeats. */
	public static String[] getWriteableFileTypes() {
		Vector v = new Vector();
		ImageToolkit[] t = getToolkits();
		for (int i = 0; i < t.length; i++) {
			String[] s = t[i].getWriteableFileTypes();
			for (int j = 0; j < s.length; j++) {
				// Vector.contains uses equals, so the same suffix in two cases is listed twice.
				if (!v.contains(s[j]))
					v.add(s[j]);
			}
		}
		return (String[]) v.toArray(new String[v.size()]);
	}

	/** True if the file's suffix names a readable image type. */
	public static boolean accepts(File file) {
		if (file == null || file.isDirectory())
			return false;
		return supportsReadingFileType(getSuffix(file.getName()));
	}

	static FilenameFilter filenameFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return supportsReadingFileType(getSuffix(name));
		}
	};

	/** Accepts the names of readable image files. */
	public static FilenameFilter getFilenameFilter() {
		return filenameFilter;
	}

	// ---- reading ----

	/** Decodes the file into a new ARGB image, or returns null if it can't be read. */
	public static BufferedImage createBufferedImage(File file) {
		if (file == null || !file.isFile())
			return null;
		String type = getSuffix(file.getName());
		ImageToolkit kit = getToolkit(type, false);
		// If the suffix's toolkit fails or returns nothing, ImageIO.read gets a try; it judges the
		// content, not the name, and a file with an unknown suffix goes straight there.
		if (kit != null) {
			try {
				BufferedImage bi = toARGB(kit.createImage(file, type));
				if (bi != null)
					return bi;
			} catch (Throwable t) {
				System.err.println("ImageUtilities: " + file + ": " + t);
			}
		}
		try {
			// ImageIO.read returns null when no reader knows the data, and toARGB passes null
			// through.
			return toARGB(ImageIO.read(file));
		} catch (IOException e) {
			return null;
		}
	}

	/** Decodes the data at the URL into a new ARGB image, or returns null. */
	public static BufferedImage createBufferedImage(URL url) {
		if (url == null)
			return null;
		byte[] data;
		try {
			// The whole body is read first so the decoders work on a byte array; readAll closes
			// this stream.
			data = readAll(url.openStream());
		} catch (IOException e) {
			return null;
		}
		// getPath leaves out any query string, so only the path's suffix counts.
		return createBufferedImage(data, getSuffix(url.getPath()));
	}

	/** Decodes encoded image data of the given type into a new ARGB image, or returns null. */
	public static BufferedImage createBufferedImage(byte[] data, String type) {
		if (data == null)
			return null;
		ImageToolkit kit = getToolkit(type, false);
		if (kit != null) {
			try {
				// The toolkit gets the normalized type, the same form getToolkit matched on.
				BufferedImage bi = toARGB(kit.createImage(data, 0, data.length, normalize(type)));
				if (bi != null)
					return bi;
			} catch (Throwable t) {
				System.err.println("ImageUtilities: " + t);
			}
		}
		try {
			return toARGB(ImageIO.read(new ByteArrayInputStream(data)));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns the image itself when it is already a BufferedImage; else waits for it to load and
	 * draws it into a new ARGB image.
	 */
	public static BufferedImage createBufferedImage(Image image) {
		// Unlike the other overloads, this may return a non-ARGB image, and the caller's own
		// object.
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		return toARGB(image);
	}

	public static BufferedImage createBufferedImage(int width, int height) {
		return createBufferedImage(width, height, BufferedImage.TYPE_INT_ARGB, true);
	}

	/**
	 * A new image of the given size and type (0 means ARGB). A new image starts out clear, so
	 * the last argument asks for nothing more.
	 */
	public static BufferedImage createBufferedImage(int width, int height, int type, boolean clear) {
		if (type <= 0)
			type = BufferedImage.TYPE_INT_ARGB;
		// BufferedImage throws on a side of 0, hence the minimum of 1.
		return new BufferedImage(Math.max(1, width), Math.max(1, height), type);
	}

	/** Same as createBufferedImage(URL). */
	public static BufferedImage getBufferedImage(URL url) {
		return createBufferedImage(url);
	}

	static Hashtable cache = new Hashtable();

	/**
	 * Reads the image at the URL. With useCache an image read before (and not yet reclaimed) is
	 * handed back again, so the caller must not change it.
	 */
	public static BufferedImage getBufferedImage(URL url, boolean useCache) {
		if (url == null)
			return null;
		if (!useCache)
			return createBufferedImage(url);
		// Keyed by the URL string, so a changed resource at the same URL is not read again while
		// its image is cached.
		return getCachedImage(url.toString(), url);
	}

	/** Reads the file; with useCache, as getBufferedImage(URL, true), keyed by path and date. */
	public static BufferedImage getBufferedImage(File file, boolean useCache) {
		if (file == null)
			return null;
		if (!useCache)
			return createBufferedImage(file);
		// The modification time in the key makes an edited file miss the cache and be read anew.
		return getCachedImage(file.getAbsolutePath() + "@" + file.lastModified(), file);
	}

	/** The image cached under key, else the image read from source (a URL or a File), cached. */
	static BufferedImage getCachedImage(String key, Object source) {
		// SoftReferences let the garbage collector drop images under memory pressure; the key then
		// holds a cleared reference and the image is read again.
		SoftReference ref = (SoftReference) cache.get(key);
		BufferedImage bi = ref == null ? null : (BufferedImage) ref.get();
		if (bi == null) {
			bi = source instanceof File ? createBufferedImage((File) source) : createBufferedImage((URL) source);
			if (bi != null)
				cache.put(key, new SoftReference(bi));
		}
		return bi;
	}

	/** An icon of the image at the URL, or null if there is none. */
	public static ImageIcon getIcon(URL url) {
		BufferedImage bi = getBufferedImage(url, true);
		if (bi == null) {
			System.err.println("ImageUtilities: no icon at " + url);
			return null;
		}
		return new ImageIcon(bi);
	}

	/**
	 * An icon of the named image: a resource under com/t4l, else a file path; null if there is
	 * none.
	 */
	public static ImageIcon getIcon(String name) {
		if (name == null)
			return null;
		// Example: "x/y.png" is first looked up as the class-path resource /com/t4l/x/y.png.
		URL url = ImageUtilities.class.getResource("/com/t4l/" + name);
		if (url == null) {
			File f = new File(name);
			// A path that can't be made into a URL gives null, not an error.
			try {
				if (f.isFile())
					url = f.toURI().toURL();
			} catch (Exception e) {
			}
		}
		return url == null ? null : getIcon(url);
	}

	/** An icon of the image, or null for null. */
	public static ImageIcon getIcon(Image image) {
		return image == null ? null : new ImageIcon(image);
	}

	/**
	 * Reads the named image entry out of the zip package at the URL (documents keep their
	 * previews this way), or returns null if there is no such entry.
	 */
	public static BufferedImage getEntryImage(URL url, String entryName) {
		if (url == null || entryName == null)
			return null;
		ZipInputStream in = null;
		try {
			in = new ZipInputStream(url.openStream());
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				// Matches the entry at the top level or inside any folder; the first match wins.
				if (e.getName().equals(entryName) || e.getName().endsWith("/" + entryName)) {
					// readAll leaves the ZipInputStream open, as closing it would end the zip; the
					// finally below closes it.
					byte[] data = readAll(in);
					return createBufferedImage(data, getSuffix(entryName));
				}
			}
		} catch (Exception e) {
			// not a zip package
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * The preview a document package keeps of itself: its "large_preview.png" entry, else its
	 * "preview.png" entry; null if the file has neither.
	 */
	public static BufferedImage getLargePreviewImage(File file) {
		if (file == null || !file.isFile())
			return null;
		try {
			URL url = file.toURI().toURL();
			// A package with both entries gives the large preview.
			BufferedImage bi = getEntryImage(url, "large_preview.png");
			if (bi == null)
				bi = getEntryImage(url, "preview.png");
			return bi;
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int k;
		while ((k = in.read(b)) != -1)
			out.write(b, 0, k);
		// A ZipInputStream stays open for its caller to go on reading entries; any other stream is
		// closed once fully read.
		if (!(in instanceof ZipInputStream))
			in.close();
		return out.toByteArray();
	}

	/**
	 * MediaTracker needs a Component; this label is never shown.
	 */
	static Component observer = new JLabel();

	static void waitFor(Image image) {
		MediaTracker t = new MediaTracker(observer);
		t.addImage(image, 0);
		try {
			// Blocks until the image has loaded or failed; an interrupt ends the wait early and
			// sets the thread's flag again.
			t.waitForAll();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The image as a TYPE_INT_ARGB BufferedImage (the same object if it already is one). */
	static BufferedImage toARGB(Image image) {
		if (image == null)
			return null;
		if (image instanceof BufferedImage) {
			BufferedImage src = (BufferedImage) image;
			// The same object comes back, so changes to the result change the source.
			if (src.getType() == BufferedImage.TYPE_INT_ARGB)
				return src;
			// getRGB gives plain ARGB values exactly, whatever the source's layout
			int w = src.getWidth(), h = src.getHeight();
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			bi.setRGB(0, 0, w, h, src.getRGB(0, 0, w, h, null, 0, w), 0, w);
			return bi;
		}
		waitFor(image);
		// The sizes are read after the wait; a failed load leaves them at -1, hence the null.
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (w <= 0 || h <= 0)
			return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}

	// ---- writing ----

	public static String writeImage(BufferedImage bi, OutputStream out, String type) {
		return writeImage(bi, out, type, null);
	}

	/**
	 * Encodes the image in the given type with the toolkit that writes it.
	 * @return null on success, else what went wrong (which is also printed).
	 */
	public static String writeImage(BufferedImage bi, OutputStream out, String type, Object settings) {
		ImageToolkit kit = getToolkit(type, true);
		String error;
		if (kit == null)
			error = "Unsupported image type: " + type;
		else
			error = kit.writeImage(new BufferedImagePaintable(bi), out, normalize(type), settings);
		// An unknown type and a toolkit's failure are reported alike, as a message.
		if (error != null)
			System.err.println("ImageUtilities.writeImage: " + error);
		return error;
	}

	/** As writeImage(BufferedImage, OutputStream, String, Object), into a file. */
	public static String writeImage(BufferedImage bi, File file, String type, Object settings) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			String error = writeImage(bi, out, type, settings);
			// Toolkits report failure as a message rather than an exception, so the stream is also
			// closed after a failed encode.
			out.close();
			return error;
		} catch (IOException e) {
			System.err.println("ImageUtilities.writeImage: " + e);
			return e.getLocalizedMessage();
		}
	}

	// ---- helpers ----

	/** A copy of the image in the same type, or null for null. */
	public static BufferedImage copy(BufferedImage bi) {
		if (bi == null)
			return null;
		// copyData gives the copy its own raster, so pixel changes don't reach the original;
		// properties are not carried over.
		BufferedImage copy = new BufferedImage(bi.getColorModel(), bi.copyData(null),
			bi.isAlphaPremultiplied(), null);
		return copy;
	}

	/** A new ARGB copy of the image, which Java2D can keep in video memory. */
	public static BufferedImage createManagedImage(BufferedImage bi) {
		BufferedImage copy = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return copy;
	}

	public static BufferedImage createManagedImage(int width, int height, int type) {
		return createBufferedImage(width, height, type, true);
	}

	/**
	 * Scales the image to fit inside width x height (keeping its proportions if asked). Without
	 * allowGrowing an image that already fits is returned as it is.
	 */
	public static BufferedImage createScaledImage(BufferedImage bi, int width, int height, boolean proportional,
			boolean allowGrowing) {
		if (bi == null)
			return null;
		int w = bi.getWidth();
		int h = bi.getHeight();
		// Example: a 100x50 image, a 200x200 box and no growing give back the image unchanged.
		if (!allowGrowing && w <= width && h <= height)
			return bi;
		int nw = width;
		int nh = height;
		if (proportional) {
			// The smaller ratio keeps both sides inside the box. Example: 400x200 into 100x100
			// gives ratio 0.25 and 100x50.
			double ratio = Math.min(width / (double) w, height / (double) h);
			// Adding 0.5 rounds to nearest; Math.max keeps a very thin image at least 1 pixel
			// across.
			nw = Math.max(1, (int) (w * ratio + 0.5));
			nh = Math.max(1, (int) (h * ratio + 0.5));
		}
		// No copy when the size stays the same, so the result may be the argument itself.
		if (nw == w && nh == h)
			return bi;
		// A scaled result is ARGB whatever the source's type.
		BufferedImage scaled = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(bi, 0, 0, nw, nh, null);
		g.dispose();
		return scaled;
	}

	/** True if any pixel is less than fully opaque. */
	public static boolean isPartiallyTransparent(BufferedImage bi) {
		// A color model without alpha means every pixel is opaque, so nothing is scanned.
		if (bi == null || !bi.getColorModel().hasAlpha())
			return false;
		int w = bi.getWidth();
		int[] row = new int[w];
		for (int y = 0; y < bi.getHeight(); y++) {
			// One row at a time keeps the buffer to a single line of pixels.
			bi.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				if ((row[x] >>> 24) != 255)
					return true;
			}
		}
		return false;
	}

	/** Puts premultiplied pixel data back into plain (non-premultiplied) form. */
	public static void coerceImage(BufferedImage bi) {
		if (bi != null && bi.isAlphaPremultiplied())
			bi.coerceData(false);
	}

	/**
	 * Mac OS X 10.4's Java2D could show stale, accelerated copies of images whose pixels were
	 * changed directly; taking the int array out of the raster stops Java2D from caching it.
	 */
	public static void prepImageForTiger(BufferedImage bi) {
		if (bi == null)
			return;
		DataBuffer db = bi.getRaster().getDataBuffer();
		if (db instanceof DataBufferInt)
			((DataBufferInt) db).getData();
	}

	// ---- the pool of scratch images ----

	static Vector pool = new Vector();
	/**
	 * Total pixels of the images now in the pool; changed only under the pool lock.
	 */
	static long pooledPixels = 0;
	/** The pool keeps at most this many pixels of images. */
	static long MAX_POOLED_PIXELS = 16 * 1024 * 1024;

	public static BufferedImage checkoutImage(int width, int height) {
		return checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB, false);
	}

	public static BufferedImage checkoutImage(int width, int height, int type) {
		return checkoutImage(width, height, type, false);
	}

	/**
	 * Hands out an image of this size and type, from the pool if one was checked in, else new.
	 * A pooled image keeps its old pixels unless clear is true.
	 */
	public static BufferedImage checkoutImage(int width, int height, int type, boolean clear) {
		if (type <= 0)
			type = BufferedImage.TYPE_INT_ARGB;
		// Sizes below 1 are raised to 1 as createBufferedImage does, so pool matching uses the
		// raised size.
		width = Math.max(1, width);
		height = Math.max(1, height);
		BufferedImage bi = null;
		synchronized (pool) {
			for (int i = 0; i < pool.size(); i++) {
				BufferedImage b = (BufferedImage) pool.get(i);
				// Only an exact match of width, height and type is reused; the first one found is
				// taken.
				if (b.getWidth() == width && b.getHeight() == height && b.getType() == type) {
					pool.remove(i);
					pooledPixels -= (long) width * height;
					bi = b;
					break;
				}
			}
		}
		// A new image starts clear, so the clear step below only has to act on pooled ones.
		if (bi == null)
			return new BufferedImage(width, height, type);
		if (clear) {
			Graphics2D g = bi.createGraphics();
			// The Clear composite sets every pixel, alpha included, to 0; a plain fill would blend
			// with the old pixels.
			g.setComposite(java.awt.AlphaComposite.Clear);
			g.fillRect(0, 0, width, height);
			g.dispose();
		}
		return bi;
	}

	/** Gives an image back to the pool; the caller must not use it afterwards. Null is ignored. */
	public static void checkinImage(BufferedImage bi) {
		if (bi == null)
			return;
		long pixels = (long) bi.getWidth() * bi.getHeight();
		synchronized (pool) {
			// The identity test stops one image from sitting in the pool twice and going to two
			// callers.
			for (int i = 0; i < pool.size(); i++) {
				if (pool.get(i) == bi)
					return;
			}
			// An image over a quarter of the limit is not kept: 16M / 4 is 4M pixels, 2048x2048.
			if (pixels > MAX_POOLED_PIXELS / 4)
				return;
			// the oldest images make room for the new one
			while (pooledPixels + pixels > MAX_POOLED_PIXELS && pool.size() > 0) {
				// New images go on the end, so index 0 is the longest kept.
				BufferedImage old = (BufferedImage) pool.remove(0);
				pooledPixels -= (long) old.getWidth() * old.getHeight();
			}
			pool.add(bi);
			pooledPixels += pixels;
		}
	}

	// ---- the ImageIO toolkit ----

	/**
	 * Reads and writes through javax.imageio. A read-only toolkit (GIF, whose writing the
	 * SuperGifImageToolkit does) has no editor. The TIFF and QuickTime toolkits read through it.
	 */
	static class IOToolkit implements ImageToolkit {
		String title;
		String[] types;
		boolean readOnly;
		ImageToolkitEditor editor;

		IOToolkit(String title, String[] types, boolean readOnly) {
			this.title = title;
			this.types = types;
			this.readOnly = readOnly;
		}

		public Image createImage(String filename, String expectedFileType) throws Exception {
			return createImage(new File(filename), expectedFileType);
		}

		public Image createImage(File f, String expectedFileType) throws Exception {
			return ImageIO.read(f);
		}

		public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception {
			// A negative length means to the end. Example: a 100-byte array from offset 10 with
			// length -1 reads 90 bytes.
			if (length < 0)
				length = array.length - offset;
			return ImageIO.read(new ByteArrayInputStream(array, offset, length));
		}

		public Image createImage(byte[] array, String expectedFileType) throws Exception {
			return createImage(array, 0, array.length, expectedFileType);
		}

		public String[] getReadableFileTypes() {
			return types;
		}

		public String[] getWriteableFileTypes() {
			// A read-only toolkit writes none of its types, so getToolkit(type, true) moves on to
			// the next toolkit.
			return readOnly ? new String[0] : types;
		}

		public boolean isEditable(String type) {
			return false;
		}

		public void editFileType(String type, String settings, JFrame host) {
		}

		boolean isJPEG() {
			// The JPEG toolkit is told apart by its first suffix, so the order of types given in
			// initialize matters.
			return types[0].equals("jpg");
		}

		/** The JPEG quality: a Number setting, else the preference under the settings' prefix. */
		float getQuality(Object settings) {
			if (settings instanceof Number)
				return ((Number) settings).floatValue();
			// IOToolkitEditor.getSettings hands back "jpegimagetoolkit" for JPEG, so the quality
			// saved from its slider is read here.
			String prefix = (settings instanceof String && ((String) settings).length() > 0) ? (String) settings
					: "jpegimagetoolkit";
			return PreferenceManager.roaming.getFloat(prefix + ".quality", 0.85f);
		}

		public String writeImage(Paintable p, OutputStream out, String type, Object settings) {
			BufferedImage bi = BufferedImagePaintable.render(p);
			try {
				// ImageIO lists its JPEG writers under "jpeg"; "png" and "bmp" serve as format
				// names as they stand.
				String format = isJPEG() ? "jpeg" : types[0];
				if (isJPEG() || format.equals("bmp")) {
					// these formats have no alpha: flatten onto white
					BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = rgb.createGraphics();
					g.setColor(Color.white);
					g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
					g.drawImage(bi, 0, 0, null);
					g.dispose();
					bi = rgb;
				}
				// The first writer ImageIO offers for the format is used.
				Iterator it = ImageIO.getImageWritersByFormatName(format);
				if (!it.hasNext())
					return "No encoder for " + format;
				ImageWriter writer = (ImageWriter) it.next();
				// The ImageOutputStream is flushed, not closed; out stays with the caller to
				// close.
				ImageOutputStream ios = ImageIO.createImageOutputStream(out);
				writer.setOutput(ios);
				ImageWriteParam param = writer.getDefaultWriteParam();
				if (isJPEG()) {
					param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					// Clamped to 0..1 because ImageWriteParam throws on a quality outside that
					// range.
					param.setCompressionQuality(Math.max(0f, Math.min(1f, getQuality(settings))));
				}
				writer.write(null, new IIOImage(bi, null, null), param);
				ios.flush();
				writer.dispose();
				return null;
			} catch (IOException e) {
				return e.getLocalizedMessage();
			}
		}

		public String writeImage(Paintable p, File file, String type, Object settings) {
			try {
				FileOutputStream out = new FileOutputStream(file);
				String result = writeImage(p, out, type, settings);
				out.close();
				return result;
			} catch (IOException e) {
				return e.getLocalizedMessage();
			}
		}

		public ImageToolkitEditor getEditor() {
			if (readOnly)
				return null;
			// Built on first request and kept, so every caller shares one panel and slider.
			if (editor == null)
				editor = new IOToolkitEditor(this);
			return editor;
		}

		public String toString() {
			return "IOToolkit[" + title + "]";
		}
	}

	/**
	 * Settings of an ImageIO toolkit: JPEG has a quality slider, kept under
	 * "jpegimagetoolkit.quality"; the other types have none.
	 */
	static class IOToolkitEditor extends AbstractToolkitEditor {
		IOToolkit toolkit;
		JPanel panel;
		JSlider quality;
		boolean previewMode;
		Paintable paintable;

		IOToolkitEditor(IOToolkit toolkit) {
			this.toolkit = toolkit;
		}

		public String getTitle() {
			return toolkit.title;
		}

		public ImageToolkit getToolkit() {
			return toolkit;
		}

		public JPanel getPanel() {
			if (panel == null) {
				panel = new JPanel(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 0;
				c.anchor = GridBagConstraints.NORTHWEST;
				c.insets = normalInsets;
				c.weightx = 1;
				String d = ImageToolkitEditor.strings.get("ImageToolkitEditor." + toolkit.title + "Description");
				panel.add(new JLabel(d == null ? toolkit.title : d), c);
				if (toolkit.isJPEG()) {
					c.gridy++;
					String q = ImageToolkitEditor.strings.get("ImageToolkitEditor.QualityLabel");
					panel.add(new JLabel(q == null ? "Quality" : q), c);
					c.gridy++;
					c.fill = GridBagConstraints.HORIZONTAL;
					// Quality 0..1 maps onto the slider's 1..100. Example: 0.85 gives 85.
					quality = new JSlider(1, 100, (int) (toolkit.getQuality(null) * 100));
					quality.addChangeListener(new ChangeListener() {
						public void stateChanged(ChangeEvent e) {
							// Listeners hear only the final value, not each step of a drag.
							if (!quality.getValueIsAdjusting())
								fireListeners(quality);
						}
					});
					panel.add(quality, c);
				}
				c.gridy++;
				c.weighty = 1;
				panel.add(new JPanel(), c);
			}
			return panel;
		}

		public void updatePanel() {
			if (quality != null)
				quality.setValue((int) (toolkit.getQuality(null) * 100));
		}

		public Object getSettings() {
			// Asking for the settings also saves the slider, which the write reads back through
			// the returned prefix.
			if (quality != null)
				PreferenceManager.roaming.setFloat("jpegimagetoolkit.quality", quality.getValue() / 100f);
			// Example: JPEG gives "jpegimagetoolkit", which getQuality turns into the key
			// "jpegimagetoolkit.quality".
			return toolkit.title.toLowerCase() + "imagetoolkit";
		}

		public void setPreviewMode(boolean mode) {
			previewMode = mode;
		}

		public void setPaintable(Paintable p) {
			paintable = p;
		}

		public boolean preferredEncoder() {
			return toolkit.types[0].equals("png");
		}

		public boolean previewSameAsSource() {
			return !toolkit.isJPEG();
		}

		/** Only an estimate before writing: 3 bytes a pixel, or a tenth of that for JPEG. */
		public int calculateFileSize() {
			if (paintable == null)
				return 0;
			// Example: 1000x500 gives 1,500,000 bytes, or 150,000 for JPEG.
			int size = paintable.getWidth() * paintable.getHeight() * 3;
			return toolkit.isJPEG() ? size / 10 : size;
		}
	}
}
