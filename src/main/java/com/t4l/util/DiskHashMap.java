/*
 * Keeps every key in an in-memory HashMap and each value as its own run of serialized bytes
 * appended to a temporary file, so every get must seek and deserialize again. put serializes the
 * value, appends it at the file's end and records its offset and length in the index; get reads
 * those bytes back. The entry set's iterator calls get for each key. Serializing the map writes
 * the entry count and then each key with its value, and reading replays them through put into a
 * new file.
 */
package com.t4l.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps its keys in memory and its values, serialized, in a temporary file, so a large
 * table such as a spelling dictionary takes little memory. Values must be serializable. The map
 * itself serializes with all its entries.
 */
public class DiskHashMap extends AbstractMap implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Key to {offset, length} of the value in the file. */
	private transient HashMap index = new HashMap();
	/**
	 * Made on first use by getFile; after deserialization it is null, so a fresh temporary file is
	 * created.
	 */
	private transient RandomAccessFile file;

	public DiskHashMap() {
	}

	private RandomAccessFile getFile() throws IOException {
		if (file == null) {
			File f = File.createTempFile("diskmap", ".tmp");
			f.deleteOnExit();
			file = new RandomAccessFile(f, "rw");
		}
		return file;
	}

	public synchronized int size() {
		return index.size();
	}

	public synchronized boolean containsKey(Object key) {
		return index.containsKey(key);
	}

	public synchronized Object get(Object key) {
		long[] pos = (long[]) index.get(key);
		if (pos == null)
			return null;
		try {
			// The stored length must fit in an int, since the whole value is read into one array.
			byte[] b = new byte[(int) pos[1]];
			RandomAccessFile f = getFile();
			f.seek(pos[0]);
			f.readFully(b);
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
			return in.readObject();
		} catch (Exception e) {
			throw new IllegalStateException("DiskHashMap could not read the value of " + key + ": " + e);
		}
	}

	public synchronized Object put(Object key, Object value) {
		// Reads the current value first so it can be returned, which deserializes it.
		Object old = get(key);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			byte[] b = bytes.toByteArray();
			RandomAccessFile f = getFile();
			// Values are only ever appended: a first 30-byte value gets {0, 30}, and a following
			// 20-byte one gets {30, 20}. Replacing a key writes new bytes and repoints the index,
			// leaving the earlier bytes unreferenced in the file.
			long offset = f.length();
			f.seek(offset);
			f.write(b);
			index.put(key, new long[] { offset, b.length });
		} catch (IOException e) {
			throw new IllegalStateException("DiskHashMap could not store the value of " + key + ": " + e);
		}
		return old;
	}

	public Set keySet() {
		// This is the index's own key set, so removing keys through it drops them from the map.
		return index.keySet();
	}

	public Set entrySet() {
		return new AbstractSet() {
			public int size() {
				return DiskHashMap.this.size();
			}

			public Iterator iterator() {
				final Iterator keys = index.keySet().iterator();
				return new Iterator() {
					public boolean hasNext() {
						return keys.hasNext();
					}

					public Object next() {
						Object key = keys.next();
						return new AbstractMap.SimpleEntry(key, get(key));
					}

					public void remove() {
						// Only the index entry goes; the value's bytes stay in the file.
						keys.remove();
					}
				};
			}
		};
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		synchronized (this) {
			out.writeInt(index.size());
			for (Iterator i = index.keySet().iterator(); i.hasNext();) {
				Object key = i.next();
				out.writeObject(key);
				out.writeObject(get(key));
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// index is transient and null at this point, so it must be rebuilt before put uses it.
		index = new HashMap();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			Object key = in.readObject();
			put(key, in.readObject());
		}
	}
}
