package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.animation.MovieToolkit;
import com.t4l.animation.MovieUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMovieToolkit;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Writes movies (MOV, AVI) through the MovieToolkit that writes each type. Constructing it fails
 * when no toolkit writes movies here.
 */
public class QTAnimationExporter implements AnimationExporter {
	static final String[] TYPES = { "MOV", "AVI" };

	String[] types;

	/**
	 * Keeps, in TYPES order, only the types some toolkit writes here; throws when there are none.
	 */
	public QTAnimationExporter() {
		Vector v = new Vector();
		for (int i = 0; i < TYPES.length; i++) {
			if (MovieUtilities.isAvailable(TYPES[i])) v.add(TYPES[i]);
		}
		if (v.size() == 0) throw new UnsupportedOperationException("No movies can be written here.");
		types = (String[])v.toArray(new String[v.size()]);
	}

	public String[] getMovieTypes() {
		return types;
	}

	public File exportMovie(Animation animation, String preset, FeedbackMonitor monitor, File dest, PreferenceManager prefs) {
		String name = dest.getName();
		// The part after the last dot; a name without one is taken whole.
		String type = name.substring(name.lastIndexOf('.') + 1);
		MovieToolkit tk = MovieUtilities.getWritingToolkit(type);
		// A file named without a movie suffix gets the first type written.
		if (tk == null) {
			type = types[0];
			tk = MovieUtilities.getWritingToolkit(type);
		}
		// false: no settings dialog is shown while exporting.
		return tk.exportMovie(animation, monitor, type, QTMovieToolkit.getSettings(type, preset, prefs), false, dest, prefs);
	}

	/** The frame rate and picture quality kept for the type, and its mixed sound; any size will do. */
	public Object[] getMovieTypeDescription(String type, PreferenceManager prefs) {
		String settings = QTMovieToolkit.getSettings(type, null, prefs);
		// Reads settings shaped like "fps=15;quality=0.75": fps ends at the first ';' and quality
		// runs to the end, giving "15" and 75.
		String fps = settings.substring(settings.indexOf("fps=") + 4, settings.indexOf(';'));
		int quality = Math.round(Float.parseFloat(settings.substring(settings.indexOf("quality=") + 8)) * 100);
		String video = AnimationExportDialog.strings.get("MovieVideoDescription", fps, String.valueOf(quality));
		String audio = AnimationExportDialog.strings.get("MovieAudioDescription");
		return new Object[] { video, audio, null };
	}

	public void editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs) {
		MovieToolkit tk = MovieUtilities.getWritingToolkit(type);
		// Does nothing for a type no toolkit writes.
		if (tk != null) tk.changeMovieSettings(type, null, host, animation, prefs);
	}
}
