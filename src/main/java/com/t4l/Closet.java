package com.t4l;

import com.t4l.debug.Debugger;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A short-lived store: cached objects kept for a while under a key, and spare int and byte
 * arrays handed back for reuse. What is not asked for again before its time runs out is dropped,
 * unless the debugger's CLOSET_TIMER_DISABLED_MASK is set.
 */
public class Closet {

	/** How long an object or array is kept when no time is given, in milliseconds. */
	public static long DEFAULT_LIFE = 10 * 1000;

	private static Hashtable objects = new Hashtable();
	private static Vector intArrays = new Vector();
	private static Vector byteArrays = new Vector();

	/**
	 * One kept object or array with the time it expires. A soft entry holds its value only through
	 * a SoftReference, so the collector may clear it early.
	 */
	static class Entry {
		Object value;
		SoftReference ref;
		long expires;

		Entry(Object value, long life, boolean soft) {
			if (soft)
				ref = new SoftReference(value);
			else
				this.value = value;
			expires = System.currentTimeMillis() + life;
		}

		Object get() {
			if (ref != null)
				return ref.get();
			return value;
		}

		boolean isExpired(long now) {
			// With the debugger's timer mask set nothing expires, not even a cleared soft
			// reference, though get then still gives null.
			if (Debugger.getMask(Debugger.CLOSET_TIMER_DISABLED_MASK))
				return false;
			return now > expires || (ref != null && ref.get() == null);
		}
	}

	public static void put(Object key, Object value) {
		put(key, value, DEFAULT_LIFE, false);
	}

	/**
	 * Keeps value under key for life milliseconds. When soft is true the value may also be
	 * dropped sooner if memory runs low. A null value removes the key.
	 */
	public static void put(Object key, Object value, long life, boolean soft) {
		// Every put and get first drops expired objects; the array pools are trimmed only in take.
		purge();
		if (value == null) {
			objects.remove(key);
			return;
		}
		objects.put(key, new Entry(value, life, soft));
	}

	/** Returns the value kept under key, or null when there is none or its time ran out. */
	public static Object get(Object key) {
		purge();
		Entry e = (Entry) objects.get(key);
		if (e == null)
			return null;
		return e.get();
	}

	/** Returns a zeroed int array of exactly the given length, reusing a spare one if possible. */
	public static int[] getIntArray(int length) {
		int[] a = (int[]) take(intArrays, length);
		if (a == null)
			return new int[length];
		// A reused array still holds its last user's data, so it is zeroed to match a new one.
		Arrays.fill(a, 0);
		return a;
	}

	public static void putIntArray(int[] array) {
		give(intArrays, array, DEFAULT_LIFE);
	}

	/** Returns a zeroed byte array of exactly the given length, reusing a spare one if possible. */
	public static byte[] getByteArray(int length) {
		byte[] b = (byte[]) take(byteArrays, length);
		if (b == null)
			return new byte[length];
		Arrays.fill(b, (byte) 0);
		return b;
	}

	public static void putByteArray(byte[] array) {
		give(byteArrays, array, DEFAULT_LIFE);
	}

	public static void putByteArray(byte[] array, long life) {
		give(byteArrays, array, life);
	}

	/**
	 * Scans from the end so removing at i leaves the indexes still to visit in place. Cleared and
	 * expired entries are dropped on the way, and only an exact length match is returned.
	 */
	private static synchronized Object take(Vector pool, int length) {
		long now = System.currentTimeMillis();
		for (int i = pool.size() - 1; i >= 0; i--) {
			Entry e = (Entry) pool.get(i);
			Object array = e.get();
			if (array == null || e.isExpired(now)) {
				pool.remove(i);
			} else if (java.lang.reflect.Array.getLength(array) == length) {
				pool.remove(i);
				return array;
			}
		}
		return null;
	}

	/**
	 * Ignores null, and an array already pooled (by identity), so one array is never handed out
	 * twice.
	 */
	private static synchronized void give(Vector pool, Object array, long life) {
		if (array == null)
			return;
		for (int i = 0; i < pool.size(); i++) {
			if (((Entry) pool.get(i)).get() == array)
				return;
		}
		// Pooled arrays are always soft, so low memory can reclaim them before their time.
		pool.add(new Entry(array, life, true));
	}

	private static synchronized void purge() {
		long now = System.currentTimeMillis();
		Enumeration keys = objects.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Entry e = (Entry) objects.get(key);
			if (e != null && e.isExpired(now))
				objects.remove(key);
		}
	}
}
