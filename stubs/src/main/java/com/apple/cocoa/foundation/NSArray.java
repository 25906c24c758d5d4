package com.apple.cocoa.foundation;

/**
 * Stand-in for Cocoa's Java bridge class com.apple.cocoa.foundation.NSArray (Mac only): an
 * immutable list of objects, here always empty (the stand-in spell checker has no guesses).
 */
public class NSArray {
	Object[] objects = new Object[0];

	public int count() {
		return objects.length;
	}

	public Object objectAtIndex(int i) {
		return objects[i];
	}
}
