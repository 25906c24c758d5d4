package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A sequence of frames, each shown for its own length of time, with optional sound tracks.
 */
public interface Animation {
	public String getName();

	public int getWidth();

	public int getHeight();

	/**
	 * Frame indexes run from 0 to getFrameCount() - 1.
	 */
	public int getFrameCount();

	/** How long the frame is shown, in units of 1/denominator second. */
	public int getFrameLength(int frame, int denominator);

	/** The length of the whole animation. */
	public double getLength();

	/** The time scale the frame lengths are best given in. */
	public int getPreferredTimeScale();

	/**
	 * When false, setFps is not to be called; AbstractAnimation throws from it.
	 */
	public boolean canAdjustFps();

	public void setFps(int fps);

	/** Whether the frame has transparent parts. */
	public boolean isFrameAlphaEnabled(int frame);

	/** Paints the frame with its top left corner at (0,0); returns the areas painted. */
	public Rectangle[] paint(Graphics2D g, int frame);

	/**
	 * index runs from 0 to getAudioTrackCount() - 1.
	 */
	public AudioTrack getAudioTrack(int index);

	public int getAudioTrackCount();
}
