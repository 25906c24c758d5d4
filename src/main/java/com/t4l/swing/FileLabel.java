package com.t4l.swing;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.util.Strings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label for a file or a web address that shows its name and a thumbnail. The thumbnail is
 * loaded later, by updateIcon(), so a list of many labels appears at once; checkIn() gives the
 * thumbnail's pixels back to the ImageUtilities pool when the label leaves its list.
 */
public class FileLabel extends JLabel {
	/** The file a folder may hold to give itself an icon; it is never listed. */
	public static final String INDEX_ICON = "index_icon.png";

	protected File file;
	protected ExtendedURL url;
	protected Strings strings;
	/** The display name and the tooltip. */
	protected String text, tip;
	/** True once the icon is final, so updateIcon() leaves it alone. */
	protected boolean iconLoaded = false;
	protected boolean showText = true;
	/** When true, thumbnails smaller than the icon size are scaled up too. */
	protected boolean scalingIcon = true;
	protected int iconSize = 32;

	/** The pooled image behind the current icon, given back by checkIn(). */
	BufferedImage iconImage;

	private static BufferedImage directoryImage;
	private static BufferedImage documentImage;

	public FileLabel() {
		super();
	}

	public FileLabel(File file, Strings strings) {
		this(file, strings, true, 32);
	}

	public FileLabel(File file, Strings strings, boolean showText, int iconSize) {
		this.strings = strings;
		this.showText = showText;
		this.iconSize = iconSize;
		initialize(file, null);
	}

	public FileLabel(URL url, Strings strings, boolean showText, int iconSize) {
		this.strings = strings;
		this.showText = showText;
		this.iconSize = iconSize;
		initialize(null, url == null ? null : new ExtendedURL(url));
	}

	/**
	 * Points the label at a file or at a web address (either may be null) and sets its name and
	 * tooltip; until the next updateIcon() loads the icon, a blank one keeps its place.
	 */
	protected void initialize(File file, ExtendedURL url) {
		this.file = file;
		this.url = url;
		iconLoaded = false;
		// The blank icon already has the final size, so the layout does not shift when the real
		// icon arrives.
		setIcon(createBlankIcon(getIconSize()));
		text = null;
		if (file != null) {
			text = formatText(file.getName());
			tip = file.getAbsolutePath();
		} else if (url != null) {
			text = url.getName();
			if (text == null && url.getURL() != null) {
				String path = url.getURL().getPath();
				// Falls back to the last path segment; a path ending in '/' gives an empty name.
				text = path.substring(path.lastIndexOf('/') + 1);
			}
			tip = text;
		}
		if (text != null) {
			setText(showText ? text : "");
			setToolTipText(tip);
		}
	}

	/**
	 * The localized name of a file: the label's strings, then an index.properties beside the
	 * file, then MiscIO's localized names, then the name without its suffix.
	 */
	String formatText(String name) {
		Strings s = strings;
		// Only called when file is set. The label's own strings win over an index.properties file.
		if (s == null && file.getParentFile() != null) {
			File index = new File(file.getParentFile(), "index.properties");
			if (index.exists() && index.canRead()) {
				try {
					s = Strings.getStrings(index);
				} catch (Exception e) {
					s = null;
				}
			}
		}
		if (s != null) {
			String localized = s.get(name);
			if (localized != null) {
				return localized;
			}
		}
		String localized = MiscIO.getLocalizedName(name);
		if (localized != null) {
			return localized;
		}
		String t = MiscIO.getFileNameWithoutSuffix(name);
		// When stripping the suffix leaves nothing, the full name is shown.
		if (t == null || t.length() == 0) {
			return name;
		}
		return t;
	}

	public File getFile() {
		return file;
	}

	/** Shows another file; its icon is loaded on the next updateIcon(). */
	public void setFile(File file) {
		// The old icon's pooled pixels go back now, not when the next icon is made.
		checkIn();
		initialize(file, null);
		// initialize sets no text when there is nothing to name, so the old text and tooltip are
		// cleared here.
		if (file == null) {
			setText("");
			setToolTipText(null);
		}
	}

	public URL getURL() {
		return url == null ? null : url.getURL();
	}

	public ExtendedURL getExtendedURL() {
		return url;
	}

	protected Dimension getIconSize() {
		return new Dimension(iconSize, iconSize);
	}

	/** The colour behind each thumbnail, or null for none. */
	protected Color fillIconColor() {
		return null;
	}

	protected void setScalingIcon(boolean b) {
		scalingIcon = b;
	}

	/** The file the thumbnail is read from: the labelled file itself. */
	protected File getThumbnailFile() {
		return file;
	}

	/**
	 * The address the thumbnail is read from: the "thumbnail" or "icon" entry of the labelled
	 * address, else the address itself unless it is a query.
	 */
	protected URL getThumbnailURL() {
		if (url == null) {
			return null;
		}
		String[] keys = new String[] {"thumbnail", "icon"};
		for (int a = 0; a < keys.length; a++) {
			Object o = url.get(keys[a]);
			if (o instanceof String) {
				try {
					// A malformed address is skipped and the next key is tried.
					return new URL((String) o);
				} catch (Exception e) {
				}
			}
		}
		URL u = url.getURL();
		// A query is not read as an image; without a thumbnail entry it gets no thumbnail address.
		if (u == null || u.toString().indexOf('?') != -1) {
			return null;
		}
		return u;
	}

	public boolean isUpdated() {
		return iconLoaded;
	}

	/** Loads the icon, unless it is loaded already, and fires "iconupdated". */
	public void updateIcon() {
		// checkIn() and initialize() clear iconLoaded to allow a reload.
		if (iconLoaded) {
			return;
		}
		Icon icon = makeIcon();
		setIcon(icon);
		setDisabledIcon(icon);
		// Set before firing, so listeners already see isUpdated() as true.
		iconLoaded = true;
		firePropertyChange("iconupdated", false, true);
	}

	/**
	 * The icon updateIcon() shows: a folder's icon, the thumbnail of the file or address, or a
	 * plain page or folder when there is no picture; null for no icon.
	 */
	protected Icon makeIcon() {
		File f = getThumbnailFile();
		// A folder is never read as an image; it gets its index icon or the folder picture.
		if (f != null && f.isDirectory()) {
			return getDefaultIcon(f);
		}
		BufferedImage bi = loadThumbnail(f, getThumbnailURL());
		if (bi == null) {
			// An address with nothing to read a picture from, such as a query, is shown as a
			// folder. Anything else with no picture is shown as a page.
			if (f == null && getThumbnailURL() == null && url != null) {
				bi = getDefaultDirectoryImage();
			} else {
				bi = getDefaultDocumentImage();
			}
		}
		return getPreviewIcon(bi);
	}

	static BufferedImage loadThumbnail(File f, URL u) {
		BufferedImage bi = null;
		if (f != null) {
			// Image files are read whole first; other files, and images that fail to read, fall
			// back to a large preview.
			if (ImageUtilities.accepts(f)) {
				bi = ImageUtilities.createBufferedImage(f);
			}
			if (bi == null) {
				bi = ImageUtilities.getLargePreviewImage(f);
			}
		} else if (u != null) {
			// For an address: the address as an image, then its large_preview.png entry, then
			// preview.png.
			bi = ImageUtilities.getBufferedImage(u, true);
			if (bi == null) {
				bi = ImageUtilities.getEntryImage(u, "large_preview.png");
			}
			if (bi == null) {
				bi = ImageUtilities.getEntryImage(u, "preview.png");
			}
		}
		return bi;
	}

	/** The thumbnail at up to 128 by 128 pixels, for dragging. */
	public BufferedImage getLargePreview() {
		File f = getThumbnailFile();
		BufferedImage bi = null;
		if (f == null || !f.isDirectory()) {
			bi = loadThumbnail(f, getThumbnailURL());
		}
		if (bi == null) {
			// A folder shows only the plain folder picture here, not its index icon.
			bi = (f != null && f.isDirectory()) ? getDefaultDirectoryImage() : getDefaultDocumentImage();
		}
		return ImageUtilities.createScaledImage(bi, 128, 128, true, false);
	}

	/** A folder's own index icon if it has one, else the plain folder image. */
	protected Icon getDefaultIcon(File dir) {
		BufferedImage bi = null;
		File index = new File(dir, INDEX_ICON);
		if (index.exists()) {
			bi = ImageUtilities.createBufferedImage(index);
		}
		if (bi == null) {
			bi = getDefaultDirectoryImage();
		}
		return getPreviewIcon(bi);
	}

	/**
	 * The image fitted into the icon size, centred on a pooled image of exactly that size and
	 * filled with fillIconColor() first.
	 */
	protected Icon getPreviewIcon(BufferedImage bi) {
		Dimension d = getIconSize();
		BufferedImage scaled = ImageUtilities.createScaledImage(bi, d.width, d.height, true, scalingIcon);
		BufferedImage canvas = ImageUtilities.checkoutImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = canvas.createGraphics();
		Color fill = fillIconColor();
		if (fill != null) {
			g.setColor(fill);
			g.fillRect(0, 0, d.width, d.height);
		}
		if (scaled != null) {
			g.drawImage(scaled, (d.width - scaled.getWidth()) / 2, (d.height - scaled.getHeight()) / 2, null);
		}
		g.dispose();
		// A label holds at most one pooled image: the previous one goes back as soon as the new
		// one takes its place.
		ImageUtilities.checkinImage(iconImage);
		iconImage = canvas;
		return new ImageIcon(canvas);
	}

	/** Gives the icon's pixels back to the pool, leaving a blank icon; it is loaded again if needed. */
	public void checkIn() {
		if (iconImage != null) {
			BufferedImage bi = iconImage;
			// Cleared before the image goes back, so the label never keeps pixels the pool may
			// hand out again. A second call does nothing.
			iconImage = null;
			setIcon(createBlankIcon(getIconSize()));
			setDisabledIcon(null);
			iconLoaded = false;
			ImageUtilities.checkinImage(bi);
		}
	}

	/**
	 * A transparent image icon of the icon size, so the label is laid out and painted as if
	 * loaded, and callers that take the icon for an ImageIcon of a BufferedImage still can.
	 */
	static ImageIcon createBlankIcon(Dimension d) {
		// BufferedImage rejects a width or height of 0, so each side is at least 1.
		return new ImageIcon(new BufferedImage(Math.max(1, d.width), Math.max(1, d.height), BufferedImage.TYPE_INT_ARGB));
	}

	/** A plain folder drawn in code, 64 by 64 pixels. */
	public static synchronized BufferedImage getDefaultDirectoryImage() {
		// Drawn once and shared by every label, so callers must not draw on it. Synchronized so
		// two threads cannot both create it.
		if (directoryImage == null) {
			BufferedImage bi = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			GeneralPath tab = new GeneralPath();
			// The back and tab: the top runs at y 14 and steps down to y 19 between x 24 and 29.
			// The front panel is filled over it from y 24.
			tab.moveTo(4, 14);
			tab.lineTo(24, 14);
			tab.lineTo(29, 19);
			tab.lineTo(60, 19);
			tab.lineTo(60, 54);
			tab.lineTo(4, 54);
			tab.closePath();
			g.setPaint(new GradientPaint(0, 14, new Color(250, 214, 120), 0, 54, new Color(222, 170, 60)));
			g.fill(tab);
			g.setPaint(new GradientPaint(0, 24, new Color(255, 228, 150), 0, 54, new Color(236, 186, 80)));
			g.fillRect(4, 24, 56, 30);
			g.setColor(new Color(160, 120, 40));
			g.setStroke(new BasicStroke(1.5f));
			g.draw(tab);
			g.dispose();
			directoryImage = bi;
		}
		return directoryImage;
	}

	/** A plain page with a folded corner, for files that have no picture of their own. */
	static synchronized BufferedImage getDefaultDocumentImage() {
		if (documentImage == null) {
			BufferedImage bi = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			GeneralPath page = new GeneralPath();
			// The corner from (42,4) to (54,16) is cut off and drawn as the fold below.
			page.moveTo(12, 4);
			page.lineTo(42, 4);
			page.lineTo(54, 16);
			page.lineTo(54, 60);
			page.lineTo(12, 60);
			page.closePath();
			g.setColor(Color.white);
			g.fill(page);
			g.setColor(Color.gray);
			g.setStroke(new BasicStroke(1.5f));
			g.draw(page);
			g.drawLine(42, 4, 42, 16);
			g.drawLine(42, 16, 54, 16);
			g.dispose();
			documentImage = bi;
		}
		return documentImage;
	}
}
