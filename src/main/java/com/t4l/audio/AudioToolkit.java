package com.t4l.audio;

import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * Plays, edits and records the sounds of AudioEntries through one sound library. Times are in
 * seconds unless said otherwise.
 */
public interface AudioToolkit {
	/** Copies the part of the entry's sound from startTime for duration to this toolkit's clipboard. */
	public boolean copyClip(AudioEntry audio, double startTime, double duration);

	public AudioEntry createAudioEntry(File file, String name) throws Exception;

	/** Copies the part to the clipboard and takes it out of the entry's sound. */
	public boolean cutClip(AudioEntry audio, double startTime, double duration);

	/** Takes the part out of the entry's sound, which then lives in a new file. */
	public boolean deleteClip(AudioEntry audio, double startTime, double duration) throws Exception;

	/** A short name for the kind of media, or null if this toolkit cannot read the entry's file. */
	public String getDataType(AudioEntry audio);

	public double getNaturalDuration(AudioEntry audio) throws Exception;

	/** Lower case file suffixes this toolkit reads. */
	public String[] getReadableFileTypes();

	/** Inserts the clipboard's sound at insertionPoint. */
	public boolean pasteClip(AudioEntry audio, double insertionPoint);

	/**
	 * Plays the entry at startTime (a System.currentTimeMillis() time) plus the entry's own start
	 * time, for duration seconds; returns false if it cannot be played.
	 */
	public boolean play(AudioEntry audio, boolean blocking, long startTime, double duration) throws Exception;

	/**
	 * Plays the interval of the entry's sound from intervalStart to intervalStop, starting startTime
	 * into it; the listener hears of progress and of the end.
	 */
	public boolean playClip(AudioEntry audio, long systemStartingTime, double startTime, double intervalStart,
			double intervalStop, float playbackRate, ChangeListener listener) throws Exception;

	/** Records a new sound, asking the user through a dialog over host. */
	public AudioEntry record(JFrame host) throws UnsupportedOperationException, UnsupportedEncodingException;

	public void shutdown();

	public boolean stop(AudioEntry audio) throws Exception;
}
