package de.rennotro.dsj.ext;

import de.rennotro.dsj.DSJException;

/**
 * Implements Java interface to some Windows registry operations using JNI.<br><br>
 * 
 * Native error codes are passed on in the thrown exceptions.<br><br>
 */
public class Registry {


	// ---------------<registry statics>---------------------------------------------------------------

	/**
	 * HKCR handle.
	 */
	public static final int HKEY_CLASSES_ROOT   = 0;

	/**
	 * HKCU handle.
	 */
	public static final int HKEY_CURRENT_USER 	= 0x1;
	/**
	 * HKLM handle.
	 */
	public static final int HKEY_LOCAL_MACHINE  = 0x2;
	/**
	 * HKU handle
	 */
	public static final int HKEY_USERS      	= 0x4;
	/**
	 * HKCC handle
	 */
	public static final int HKEY_CURRENT_CONFIG = 0x8;

	/**
	 * Success result
	 */
	public static final int SUCCESS = 0;
	
	/**
	 * Key not found
	 */
	public static final int E_KEY_NOT_FOUND = RegistryException.E_KEY_NOT_FOUND;
	
	/**
	 * Access to key denied
	 */
	public static final int E_ACCESS_DENIED = RegistryException.E_ACCESS_DENIED;

	/**
	 * Integer key type identifier (refer to getSubKeyValueType(...))
	 */
	public static final int KEY_TYPE_INT = 0;
	
	/**
	 * String key type identifier (refer to getSubKeyValueType(...))
	 */
	public static final int KEY_TYPE_STRING = 1;

	
	// ---------------<registry statics/>---------------------------------------------------------------

	
    /**
     * Checks that a particular key path is accessible.
     * @param rootKey One of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG 
     * @param keyPath Valid registry key path.
     * @return SUCCESS if accessible, otherwise an error code
     */
	public static native int isKeyAccessible(int rootKey, String keyPath);

    /**
     * Checks that a particular sub key is accessible.
     * @param rootKey One of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG 
     * @param keyPath Valid registry key path.
     * @param subKeyName Valid sub key name.
     * @return SUCCESS if accessible, otherwise an error code
     */
	public static native int isSubKeyAccessible(int rootKey, String keyPath, String subKeyName);

	/**
     * Get return type of sub-key - returns either KEY_TYPE_INT or KEY_TYPE_STRING constants
     * Value is needed to call getSubKeyValue() correctly.
     * @param rootKey One of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG 
     * @param keyPath Valid registry key path.
     * @param subKeyName Valid sub key name.
     * @return KEY_TYPE_INT or KEY_TYPE_STRING
     * @throws DSJException
     */
	public static int getSubKeyValueType(int rootKey, String keyPath, String subKeyName) throws DSJException {
		int r = getReturnType(rootKey, keyPath, subKeyName);
		// Negative values from the native lookup are errors and are passed on as the exception's
		// code.
		if (r < 0) throw new DSJException("Cant read registry key:", r);
		
		// Numbers are Win32 registry value types; only DWORD maps to the int accessor.
		switch (r) {
			case 4: /* REG_DWORD */
				return KEY_TYPE_INT;
			case 1: /* REG_SZ */
			case 2:	/* REG_EXPAND_SZ */
			case 7: /* REG_MULTI_SZ */
				return KEY_TYPE_STRING;
		}
		
		// Any unlisted type, including binary data, is reported as a string.
		return KEY_TYPE_STRING;
	}
	
	static native int getReturnType(int rootKey, String keyPath, String subKeyName);

    /**
     * Interface to Win32 Registry Function RegQueryValueEx for type DWORD.
     * See the MSDN entry for RegQueryValueEx() description of the type DWORD.
     * @param rootKey One of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG 
     * @param keyPath Valid registry key path.
     * @param subKeyName Valid sub key name.
     * @return All of type DWord.
     * @throws DSJException
     */
	public static int getSubKeyValue_Int(int rootKey, String keyPath, String subKeyName) throws DSJException {
		// The value must exist and be readable before the native read; any non-zero result becomes
		// the exception code.
		int r = isSubKeyAccessible(rootKey, keyPath, subKeyName);
		if (r != 0) throw new DSJException("Registry key not accessible", r);
		
		return getSubKeyValueInt(rootKey, keyPath, subKeyName);
	}

    static native int getSubKeyValueInt(int rootKey, String keyPath, String subKeyName);

    /**
     * Interface to Win32 Registry Function RegQueryValueEx for type String.
     * See the MSDN entry for RegQueryValueEx() description of the types
     * ExpandSz, Sz and MultiSz
     * @param rootKey One of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG 
     * @param keyPath Valid registry key path.
     * @param subKeyName Valid sub key name.
     * @return All of type ExpandSz, Sz and MultiSz
     * @throws DSJException
     */
    public static String getSubKeyValue_String(int rootKey, String keyPath, String subKeyName) throws DSJException {
    	// Same access check as the int variant, so a missing value throws instead of reaching the
    	// native read.
    	int r = isSubKeyAccessible(rootKey, keyPath, subKeyName);
		if (r != 0) throw new DSJException("Registry key not accessible", r);

    	return getSubKeyValueString(rootKey, keyPath, subKeyName);
    }
    
    static native String getSubKeyValueString(int rootKey, String keyPath, String subKeyName);

	
	/**
	 * Sets a sub key value of the given type.
	 * @param rootKey
	 * @param keyPath
	 * @param subKeyName
	 * @param type		KEY_TYPE_INT or KEY_TYPE_STRING
	 * @param value
	 */
	public static void setSubKeyValue(int rootKey, String keyPath, String subKeyName, int type, String value) throws DSJException {
		// Only the parent key path is checked here; the value itself need not exist yet, since
		// setting it may create it.
		int r = isKeyAccessible(rootKey, keyPath);
		if (r != 0) throw new DSJException("Registry key not accessible", r);

		nativeSetSubKeyValue(rootKey, keyPath, subKeyName, type, value);
	}

	static native void nativeSetSubKeyValue(int rootKey, String keyPath, String subKeyName, int type, String value);
	
    /**
     * Interface to Win32 Registry Function RegSetValueEx for type DWORD.
     * See the MSDN entry for RegSetValueEx() description of the type DWORD.
     * @param rootKey One of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG 
     * @param keyPath Valid registry key path.
     * @param subKeyName Valid sub key name.
     * @throws RegistryException
     */
    public static void setSubKeyValue_Int(int rootKey, String keyPath, String subKeyName, int data) throws RegistryException {
    	// Unlike setSubKeyValue, this throws the unchecked RegistryException rather than
    	// DSJException.
    	int r = isKeyAccessible(rootKey, keyPath);
    	if (r != 0) throw new RegistryException("Registry key not accessible", r);
    	
    	nativeSetSubKeyValueInt(rootKey, keyPath, subKeyName, data);
    }

    /**
     * Interface to Win32 Registry Function RegSetValueEx for type String.
     * See the MSDN entry for RegSetValueEx() description of the types
     * ExpandSz, Sz and MultiSz
     * @param rootKey One of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG 
     * @param keyPath Valid registry key path.
     * @param subKeyName Valid sub key name.
     * @param data All of type ExpandSz, Sz and MultiSz
     * @throws RegistryException
     */
    public static void setSubKeyValue_String(int rootKey, String keyPath, String subKeyName, String data) throws RegistryException {
    	// Only the key path is checked, so a new value name can be written under an existing key.
    	int r = isKeyAccessible(rootKey, keyPath);
    	if (r != 0) throw new RegistryException("Registry key not accessible", r);
    	
    	nativeSetSubKeyValueString(rootKey, keyPath, subKeyName, data);
    }


	static native void nativeSetSubKeyValueInt(int rootKey, String keyPath, String subKeyName, int data);
	static native void nativeSetSubKeyValueString(int rootKey, String keyPath, String subKeyName, String data);
	

    /**
     * Interface to Win32 Registry Function RegCreateKeyEx(). See MSDN for details.
     * @param rootKey A Predefined value where to place a new key in the registry (base user/machine settings, etc)
     * @param keyPath The path within the Predefined location to place/create the new key
     * @return native result code
     */
    public static native int createKey(int rootKey, String keyPath);
    
    /**
     * Interface to Win32 Registry Function RegSetValueEx(). See MSDN for details.
     * @param rootKey A Predefined value where to place a new key in the registry (base user/machine settings, etc)
     * @param keyPath The path within the Predefined location to place/create the new key
     * @param key  One level below keyPath. For example to get to the path <code>HKEY_LOCAL_MACHINE\\SOFTWARE\\Company\\Product\\version1.0</code>
     * 	with a registry containing the following <code>HKEY_LOCAL_MACHINE\\SOFTWARE\\Company\\Product\\version1.0\\screen = 1024x768x32</code>
     * 	the root would be <code>HKEY_LOCAL_MACHINE</code>, the key <code>SOFTWARE\\Company\\Product\\version1.0</code> and the sub key <code>screen</code>.
     * @param type The type of value in data.
     * @return native result code
     */
    public static native int createKeyValue(int rootKey, String keyPath, String key, int type);

    /**
     * Deletes a registry key.
     * @param rootKey One of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG 
     * @param keyPath The path to the registry key to delete.
     * @return native result code
     */
    public static native int deleteKey(int rootKey, String keyPath);
    
    /**
     * Deletes a value of a registry key.
     * @param rootKey One of HKEY_CLASSES_ROOT, HKEY_CURRENT_USER, HKEY_LOCAL_MACHINE, HKEY_USERS, HKEY_CURRENT_CONFIG 
     * @param keyPath The path to the registry key.
     * @param key The name of the value to delete.
     * @return native result code
     */
    public static native int deleteKeyValue(int rootKey, String keyPath, String key);
    
    /**
     * Unchecked, so callers of the int and string setters are not forced to catch it; the codes
     * back the E_ constants above.
     */
    static class RegistryException extends RuntimeException {
    	public static final int E_KEY_NOT_FOUND = -2;
    	public static final int E_ACCESS_DENIED = -5;
    	
    	private int errorCode;
    	
    	RegistryException(String s, int errorCode) {
    		super(s);
    		this.errorCode=errorCode;
    	}
    	
    	public int getErrorCode() {
    		return errorCode;
    	}
    }

}
