package com.t4l.image.editors;

import com.t4l.awt.ColorTree;
import com.t4l.awt.Paintable;
import com.t4l.image.ImageToolkit;
import com.t4l.util.Strings;

import java.beans.PropertyChangeListener;

/**
 * Edits the settings an ImageToolkit writes with. Listeners hear of every change of a setting.
 */
public interface ImageToolkitEditor {

	/**
	 * TiffImageToolkit takes its stored unit values from these labels. Changing a label text
	 * changes what it compares stored units against.
	 */
	public static final Strings strings = Strings.getStrings("com/t4l/image/editors/resources/editors");

	/**
	 * AbstractToolkitEditor shows an editor only when its file type equals this title, such as
	 * "GIF".
	 */
	public String getTitle();

	public ImageToolkit getToolkit();

	/** Stores the current settings and returns what the toolkit's writeImage takes as settings. */
	public Object getSettings();

	/** In preview mode a toolkit may skip slow work, such as writing a large file. */
	public void setPreviewMode(boolean mode);

	public void setPaintable(Paintable p);

	/** The expected size in bytes of what the toolkit would write. */
	public int calculateFileSize();

	public boolean supportsLevel(int level);

	public void setLevel(int level);

	/** True if this encoder should be chosen when the user has chosen none yet. */
	public boolean preferredEncoder();

	/** True if the written image looks the same as its source, so a preview may paint the source. */
	public boolean previewSameAsSource();

	public void setColorTree(ColorTree tree);

	public void addPropertyChangeListener(PropertyChangeListener l);

	public void removePropertyChangeListener(PropertyChangeListener l);
}
