package com.t4l.raster.filters.editors;

import com.t4l.editor.Editor;
import com.t4l.raster.filters.ImageFilter;

import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The controls of one ImageFilter. Listeners hear of every change the controls make to the
 * filter, so a preview can be redrawn.
 */
public abstract class ImageFilterEditor {

	public static final Insets normalInsets = Editor.normalInsets;

	Vector listeners = new Vector();

	/** Subclasses keep the filter, in a field of its own type. */
	public ImageFilterEditor(ImageFilter filter) {
	}

	/** Makes the controls edit another filter of the same kind. */
	public abstract void setImageFilter(ImageFilter filter);

	public abstract JPanel getPanel();

	/** Shows the filter's current values in the controls. */
	public abstract void updatePanel();

	public void addChangeListener(ChangeListener l) {
		// Duplicates are ignored, so a listener is called once per change.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void fireChangeListener(ChangeEvent e) {
		// Listeners are called on a copy of the list, so one that adds a listener does not change
		// the current round.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((ChangeListener) l[i]).stateChanged(e);
	}
}
