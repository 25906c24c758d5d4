package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.util.Arrays;

public class SetNetcastEpisodeAction extends Action {
	
	/**
	 * Counter used only while the static fields below are initialized; they run in textual order,
	 * so TYPE_NAME is 0, TYPE_AUTHOR 1 and so on up to TYPE_PUBDATE at 6.
	 */
	private static int ctr = 0;
	
	public static final int TYPE_NAME = ctr++;
	public static int TYPE_AUTHOR = ctr++;
	public static int TYPE_COPYRIGHT = ctr++;
	public static int TYPE_DESCRIPTION = ctr++;
	public static int TYPE_EMAIL = ctr++;
	public static int TYPE_NETCASTLINK = ctr++;
	public static int TYPE_PUBDATE = ctr++;
	
	String newValue;
	/**
	 * Prior field values, indexed like getChangedObjects(); slots for objects that are not
	 * episodes stay null. Null until the first doWork unless concatenateAfter copies them in.
	 */
	String[] oldValues;
	/**
	 * One of the TYPE_ constants; a value matching none of them makes doWork and undoWork leave
	 * every object untouched.
	 */
	int type;
	Object eventKey;
	
	public SetNetcastEpisodeAction(DocumentEditor docEditor, int type, String newValue) throws LockedException {
		this(docEditor, type, newValue, null);
	}

	public SetNetcastEpisodeAction(DocumentEditor docEditor, Object[] objects, int type, String newValue) throws LockedException {
		this(docEditor, objects, type, newValue, null);
	}

	public boolean isVisual() {
		return false;
	}

	public SetNetcastEpisodeAction(DocumentEditor docEditor, int type, String newValue, Object eventKey) throws LockedException {
		this(docEditor, docEditor.getSelectionModel().getSelection(), type, newValue, eventKey);
	}
	
	public SetNetcastEpisodeAction(DocumentEditor docEditor, Object[] objects, int type, String newValue, Object eventKey) throws LockedException {
		super(docEditor, objects);
		this.type = type;
		this.newValue = newValue;
		this.eventKey = eventKey;
		// If there are no changed objects, it's because there weren't any supported objects provided.
		if (getChangedObjects().length == 0) throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
		// Editing a field does not change what is selected, so the selection after the action is
		// the one before it.
		setSelectionAfterAction(getSelectionBeforeAction());
	}
	
	/**
	 * Resolves each entry to an episode: a netcast becomes its channel, a channel becomes its
	 * selected episode, and anything that is not then an episode, including a null selected
	 * episode, is dropped. For [netcast, text, episode] where the netcast has a selected episode,
	 * the result holds two episodes in input order.
	 */
	public static VisualNetcastEpisode[] isolateEpisode(Object[] array) {
		int ctr = 0;
		for (int i = 0 ; i < array.length ; i++) {
			Object obj = array[i];
			if (obj instanceof VisualNetcast) {
				obj = ((VisualNetcast)obj).getChannel();
			}
			if (obj instanceof VisualNetcastChannel) {
				obj = ((VisualNetcastChannel)obj).getSelectedEpisode();
			}
			if (obj instanceof VisualNetcastEpisode) {
				ctr++;
			}
		}
		VisualNetcastEpisode[] episodes = new VisualNetcastEpisode[ctr];
		ctr = 0;
		for (int i = 0 ; i < array.length ; i++) {
			Object obj = array[i];
			if (obj instanceof VisualNetcast) {
				obj = ((VisualNetcast)obj).getChannel();
			}
			if (obj instanceof VisualNetcastChannel) {
				obj = ((VisualNetcastChannel)obj).getSelectedEpisode();
			}
			if (obj instanceof VisualNetcastEpisode) {
				episodes[ctr++] = (VisualNetcastEpisode)obj;
			}
		}
		return episodes;
	}

	protected boolean isConsideringTree() {
		return false;
	}
	
	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		// Values are captured only on the first run, so a redo after undo keeps the values from
		// before the first edit instead of recording the new value as old.
		if (oldValues == null) {
			oldValues = new String[obj.length];
			for (int i = 0 ; i < obj.length ; i++) {
				if (obj[i] instanceof VisualNetcastEpisode) {
					if (type == TYPE_NAME) oldValues[i] = ((VisualNetcastEpisode)obj[i]).getName();
					else if (type == TYPE_AUTHOR) oldValues[i] = ((VisualNetcastEpisode)obj[i]).getAuthor();
					else if (type == TYPE_COPYRIGHT) oldValues[i] = ((VisualNetcastEpisode)obj[i]).getCopyright();
					else if (type == TYPE_DESCRIPTION) oldValues[i] = ((VisualNetcastEpisode)obj[i]).getDescription();
					else if (type == TYPE_EMAIL) oldValues[i] = ((VisualNetcastEpisode)obj[i]).getEmail();
					else if (type == TYPE_NETCASTLINK) oldValues[i] = ((VisualNetcastEpisode)obj[i]).getNetcastLink();
					else if (type == TYPE_PUBDATE) oldValues[i] = ((VisualNetcastEpisode)obj[i]).getPubDate();
				}
			}
		}
		for (int i = 0 ; i < obj.length ; i++) {
			if (obj[i] instanceof VisualNetcastEpisode) {
				if (type == TYPE_NAME) ((VisualNetcastEpisode)obj[i]).setName(newValue);
				else if (type == TYPE_AUTHOR) ((VisualNetcastEpisode)obj[i]).setAuthor(newValue);
				else if (type == TYPE_COPYRIGHT) ((VisualNetcastEpisode)obj[i]).setCopyright(newValue);
				else if (type == TYPE_DESCRIPTION) ((VisualNetcastEpisode)obj[i]).setDescription(newValue);
				else if (type == TYPE_EMAIL) ((VisualNetcastEpisode)obj[i]).setEmail(newValue);
				else if (type == TYPE_NETCASTLINK) ((VisualNetcastEpisode)obj[i]).setNetcastLink(newValue);
				else if (type == TYPE_PUBDATE) ((VisualNetcastEpisode)obj[i]).setPubDate(newValue);
			}
		}
	}

	/**
	 * Relies on oldValues having been filled, by an earlier doWork or by concatenateAfter, with
	 * the same indexing as getChangedObjects().
	 */
	protected void undoWork() throws Exception {
		Object[] obj = getChangedObjects();
		for (int i = 0 ; i < obj.length ; i++) {
			if (obj[i] instanceof VisualNetcastEpisode) {
				if (type == TYPE_NAME) ((VisualNetcastEpisode)obj[i]).setName(oldValues[i]);
				else if (type == TYPE_AUTHOR) ((VisualNetcastEpisode)obj[i]).setAuthor(oldValues[i]);
				else if (type == TYPE_COPYRIGHT) ((VisualNetcastEpisode)obj[i]).setCopyright(oldValues[i]);
				else if (type == TYPE_DESCRIPTION) ((VisualNetcastEpisode)obj[i]).setDescription(oldValues[i]);
				else if (type == TYPE_EMAIL) ((VisualNetcastEpisode)obj[i]).setEmail(oldValues[i]);
				else if (type == TYPE_NETCASTLINK) ((VisualNetcastEpisode)obj[i]).setNetcastLink(oldValues[i]);
				else if (type == TYPE_PUBDATE) ((VisualNetcastEpisode)obj[i]).setPubDate(oldValues[i]);
			}
		}
	}

	/**
	 * Keeps the earlier action's old values so one undo returns the merged edits to the state
	 * before the first of them. The merge is accepted only when both actions set the same field
	 * on the same objects.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		SetNetcastEpisodeAction other = (SetNetcastEpisodeAction)earlierAction;
		// Arrays.equals compares element by element in order, so the same objects in a different
		// order do not merge.
		if (other.type != type || !Arrays.equals(other.getChangedObjects(), getChangedObjects())) return false;
		// For edits that set a name to "A" and then "AB", the merged action keeps the value from
		// before "A", so one undo restores it.
		this.oldValues = other.oldValues;
		return true;
	}

}
