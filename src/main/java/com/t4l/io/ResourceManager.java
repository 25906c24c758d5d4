package com.t4l.io;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Collects the resources (images, sounds, files) that a document or a
 * published site refers to. Each resource is kept under a name, and
 * subclasses decide where and when the resources are actually written.
 */
public abstract class ResourceManager {
	private static long idCounter = 0;

	/** A resource added with no writer: its name is only reserved. */
	private static final Object PLACEHOLDER = new Object();

	private long id = nextID();

	/** Stored name -> ResourceWriter (or the placeholder). */
	protected transient Hashtable resources = new Hashtable();

	/** Stored name -> Integer zip compression level, for the names given one. */
	protected transient Hashtable levels = new Hashtable();

	private static synchronized long nextID() {
		return ++idCounter;
	}

	/** A number that tells this manager apart from the others of this session. */
	public long getID() {
		return id;
	}

	/**
	 * Stores a resource under the given name, replacing any resource already
	 * kept under that name.
	 * @return the name the resource is stored under.
	 */
	public synchronized String addResource(String name, ResourceWriter writer) {
		String stored = getStoredName(cleanName(name));
		put(stored, writer);
		return stored;
	}

	/**
	 * Stores a resource under the given name, or under a new name derived from
	 * it if that name is already taken by another resource. If the name is
	 * taken by a resource with the same content (both writers comparable), that
	 * name is returned and nothing is added. A null writer only reserves the name.
	 * @return the name the resource is stored under.
	 */
	public synchronized String addUniqueResource(String name, ResourceWriter writer) {
		String clean = cleanName(name);
		String base = clean;
		String ext = "";
		int i = clean.lastIndexOf('.');
		if (i > 0) {
			base = clean.substring(0, i);
			ext = clean.substring(i);
		}
		for (int n = 0; ; n++) {
			String stored = getStoredName(n == 0 ? clean : base + "_" + n + ext);
			String taken = findName(stored);
			if (taken == null) {
				put(stored, writer);
				return stored;
			}
			if (sameContent(resources.get(taken), writer))
				return taken;
		}
	}

	/**
	 * As addUniqueResource(String, ResourceWriter), and the resource is
	 * compressed with the given zip level (0-9) where it is stored in a zip.
	 */
	public synchronized String addUniqueResource(String name, ResourceWriter writer, int level) {
		String stored = addUniqueResource(name, writer);
		levels.put(stored, new Integer(level));
		return stored;
	}

	/** The compression level given for a resource, or -1 for the default. */
	public int getLevel(String storedName) {
		Integer i = (Integer) levels.get(storedName);
		return i == null ? -1 : i.intValue();
	}

	/**
	 * The table of stored names to ResourceWriters. Names that were only
	 * reserved map to the placeholder object (see getPlaceHolder()).
	 */
	public Hashtable getResourceTable() {
		return resources;
	}

	/** The object kept for a name that has no writer. */
	public Object getPlaceHolder() {
		return PLACEHOLDER;
	}

	/** The name a resource is stored under; by default the name itself. */
	protected String getStoredName(String name) {
		return name;
	}

	/** Called after a resource is stored; writer is null for a reserved name. */
	protected void resourceAdded(String storedName, ResourceWriter writer) {
	}

	private void put(String stored, ResourceWriter writer) {
		if (writer == null) {
			resources.put(stored, getPlaceHolder());
		} else {
			resources.put(stored, writer);
		}
		resourceAdded(stored, writer);
	}

	/** The stored name equal to name ignoring case (file systems may ignore it), or null. */
	private String findName(String name) {
		if (resources.containsKey(name))
			return name;
		for (Enumeration e = resources.keys(); e.hasMoreElements();) {
			String s = (String) e.nextElement();
			if (s.equalsIgnoreCase(name))
				return s;
		}
		return null;
	}

	private static boolean sameContent(Object a, ResourceWriter b) {
		if (!(a instanceof ResourceWriter) || b == null)
			return false;
		if (a == b)
			return true;
		ResourceWriter w = (ResourceWriter) a;
		if (!w.isComparable() || !b.isComparable())
			return false;
		try {
			ByteArrayOutputStream o1 = new ByteArrayOutputStream();
			w.outputResource(o1);
			ByteArrayOutputStream o2 = new ByteArrayOutputStream();
			b.outputResource(o2);
			return Arrays.equals(o1.toByteArray(), o2.toByteArray());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Makes a name safe to use as a file or zip entry name: path separators,
	 * colons and control characters become '_'.
	 */
	public static String cleanName(String name) {
		if (name == null || name.length() == 0)
			return "resource";
		StringBuffer sb = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '/' || c == '\\' || c == ':' || c < 32 || c == '*' || c == '?' || c == '"' || c == '<' || c == '>' || c == '|')
				sb.append('_');
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
