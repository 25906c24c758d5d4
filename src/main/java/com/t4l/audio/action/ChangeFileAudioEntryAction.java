package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioToolkit;
import com.t4l.audio.AudioUtilities;
import com.t4l.doc.DocumentEditor;

import java.io.File;

/**
 * Changes the sound file of an AudioEntry, undoably: cuts a part out of it, crops it to a part,
 * or goes back to its original file. The edited sound goes to a new file; the old one is kept for
 * undo.
 */
public class ChangeFileAudioEntryAction extends Action {
	public static final int CUT = 0, CROP = 1, RESTORE = 2;

	AudioEntry entry;
	int mode;
	double startTime, endTime;
	File oldFile, newFile;
	double oldDuration;

	/** Goes back to the entry's original file. */
	public ChangeFileAudioEntryAction(DocumentEditor docEditor, AudioEntry entry) throws LockedException {
		this(docEditor, entry, RESTORE, 0, 0);
	}

	/**
	 * @param mode CUT takes startTime..endTime (seconds into the sound) out; CROP keeps only that part
	 */
	public ChangeFileAudioEntryAction(DocumentEditor docEditor, AudioEntry entry, int mode, double startTime, double endTime) throws LockedException {
		super(docEditor, new Object[] { entry });
		this.entry = entry;
		this.mode = mode;
		this.startTime = startTime;
		this.endTime = endTime;
		setBasics(mode == CUT ? "Cut Sound" : mode == CROP ? "Crop Sound" : "Restore Sound", null, null);
	}

	protected void doWork() throws Exception {
		if (newFile == null) {
			oldFile = entry.getFile();
			oldDuration = entry.getDuration();
			if (mode == RESTORE) {
				entry.setFile(entry.getOriginalFile());
			} else {
				AudioToolkit tk = AudioUtilities.getAudioToolkit(oldFile);
				if (tk == null) throw new UnsupportedOperationException("This sound cannot be edited.");
				if (mode == CUT) {
					tk.deleteClip(entry, startTime, endTime - startTime);
				} else {
					double natural = entry.getNaturalDuration();
					tk.deleteClip(entry, endTime, natural - endTime);
					tk.deleteClip(entry, 0, startTime);
				}
			}
			newFile = entry.getFile();
		} else {
			entry.setFile(newFile);
		}
		entry.setDuration(entry.getNaturalDuration());
	}

	protected void undoWork() throws Exception {
		entry.setFile(oldFile);
		entry.setDuration(oldDuration);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
