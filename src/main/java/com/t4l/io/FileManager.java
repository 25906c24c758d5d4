package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Class is used to manage files within the system.
 */

public class FileManager {
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////                                                                                    ////
    ////  Shutdown Hook                                                                     ////
    ////                                                                                    ////
    //////////////////////////////////////////////////////////////////////////////////////////// {{{
    
    /**
     * At application closure, this shutdown hook will remove all the temporary files
     * that were created within the program's "tmpdir" folder
     */
    private static Thread shutdownHookThread = new Thread() {
        // Runs deleteTempFiles() in its non-blocking form.
        public void run() {
            deleteTempFiles();
        }
    };
    
    ////////////////////////////////////////////////////////////////////////// }}}
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////                                                                                    ////
    ////  Initialization methods                                                            ////
    ////                                                                                    ////
    //////////////////////////////////////////////////////////////////////////////////////////// {{{
    
    public static String CACHEDIR_KEY = "cache.directory";
    
    private static File tmpDir = null; // Stores a reference to the folder used for caching
    private static boolean initialized = false;         // Has initialize() been run.
    private static boolean initializationResult = false; // Was initialize successful?
    
    
    /** If it has not already been initialized, this will set up
     *  the cache directory used for temporary files.
     */
    public static boolean initialize(String appName) {
        // If it has already been initialize return the result
        if (initialized) return initializationResult;
        
        // Mark that we have run this method
        initialized = true;
        
        // Catch all errors so that a failure here only results in
        // a false return value.
        try {
            // For example "My App.jar" becomes "My App", then "MyApp", and the default folder is
            // "MyAppcache".
            if (appName==null)
                appName = "Unknown";
            appName = getFileNameWithoutSuffix(appName);
            appName = replaceText(appName, " ", "", true);
            
            // Load and test the preferred temp file folder
            File preferredTemp = null;
            if (PreferenceManager.roaming!=null) {
                preferredTemp = PreferenceManager.roaming.getFile(CACHEDIR_KEY, null);
            }
            if (preferredTemp!=null) {
                // A saved folder whose name contains "unknowncache", as made when appName was
                // null, is never reused.
                if (preferredTemp.getName().toLowerCase().indexOf("unknowncache")!=-1) {
                    preferredTemp = null;
                }
            }
            
            if (preferredTemp==null) {
                preferredTemp = new File(System.getProperty("java.io.tmpdir"), appName+"cache");
            }
            
            // May return a fallback folder in place of the preferred one; that folder is what gets
            // saved to the preferences.
            tmpDir = testCacheAccess(preferredTemp);
            if (PreferenceManager.roaming!=null) {
                PreferenceManager.roaming.setFile(CACHEDIR_KEY, tmpDir);
            }
            System.out.println("Cache Directory: " + tmpDir.getAbsolutePath());
            
            // Create the system temp folder if it is not created
            if (!tmpDir.exists()) {
                tmpDir.mkdir();
            }
            
            // Add the remove temporary files shutdown hook
            Runtime.getRuntime().addShutdownHook(shutdownHookThread);
            
            // Mark it as being initialized successfully
            initializationResult = true;
        } catch (Throwable e) {
            // Any failure, including one from testCacheAccess, leaves initialized true and the
            // result false for the rest of the run.
            e.printStackTrace();
            initializationResult = false;
        }
        
        // Return the result of the initialization
        return initializationResult;
    }
    
    ////////////////////////////////////////////////////////////////////////// }}}
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////                                                                                    ////
    ////  Utility text manipulation methods (very crude, but quite useful)                  ////
    ////                                                                                    ////
    //////////////////////////////////////////////////////////////////////////////////////////// {{{
    
    private static String replaceText(String text, String find, String replace, boolean replaceAll) {
        int i = 0, found;
        while (i<text.length()) {
            found = text.indexOf(find,i);
            if (found==-1) {
                i = text.length();
            } else {
                text = text.substring(0,found)+replace+text.substring(found+find.length(), text.length());
                // Searching resumes after the inserted text, so a replacement that contains find
                // is not scanned again. For example, replacing " " with "" turns "a b c" into
                // "abc".
                i = found+replace.length();
                if (!replaceAll) i = text.length();
            }
        }
        return text;
    }
    
    /**
     *  This will return a simple suffix.  It is meant for finding easy-to-recognize
     *  simple suffixes like .html or .gif
     *
     *  @param forceLowerCase Will force the suffix to be converted to a lower case
     *          form.
     */
    private static String getSuffix(String name, boolean forceLowerCase, int charCountLimit) {
        String suffix = "";
        // For a limit of 5, "photo.JPEG" gives "JPEG", ".profile" gives "", and "file.backup"
        // gives "" since 6 characters exceed the limit.
        int i = name.lastIndexOf(".");
        // If there is no "." or the first letter is a ".", then
        //  there is no suffix
        if (i == -1) return "";
        if (i == 0) return "";
        
        // Grap the suffix between the last "." and the end
        suffix = name.substring(i+1);
        
        // Anything longer than charCountLimit is not treated as a suffix
        if (suffix.length()<=charCountLimit) {
            if (forceLowerCase)
                return suffix.toLowerCase();
            else
                return suffix;
        } else {
            return "";
        }
    }
    
    private static String getFileNameWithoutSuffix(String name) {
        String suffix = getSuffix(name, false, 5);
        if ((suffix!=null) && (suffix.length()!=0)) {
            // The extra -1 also removes the dot, so "a.b.gif" gives "a.b".
            return name.substring(0,name.lastIndexOf(suffix)-1);
        } else {
            if (name.indexOf(".snippet")!=-1) {
                return name.substring(0,name.lastIndexOf(".snippet"));
            } else if (name.indexOf(".button")!=-1) {
                return name.substring(0,name.lastIndexOf(".button"));
            } else {
                return name;
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////// }}}
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////                                                                                    ////
    ////  Extraneous private methods manage temporary files                                 ////
    ////                                                                                    ////
    //////////////////////////////////////////////////////////////////////////////////////////// {{{
    
    /**
     *  Returns dir if it can be written to; otherwise a newly created
     *  directory in the system temp folder is tested and returned.
     *  Throws a RuntimeException if neither can be used.
     */
    public static File testCacheAccess(File dir) {
        // Create a folder to use for all the caching
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        //--- Test to verify that the direcory can be written to
        if (dir.canWrite()) {
            File test = new File(dir, "testwrite");
            try {
                // A folder counts as usable only if a test file can be both created and deleted in
                // it.
                if (test.createNewFile() && test.delete()) return dir;
            } catch (Exception e) {}
        }
        
        //--- Test to verify that the fallback directory can be written to
        File tempCache = null;
        try {
            // Creating and then deleting a temp file reserves a unique path; mkdir then makes a
            // folder at that path.
            tempCache = File.createTempFile(dir.getName(),"");
            String path = tempCache.getAbsolutePath();
            System.err.println("Preffered Cache Directory Access Failed, testing use of: " + path);
            tempCache.delete();
            tempCache = new File(path);
            boolean created = tempCache.mkdir();
            if (created) {
                File test = new File(tempCache, "testwrite");
                try {
                    if (test.createNewFile() && test.delete()) return tempCache;
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        
        //--- Fatal error; it is not possible to save a temp file
        throw new RuntimeException("Unable to create a usable cache location in either " + dir.getAbsolutePath()
        + " or " + (tempCache == null ? null : tempCache.getAbsolutePath()));
    }
    
    public static File createTempFolder(String name) throws Exception {
        File tempFile = File.createTempFile(name,"");
        String path = tempFile.getAbsolutePath();
        tempFile.delete();
        File dir = new File(path);
        // The File returned has the same path as the new folder.
        boolean createSuccessful = dir.mkdir();
        if (!createSuccessful)
            throw new RuntimeException("Unable to create temp folder");
        else
            return tempFile;
    }
    
    public static void deleteTempFiles() {
        deleteTempFiles(false);
    }
    
    /**
     * Deletes all temporary files created from this program.  This is done
     * at the shutdown of the application.
     */
    public static void deleteTempFiles(boolean blocking) {
        if (tmpDir==null) return;
        if (!tmpDir.exists()) return;
        
        Process p = null;
        try {
            // The command runs in a separate process; unless blocking is true this returns before
            // deletion is done.
            if (OSTricks.usingWindows) {
                String[] cmd1 = {"cmd", "/C", "rmdir", tmpDir.getAbsolutePath(), "/S", "/Q"};
                p = Runtime.getRuntime().exec(cmd1);
            } else if (OSTricks.usingMac) {
                p = Runtime.getRuntime().exec(new String[] {"rm", "-R", tmpDir.getAbsolutePath()});
            } else if (OSTricks.usingLinux) {
                p = Runtime.getRuntime().exec(new String[] {"rm", "-R", tmpDir.getAbsolutePath()});
            }
            
            // On an operating system not listed above this throws a RuntimeException, which the
            // catch clauses below do not handle.
            if (p==null)
                throw new RuntimeException("FileManager: Failure Deleting Temp Files (Unknown Operating System)");
            if (blocking)
                p.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    ////////////////////////////////////////////////////////////////////////// }}}
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////                                                                                    ////
    ////  Primary methods that create temp files                                            ////
    ////                                                                                    ////
    //////////////////////////////////////////////////////////////////////////////////////////// {{{
    
    public static File createTempFile() throws IOException {
        return createTempFile(null, "random", "tmp", true);
    }
    
    /**
     * Creates a temp file.  If deleteOnExit is true the file is created in
     * parent (or the cache directory if parent is null), which is removed at
     * shutdown; otherwise it is created in the system temp folder.
     * Returns null if the file could not be created.
     */
    public static File createTempFile(File parent, String name, String suffix, boolean deleteOnExit) throws IOException {
        // Sets up tmpDir on first use; if that fails, parent can remain null.
        initialize(null);
        if (parent==null)
            parent = tmpDir;
        
        File file = null;
        try {
            // Remove and readjust the name to fit file naming requirements
            if (name==null)
                name = "tmp";
            // Names longer than 11 characters after encoding are cut to 10; a name of exactly 11
            // is kept.
            name = URLEncoder.encode(name, "UTF-8");
            if (name.length()>11)
                name = name.substring(0,10);
            
            // Remove and readjust the suffix to fit file naming requirements
            if ( (suffix!=null) && (suffix.startsWith(".")) )
                suffix = suffix.substring(1);
            // With no suffix given, one is taken from the name, so "report.pdf" becomes prefix
            // "report" and suffix "pdf"; otherwise "tmp" is used.
            if ((suffix==null) || (suffix.length()==0)) {
                suffix = getSuffix(name, false, 5);
                if ((suffix!=null) && (suffix.length()!=0)) {
                    name = name.substring(0,name.lastIndexOf("."+suffix));
                } else {
                    suffix = "tmp";
                }
            }
            name = replaceText(name, "\\", "", true);
            name = replaceText(name, "/", "", true);
            
            // Create the temp file
            while (name.length() < 3) // length for prefix must be at least 3 chars.
                name+="x";
            // Only files made with deleteOnExit go into parent, which the shutdown hook clears;
            // the others go into the system temp folder and are not removed.
            if (deleteOnExit)
                file = File.createTempFile(name, "."+suffix, parent);
            else
                file = File.createTempFile(name, "."+suffix);
            
            // Return the new temp file
            return file;
        } catch (IOException e) {
            System.err.println("File: " + file);
            if (file!=null)
                System.err.println("file.exists(): " + file.exists() + " file.canWrite(): " + file.canWrite() + " file.canRead(): " + file.canRead());
            System.err.println("Parent: " + parent);
            if (file!=null) {
                System.err.println("parent.exists(): " + parent.exists() + " parent.canWrite(): " + parent.canWrite() + " parent.canRead(): " + parent.canRead());
            }
            System.err.println("Suffix: " + suffix);
            System.err.println("Name: " + name);
            System.err.println("The following error occurred while trying to create a temp file:");
            e.printStackTrace();
            // On an IOException the details are printed to System.err and callers get null, not an
            // exception.
            return null;
        }
    }
    
    ////////////////////////////////////////////////////////////////////////// }}}
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////                                                                                    ////
    ////  Generic Public Utility Methods                                                    ////
    ////                                                                                    ////
    //////////////////////////////////////////////////////////////////////////////////////////// {{{
    
    public static boolean isTempFile(File file) {
        // Matches when tmpDir's path appears anywhere in the file's path. tmpDir must already be
        // set by initialize().
        if (file.getAbsolutePath().indexOf(tmpDir.getAbsolutePath())!=-1)
            return true;
        else
            return false;
    }
    
    ////////////////////////////////////////////////////////////////////////// }}}
}
