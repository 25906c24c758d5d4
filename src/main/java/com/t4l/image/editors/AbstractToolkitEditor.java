package com.t4l.image.editors;

import com.t4l.awt.ColorTree;
import com.t4l.editor.Editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

/**
 * The common part of the toolkit editors: the file type shown (an editor shows when the type is
 * its title), the level, and the listeners.
 */
public abstract class AbstractToolkitEditor extends Editor implements ImageToolkitEditor, Cloneable {

	Object fileType;
	int level;
	Vector listeners = new Vector();
	protected ColorTree colorTree;

	public void setFileType(Object type) {
		fileType = type;
	}

	public Object getFileType() {
		return fileType;
	}

	/** Shows when the file type is this editor's title. */
	public boolean shouldShow() {
		// Compared with equals, so a file type that is a different object with the same title
		// still shows. A null type never shows.
		return fileType != null && fileType.equals(getTitle());
	}

	public boolean acceptsObject(Object obj) {
		// An identity check: the editor accepts only its own toolkit instance, not an equal one.
		return obj == getToolkit();
	}

	public boolean supportsLevel(int level) {
		return true;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean preferredEncoder() {
		return false;
	}

	public boolean previewSameAsSource() {
		return false;
	}

	public void setColorTree(ColorTree tree) {
		colorTree = tree;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		// A listener added twice is kept once, so it hears each change once.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		listeners.remove(l);
	}

	/** Tells every listener that a setting changed; source is the control that changed it. */
	protected void fireListeners(Object source) {
		// With no source, the editor itself is named as the event's source.
		PropertyChangeEvent e = new PropertyChangeEvent(source == null ? this : source, "settings", null, null);
		// Works on a copy, so a listener may add or remove listeners while it is being told.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((PropertyChangeListener) l[i]).propertyChange(e);
	}
}
