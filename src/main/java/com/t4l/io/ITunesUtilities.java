package com.t4l.io;

import com.t4l.xml.PlistParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Reads the music library of iTunes from its XML list,
 * "~/Music/iTunes/iTunes Music Library.xml": its playlists and tracks,
 * which are known by their IDs. The list is read once, when it is first
 * needed, and again when the file changes.
 */
public class ITunesUtilities {
	private static Hashtable data = null;
	private static long dataTime = 0;

	private ITunesUtilities() {
	}

	/** The library list of the user's iTunes. */
	public static File getLibraryFile() {
		return new File(System.getProperty("user.home"), "Music" + File.separator + "iTunes" + File.separator + "iTunes Music Library.xml");
	}

	/** Whether there is an iTunes library to read. */
	public static boolean isITunesAvailable() {
		File f = getLibraryFile();
		return f.isFile() && f.canRead();
	}

	private static synchronized Hashtable getData() {
		File f = getLibraryFile();
		// A missing file reads as time 0. It is tried once and then stays an empty table until the
		// file appears.
		if (data == null || f.lastModified() != dataTime) {
			data = new Hashtable();
			// The time is recorded before parsing, so a file that fails is not parsed again until
			// it changes.
			dataTime = f.lastModified();
			try {
				Object obj = new PlistParser().parse(f);
				if (obj instanceof Hashtable)
					data = (Hashtable) obj;
			} catch (Exception e) {
				System.err.println("ITunesUtilities: unable to read " + f + ": " + e);
			}
		}
		return data;
	}

	private static Vector getPlayLists() {
		Vector v = (Vector) getData().get("Playlists");
		// With no "Playlists" entry, callers get an empty list and so find no playlists.
		return v == null ? new Vector() : v;
	}

	private static Map getPlayList(String id) {
		Vector lists = getPlayLists();
		for (int i = 0; i < lists.size(); i++) {
			Map m = (Map) lists.get(i);
			// The stored ID is compared through its text, so a numeric ID matches its decimal
			// string.
			if (id.equals(String.valueOf(m.get("Playlist ID"))))
				return m;
		}
		return null;
	}

	/** The IDs of the playlists. */
	public static String[] listPlayLists() {
		Vector lists = getPlayLists();
		Vector ids = new Vector();
		for (int i = 0; i < lists.size(); i++) {
			Object id = ((Map) lists.get(i)).get("Playlist ID");
			if (id != null)
				ids.add(id.toString());
		}
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	/** The name of a playlist, or null. */
	public static String getPlayListName(String id) {
		Map m = getPlayList(id);
		return m == null ? null : (String) m.get("Name");
	}

	/** The IDs of the tracks of a playlist. */
	public static String[] getPlayListTracks(String id) {
		Map m = getPlayList(id);
		Vector ids = new Vector();
		if (m != null && m.get("Playlist Items") instanceof Vector) {
			Vector items = (Vector) m.get("Playlist Items");
			for (int i = 0; i < items.size(); i++) {
				// Items without a "Track ID" are skipped, not listed as null.
				Object t = ((Map) items.get(i)).get("Track ID");
				if (t != null)
					ids.add(t.toString());
			}
		}
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	/** All the tracks: IDs mapped to their information (Name, Artist, Location...). */
	public static Map listTracks() {
		Map m = (Map) getData().get("Tracks");
		return m == null ? new Hashtable() : m;
	}

	/** The information of a track, or null. */
	public static Map getTrack(String id) {
		return (Map) listTracks().get(id);
	}

	/** The artwork of a playlist; the library list holds none, so this is null. */
	public static BufferedImage getPlaylistIcon(String id) {
		// Always null, whatever the ID.
		return null;
	}
}
