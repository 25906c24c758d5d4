package com.t4l.audio.tts;

import com.t4l.OSTricks;
import com.t4l.audio.AudioEntry;
import com.t4l.error.ErrorManager;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLTag;

import java.io.File;
import java.util.Hashtable;

/**
 * A sound made by speaking the text of a text box: the entry keeps the text box's ID and finds it
 * in its canvas when played. Speech comes from the system's speech program ("say" on a Mac,
 * espeak-ng or espeak elsewhere).
 */
public class TTSEntry extends AudioEntry {
	static final String TEXTBOX_ID_KEY = "textbox.id";

	transient VisualCanvas root;
	transient Process speech;

	public TTSEntry() {
	}

	public TTSEntry(XMLTag tag, Hashtable resources) {
		super(tag, resources);
	}

	public String getXMLObjectType() {
		return "ttsentry";
	}

	/** The canvas the text box is found in. */
	public void setTextBoxRoot(VisualCanvas vc) {
		root = vc;
	}

	public void setTextBoxID(long id) {
		setValue(TEXTBOX_ID_KEY, new Long(id));
	}

	public long getTextBoxID() {
		Object o = getValue(TEXTBOX_ID_KEY);
		// No stored ID, or a value that is not a Number, reads as -1.
		return o instanceof Number ? ((Number)o).longValue() : -1;
	}

	/** The text box spoken, looked up in the canvas given; null if it is not there. */
	public VisualMember getTextBox(VisualCanvas vc) {
		if (vc == null) return null;
		VectorSelectableNode node = vc.getObjectID(getTextBoxID());
		// A text box inside a scroll pane is found as the pane, so the pane's first child is the
		// member spoken.
		if (node instanceof VisualScrollPane) node = (VectorSelectableNode)((VisualScrollPane)node).getChildAt(0);
		return node instanceof VisualMember ? (VisualMember)node : null;
	}

	/** The text spoken, or null if the text box is not found. */
	public String getTTS() {
		VisualMember m = getTextBox(root);
		if (m instanceof VisualTextBox) return ((VisualTextBox)m).getTextBox().getText();
		return null;
	}

	public double getNaturalDuration() {
		// Speech reports no length of its own, so both durations are zero.
		return 0;
	}

	public double getDuration() {
		return 0;
	}

	static String speechProgram() {
		if (OSTricks.usingMac) return "say";
		String[] names = { "espeak-ng", "espeak" };
		String path = System.getenv("PATH");
		// With no PATH there is nowhere to look, so there is no program off a Mac.
		if (path == null) return null;
		String[] dirs = path.split(File.pathSeparator);
		for (int i = 0; i < names.length; i++) {
			for (int j = 0; j < dirs.length; j++) {
				// All directories are searched for espeak-ng before espeak is tried.
				if (new File(dirs[j], names[i]).canExecute()) return names[i];
			}
		}
		return null;
	}

	/** Speaks the text; returns false if there is no text or no speech program. */
	public boolean play(boolean stopFirst, long systemStartTime) {
		if (stopFirst) stop();
		String text = getTTS();
		String program = speechProgram();
		// stop has already run at this point even if nothing is then spoken.
		if (text == null || text.trim().length() == 0 || program == null) return false;
		try {
			synchronized (this) {
				// The array form of exec uses no shell, so the whole text goes to the program as
				// one argument.
				speech = Runtime.getRuntime().exec(new String[] { program, text });
			}
			return true;
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}

	public synchronized boolean stop() {
		if (speech == null) return false;
		speech.destroy();
		speech = null;
		return true;
	}

	public Object clone() {
		TTSEntry e = new TTSEntry();
		e.assignValues(this);
		// The running process is not carried over to the copy.
		e.root = root;
		return e;
	}
}
