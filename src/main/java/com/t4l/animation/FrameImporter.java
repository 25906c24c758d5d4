package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Reads the frames (and sound tracks) of a movie file, one at a time.
 */
public abstract class FrameImporter {
	/**
	 * Protected, so subclasses read it directly; getFile returns the same.
	 */
	protected File file;

	public FrameImporter(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/** The movie's sound tracks, or null if it has none that can be read. */
	public abstract AudioTrack[] getAudioTracks();

	public abstract Dimension getDimensions();

	/**
	 * An estimate; it need not equal the number of frames getFrame can read.
	 */
	public abstract int getEstimatedFrameCount();

	/** A new image of frame i, or null if it cannot be read. */
	public abstract BufferedImage getFrame(int i) throws Exception;

	/** Paints frame i into dest; false if it cannot be read. */
	public abstract boolean getFrame(int i, BufferedImage dest) throws Exception;

	/** In units of getTimeScale(). */
	public abstract int getFrameLength(int frameIndex);

	/**
	 * Units per second of getFrameLength: 1200 at a scale of 600 is 2 seconds.
	 */
	public abstract int getTimeScale();

	/** Lets go of the movie. */
	public abstract void stop();
}
