package com.t4l.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the maps the tree objects keep their values in.
 */
public class CollectionFactory {

	/**
	 * Each call returns a new, empty HashMap.
	 */
	public static Map getHashMap() {
		return new HashMap();
	}
}
