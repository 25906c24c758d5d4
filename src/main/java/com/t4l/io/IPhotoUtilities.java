package com.t4l.io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Reads the photo library of iPhoto from its album list,
 * "~/Pictures/iPhoto Library/AlbumData.xml". The list is read once, when
 * it is first needed, and again when the file changes.
 */
public class IPhotoUtilities {
	private static Hashtable data = null;
	private static long dataTime = 0;

	private IPhotoUtilities() {
	}

	/** The album list of the user's iPhoto library. */
	public static File getAlbumDataFile() {
		return new File(System.getProperty("user.home"), "Pictures" + File.separator + "iPhoto Library" + File.separator + "AlbumData.xml");
	}

	/** Whether there is an iPhoto library to read. */
	public static boolean isIPhotoAvailable() {
		File f = getAlbumDataFile();
		return f.isFile() && f.canRead();
	}

	private static synchronized Hashtable getData() {
		File f = getAlbumDataFile();
		// A missing file reads as time 0. It is tried once and then stays an empty table until the
		// file appears. Any change of time, earlier or later, causes a new read.
		if (data == null || f.lastModified() != dataTime) {
			data = new Hashtable();
			// The time is recorded before parsing. A file that fails to parse is not read again
			// until it changes, and lookups meanwhile see an empty table.
			dataTime = f.lastModified();
			try {
				Object obj = new IPhotoPlistParser().parse(f);
				if (obj instanceof Hashtable)
					data = (Hashtable) obj;
			} catch (Exception e) {
				System.err.println("IPhotoUtilities: unable to read " + f + ": " + e);
			}
		}
		return data;
	}

	/** The folder of the library. */
	public static String getArchivePath() {
		String s = (String) getData().get("Archive Path");
		// Without an "Archive Path" entry, this falls back to the folder holding AlbumData.xml.
		if (s == null)
			s = getAlbumDataFile().getParent();
		return s;
	}

	private static Map getAlbum(String name) {
		Vector albums = (Vector) getData().get("List of Albums");
		if (albums == null)
			return null;
		for (int i = 0; i < albums.size(); i++) {
			Map album = (Map) albums.get(i);
			// The first album with the name wins, so a later album with the same name is never
			// returned.
			if (name.equals(album.get("AlbumName")))
				return album;
		}
		return null;
	}

	/** The names of the albums. */
	public static String[] listAlbums() {
		Vector albums = (Vector) getData().get("List of Albums");
		Vector names = new Vector();
		if (albums != null) {
			for (int i = 0; i < albums.size(); i++) {
				Object name = ((Map) albums.get(i)).get("AlbumName");
				if (name != null)
					names.add(name.toString());
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/** The IDs of the photos of an album. */
	public static String[] listFiles(String album) {
		Map a = getAlbum(album);
		Vector ids = new Vector();
		if (a != null && a.get("KeyList") instanceof Vector) {
			Vector keys = (Vector) a.get("KeyList");
			for (int i = 0; i < keys.size(); i++)
				ids.add(keys.get(i).toString());
		}
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	/** All the photos: IDs mapped to their information (Caption, ImagePath, ThumbPath...). */
	public static Map listAllFiles() {
		Map m = (Map) getData().get("Master Image List");
		// The empty table is new on each call and never stored, so adding to it changes nothing.
		return m == null ? new Hashtable() : m;
	}

	/** The information of a photo, or null. */
	public static Map getPhoto(String id) {
		return (Map) listAllFiles().get(id);
	}

	/** The thumbnail of an album's first photo, or null. */
	public static BufferedImage getAlbumIcon(String album) {
		String[] ids = listFiles(album);
		for (int i = 0; i < ids.length; i++) {
			Map photo = getPhoto(ids[i]);
			if (photo == null)
				continue;
			String path = (String) photo.get("ThumbPath");
			if (path == null)
				path = (String) photo.get("ImagePath");
			if (path == null)
				continue;
			try {
				// Only the first photo with a path is tried. If it cannot be read, the result is
				// null and later photos are not tried. ImageIO.read also gives null when no reader
				// fits.
				return ImageIO.read(new File(path));
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
