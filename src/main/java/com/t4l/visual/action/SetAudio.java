package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableObject;

/**
 * Undoable change of the sound of objects (usually a canvas): the entry is stored under the key
 * given (AudioUtilities.KEY_AUDIO when null); a null entry removes the sound.  The document
 * editor may be null, and then no selection is changed.  Changes sharing a non-null key merge.
 */
public class SetAudio extends Action {

	String key;
	AudioEntry audio;
	Object[] oldValues;
	Object eventKey;

	public SetAudio(DocumentEditor docEditor, Object[] obj, String key, AudioEntry audio) throws LockedException {
		this(docEditor, obj, key, audio, null);
	}

	public SetAudio(DocumentEditor docEditor, Object[] obj, String key, AudioEntry audio, Object eventKey) throws LockedException {
		// With a null editor there is no repaintable and no selection model to update.
		super(docEditor == null ? null : docEditor.getRepaintable(), obj,
				docEditor == null ? null : docEditor.getSelectionModel());
		this.docEditor = docEditor;
		// A null key means the default audio key.
		this.key = (key == null) ? AudioUtilities.KEY_AUDIO : key;
		this.audio = audio;
		this.eventKey = eventKey;
	}

	protected boolean isConsideringTree() {
		return false;
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		// Taken on the first run only; a redo must not record the new entry as the old one.
		if (oldValues == null) {
			oldValues = new Object[obj.length];
			for (int i = 0; i < obj.length; i++)
				oldValues[i] = ((SelectableObject)obj[i]).getValue(key);
		}
		for (int i = 0; i < obj.length; i++)
			((SelectableObject)obj[i]).setValue(key, audio);
	}

	protected void undoWork() {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			((SelectableObject)obj[i]).setValue(key, oldValues[i]);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		// A merge keeps the earliest old values, so one undo goes back to before the first change
		// in the run.
		SetAudio other = (SetAudio)earlierAction;
		if (eventKey == null || other.eventKey == null || !eventKey.equals(other.eventKey))
			return false;
		oldValues = other.oldValues;
		return true;
	}
}
