package com.t4l.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * A texture paint that can put its image in a file while it is not needed (cache) and read it
 * back when it is (uncache, or on the next use). It may remember the image file it was made
 * from.
 */
public class CachingTexturePaint extends BetterTexturePaint implements Cloneable {
	private static final long serialVersionUID = 1L;

	/** The image file the texture was read from, or null. */
	File sourceFile;
	/** The file holding the cached pixels, or null. */
	transient File cacheFile;

	public CachingTexturePaint(BufferedImage image, Rectangle2D anchor) {
		super(image, anchor);
	}

	/** A texture read from a file, which is remembered so it can be copied as is. */
	public CachingTexturePaint(File file, BufferedImage image, Rectangle2D anchor) {
		super(image, anchor);
		sourceFile = file;
	}

	public BufferedImage getImage() {
		if (image == null)
			uncache();
		return image;
	}

	/** Writes the pixels to a file and lets go of the image in memory. */
	public void cache() {
		if (image == null)
			return;
		try {
			writeCacheFile();
			// The image is dropped only after the file is written, so if writing fails it stays in
			// memory.
			image = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads the image back into memory, if it was cached. */
	public void uncache() {
		if (image != null)
			return;
		try {
			if (cacheFile != null) {
				// A cache file is preferred to the source file when both are known.
				image = MiscAWT.uncache(null, cacheFile, null);
			} else if (sourceFile != null) {
				image = javax.imageio.ImageIO.read(sourceFile);
			}
		} catch (Exception e) {
			// Read failures become an unchecked exception, so getImage can throw.
			throw new RuntimeException("The cached texture could not be read: " + e.getMessage());
		}
	}

	private void writeCacheFile() throws IOException {
		// An existing cache file is reused, not written again.
		if (cacheFile == null || !cacheFile.exists())
			cacheFile = MiscAWT.cache(image);
	}

	/**
	 * The image file the texture came from, or else the file its pixels are cached in (written
	 * now if need be).
	 */
	public File getFile() {
		if (sourceFile != null)
			return sourceFile;
		try {
			// With no image, no cache file and no source file, null is returned.
			if (image != null)
				writeCacheFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cacheFile;
	}

	/** The name of the source image file, or "texture" if there is none. */
	public String getName() {
		if (sourceFile != null)
			return sourceFile.getName();
		return "texture";
	}

	public Object clone() {
		try {
			// The copy shares the image and the cache file; only the transform is copied, so it
			// can change separately.
			CachingTexturePaint p = (CachingTexturePaint) super.clone();
			p.transform = new AffineTransform(transform);
			return p;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.getMessage());
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CachingTexturePaint))
			return false;
		CachingTexturePaint p = (CachingTexturePaint) obj;
		if (!p.transform.equals(transform))
			return false;
		// cached copies are compared by the file that holds them
		if (image == null || p.image == null)
			return cacheFile != null && cacheFile.equals(p.cacheFile) && image == p.image;
		return p.image == image;
	}

	public int hashCode() {
		// Only the transform is hashed, which keeps equal paints hashing equal however the image
		// is held.
		return transform.hashCode();
	}
}
