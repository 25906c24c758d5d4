package com.t4l.animation;

import com.t4l.audio.AudioTrack;

/**
 * The parts of an Animation most animations share: a name, a fixed frame rate, no sound tracks
 * unless a subclass has them.
 */
public abstract class AbstractAnimation implements Animation {
	public String getName() {
		return "Animation";
	}

	/** In seconds: the frames' lengths added up. */
	public double getLength() {
		// Adds up at the preferred scale, then divides: three frames of 200 at 600 make 1.0
		// second.
		int ts = getPreferredTimeScale();
		double sum = 0;
		for (int i = 0; i < getFrameCount(); i++) sum += getFrameLength(i, ts);
		return sum / ts;
	}

	public int getPreferredTimeScale() {
		// 600 divides evenly by 24, 25 and 30 frames per second.
		return 600;
	}

	public boolean canAdjustFps() {
		return false;
	}

	public void setFps(int fps) {
		throw new UnsupportedOperationException();
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return true;
	}

	public AudioTrack getAudioTrack(int index) {
		return null;
	}

	public int getAudioTrackCount() {
		return 0;
	}
}
