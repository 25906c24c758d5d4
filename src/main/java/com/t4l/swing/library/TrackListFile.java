package com.t4l.swing.library;

import com.t4l.html.HTMLUtils;
import com.t4l.io.ITunesUtilities;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.Vector;

/**
 * The File given for an iTunes playlist, so that it can be dragged like a folder: a directory
 * whose files are the playlist's tracks that are stored on this computer.
 */
public class TrackListFile extends File {
	ITunesLibraryObject playlist;

	public TrackListFile(ITunesLibraryObject playlist) {
		// The file is only a name, relative to the working directory.
		super(playlist.getName());
		this.playlist = playlist;
	}

	public boolean isDirectory() {
		return true;
	}

	public boolean exists() {
		return true;
	}

	public File[] listFiles() {
		Vector v = new Vector();
		// A playlist without an ID lists nothing.
		if (playlist.ID != null) {
			String[] tracks = ITunesUtilities.getPlayListTracks(playlist.ID);
			for (int i = 0; i < tracks.length; i++) {
				Map info = ITunesUtilities.getTrack(tracks[i]);
				String location = info == null ? null : (String) info.get("Location");
				if (location != null && location.startsWith("file://localhost")) {
					v.add(new File(HTMLUtils.decode(location.substring(16), true)));
				}
			}
		}
		return (File[]) v.toArray(new File[v.size()]);
	}

	public File[] listFiles(FileFilter filter) {
		return IPhotoAlbumFile.accepted(listFiles(), filter, null);
	}

	public File[] listFiles(FilenameFilter filter) {
		return IPhotoAlbumFile.accepted(listFiles(), null, filter);
	}
}
