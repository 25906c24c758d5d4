package com.t4l.util.win32.registry;

/**
 * A way of reading and writing the Windows registry.
 */
public interface RegTool {

	/** Whether this way works on this machine. */
	public boolean isAvailable();

	public String get(String root, String path, String value) throws Exception;

	/**
	 * Unlike the other methods, this one declares no checked exception.
	 */
	public String[] getSubkeys(String root, String path);

	public void put(String root, String path, String value, String string_value) throws Exception;

	public boolean keyExists(String root, String path) throws Exception;
}
