package com.apple.cocoa.foundation;

/**
 * Stand-in for Cocoa's Java bridge class com.apple.cocoa.foundation.NSArray (Mac only): an
 * immutable list of objects.
 */
public class NSArray {
	Object[] objects;

	public NSArray() {
		this(new Object[0]);
	}

	public NSArray(Object[] objects) {
		this.objects = (Object[])objects.clone();
	}

	public int count() {
		return objects.length;
	}

	public Object objectAtIndex(int i) {
		return objects[i];
	}
}
