package com.apple.cocoa.foundation;

/**
 * Stand-in for Cocoa's Java bridge class com.apple.cocoa.foundation.NSRange (Mac only): a location
 * and a length; NotFound marks no range.
 */
public class NSRange {
	public static final int NotFound = Integer.MAX_VALUE;

	int location, length;

	public NSRange(int location, int length) {
		this.location = location;
		this.length = length;
	}

	public int location() {
		return location;
	}

	public int length() {
		return length;
	}
}
