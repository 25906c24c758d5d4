package com.t4l.swing.library;

import com.t4l.io.IPhotoUtilities;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.Vector;

/**
 * The File given for an iPhoto album (or for the whole library), so that it can be dragged like a
 * folder: it is a directory whose files are the album's photos (for the library, its albums).
 */
public class IPhotoAlbumFile extends File {
	IPhotoLibraryObject album;

	public IPhotoAlbumFile(IPhotoLibraryObject album) {
		// The path need not exist on disk. exists() and isDirectory() answer true anyway, so the
		// object is treated as a folder.
		super(IPhotoUtilities.getArchivePath(), album.getName());
		this.album = album;
	}

	public boolean isDirectory() {
		return true;
	}

	public boolean exists() {
		return true;
	}

	public File[] listFiles() {
		Vector v = new Vector();
		// The album without a parent is the whole library. Its entries are the albums, each with
		// this as parent, so listing one of them gives its photos.
		if (album.getParent() == null) {
			String[] albums = IPhotoUtilities.listAlbums();
			for (int i = 0; i < albums.length; i++) {
				v.add(new IPhotoAlbumFile(new IPhotoLibraryObject(album.library, albums[i], album)));
			}
		} else {
			String[] ids = IPhotoUtilities.listFiles(album.getName());
			for (int i = 0; i < ids.length; i++) {
				Map info = IPhotoUtilities.getPhoto(ids[i]);
				// Photos with no info or no ImagePath are left out.
				if (info != null && info.get("ImagePath") != null) {
					v.add(new File((String) info.get("ImagePath")));
				}
			}
		}
		return (File[]) v.toArray(new File[v.size()]);
	}

	public File[] listFiles(FileFilter filter) {
		return accepted(listFiles(), filter, null);
	}

	public File[] listFiles(FilenameFilter filter) {
		return accepted(listFiles(), null, filter);
	}

	/** The files that the filter (of either kind; null for none) accepts. */
	static File[] accepted(File[] all, FileFilter filter, FilenameFilter nameFilter) {
		Vector v = new Vector();
		for (int i = 0; i < all.length; i++) {
			if ((filter == null || filter.accept(all[i]))
					&& (nameFilter == null || nameFilter.accept(all[i].getParentFile(), all[i].getName()))) {
				v.add(all[i]);
			}
		}
		return (File[]) v.toArray(new File[v.size()]);
	}
}
