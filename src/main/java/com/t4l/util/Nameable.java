package com.t4l.util;

/**
 * Something with a name the user may see and, when isRenameable says so, change.
 */
public interface Nameable {

	public String getName();

	/** Returns true when the name was set. */
	public boolean setName(String name);

	/**
	 * Whether setName may change the name.
	 */
	public boolean isRenameable();
}
