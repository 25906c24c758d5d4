package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * A track of an animation: its children are AudioEntries, each placed at its own start time.
 */
public class AudioTrack extends VectorSelectableNode {
	public AudioTrack() {
	}

	/** Reads the track and its entries ("child" tags of type audioentry or ttsentry). */
	public AudioTrack(XMLTag xml, Hashtable resources, FeedbackMonitor pm) {
		loadKeys(xml, resources);
		Vector entries = new Vector();
		for (int i = 0; i < xml.getTagCount(); i++) {
			if (pm != null && pm.isCancelled()) throw new UserCancelledException();
			XMLTag t = xml.getTag(i);
			if (t.getName().equalsIgnoreCase("child")) {
				String type = t.getTag("type").getValue();
				if (type.equalsIgnoreCase("ttsentry")) entries.add(new TTSEntry(t, resources));
				else if (type.equalsIgnoreCase("audioentry")) entries.add(new AudioEntry(t, resources));
				else throw new IllegalArgumentException("Unexpected child type in an audio track: \"" + type + "\"");
			}
		}
		addAll(-1, entries);
	}

	/** Adds the entry to this track, starting at startTime seconds. */
	public void addAudioEntry(AudioEntry e, double startTime) {
		e.setStartTime(startTime);
		add(e);
	}

	public int getAudioEntryCount() {
		return getChildCount();
	}

	public AudioEntry getAudioEntry(int i) {
		return (AudioEntry)getChildAt(i);
	}

	/** Makes this track like the other: its values and its entries (cloned if asked). */
	public void assign(AudioTrack other, boolean cloneChildren) {
		assignValues(other);
		while (getChildCount() > 0) remove(getChildCount() - 1);
		for (int i = 0; i < other.getChildCount(); i++) {
			AudioEntry e = other.getAudioEntry(i);
			add(cloneChildren ? (AudioEntry)e.clone() : e);
		}
	}

	public String getXMLObjectType() {
		return "audiotrack";
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean canAcceptChild(TreeNode node) {
		return node instanceof AudioEntry;
	}

	public boolean equals(Object obj) {
		return obj == this;
	}

	public int hashCode() {
		return System.identityHashCode(this);
	}

	public Object clone() {
		AudioTrack t = new AudioTrack();
		t.assign(this, true);
		return t;
	}
}
