package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.DocumentEditor;

/**
 * Changes the timing (start time, duration and track), the looping or the volume of AudioEntries,
 * undoably.
 */
public class ChangeAudioEntryAction extends Action {
	static final int TIMING = 0, LOOPING = 1, VOLUME = 2;

	int kind;
	AudioEntry[] entries;
	double newStart, oldStart, newDuration, oldDuration;
	AudioTrack newTrack, oldTrack;
	boolean newLooping;
	boolean[] oldLooping;
	float newVolume, oldVolume;

	/** Moves the entry to startTime in track (where it is if null) and gives it this duration. */
	public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry entry, double startTime, double duration, AudioTrack track) throws LockedException {
		super(docEditor, new Object[] { entry });
		kind = TIMING;
		entries = new AudioEntry[] { entry };
		newStart = startTime;
		newDuration = duration;
		oldStart = entry.getStartTime();
		oldDuration = entry.getDuration();
		oldTrack = (AudioTrack)entry.getParent();
		newTrack = track == null ? oldTrack : track;
		setBasics("Change Sound", "Change Sound", "Change the timing of the sound.");
	}

	public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry[] entries, boolean looping) throws LockedException {
		super(docEditor, entries);
		kind = LOOPING;
		this.entries = entries;
		newLooping = looping;
		oldLooping = new boolean[entries.length];
		for (int i = 0; i < entries.length; i++) oldLooping[i] = entries[i].isLooping();
		setBasics("Loop Sound", "Loop Sound", "Change whether the sound loops.");
	}

	public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry entry, float volume) throws LockedException {
		super(docEditor, new Object[] { entry });
		kind = VOLUME;
		entries = new AudioEntry[] { entry };
		newVolume = volume;
		oldVolume = entry.getVolume();
		setBasics("Change Volume", "Change Volume", "Change the volume of the sound.");
	}

	void setTiming(double start, double duration, AudioTrack from, AudioTrack to) {
		AudioEntry e = entries[0];
		e.stopPlaying();
		if (from != to) {
			if (from != null) from.remove(e);
			if (to != null) to.add(e);
		}
		e.setStartTime(start);
		e.setDuration(duration);
	}

	protected void doWork() throws Exception {
		if (kind == TIMING) setTiming(newStart, newDuration, oldTrack, newTrack);
		else if (kind == LOOPING) {
			for (int i = 0; i < entries.length; i++) entries[i].setLooping(newLooping);
		} else entries[0].setVolume(newVolume);
	}

	protected void undoWork() throws Exception {
		if (kind == TIMING) setTiming(oldStart, oldDuration, newTrack, oldTrack);
		else if (kind == LOOPING) {
			for (int i = 0; i < entries.length; i++) entries[i].setLooping(oldLooping[i]);
		} else entries[0].setVolume(oldVolume);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
