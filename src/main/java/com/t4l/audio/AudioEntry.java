package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.swing.tree.TreeNode;

/**
 * A sound file placed in time: it starts at a start time (seconds), plays for a duration (the
 * file's natural duration unless set), may loop, and may be a child of an AudioTrack or the sound
 * of a canvas. It is played through the AudioToolkit that reads its file. Serialized (as a canvas
 * value is, when the document is saved or copied), it carries its sound file's data with it.
 */
public class AudioEntry extends VectorSelectableNode implements Serializable {
	static final String START_KEY = "start";
	static final String DURATION_KEY = "duration";
	static final String NATURAL_DURATION_KEY = "natural.duration";
	static final String LOOPING_KEY = "looping";
	static final String VOLUME_KEY = "volume";
	static final String ORIGINAL_VOLUME_KEY = "original.volume";
	static final String RATE_KEY = "rate";
	static final String FILE_KEY = "file";

	File file;
	File originalFile;

	protected AudioEntry() {
		setStartTime(0);
	}

	/** An entry for the whole file at time 0, named after the file. */
	public AudioEntry(File file) throws UnsupportedEncodingException {
		this(0, file, file.getName());
	}

	/** Asks the file's toolkit for the natural duration. */
	public AudioEntry(double startTime, File file, String name) {
		this.file = file;
		this.originalFile = file;
		setName(name);
		setStartTime(startTime);
		getNaturalDuration();
	}

	/** For when no toolkit can tell the natural duration: it is given (0 if not known). */
	public AudioEntry(double startTime, File file, String name, double naturalDuration) {
		this.file = file;
		this.originalFile = file;
		setName(name);
		setStartTime(startTime);
		setValue(NATURAL_DURATION_KEY, new Double(naturalDuration));
	}

	public AudioEntry(XMLTag tag, Hashtable resources) {
		loadKeys(tag, resources);
		Object f = getValue(FILE_KEY);
		setValue(FILE_KEY, null);
		if (f instanceof URL) {
			try {
				f = new File(URLDecoder.decode(((URL)f).getFile(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				f = new File(((URL)f).getFile());
			}
		} else if (f instanceof String) {
			f = new File((String)f);
		}
		if (f instanceof File) {
			file = (File)f;
			originalFile = file;
		}
	}

	/** Writes the sound file as a resource of the document, then the other values. */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		if (file != null && file.exists()) {
			String name = rm.addUniqueResource(file.getName(), new FileResourceWriter(file));
			out.println(offset + "<key>" + FILE_KEY + "</key>\n" + offset + "<resource>" + name + "</resource>");
		}
		super.outputXML(out, offset, rm);
	}

	public String getXMLObjectType() {
		return "audioentry";
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
		boolean hasFile = file != null && file.exists();
		out.writeObject(hasFile ? file.getName() : null);
		out.writeObject(hasFile ? Files.readAllBytes(file.toPath()) : null);
	}

	/** The sound comes back in a new temporary file of the same kind. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
		String name = (String)in.readObject();
		byte[] data = (byte[])in.readObject();
		if (data != null) {
			int dot = name.lastIndexOf('.');
			file = FileManager.createTempFile(null, "sound", dot == -1 ? ".wav" : name.substring(dot), true);
			Files.write(file.toPath(), data);
			originalFile = file;
		}
	}

	public File getFile() {
		return file;
	}

	/** Gives the entry another sound file, e.g. an edited copy; the natural duration is read again. */
	public void setFile(File f) {
		stopPlaying();
		file = f;
		setValue(NATURAL_DURATION_KEY, null);
	}

	/** The file the entry was made with, before any edits. */
	public File getOriginalFile() {
		return originalFile;
	}

	double getDouble(String key, double def) {
		Object o = getValue(key);
		return o instanceof Number ? ((Number)o).doubleValue() : def;
	}

	public double getStartTime() {
		return getDouble(START_KEY, 0);
	}

	public void setStartTime(double t) {
		setValue(START_KEY, new Double(t));
	}

	/** The length of the sound file in seconds. */
	public double getNaturalDuration() {
		Object o = getValue(NATURAL_DURATION_KEY);
		if (o instanceof Number) return ((Number)o).doubleValue();
		double d = AudioUtilities.getNaturalDuration(this);
		setValue(NATURAL_DURATION_KEY, new Double(d));
		return d;
	}

	/** How long the entry plays, in seconds. */
	public double getDuration() {
		Object o = getValue(DURATION_KEY);
		if (o instanceof Number) return ((Number)o).doubleValue();
		return getNaturalDuration();
	}

	public void setDuration(double d) {
		setValue(DURATION_KEY, new Double(d));
	}

	public boolean isLooping() {
		Object o = getValue(LOOPING_KEY);
		return o instanceof Boolean && ((Boolean)o).booleanValue();
	}

	public void setLooping(boolean b) {
		setValue(LOOPING_KEY, new Boolean(b));
	}

	public float getVolume() {
		return (float)getDouble(VOLUME_KEY, getOriginalVolume());
	}

	public void setVolume(float v) {
		setValue(VOLUME_KEY, new Float(v));
	}

	public float getOriginalVolume() {
		return (float)getDouble(ORIGINAL_VOLUME_KEY, 1);
	}

	public float getRate() {
		return (float)getDouble(RATE_KEY, 1);
	}

	/**
	 * Plays the entry from its start time after systemStartTime (a System.currentTimeMillis()
	 * time); with stopFirst, a playback of it still running is stopped first. Returns false if no
	 * toolkit plays it.
	 */
	public boolean play(boolean stopFirst, long systemStartTime) {
		if (file == null) return false;
		AudioToolkit tk = AudioUtilities.getAudioToolkit(file);
		if (tk == null) return false;
		try {
			if (stopFirst) tk.stop(this);
			return tk.play(this, false, systemStartTime, getDuration());
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}

	public boolean stop() {
		if (file == null) return false;
		AudioToolkit tk = AudioUtilities.getAudioToolkit(file);
		try {
			return tk != null && tk.stop(this);
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
	}

	public void stopPlaying() {
		stop();
	}

	public boolean getAllowsChildren() {
		return false;
	}

	public boolean canAcceptChild(TreeNode node) {
		return false;
	}

	/** Entries are told apart by identity: two entries of the same file are still two. */
	public boolean equals(Object obj) {
		return obj == this;
	}

	public int hashCode() {
		return System.identityHashCode(this);
	}

	public Object clone() {
		AudioEntry e = new AudioEntry();
		e.assignValues(this);
		e.file = file;
		e.originalFile = originalFile;
		return e;
	}
}
