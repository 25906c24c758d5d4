package com.t4l.visual;

import java.awt.RenderingHints;

/**
 * A rendering hint key of this package; any value may be stored under it.
 */
class MyRenderingHintsKey extends RenderingHints.Key {
	/** Each key of this class needs its own number. */
	private static int ctr = 0;

	private static synchronized int nextKey() {
		// RenderingHints.Key needs a number unique among the keys of its class. Synchronized, so
		// two keys made at the same time never share one.
		return ctr++;
	}

	String name;

	MyRenderingHintsKey(String name) {
		super(nextKey());
		this.name = name;
	}

	public boolean isCompatibleValue(Object val) {
		// Any value, null included, is accepted under these keys.
		return true;
	}

	public String toString() {
		return name;
	}
}
