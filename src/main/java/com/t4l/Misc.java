package com.t4l;

/**
 * Small facts about the running platform.
 */
public class Misc {

	public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

	/**
	 * The Java specification version as a number: 1.4 for "1.4", 17.0 for "17".
	 */
	public static float getJavaVersion() {
		String s = System.getProperty("java.specification.version");
		try {
			return Float.parseFloat(s);
		} catch (Exception e) {
			// Also taken when the property is missing, since parsing null throws.
			return 1.0f;
		}
	}
}
