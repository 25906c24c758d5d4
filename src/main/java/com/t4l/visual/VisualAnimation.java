package com.t4l.visual;

import com.t4l.visual.animation.VisualAnimationMember;

import java.io.File;

/**
 * A member that plays: a movie or an animated picture on a page.
 */
public abstract class VisualAnimation extends VisualMember {

	/** Whether the file is an animation these members can play. */
	public static boolean isSupportedAnimation(File f) {
		// VisualAnimationMember decides which files are playable.
		return VisualAnimationMember.supportsFile(f);
	}

	public abstract void start();

	public abstract void stop();

	public abstract void pause();
}
