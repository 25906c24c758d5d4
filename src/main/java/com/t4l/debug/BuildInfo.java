package com.t4l.debug;

/**
 * The build number written after the version number in saved documents and the about text.
 */
public class BuildInfo {

	/**
	 * A compile-time constant, so classes that read it keep the value they were compiled with
	 * until they are rebuilt.
	 */
	public static final String buildNumber = "1";
}
