package com.t4l.util.win32.registry;

import com.t4l.error.ErrorManager;

/**
 * A T4L implementation to get values from the registry.  Uses the reg
 * command line tool when available, otherwise native registry access
 * through JNI.
 * 
 */
public class Registry {

    public static String HKLM = "HKLM";

    public static String HKCU = "HKCU";

    public static String PATH_T4L = "SOFTWARE\\Tech4Learning";

    public static String PATH_SHELLFOLDERS = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";

    // Values used for all Tech 4 Learning software
    public static String VALUE_VERSION = "VERSION";

    public static String VALUE_REGCODE = "REGCODE";

    public static String VALUE_INSTALL_LOC = "INSTALL_LOC";

    public static String VALUE_INSTALL_DATE = "INSTALL_DATE";

    // Shell Folder value names
    public static String VALUE_PERSONAL = "Personal";

    public static String VALUE_MYVIDEO = "My Video";

    public static String VALUE_MYPICTURES = "My Pictures";

    public static String VALUE_MYVIDEOS = "My Video";

    public static String VALUE_MYMUSIC = "My Music";

    public static String VALUE_LOCALAPPDATA = "Local AppData";

    public static String VALUE_DESKTOP = "Desktop";

    public static String VALUE_APPDATA = "AppData";

    public static String VALUE_RECENT = "Recent";

    // This is the actual bridge
    private static RegTool regtool;

    // is the OS OK for using Win32 API
    private static final boolean usingWindows = System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1;
    
    // initialized in init()
    private static boolean inited = false; 

    private static void init() {
    	// Once set, inited is never cleared, so the tool choice, or its absence, lasts for the
    	// life of the class.
    	if(inited)
    		return;
    	
        // Linux/Unix System?
        if (!usingWindows) {
        	// regtool stays null off Windows, so every lookup returns null or false.
        	inited = true;	//keep quiet about the fact that we have no support for non-windows
        	return;
        }
        
        // try to use our Command line version first:
        regtool = new DefaultRegTool();
        if (!regtool.isAvailable()) {
            // try to use JNI
            try {
            	// The JNI class is loaded by name so that this class still loads when the native
            	// library is missing.
            	Class jniClass = Class.forName("com.t4l.util.win32.registry.JNIRegTool");
                regtool = (RegTool) jniClass.newInstance();
                
                // now see if this works
                if(regtool != null && !regtool.isAvailable())
                	regtool = null;
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
        if(regtool != null)
        	System.out.println("Registry Tool: " + regtool.getClass());
        else
        	System.err.println("Registry Tool: NOT LOADED");
        inited = true;
    }

    /**
     * Dump common Tech 4 Learning values to System.out
     */
    public static void dumpCommonValues() {
        // Linux/Unix System?
        if (!usingWindows)
            return;

        System.out.println("Version=" + getAppValue("Twist", -1, VALUE_VERSION));
        System.out.println("Registration=" + getAppValue("Twist", -1, VALUE_REGCODE));
        System.out.println("Install loc=" + getAppValue("Twist", -1, VALUE_INSTALL_LOC));
        System.out.println("Media loc=" + getT4LMediaFolder());
        System.out.println("My Documents=" + getShellFolder(VALUE_PERSONAL));
        System.out.println("Desktop=" + getShellFolder(VALUE_DESKTOP));
        System.out.println("My Video=" + getShellFolder(VALUE_MYVIDEO));
        System.out.println("My Pictures=" + getShellFolder(VALUE_MYPICTURES));
        System.out.println("My Music=" + getShellFolder(VALUE_MYMUSIC));
        System.out.println("Local AppData=" + getShellFolder(VALUE_LOCALAPPDATA));
        System.out.println("AppData=" + getShellFolder(VALUE_APPDATA));
        System.out.println("CPU=" + getCPU());
    }

    /**
     * Get Strings from the registry
     * 
     * @param root
     * @param path
     * @param value
     * @return value that was found (or null if error occurred or key not
     *         found)
     */
    public static String get(String root, String path, String value) {
        init();
        // already tested for init error
        if(regtool == null)
            return null;
        try {
            return regtool.get(root, path, value);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
    }

    /** get subkeys of a given parent */
    public static String[] getSubkeys(String path)  {
        init();
        // already tested for init error
        if(regtool == null)
            return null;
        // The root is always HKLM here.
        return regtool.getSubkeys(Registry.HKLM, path);
    }

    /** Puts a key into the registry */
    public static void put(String root, String path, String value, String string_value) throws Exception {
        init();
        // already tested for init error
        if(regtool == null)
            return;
        regtool.put(root, path, value, string_value);
    }

    /**
     * Get a value of a Tech 4 Learning application
     * 
     * @param app
     * @param value
     * @return value found, or null
     */
    public static String getAppValue(String app, String value) {
        return getAppValue(app, -1, value);
    }

    /**
     * Get a value of a Tech 4 Learning application, preferring the
     * version specific value when it exists
     * 
     * @param app
     * @param version
     * @param value
     * @return value found, or null
     */
    public static String getAppValue(String app, int version, String value) {
        // Linux/Unix System?
        if (!usingWindows)
            return null;

        // first check for general version
        String path = PATH_T4L + "\\" + app;
        String searchValue = value;
        // For a version above zero, INSTALL_DATE and REGCODE become versioned names, for example
        // REGCODE with version 5 becomes REGCODE_V5; other names stay the same.
        if (version > 0) {
            String newValue = value;
            if (value.equals(VALUE_INSTALL_DATE))
                newValue += "_V" + version;
            // use version
            else if (value.equals(VALUE_REGCODE))
                newValue += "_V" + version;

            // use this key?
            if (keyExists(HKLM, path + "\\" + newValue))
                searchValue = newValue;
        }

        String registryValue = get(HKLM, path, searchValue);
        // try to default lookup when no reg code found
        if (registryValue == null && version > 0) {
            System.out.println("Trying default registry key for: " + value);
            registryValue = getAppValue(app, 0, value);
        }
        return registryValue;
    }

    /**
     * @param app
     * @param value
     * @param string_value
     * @throws Exception
     */
    public static void putAppValue(String app, String value, String string_value) throws Exception {
        putAppValue(app, -1, value, string_value);
    }

    /**
     * @param app
     * @param version
     * @param value
     * @param string_value
     * @throws Exception
     */
    public static void putAppValue(String app, int version, String value, String string_value) throws Exception {
        // Linux/Unix System?
        if (!usingWindows)
            return;

        // first check for general version
        String path = PATH_T4L + "\\" + app;
        String baseValue = value;
        if (version > 0) {
            String newValue = value;
            if (value.equals(VALUE_INSTALL_DATE))
                newValue += "_V" + version;
            // use version
            else if (value.equals(VALUE_REGCODE))
                newValue += "_V" + version;
            // The value name is changed only for INSTALL_DATE and REGCODE, as in getAppValue.
            value = newValue;
        }
        put(HKLM, path, value, string_value);
        // register same key and default version key
        if (version > 0 && baseValue.equals(VALUE_REGCODE)) {
            putAppValue(app, -1, baseValue, string_value);
        }
    }

    /**
     * Get common shell folder info from Windows
     * 
     * @param value
     * @return folder path, or null
     */
    public static String getShellFolder(String value) {
        // Linux/Unix System?
        if (!usingWindows)
            return null;

        return get(HKCU, PATH_SHELLFOLDERS, value);
    }

    /**
     * Get the common media location
     * 
     * @return folder path, or null
     */
    public static String getT4LMediaFolder() {
        // Linux/Unix System?
        if (!usingWindows)
            return null;

        return get(HKLM, PATH_T4L, "SHARED");
    }

    /**
     * Does a specific app exist?
     * 
     * @param app
     * @return true if the app's registry key exists
     */
    public static boolean appExists(String app) {
        // Linux/Unix System?
        if (!usingWindows)
            return false;

        String path = PATH_T4L + "\\" + app;
        return keyExists(HKLM, path);
    }

    /**
     * @param root
     * @param path
     * @return true if the key exists
     */
    public static boolean keyExists(String root, String path) {
        init();
        // already tested for init error
        if(regtool == null)
            return false;
        
        try {
            return regtool.keyExists(root, path);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * return short description of the CPU
     * 
     * @return CPU description, or null
     */
    public static String getCPU() {
        // Linux/Unix System?
        if (!usingWindows)
            return null;

        String ret = get(HKLM, "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
                "ProcessorNameString");
        // This always discards ProcessorNameString, so the result is always built from the vendor,
        // identifier and speed.
        if(true) ret = null;
        if (ret != null) {
            ret = ret.trim();
        } else {
            // get CPU details
            String vi = get(HKLM, "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
                    "VendorIdentifier");
            String i = get(HKLM, "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "Identifier");
            String mhz = get(HKLM, "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "~MHz");
            // With none of the three values found the result is an empty string, not null.
            ret = "";
            if (vi != null)
                ret += vi;
            if (i != null)
                ret += " " + i;
            if (mhz != null) {
                // convert a hex value to decimal
                if (mhz.startsWith("0x")) {
                    try {
                        mhz = "" + Integer.parseInt(mhz.substring(2), 16);
                    } catch (Throwable e) {
                    }
                }

                ret += " " + mhz + "~Mhz";
            }
        }
        return ret;
    }
    
    public static void main( String args[] ) {
        System.out.println("Desktop = " + getShellFolder(VALUE_PERSONAL));
        init();
        System.out.println("mediaDirectory = " + get( HKLM, PATH_T4L, "SHARED" ));
        System.out.println("mediaDirectory = " + getT4LMediaFolder());
    }

}
