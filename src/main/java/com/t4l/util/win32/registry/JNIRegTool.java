package com.t4l.util.win32.registry;

import com.t4l.error.ErrorManager;
import com.t4l.util.jni.WinJNI;

/**
 * Registry access using JNI
 */
public class JNIRegTool implements RegTool {
    
	private WinJNI reg;
    
	public JNIRegTool(){
		try {
			reg = new WinJNI();
		} catch (Throwable t) {
			// A failed load leaves reg null, which isAvailable reports as false.
			ErrorManager.println(t);
		}
	}
	
    /** get Strings from the registry */
    public String get(String root, String path, String value) throws Exception {
    	// This throws if reg failed to load, so callers should check isAvailable first.
    	return reg.getRegistry(root, path, value);
    }

    /** get subkeys of a given parent */
	public String[] getSubkeys(String root, String path) {
		try {
			String r[] = reg.getSubkeys(root, path);
			if(r != null)
				return r;
		} catch (RuntimeException e) {
			ErrorManager.println(e);
		}
		// An empty array is returned on failure or a null result, unlike the command line tool,
		// which returns null.
		return new String[]{};
	}

	/**
	 * is this function available
	 */
	public boolean isAvailable() {
		if (reg != null)
			return true;
		return false;
	}

	/**
	 * return true if [root] & [path] refer to an existing registry path
	 * @param root
	 * @param path
	 * @return item exists
	 * @throws Exception
	 */
	public boolean keyExists(String root, String path) throws Exception {
		return reg.keyExists(root, path);
	}

	/** Puts a value into the registry */
	public void put(String root, String path, String value, String string_value) throws Exception 
	{	reg.putRegistry( root, path, value, string_value);  }	
	
}
