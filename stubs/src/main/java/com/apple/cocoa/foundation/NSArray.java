package com.apple.cocoa.foundation;

/**
 * Stand-in for Cocoa's Java bridge class com.apple.cocoa.foundation.NSArray (Mac only): an
 * immutable list of objects.
 */
public class NSArray {
	Object[] objects;

	public NSArray(Object[] objects) {
		this.objects = objects;
	}

	public int count() {
		return objects.length;
	}

	public Object objectAtIndex(int i) {
		return objects[i];
	}
}
