package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.SortedListModel;
import com.t4l.util.StringSearch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;

/**
 * LibraryObject for the iPhoto library itself, one of its albums or one of its
 * photos.
 */
public class IPhotoLibraryObject implements LibraryObject {
	String name;
	String photoID;
	Map photoInfo;
	IPhotoLibraryObject parent;
	LibraryPanel library;
	Comparator defaultComparator;

	public IPhotoLibraryObject(LibraryPanel library, String name) {
		this.library = library;
		this.name = name;
	}

	public IPhotoLibraryObject(LibraryPanel library, String name,
			IPhotoLibraryObject parent) {
		this.library = library;
		this.name = name;
		this.parent = parent;
	}

	/**
	 * Builds a photo entry from its ID. It throws when iPhoto has no info for the ID, and the
	 * given name is replaced by the photo's Caption.
	 */
	public IPhotoLibraryObject(LibraryPanel library, String name, String photoID,
			IPhotoLibraryObject parent) {
		this.library = library;
		this.parent = parent;
		this.photoID = photoID;
		photoInfo = IPhotoUtilities.getPhoto(photoID);
		if (photoInfo == null)
			throw new NullPointerException('"' + photoID + '"' + " was missing");
		this.name = (String) photoInfo.get("Caption");
	}

	/**
	 * Returns a block of text to display for this LibraryObject (It may or may
	 * not actually be a File instance).
	 * 
	 * @return Text to display for this LibraryObject.
	 */
	public String getName() {
		// The root entry has no name until the first call, then reads "iPhoto".
		if (name == null) name = "iPhoto";
		return name;
	}

	/**
	 * Query this LibraryObject for whether or not it would have children if
	 * {@link #listChildren(SortedListModel, Cancellable)} were called.
	 * 
	 * @return whether or not
	 *         {@link #listChildren(SortedListModel, Cancellable)} would return
	 *         children
	 */
	public boolean isContainer() {
		if (photoID == null) return true;
		return false;
	}

	/**
	 * Get the list of any child objects this LibraryObject represents.
	 * 
	 * @return child objects this LibraryObject represents, or null if this is
	 *         not a container, the children were added to the list model, or
	 *         the listing was cancelled. The list may be unsorted, and clients
	 *         are encouraged to sort the list before presenting it to the user.
	 */
	public LibraryObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
		// With no parent this entry is the library root, whose children are the albums. The album
		// branch ignores lm and cancellation.
		if (!isContainer()) return null;
		if (parent == null) {
			String[] albums = IPhotoUtilities.listAlbums();
			IPhotoLibraryObject[] result = new IPhotoLibraryObject[albums.length];
			for (int i = 0; i < albums.length; i++) {
				result[i] = new IPhotoLibraryObject(library, albums[i], this);
			}
			return result;
		}
		// Album lookup goes by display name, so albums with the same name cannot be told apart.
		String[] photoIds = IPhotoUtilities.listFiles(getName());
		if (lm != null) {
			for (int i = 0; i < photoIds.length; i++) {
				if (cancellable != null && cancellable.isCancelled())
					return null;
				IPhotoLibraryObject o = new IPhotoLibraryObject(library,
						photoIds[i], photoIds[i], this);
				library.addToList(lm, o, null);
			}
			return null;
		}
		IPhotoLibraryObject[] result = new IPhotoLibraryObject[photoIds.length];
		for (int i = 0; i < photoIds.length; i++) {
			if (cancellable != null && cancellable.isCancelled()) return null;
			IPhotoLibraryObject o = new IPhotoLibraryObject(library, photoIds[i],
					photoIds[i], this);
			result[i] = o;
		}
		return result;
	}

	private String[] getChildList() {
		if (parent == null) return null;
		return IPhotoUtilities.listFiles(getName());
	}

	/**
	 * Get the number of child objects this LibraryObject represents.
	 * 
	 * @return count of this LibraryObjects children, or -1 if it is not a
	 *         container or the count could not be read.
	 */
	public int getChildCount() {
		if (!isContainer()) return -1;
		try {
			if (parent == null) {
				String[] albums = IPhotoUtilities.listAlbums();
				return albums.length;
			}
			String[] photoIds = IPhotoUtilities.listFiles(getName());
			return photoIds.length;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Gets the underlying object this LibraryObject represents: an album file
	 * for containers, otherwise the photo's image file.
	 * 
	 * @return underlying object.
	 */
	public Object getObject() {
		if (isContainer()) {
			return new IPhotoAlbumFile(this);
		}
		// Only photo entries get here, since isContainer is false exactly when photoID is set, so
		// photoInfo has already been checked for null.
		String path = (String)photoInfo.get("ImagePath");
		return new File(path);
	}

	/**
	 * Gets the LibraryObject which is the parent of this LibraryObject, or
	 * null.
	 */
	public LibraryObject getParent() {
		return parent;
	}

	/**
	 * Get the JLabel representing this LibraryObject.
	 * 
	 * @return LibraryLabel representing this LibraryObject.
	 */
	public LibraryFileLabel getLibraryFileLabel() {
		return new IPhotoLibraryFileLabel(this, this);
	}

	static class IPhotoLibraryFileLabel extends LibraryFileLabel {
		private Icon icon;
		final IPhotoLibraryObject owner;

		public IPhotoLibraryFileLabel(IPhotoLibraryObject object, IPhotoLibraryObject lo) {
			super(lo);
			owner = object;
			if (lo.isContainer()) {
				initialize(null, null);
				text = lo.getName();
				tip = text;

				// The root shows the icon of the archive directory when it exists, otherwise the
				// generic directory image.
				if (lo.parent == null) {
					// iPhoto library root
					String p = IPhotoUtilities.getArchivePath();
					File ipf = new File(p);
					if (ipf.isDirectory()) {
						setScalingIcon(true);
						icon = getDefaultIcon(ipf);
					} else {
						setScalingIcon(true);
						icon = getPreviewIcon(getDefaultDirectoryImage());
					}
				} else {
					// Album: use its own icon if iPhoto provides one
					BufferedImage b = IPhotoUtilities.getAlbumIcon(text);
					if (b != null) {
						setScalingIcon(false);
						icon = getPreviewIcon(b);
					} else {
						setScalingIcon(true);
						icon = getPreviewIcon(getDefaultDirectoryImage());
					}
				}
				setIcon(icon);
				setDisabledIcon(icon);
				setText(text);
				setToolTipText(tip);
				// The container icon is complete at this point, so it is marked loaded to stop any
				// later icon loading from replacing it.
				iconLoaded = true;
			} else {
				showText = true;
				String caption = (String) lo.getPhotoInfo().get("Caption");
				String path = (String) lo.getPhotoInfo().get("ImagePath");
				initialize(new File(path), null);
				text = lo.getName();
				tip = text;
				setText(caption);
				setToolTipText(caption);
			}
		}

		protected Icon getDefaultIcon(File dir) {
			setScalingIcon(true);
			return super.getDefaultIcon(dir);
		}

		/**
		 * Photos use iPhoto's own thumbnail when it is readable and fall back to the generic
		 * thumbnail otherwise.
		 */
		public File getThumbnailFile() {
			if (!lo.isContainer()) {
				String path = (String)owner.photoInfo.get("ThumbPath");
				File thumb = new File(path);
				if (thumb.exists() && thumb.canRead())
					return thumb;
			}
			return super.getThumbnailFile();
		}
	}

	/**
	 * Search the album names (at the library root) and the information of all
	 * photos for matches.
	 * 
	 * @param query
	 *            Search string.
	 * @param lm
	 *            SortedListModel with which to add objects as they are found.
	 * @param recursive
	 *            Whether to search deeply.
	 * @param cancellable
	 *            Blocking variable.
	 * @return LibraryObject[] containing the results of the search.
	 */
	public LibraryObject[] searchChildren(String query, SortedListModel lm,
			boolean recursive, Cancellable cancellable) {
		Vector children = new Vector();
		// Album names are only searched at the library root; photos are searched from every entry
		// across the whole library, not just this album.
		if (parent == null) {
			String[] albums = IPhotoUtilities.listAlbums();
			for (int i = 0; i < albums.length; i++) {
				int weight = StringSearch.weightedSearch(query, albums[i], true);
				if (weight >= 0) {
					LibraryObject lo = new IPhotoLibraryObject(library, albums[i],
							this);
					if (lm != null && library != null) {
						library.addToList(lm, lo, null);
					} else {
						children.add(lo);
					}
				}
			}
			if (cancellable != null && cancellable.isCancelled())
				return (LibraryObject[]) children.toArray(new LibraryObject[children
						.size()]);
		}
		Vector addedImages = new Vector();
		Map images = IPhotoUtilities.listAllFiles();
		Set imageKeys = images.keySet();
		for (Iterator i = imageKeys.iterator(); i.hasNext();) {
			String imageKey = (String) i.next();
			Map image = (Map) images.get(imageKey);
			if (image != null) {
				Set keys = image.keySet();
				for (Iterator iter = keys.iterator(); iter.hasNext();) {
					String key = (String) iter.next();
					String searchable = null;
					if (key.equalsIgnoreCase("ImagePath")) {
						searchable = MiscIO.getFileNameWithoutSuffix((String) image
								.get(key));
					} else if (key.equalsIgnoreCase("ThumbPath")) {
						// We don't search for thumbnail locations
					} else {
						searchable = (String) image.get(key);
					}
					if (searchable != null) {
						int weight = StringSearch.weightedSearch(query, searchable,
								true);
						if (weight >= 0) {
							String name = (String) image.get("Caption");
							LibraryObject lo = new IPhotoLibraryObject(library, name,
									imageKey, this);
							// A photo whose fields match several times is added only once, tracked
							// by imageKey, although a new object is still built for each match.
							if (!addedImages.contains(imageKey)) {
								addedImages.add(imageKey);
								if (lm != null && library != null) {
									library.addToList(lm, lo, null);
								} else {
									children.add(lo);
								}
							}
						}
					}
				}
			}
			// Cancellation is checked once per photo and returns the matches collected so far
			// instead of null.
			if (cancellable != null && cancellable.isCancelled()) {
				return (LibraryObject[]) children.toArray(new LibraryObject[children
						.size()]);
			}
		}
		return (LibraryObject[]) children.toArray(new LibraryObject[children.size()]);
	}

	public Map getPhotoInfo() {
		return photoInfo;
	}

	/**
	 * @see LibraryObject#getPreferredComparator()
	 */
	public Comparator getPreferredComparator() {
		return null;
	}

	/**
	 * iPhoto objects are never reported as missing.
	 */
	public boolean isMissing() {
		return false;
	}

	int weight = -1;

	/**
	 * @see LibraryObject#getWeight()
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * @see LibraryObject#setWeight(int)
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}
}
