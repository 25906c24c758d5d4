package com.t4l.io;

import com.t4l.Closet;
import com.t4l.Misc;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.swing.MessageDialog;
import com.t4l.util.ExternalResourceBundle;
import com.t4l.util.Strings;
import com.t4l.util.win32.registry.Registry;
import com.t4l.window.WindowManager;
import com.t4l.win.MaskedFileSystemView;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 *	A collection of useful I/O methods.  We recommend using this in the place of JFileChooser.
 */
 
public class MiscIO{

	private static final String BUNDLE_NAME = "com.t4l.io.resources.messages";
	public static final Strings strings = Strings.getStrings(BUNDLE_NAME);


	/**
    *	Set when one of the Windows special folders lies on a network (UNC) path;
    *	the special folder handling of the file choosers is then skipped.
    */
   private static boolean ignoreSpecialFolders = false;
   
      
	/**
	 * Each flag checks whether os.name contains a substring, ignoring case. The flags are
	 * evaluated once when the class loads.
	 */
	public static boolean usingWindows = System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1;
	public static boolean usingLinux = System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1;
	public static boolean usingMac = System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1;
	public static int TIME_THRESHOLD = 7500; // time to wait for data from a URL, in milliseconds
	private static Class MRJClass = getClass("com.apple.mrj.MRJFileUtils");
	private static Method MRJMethod = getMethod(MRJClass, "getFileType", "java.io.File");
	private static Class appleFileManagerClass = getClass("com.apple.eio.FileManager");
	private static Method appleFileManagerMethod = getMethod(appleFileManagerClass, "getFileType", "java.lang.String");
	private static Method appleFileManagerMethod2 = getMethod(appleFileManagerClass, "setFileType", new Class[] {String.class, Integer.TYPE});
	public static String openDialogTitle = strings.getString("IO.DefaultOpenFileDialogTitle");
	public static String saveDialogTitle = strings.getString("IO.DefaultSaveFileDialogTitle");
   public static String openFolderDialogTitle = strings.getString("IO.DefaultFolderChooserDialogTitle");
   public static String home = System.getProperty("user.home");
	public static String desktop = null;
	public static String mydocuments = null;
   public static String mypictures = null;
   public static String myvideos = null;
   static String mymusic = null;
   static String myrecentdocuments = null;
	public static String mediaDirectory = null;
	/*
    *	A hashtable containing all of the important default directories
    *	that should be used.
    */
   private static Hashtable directories;
   
   /**
    * Changing the locale changes the title strings. Because default directories are keyed by
    * title, directories remembered under the old titles are no longer found.
    */
   public static void updateLocale(Locale l){
      strings.setLocale(l);
      openDialogTitle = strings.getString("IO.DefaultOpenFileDialogTitle");
      saveDialogTitle = strings.getString("IO.DefaultSaveFileDialogTitle");
      openFolderDialogTitle = strings.getString("IO.DefaultFolderChooserDialogTitle");
      if(getStaticFileChooser() != null){
         getStaticFileChooser().setLocale(l);
      }
      if(defaultDialog != null){
         defaultDialog.setLocale(l);
      }
   }
   
   public static String getLocalizedName(String name){
      return strings.get(name);
   }
   
   /**
    *	Prints every key and value of a map, with their classes, to System.out.
    */
   public static void println(Map t){
      if(t == null){
         System.out.println("Could not print this map; the map provided was null.");
         return;
      }
      Iterator i = t.keySet().iterator();
      while(i.hasNext()){
         Object key = i.next();
         System.out.println("\"" + key + "\" (" + key.getClass().getName() + ") maps to \"" + t.get(key) + "\" (" + t.get(key).getClass().getName() + ")");
      }
   }
   
	static{
		// Each Windows special folder comes from the registry first. The fallbacks for pictures,
		// videos and music are built under mydocuments, so mydocuments has to be resolved before
		// them.
		if(usingWindows){
			mydocuments = Registry.getShellFolder(Registry.VALUE_PERSONAL);
			if(mydocuments == null){
				mydocuments = home + File.separator + "My Documents"; 
			}
			desktop = Registry.getShellFolder(Registry.VALUE_DESKTOP);
			if(desktop == null){
				desktop = home + File.separator + "Desktop"; 
			}
         mypictures = Registry.getShellFolder(Registry.VALUE_MYPICTURES);
         if(mypictures == null){
            mypictures = mydocuments + File.separator + "My Pictures"; 
         }
         myvideos = Registry.getShellFolder(Registry.VALUE_MYVIDEOS);
         if(myvideos == null){
            myvideos = mydocuments + File.separator + "My Videos"; 
         }
         mymusic = Registry.getShellFolder(Registry.VALUE_MYMUSIC);
         if(mymusic == null){
            mymusic = mydocuments + File.separator + "My Music"; 
         }
         myrecentdocuments = Registry.getShellFolder(Registry.VALUE_RECENT);
         if(myrecentdocuments == null){
            myrecentdocuments = home + File.separator + "Recent"; 
         }
			mediaDirectory = Registry.getT4LMediaFolder();
         // "\\\\" in Java source is two backslashes, which marks a network (UNC) path. If any
         // special folder is on one, the read-only attribute toggling and the preset chooser
         // directories are skipped.
         if(mydocuments.indexOf("\\\\") != -1 || 
            desktop.indexOf("\\\\") != -1 || 
            mypictures.indexOf("\\\\") != -1 || 
            myvideos.indexOf("\\\\") != -1 || 
            mymusic.indexOf("\\\\") != -1 || 
            myrecentdocuments.indexOf("\\\\") != -1){
            ErrorManager.printOnce("MiscIO is unable to use all functionality of special folders:");
            ErrorManager.printOnce("  My Documents: " + mydocuments);
            ErrorManager.printOnce("  Desktop: " + desktop);
            ErrorManager.printOnce("  My Pictures: " + mypictures);
            ErrorManager.printOnce("  My Videos: " + myvideos);
            ErrorManager.printOnce("  My Music: " + mymusic);
            ErrorManager.printOnce("  My Recent Documents: " + myrecentdocuments);
            
            ignoreSpecialFolders = true;
         }
		}else if(usingMac){
			mydocuments = home + File.separator + "Documents";
			mypictures = home + File.separator + "Pictures";
			myvideos = home + File.separator + "Movies";
			desktop = home + File.separator + "Desktop";
			mediaDirectory = "/Library/Application Support/ExampleVendor/Shared";
		}else if(usingLinux){
			mydocuments = home + File.separator + "Documents";
			mypictures = home + File.separator + "Pictures";
			myvideos = home + File.separator + "Movies";
			desktop = home + File.separator + "Desktop";
			mediaDirectory = "/usr/lib/examplevendor/shared/";
		}
		// Directories are keyed by dialog title. The save dialog starts in mydocuments. On
		// non-Windows, non-Mac, non-Linux systems mydocuments stays null here.
		directories = new Hashtable();
		if(mydocuments != null){
			setDefaultDirectory(saveDialogTitle, new File(mydocuments));
		}
	}
	

   /**
	 * Associates an object with a default directory.
	 *
	 *@param  key    The object to use as a key.
	 *@param  value  The default directory.
    */
	public static void setDefaultDirectory(Object key, File value){
		if(key == null || value == null){
			return;
		}
		directories.put(key, value);
	}

   /**
	 * Gets the default directory associated with an object,
	 * or null if no default directory is associated with the object.
	 *
	 *@param  key  The object to use as a key.
	 *@return      Returns the cached default directory.
    */
	public static File getDefaultDirectory(Object key){
		Object obj = directories.get(key);

		if(obj instanceof File){
			return (File)obj;
		}else{
			return null;
		}
	}
   
	static File nullfile = new File("");
	static File[] nullfiles = {nullfile};
	
	/**
	 *	<P>Sets the translation for the text to appear on the title
	 *	bar of open dialogs.</P>
	 *
	 *	@param s The translation to use.
	 */
	public static void setOpenDialogTitle(String s){
		openDialogTitle = s;
	}
	
	/**
	 *	<P>Sets the translation for the text to appear on the title
	 *	bar of folder chooser.</P>
	 *
	 *	@param s The translation to use.
	 */
	public static void setOpenFolderDialogTitle(String s){
		openFolderDialogTitle = s;
	}
	
	/**
	 *	<P>Sets the translation for the text to appear on the title
	 *	bar of save dialogs.</P>
	 *
	 *	@param s The translation to use.
	 */
	public static void setSaveDialogTitle(String s){
		saveDialogTitle = s;
	}
	
	/**
	 *	<P>Currently does nothing.</P>
	 */
	public static void initialize(){
	}
   
   
   /**
	 *	<P>This method shows a dialog that will tell the user what resources
	 *	or content files in an application were not found.</P>
	 *
	 *	<P>It uses MiscIO.findFile to locate required folders.</P>
    */
   public static void showMissingFilesDialog(Frame frame, String appName, String[] requiredFolders){
		File[] file = new File[requiredFolders.length];
		int missingCtr = 0;
      int emptyFolders = 0;
		// A required folder that is missing or is not a directory counts as missing. A folder with
		// only hidden files counts as empty. The missing warning takes priority over the empty
		// one.
		for(int a = 0; a < file.length; a++){
			file[a] = findFile(requiredFolders[a], (PrintStream)null);
			if(file[a] != null){
				if(!file[a].isDirectory()){
					file[a] = null;
				}else{
               int ctr = 0;
               File[] c = file[a].listFiles();
               for(int b = 0; b < c.length; b++){
                  if(c[b].isHidden()){
                     // hidden files don't count
                  }else{
                     ctr++;
                  }
               }
               if(ctr == 0){
                  emptyFolders++;
               }
            }
			}
			if(file[a] == null){
				missingCtr++;
			}
		}
		if(missingCtr > 0){
         MessageDialog.showWarningDialog(frame, 
                                         appName + 
                                         strings.getString("IO.MissingResourcesError"),
                                         "missingResources");
		}else if(emptyFolders > 0){
         MessageDialog.showWarningDialog(frame, 
                                         appName + 
                                         strings.getString("IO.EmptyResourcesError"),
                                         "emptyResources");
		}
   }

   
   /**
    * Splits only on '\n'; a trailing newline produces a final empty string. For example "a\n"
    * gives ["a", ""].
    */
   public static String[] separateLines(String original){
      Vector v = new Vector();
      while(original.indexOf('\n') != -1){
         int t = original.indexOf('\n');
         v.add(original.substring(0, t));
         original = original.substring(t+1);
      }
      v.add(original);
      return (String[])v.toArray(new String[v.size()]);
   }
   
	private static Class getClass(String which){
		try{
			return Class.forName(which);
		}catch(ClassNotFoundException e){
			return null;
		}
	}

	/**
	 * Parses text of the form "key=value key=value". Each value runs up to the last whitespace
	 * before the next '=', so the next key is cut off it; for example "a=1 b=2" gives a→"1", then
	 * the rest "b=2" gives b→"2".
	 */
	public static Hashtable readTable(String s){
		Hashtable table = new Hashtable();
		while(s.indexOf('=') != -1){
			int i = s.indexOf('=');
			int end = s.indexOf('=', i+1);
			// The last pair takes everything after its '=' as the value, and the loop then ends.
			if(end == -1){
				String key = s.substring(0, i);
				String value = s.substring(i+1);
				table.put(key.trim(), value.trim());
				s = "";
			}else{
				String key = s.substring(0, i);
				String value = s.substring(i+1, end);
				value = value.trim();
				boolean hit = false;
				// Drops trailing characters until the value ends in whitespace, which strips the
				// next key: "1 b" becomes "1 " and is then trimmed to "1".
				while(!hit && value.length() > 0){
					if(Character.isWhitespace(value.charAt(value.length()-1))){
						hit = true;
					}else{
						value = value.substring(0, value.length() - 1);
					}
				}
				table.put(key.trim(), value.trim());
				// Continues parsing just after the value that was kept, so the next round starts
				// at the following key.
				s = value.length() == 0 ? s.substring(i+1) : s.substring(s.indexOf(value) + value.length());
			}
		}
		return table;
	}
	
	private static Method getMethod(Class c, String methodName, Class[] parameters){
		try{
			return c.getMethod(methodName, parameters);
		}catch(Exception e){
			return null;
		}
	}
	private static Method getMethod(Class c, String methodName, String parameterClassName){
		try{
			Class[] parameters = {Class.forName(parameterClassName)};
			return c.getMethod(methodName, parameters);
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 *	<P>Converts an array of bytes to an array of ints.</P>
	 *
	 *	@param array1 The array of bytes.
	 *	@param array2 An array that gets filled with the converted data.
	 *	@return Returns array2, after values have been placed into it.
	 *	@throws RuntimeException If array2 is too small for the data in array1.
	 */
	public static int[] convertArrays(byte[] array1, int[] array2){
		// Ints are packed big-endian, so bytes 01 02 03 04 become 0x01020304.
		if(array2.length < array1.length/4){
			throw new RuntimeException("Illegal bounds in attempted byte-to-int conversion.");
		}
		for(int a = 0; a < array1.length/4; a++){
			array2[a] = ((array1[(a*4)+0] & 0xff) << 24)
      			 + ((array1[(a*4)+1] & 0xff) << 16)
      			 + ((array1[(a*4)+2] & 0xff) << 8)
    			 + ((array1[(a*4)+3] & 0xff) << 0);
		}
		return array2;
	}
	
	/**
	 * Writes through a pooled 4096-byte buffer, 1024 ints at a time; for example 2500 ints are
	 * written as 1024, 1024 and 452. The buffer is returned to the pool at the end.
	 */
	public static void writeIntArrayAsBytes(int[] array, OutputStream out) throws IOException{
		byte[] b = Closet.getByteArray(1024*4);
		int length = array.length;
		for(int ctr = 0; ctr < length; ){
			int chunk = Math.min(b.length/4, length-ctr);
			for(int a = 0; a < chunk; a++){
				int i = array[a+ctr];
				int z = 4*a;
				b[z + 0] = (byte)((i >> 24) & 0xff);
				b[z + 1] = (byte)((i >> 16) & 0xff);
				b[z + 2] = (byte)((i >> 8) & 0xff);
				b[z + 3] = (byte)((i >> 0) & 0xff);
			}
			out.write(b, 0, chunk*4);
			ctr += chunk;
		}
		Closet.putByteArray(b, 30*1000);
	}
	
	/**
	 *	<P>Converts an array of ints to an array of bytes.</P>
	 *
	 *	@param array1 The array of ints.
	 *	@param array2 An array that gets filled with the converted data.
	 *	@return Returns array2, after values have been placed into it.
	 *	@throws RuntimeException If array2 is too small for the data in array1.
	 */
	public static byte[] convertArrays(int[] array1, byte[] array2){
		// Each int is written as four bytes, most significant first.
		if(array2.length < array1.length*4){
			throw new RuntimeException("Illegal bounds in attempted int-to-byte conversion.");
		}
		for(int a = 0; a < array1.length*4; a+=4){
			int i = array1[a/4];
			array2[a+0] = (byte)((i >> 24) & 0xff);
			array2[a+1] = (byte)((i >> 16) & 0xff);
			array2[a+2] = (byte)((i >> 8) & 0xff);
			array2[a+3] = (byte)((i >> 0) & 0xff);
		}
		return array2;
	}
	

	/**
	 *	<P>Reads data from an input stream into an array of bytes, which is grown
	 *	until the end of stream is reached, and returns the data as big-endian ints.
	 *	Trailing bytes that don't make up a whole int are ignored.</P>
    */
	public static int[] read(InputStream in, byte[] array, int offset) throws IOException{
		// Reads until end of stream. The buffer doubles whenever it fills, and the result is
		// big-endian ints; any trailing 1 to 3 bytes are dropped.
		if(array == null || array.length == 0){
			array = new byte[500];
		}
		int t = 1;
		byte[] test = new byte[1];
		while(t != -1){
			t = in.read(array, offset, array.length - offset);
			if(t != -1){
				offset += t;
				// A full buffer does not prove the stream is finished, so one extra byte is read.
				// Only if that byte exists is the buffer doubled (500 → 1000), and the byte is
				// stored at the old end.
				if(offset == array.length){
					t = in.read(test, 0, 1);
					if(t != -1){
						byte[] array2 = new byte[array.length*2];
						System.arraycopy(array, 0, array2, 0, offset);
						array = array2;
						array[offset] = test[0];
						offset++;
					}
				}
			}
		}
		// offset/4 rounds down; for example 1003 bytes give 250 ints and the last 3 bytes are
		// ignored.
		int[] newArray = new int[offset/4];
		for(int a = 0; a < newArray.length;	a++){
			newArray[a] = ((array[(a*4)+0] & 0xff) << 24) +
								((array[(a*4)+1] & 0xff) << 16) +
								((array[(a*4)+2] & 0xff) << 8) +
								((array[(a*4)+3] & 0xff) << 0);
		}
		return newArray;
	}
	
	/**
	 *	<P>Using Apple-specific classes, copies the file type data from
	 *	one file to another.</P>
	 *
	 *	<P>This method will return true if the file type was copied.  This method
	 *	will return false if the OS is not Mac (OS X or otherwise).</P>
	 *
	 *	@param src The source file.
	 *	@param dst The destination file.
	 */
	public static boolean copyMacFileType(File src, File dst){
		if(usingMac){
			try{
				Object[] array = new Object[]{src.getAbsolutePath()};
				Integer i = (Integer)appleFileManagerMethod.invoke(null, array);
				array = new Object[]{dst.getAbsolutePath(), i};
				appleFileManagerMethod2.invoke(null, array);
			}catch(Throwable e){
				ErrorManager.printOnce(e);
				return false;
			}
			return true;
		}else{
			return false;
		}
	}

	/**
	 *	<P>Using Apple-specific classes, gets the literal file type Mac intends
	 *	files of this type to have.  On non-Mac platforms, or if the file is null
	 *	or doesn't exist, this method returns null.</P>	 
	 *
	 *	<P>On Mac platforms, you should always check for the return value of "????", which
	 *	means that the file's type is not known.</P>
	 *
	 *	@param file The actual file.
	 *	@return	Returns the four character string that can be compared to a Mac file type to determine
	 *			what the file really is intended to be (i.e. "GIF ").
	 */
	public static String getLiteralMacFileType(File file){
		if(!usingMac){
			return null;
		}
		if(file == null){
			return null;
		}
		if(!file.exists()){
			return null;
		}
		if(file.isDirectory()){
			return "";
		}
		if(usingMac){
			try{
				if(appleFileManagerMethod != null){
					Object[] array = new Object[]{file.getAbsolutePath()};
					Integer i = (Integer)appleFileManagerMethod.invoke(null, array);
					int t = i.intValue();
					byte[] b = new byte[4];
					// The type code is unpacked big-endian into four characters. Callers should
					// expect "????" for an unknown type, and "" for directories or when no Apple
					// class is available.
					b[0] = (byte)((t >> 24) & 0xff);
					b[1] = (byte)((t >> 16) & 0xff);
					b[2] = (byte)((t >> 8) & 0xff);
					b[3] = (byte)((t >> 0) & 0xff);
					String type = new String(b);
					return type;
				}else if(MRJMethod != null){
					Object[] array = new Object[]{file};
					Object obj = MRJMethod.invoke(null, array);
					String type = obj.toString();
					return type;
				}else{
					return "";
				}
			}catch(Throwable e){
				ErrorManager.printOnce(e);
				return "";
			}
		}else{
			return "";
		}
	}

   
   /**
	 *	<P>Shows an open dialog asking the
	 *	user to locate the file that has a name
	 *	of the argument.</P>
	 *
	 *	@param fileName The name of the file that we need the user to locate.
	 *	@return	The file that the user elected to locate, or null.
	 */
	public static File letUserLocateFile(Frame dialogHost, String fileName){
		File file = openFileDialog(null,
                                 dialogHost,
											null,
                                 strings.getString("IO.UseLocateFileMessage") +
                                 fileName +
											"\"");
		return file;
	}
	
	/**
	 *	<P>Returns a file with the specified name, found in the shared media folder,
	 *	in the java.class.path, or in the parent folders of these locations.  Equivalent to calling
    * findFile(String, PrintStream, true).
	 *
	 *	@param name The name, including extension, of the file.
    *	@param out A stream to print to if an error occurs.
	 *	@return The file requested, or null if the file cannot be found.  If null is returned,
	 *	a list of searched directories will be printed to out.
	 */
	public static File findFile(String name, PrintStream out){
		return findFile(name, out, true);
	}
   
	/**
	 *	<P>Returns a file with the specified name, found in the shared media folder,
	 *	in the java.class.path system property (if the boolean argument equals true),
	 *	or in the parent folders of these locations.</P>
	 *
	 *	@param name The name, including extension, of the file.
	 *	@param out A stream to print to if an error occurs.
    *	@param useJavaPath Set true if the java.class.path system property
    * should be used.
	 *	@return The file requested, or null if the file cannot be found.  If null is returned,
	 *	a list of searched directories will be printed to out.
	 */
	public static File findFile(String name, PrintStream out, boolean useJavaPath){
      // Search order: first the platform shared folder, then each class path entry, and each of
      // these with its ancestors. The first match wins.
      String path = "";
      if(useJavaPath){
         path = System.getProperty("java.class.path");
      }
		
		Vector paths = new Vector();
		if(usingMac){
			paths.add("/Library/Application Support/ExampleVendor/Shared/");
		}else if(usingLinux){
			paths.add("/usr/lib/examplevendor/shared/");
		}else{
			try{
				// The Windows shared folder is looked up once through reflection and cached. If
				// the lookup fails, that entry is skipped without notice.
				if(windowsShared == null){
					Class c = Class.forName("com.t4l.util.win32.registry.Registry");
					Method m = c.getMethod("getT4LMediaFolder");
					windowsShared = (String)m.invoke(null);
				}
				paths.add(windowsShared + File.separator);
			}catch(Throwable e){}
		}

		String s;
      // Splits the class path on File.pathSeparator; a trailing entry with no separator after it
      // is added below.
      while(path.indexOf(File.pathSeparator) != -1){
         s = path.substring(0, path.indexOf(File.pathSeparator));
			paths.add(s);
         path = path.substring(s.length() + File.pathSeparator.length());
      }
      if(path.length() > 0){
         paths.add(path);
      }
      for(int a = 0; a < paths.size(); a++){
			File file = findFile(name, (String)paths.get(a));
         if(file != null){
            return file;
         }
      }
		if(out != null){
			out.println("The file/folder named \"" + 
						   name +
						   "\" was not found in any of the following directories, " +
						   "or their ancestors:");
			for(int a = 0; a < paths.size(); a++){
	   			out.println("\t" + paths.get(a));
	      	}
	      	return null;
		}else{
			return null;
		}
	}

    private static String windowsShared;
    /**
     *  <p>Returns a file with the specified name, found in the folder containing
     *  the path argument, or in the parent folders of that folder.</p>
     *
     *  @param name The name, including extension, of the file.
     *  @param path A filename or path name whose folder is searched first.
     *  @return The file requested, or null if the file cannot be found.
     */
    private static File findFile(String name, String path){
       // Searches the folder holding path and then each ancestor of it. For path "/a/b/x.jar" and
       // name "n" it tries /a/b/n, /a/n and /n, and returns null once no separator is left.
       File file;
       // A path with no separator falls back to resolving the name against the working directory.
       if(path == null || path.indexOf(File.separator) == -1){
             path = "";
             file = new File(name);
       }else{
             path = path.substring(0,
                                      path.lastIndexOf(File.separator));
             file = new File(path + File.separator + name);
       }
       if(file.exists()){
          return file;
       }
       path = file.getParent();
       if(path == null){
          path = "";
       }
       while(file != null && !file.exists()){
          if(path.indexOf(File.separator) != -1){
             path = path.substring(0, path.lastIndexOf(File.separator));
             file = new File(path + File.separator + name);
          }else{
             file = null;
          }
       }
       if(file == null){
          return null;
       }else{
          if(!file.exists()){
             return null;
          }else{
             return file;
          }
       }
    }
	
	/**
	 *	<P>Returns the suffix of the URL's file name (at most 10 characters).</P>
	 */
	public static String getFileType(URL url, boolean forceLowerCase){
		// URL suffixes may be up to 10 characters long, while file suffixes are limited to 5.
		String suffix = getSuffix(url.getFile(), false, 10);
		if(forceLowerCase){
			return suffix.toLowerCase();
		}else{
			return suffix;
		}
	}
	
	public static String getFileType(File file, boolean forceLowerCase){
		if(file == null){
			throw new NullPointerException(strings.getString("IO.NullFileError"));
		}
		if(usingMac){
			String type = getLiteralMacFileType(file);
			if(type != null){
				type = type.trim();
				// An unknown, empty or "TEXT" Mac type falls back to the file-name suffix. "GIFF"
				// is reported as "GIF".
				if(type.equals("????") || type.length() == 0 || type.equals("TEXT")){
					
				}else{
					if(type.equals("GIFF")){
						type = "GIF";
					}
					if(forceLowerCase){
						return type.toLowerCase();
					}else{
						return type;
					}
				}
			}
		}
		String suffix = getSuffix(file);
		if(forceLowerCase){
			return suffix.toLowerCase();
		}else{
			return suffix;
		}
	}
	
	/**
	 *	<P>Gets the suffix used to show the type of a file (i.e. "gif").</P>
	 */
	public static String getSuffix(File file){
		return getSuffix(file.getName(), false, 5);
	}
	
	/**
	 *	<P>Gets the suffix used to show the type of a file (i.e. "gif").</P>
    * 
    *  <p>This method does not force the returned value to lower case.</p>
	 */
	public static String getSuffix(String name){
		return getSuffix(name, false, 5);
	}
	
	/**
	 *	<P>Gets the suffix used to show the type of a file (i.e. "gif").
    *  
    *  @param lowercase Forces the suffix to be converted to lower
    *  case. Equivalent to calling
    *  getSuffix(String, boolean, int) with the int
    *  set to the same value as 5.
    */
	public static String getSuffix(String name, boolean lowercase){
		return getSuffix(name, lowercase, 5);
	}
   
	
   public static String getFileNameWithoutSuffix(File file){
      return getFileNameWithoutSuffix(file.getName());
   }
   
   /**
    *	<P>Returns the name of a file without any of the suffix information (including
    *	the .).</P>
    */
   public static String getFileNameWithoutSuffix(String name){
      String suffix = getSuffix(name, false);
      if(suffix == null || suffix.length() == 0){
         if(name.indexOf(".snippet") != -1){
            return name.substring(0, name.lastIndexOf(".snippet"));
         }else if(name.indexOf(".button") != -1){
            return name.substring(0, name.lastIndexOf(".button"));
         }
      }else{
         // The extra -1 also removes the dot. Names without a suffix still have ".snippet" or
         // ".button" removed.
         return name.substring(0, name.lastIndexOf(suffix) - 1);
      }
      return name;
   }
   
   /**
	 *	<P>Returns the user-visible name of a file, using a file called
	 *	index.properties in the same folder as the file, and a resource bundle.</P>
	 *
	 */
	public static String getLocalizedFilename(File file){
		// Looks up the file's name in index.properties next to it. Any missing key or read error
		// falls back to the plain name.
		File test = new File(file.getParentFile(), "index.properties");
		if(test.exists() && test.canRead()){
			try{
				ResourceBundle rb = ExternalResourceBundle.getBundle(test);
				String localized = rb.getString(file.getName());
				if(localized == null){
					
				}else{
					return localized;
				}
			}catch(Exception e){
				
			}
		}
		return file.getName();
	}
	
	/**
	 *	<P>Gets the suffix used to show the type of a file (i.e. "gif").</P>
	 */
	public static String getSuffix(String name, boolean forceLowerCase, int charCountLimit){
		String suffix = "";
		int i = name.lastIndexOf(".");
		if(i == -1){
			return "";
		}
		// A dot at position 0 is not a suffix, so ".profile" has none. Suffixes longer than the
		// limit count as none; for example "x.backup1" gives "".
		if(i == 0){
			return "";
		}
		suffix = name.substring(i+1);
		if(suffix.length() <= charCountLimit){
			if(forceLowerCase){
				return suffix.toLowerCase();
			}else{
				return suffix;
			}
		}else{
			return "";
		}
	}
	
	/**
	 *	<P>Writes a string to a text file.</P>
	 *
	 *	@param	f		The file to use.
	 *	@param	data	The text to write.
	 *	@throws Exception If an IOException is thrown.
	 */
	public static void writeFile(File f, String data) throws Exception{
		BufferedWriter bw =	new BufferedWriter(new FileWriter(f));
		bw.write(data.toString());
		bw.close();
	}


	/**
	 *	<P>Reads data from a text file.</P>
	 *
	 *	@param	f		The file to use.
	 *	@return Returns a StringBuffer containing the data from the stream.
	 *	@throws IOException If something goes wrong.
	 */
	public static StringBuffer readFile(File f) throws IOException{
		BufferedReader br =	new BufferedReader(new FileReader(f));
		int i = br.read();
		StringBuffer b = new StringBuffer((int)f.length());
		while(i != -1){
			b.append((char)i);
			i = br.read();
		}
		br.close();
		return b;
	}
	
	/**
	 *	<P>Reads data from a text-based URL.</P>
	 *
	 *	@param	url		The URL to use.
	 *	@return Returns a StringBuffer containing the data from the stream.
	 *	@throws IOException If something goes wrong.
	 */
	public static StringBuffer readFile(URL url) throws IOException{
		BufferedReader br =	new BufferedReader(new InputStreamReader(url.openStream()));
		int i = br.read();
		StringBuffer b = new StringBuffer();
		while(i != -1){
			b.append((char)i);
			i = br.read();
		}
		br.close();
		return b;
	}


	/**
	 *	<P>Returns the name of a file based on a URL, whose file name
	 *	begins after the last slash in the name.</P>
	 *
	 *	@param 	url		The URL to use.
	 *	@return String	The file name.
	 */
	public static String getFileName(URL url){
		String n = url.getFile();
		int i = n.lastIndexOf("/");
		// The slash must come after position 0, so "/x" is returned whole, slash included.
		if(i > 0 && i < n.length()){
			return n.substring(i+1, n.length());
		}
		return n;
	}
	
	/**
	 *	<P>Analyzes a string to see how many line feeds are in it.</P>
	 *
	 *	@param s The string to count line feeds for.
	 *	@return	The number of line feeds in the string.
	 */
	public static int getLineCount(String s){
		// Counts '\n' characters only; for example "a\nb" gives 1.
		int sum = 0;
		int ptr = 0;
		while(s.indexOf('\n', ptr) != -1){
			sum++;
			ptr = s.indexOf('\n', ptr)+1;
		}
		return sum;
	}
	
	/**
	 * One dialog is cached for each host frame. A null host shares a single dialog owned by a
	 * hidden frame. Mode, title and locale are reset on every call.
	 */
	public static FileDialog getFileDialog(Frame host, int mode, String title){
		if(fileDialogTable == null){
			fileDialogTable = new Hashtable();
		}
		FileDialog dialog = null;
		if(host != null){
			dialog = (FileDialog)fileDialogTable.get(host);
		}
		if(dialog == null){
			if(host == null){
				if(defaultDialog == null){
					defaultDialog = new FileDialog(new Frame());
				}
				dialog = defaultDialog;
			}else{
				dialog = new FileDialog(host);
				fileDialogTable.put(host, dialog);
			}
		}
		dialog.setMode(mode);
		dialog.setTitle(title);
		dialog.setLocale(strings.getLocale());
		return dialog;
	}
	private static FileDialog defaultDialog;
	private static Hashtable fileDialogTable;

	/**
	 *
	 *	Allows the user to open a file.  This method will return null if the user cancels,
	 *	or if the selected file does not exist or is not accepted by the filter and the
	 *	user does not choose again.
	 *
	 *	@param	f	The default file to open, or null if there is no default.
	 *	@param	host	The frame to be the parent of the dialog.
	 *	@param	filter	The filter for the files that can be chosen, or null for all files.
	 *	@param	description	The description of the file type to use.
	 *	@return The selected file, or null.
	 */
	public static File openFileDialog(File f, Frame host, FilenameFilter filter, String description){
		return openFileDialog(f, host, filter, openDialogTitle, description);
	}
	
	/**
	 *
	 *	Allows the user to open a file.  This method will return null if the user cancels,
	 *	or if the selected file does not exist or is not accepted by the filter and the
	 *	user does not choose again.
	 *
	 *	@param	f	The default file to open, or null if there is no default.
	 *	@param	host	The frame to be the parent of the dialog.
	 *	@param	filter	The filter for the files that can be chosen, or null for all files.
	 *	@param	title	The title to use for the dialog.
	 *	@param	description	The description of the file type to use.
	 *	@return The selected file, or null.
	 */
	public static File openFileDialog(File f, Frame host, FilenameFilter filter, String title, String description){
      // The remembered open directory is keyed by openDialogTitle. A non-null title argument
      // replaces openDialogTitle first, so each distinct title remembers its own directory.
      File defaultDirectory = getDefaultDirectory(openDialogTitle);
      if(defaultDirectory == null){
         defaultDirectory = new File(mydocuments);
      }
      if(title != null){
         setOpenDialogTitle(title);
      }
      
      // Systems other than Windows and Linux use the native AWT FileDialog. Windows and Linux use
      // the shared Swing-style chooser.
      if(!usingWindows && !usingLinux){
         FileDialog openDialog = getFileDialog(host, FileDialog.LOAD, title);
         openDialog.setFilenameFilter(filter);
         openDialog.setDirectory(defaultDirectory.getAbsolutePath());
      	if(f != null && f.getParent() != null){
      		openDialog.setDirectory(f.getParent());
         }
      	if(f != null){
      		openDialog.setFile(f.getName());
         }
         
         openDialog.setMode(FileDialog.LOAD);
      	openDialog.pack();
      	WindowManager.centerWindow(openDialog);
      	openDialog.show();
         
         // On this OS version the dialog is given 500 ms, checked every 50 ms, before its result
         // is read.
         if(OSTricks.usingOSX102){
            long time = System.currentTimeMillis();
            while(System.currentTimeMillis() - time < 500){
               try{
                  Thread.sleep(50);
               }catch(Exception e){
                  Thread.yield();
               }
            }
         }
         
         if(openDialog.getFile() == null){
            return null;
         }else{
         	// FileDialog returns the directory and the file name separately; the directory already
         	// ends with a separator, so they are simply joined.
         	File file = new File(new StringBuffer(String.valueOf(openDialog.getDirectory())).append(openDialog.getFile()).toString());
            if(file.isDirectory()){
         		int i = MessageDialog.showQuestionDialog(host, 
                                                       strings.getString("IO.UnsupportedFileError1") +
                                                       file.getName() +
                                                       strings.getString("IO.UnsupportedFileError2"),
                                                          MessageDialog.OK_CANCEL_OPTION);
               // Choice 1 reopens the dialog with the same arguments. Each retry recurses, so
               // repeated retries deepen the stack.
               if(i == 1){
                  return openFileDialog(f, host, filter, title, description);
               }else{
                  return null;
               }
            }else{
               setDefaultDirectory(openDialogTitle, file.getParentFile());
         		return file;
            }
         }
         
      }else{
         IFileChooser openDialog = getStaticFileChooser();
         
   		// setReadOnly(true) before the dialog must be matched by setReadOnly(false) after it, or
   		// the cleared read-only attributes on special folders are never restored.
   		openDialog.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
         if(!ignoreSpecialFolders){
            setReadOnly(true);
         }
         openDialog.updateUI();
   		openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
   		openDialog.setDialogTitle(openDialogTitle);
         if(!ignoreSpecialFolders){
            if(defaultDirectory != null){
               openDialog.setCurrentDirectory(getDefaultDirectory(openDialogTitle));
            }
         }
         Dimension d = null;
         if(openDialog instanceof JavaFileChooser){
            ((JavaFileChooser)openDialog).setAccessory(new JFileChooserImagePreview(openDialog));
            // The chooser is narrowed by half the preview width while the preview accessory is
            // shown. d holds the original size so it can be restored after the dialog closes.
            d = (Dimension)((JavaFileChooser)openDialog).getSize().clone();
            ((JavaFileChooser)openDialog).setSize(new Dimension(d.width - JFileChooserImagePreview.width/2, d.height));
         }
         openDialog.setDialogTitle(title);
         openDialog.rescanCurrentDirectory();
         openDialog.resetChoosableFileFilters();
         if(filter == null){
            openDialog.setFileFilter(openDialog.getAcceptAllFileFilter());
         }else{
            // A plain FilenameFilter is wrapped so the Swing chooser can use it. The wrapped
            // filter is also used for the accept check after selection.
            if(!(filter instanceof FileFilter)){
               filter = new SimpleFileFilter(filter, description);
            }
            FileFilter filefilter = (FileFilter)filter;
            openDialog.setFileFilter(filefilter);
         }
   		if(f != null && f.getParent() != null){
      		openDialog.setCurrentDirectory(f.getParentFile());
   	   }
   		if(f == null){
      		// Passing an empty File clears any selection left over from the shared chooser's
      		// previous use.
      		openDialog.setSelectedFile(nullfile);
      		openDialog.setSelectedFiles(nullfiles);
      	}else{
      		openDialog.setSelectedFile(f);
      	}
         int response = openDialog.showOpenDialog(host);
         if(!ignoreSpecialFolders){
            setReadOnly(false);
         }
         if(openDialog instanceof JavaFileChooser){
            ((JavaFileChooser)openDialog).setAccessory(null);
            ((JavaFileChooser)openDialog).setSize(new Dimension(d.width, d.height));
         }
   		if(openDialog.getSelectedFile() == null ||
   			response == JFileChooser.CANCEL_OPTION){
            return null;
         }else{
         	File file = openDialog.getSelectedFile();
         	System.out.println(new StringBuffer().append(filter).append(" ").append(file).toString());
            
         	if(!file.exists()){
         		int i = MessageDialog.showQuestionDialog(host, 
                                                       strings.get("IO.MissingFileError", file.getName()),
                                                          MessageDialog.OK_CANCEL_OPTION);
               if(i == 1){
                  return openFileDialog(f, host, filter, title, description);
               }else{
                  return null;
               }
         	}else if(filter != null && !filter.accept(file.getParentFile(), file.getName())){
         		int i = MessageDialog.showQuestionDialog(host,
                                                       strings.getString("IO.UnsupportedFileError1") +
                                                       file.getName() +
                                                       strings.getString("IO.UnsupportedFileError2"),
                                                          MessageDialog.OK_CANCEL_OPTION);
               if(i == 1){
                  return openFileDialog(f, host, filter, title, description);
               }else{
                  return null;
               }
            }else{
               setDefaultDirectory(openDialogTitle, file.getParentFile());
         		return file;
            }
         }
      }
	}


	public static File openFolderDialog(File f, Frame host, String title){
      if(title != null){
         setOpenFolderDialogTitle(title);
      }
      // Shares the single chooser with the file dialogs, so the selection mode is set back to
      // FILES_ONLY before every return after the dialog.
      IFileChooser openDialog = getStaticFileChooser();
      
      openDialog.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
      if(!ignoreSpecialFolders){
         setReadOnly(true);
      }
      openDialog.updateUI();
		openDialog.setDialogTitle(openFolderDialogTitle);
      if(getDefaultDirectory(openFolderDialogTitle) != null){
         System.out.println("Setting current directory to " + getDefaultDirectory(openFolderDialogTitle));
         openDialog.setCurrentDirectory(getDefaultDirectory(openFolderDialogTitle));
      }
      openDialog.rescanCurrentDirectory();
      openDialog.resetChoosableFileFilters();
      openDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if(f != null && f.getParent() != null){
         System.out.println("Setting current directory to " + f.getParent());
   		openDialog.setCurrentDirectory(new File(f.getParent()));
	   }
		if(f == null){
   		openDialog.setSelectedFile(nullfile);
   		openDialog.setSelectedFiles(nullfiles);
   	}else{
   		openDialog.setSelectedFile(nullfile);
   	}
      // If showing the dialog throws, the response stays CANCEL_OPTION and null is returned.
      int response = JFileChooser.CANCEL_OPTION;
      try{
         response = openDialog.showOpenDialog(host);
      }catch(Exception e){
         
      }
      if(!ignoreSpecialFolders){
         setReadOnly(false);
      }
		if(openDialog.getSelectedFile() == null ||
			response == JFileChooser.CANCEL_OPTION){
         return null;
      }else{
			File file = openDialog.getSelectedFile();
         if(file == null){
            openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            return null;
         }
			// The remembered folder is the parent of the chosen folder; a root with no parent is
			// remembered as itself.
			File parent = file.getParentFile();
         if(parent == null){
            parent = file;
         }
         openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
      	setDefaultDirectory(openFolderDialogTitle, parent);
			return file;
      }
	}
	

   private static Hashtable downloadTable = new Hashtable();
   /**
    *	<P>Downloads a URL and copies the data into a file.  The downloaded
    *	data is cached, so a URL that was already downloaded is not fetched again.</P>
    *
    *	@param url The URL to download.
    *	@param	destination	The file to write to.  If destination is null,
    *	a temporary file named after the URL is created.
    *	@param monitor An object for updating a progress monitor, or null.
    *     @see #download(java.net.URL, FeedbackMonitor)
    *
    *	@return The file containing the downloaded data.
    */
	public static File downloadURL(java.net.URL url, java.io.File destination, FeedbackMonitor monitor) throws Exception{
      // Downloads are cached per URL for the life of the class. Later calls copy the cached temp
      // file without going to the network again.
      File cached = null;
      if(downloadTable.get(url) != null){
         cached = (File)(downloadTable.get(url));
      }else{
         cached = FileManager.createTempFile();
         FileOutputStream out = new FileOutputStream(cached);
         InputStream in = null;
         try{
            URLConnection c = url.openConnection();
            int approxSize = c.getContentLength();
            in = c.getInputStream();
            readInputStream(out, in, monitor, approxSize);
         }catch(Exception e){         
            try{
               in.close();
            }catch(Exception f){
            }
            try{
               out.close();
            }catch(Exception f){
            }
            throw e;
         }
         try{
            in.close();
         }catch(Exception f){
         }
         try{
            out.close();
         }catch(Exception f){
         }
         // A cancelled download is left out of the cache, so the next call fetches it again.
         if(monitor == null){
            downloadTable.put(url, cached);
         }else{
            if(!monitor.isCancelled()){
               downloadTable.put(url, cached);
            }else{
               
            }
         }
      }
      if(monitor != null && monitor.isCancelled()){
         throw new UserCancelledException();
      }

      if(destination == null){
         String s = url.toString();
         String suffix = "";
         String root = "";
         // Temp file naming: the root is the last path segment without % signs, and the suffix
         // comes from the URL's file part. For ".../My%20Pic.png" the temp file is named from
         // "My20Pic" with suffix "png".
         if(s.length() > 5 && s.lastIndexOf(".") >= s.length() - 5){
            suffix = s.substring(s.lastIndexOf("."));
            s = s.substring(0, s.length() - suffix.length());
         }
         if(s.indexOf("/") != -1){
            root = s.substring(s.lastIndexOf("/") + 1);
         }else{
            root = s;
         }
         String f = url.getFile();
         root = getFileNameWithoutSuffix(root);
         suffix = getSuffix(f);
         root = replaceText(root, "%", "");
         destination = FileManager.createTempFile(null, root, suffix, true);
      }
      // An existing destination file is overwritten by the copy.
      destination.createNewFile();
      copyFile(cached, destination);
      return destination;
   }
   
   
	public static byte[] download(URL url, FeedbackMonitor monitor) {
		URLConnection c = null;
		InputStream in = null;
		try{
			c = url.openConnection();
			int size = c.getContentLength();
			in = c.getInputStream();
			byte[] block = new byte[1024*4];
			int t = 1;
			// A negative content length means the size is unknown, so the data is collected in a
			// growing stream and the monitor shows an indeterminate bar.
			if(size < 0){
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if(monitor != null){
					monitor.setIndeterminate(true);
				}
				while(t > 0){
					t = in.read(block, 0, block.length);
					if(t > 0){
						out.write(block, 0, t);
					}
				}
				return out.toByteArray();
			}else{
				int ctr = 0;
				byte[] b = new byte[size];
				if(monitor != null){
					monitor.setProgress(0);
					monitor.setMaximum(b.length);
				}
				while(t > 0){
					if(monitor != null){
						monitor.setProgress(ctr);
					}
					t = in.read(block, 0, block.length);
					if(t > 0){
						System.arraycopy(block, 0, b, ctr, t);
						ctr += t;
					}
				}
				return b;
			}
		}catch(Exception e){
			// Unchecked exceptions pass through unchanged; checked ones are logged and rethrown as
			// a RuntimeException. The monitor is always finished.
			if(e instanceof RuntimeException){
				throw (RuntimeException)e;
			}else{
				ErrorManager.println(e);
				throw new RuntimeException("An IO error occurred.");
			}
		}finally{
			if(in != null){
				try{
					in.close();
				}catch(Exception e){
				}
			}
			if(monitor != null){
				monitor.finish();
			}
		}
	}

	/**
	 *	<P>Reads an input stream into an array of bytes.  If the read is cancelled
	 *	or times out, the data read so far is returned.</P>
	 *
	 *	@param approxSize An approximation of the total number of bytes to read.
	 */
	public static byte[] readInputStream(InputStream is, FeedbackMonitor monitor, int approxSize) throws IOException{
      byte[] array = (byte[])null;
      // os is a single shared buffer, so access to it is synchronized, and it is reset so no data
      // from an earlier call remains.
      synchronized(os){
         os.reset();
         readInputStream(os, is, monitor, approxSize);
         array = os.toByteArray();
      }
      return array;
	}
   private static ByteArrayOutputStream os = new ByteArrayOutputStream(4096);

	/**
	 *	<P>This method will read the contents of an input stream until there is 
	 *	no data available, writing the data to the output stream.  If no data
	 *	arrives for TIME_THRESHOLD milliseconds, or if an error occurs, both
	 *	streams are closed.</P>
	 *
	 *	@param	out			The stream to write to.
	 *	@param	is 			The stream to read from.
	 *	@param	monitor		An object for updating a progress monitor.
	 *	@param	approxSize 	An aproximation of the total number of bytes to download.  If this value is &lt= 0, then there will be no progress bar, and a randomly spinning bar will be shown.
	 * 	@throws IOException	If something goes wrong.
	 */
	public static void readInputStream(OutputStream out, InputStream is, FeedbackMonitor monitor, long approxSize) throws IOException{
		try{
			byte[] buffer = new byte[1024];
			int t = 0;
			long sum = 0;
			long startTime = System.currentTimeMillis();	
			if(monitor != null){
				monitor.setNote(strings.getString("IO.DownloadingFileMessage"));
			}
			while(t != -1){
				// The timeout counts from the last data that arrived, not from the start, so a
				// slow but steady stream never times out.
				if(System.currentTimeMillis()-startTime > TIME_THRESHOLD){
					System.err.println("MiscIO: " + 
								   		"A file took over " +
								   		(System.currentTimeMillis() -
								   		startTime) +
								   		" ms to load.  " +
								   		"I was told to stop waiting at " + TIME_THRESHOLD + 
								   		" ms.  Download aborted.");
					if(out != null){
						out.close();
					}
					if(is != null){
						is.close();
					}
					if(monitor != null){
						monitor.cancel();
					}
					// On timeout both streams are closed and the monitor is cancelled, but the
					// method returns normally with whatever data has been written so far.
					return;
				}
				t = is.read(buffer);
				if(t != -1){
					out.write(buffer, 0, t);
					startTime = System.currentTimeMillis();
					sum += t;
				}
				if(monitor != null){
					if(approxSize > 0){
						monitor.setIndeterminate(false);
						// Progress is shown in KB, with the total rounded up. For example, 3072 of
						// about 10000 bytes shows "3 / 10 KB" and 30 percent.
						monitor.getProgressBar().setString(((sum/1024) + " / " + ((approxSize+1023)/1024) + " KB"));
						monitor.setProgress((int)((sum*100)/approxSize));
					}else{
						monitor.setIndeterminate(true);
					}
					// Cancelling, or the monitor reporting done, goes to the catch block below: it
					// is logged, both streams are closed, and nothing is thrown.
					if(monitor.isDone()){
						throw new UserCancelledException();
					}
					if(monitor.isCancelled()){
						throw new UserCancelledException();
					}
				}
			}
			return;
		}catch(Exception e){
			ErrorManager.println(e);
			if(is != null){
				is.close();
			}
			if(out != null){
				out.close();
			}
			if(e instanceof IOException && (monitor == null || !(monitor.isDone() || monitor.isCancelled()))){
				throw (IOException)e;
			}
		}
	}


	/**
	 * Copies at most size bytes when size is positive, and otherwise reads to end of stream. A
	 * null dest becomes a new temp file with the given suffix.
	 */
	public static File readFileFromInputStream(File dest, InputStream in, long size, String suffix) throws IOException{
		if(dest == null){
			dest = FileManager.createTempFile(null, "temp", suffix, true);
		}
		byte[] buffer = new byte[1024*4]; // 4K
		boolean ignoreSize = size <= 0;
		dest.createNewFile();
		FileOutputStream out = new FileOutputStream(dest);
		int k = 1;
		while(k != -1){
			if(ignoreSize){
				k = in.read(buffer, 0, buffer.length);
			}else{
				// Never asks for more than the bytes still owed, so the stream is left just after
				// the copied data.
				k = in.read(buffer, 0, (int)Math.min(size, buffer.length));
			}
			if(k != -1){
				out.write(buffer, 0, k);
				size -= k;
			}
			if(size == 0 && !ignoreSize){
				k = -1;
			}
		}
		out.close();
		return dest;
	}



	public static void writeFileToOutputStream(File file, OutputStream out) throws IOException{
		if(file == null){
			throw new IllegalArgumentException(strings.getString("IO.CopyNullFileError"));
		}
		if(file.length() == 0){
			ErrorManager.println(new IllegalArgumentException("MiscIO: Attempt to write an empty file to an output stream:" + file));
		}
		java.io.FileInputStream in = null;
      IOException error = null;
		// FileOutputStream targets use a channel transfer written at the target's current
		// position. That channel is left open, as it belongs to the caller's stream.
		if(!(out instanceof FileOutputStream)){
			try{
				in = new FileInputStream(file);
				long size = file.length();
				long ctr = 0;
				byte[] buffer = new byte[1024];
				int t = 1;
				int zeroCtr = 0;
				while(t != -1){
					t = in.read(buffer);
					if(t > 0){
						out.write(buffer, 0, t);
						ctr += t;
					}else if(t == 0){
						// After 200 reads that return zero bytes, a diagnostic and a stack trace
						// are printed. If every byte has been copied by then, the method returns
						// early.
						if(++zeroCtr == 200){
							System.err.println("MiscIO: writeFileToOuputStream: ctr: " + ctr + " size: " + size + " zeroCtr: " + zeroCtr + " ... ");
							Thread.dumpStack();
							if(ctr == size){
								return;
							}
						}
					}
				}
			}catch(IOException e){
				error = e;
			}
		}else{
			FileChannel source = null;
			FileChannel destination = null;
			try{
				in = new FileInputStream(file);
				source = in.getChannel();
				destination = ((FileOutputStream)out).getChannel();
				long position = destination.position();
				destination.position(position + destination.transferFrom(source, position, source.size()));
			}catch(IOException e){
				error = e;
			}finally{
				if(source != null){
					source.close();
				}
			}
		}
		if(in != null){
			in.close();
		}
      // An IOException is rethrown only after the input stream has been closed.
      if(error != null){
         throw error;
      }
	}
	
	
	/**
	 *	<P>A copy of writeFileToOutputStream(File, OutputStream) that reads from
	 *	a URL.</P>
	 *
	 *
	 */
	public static void writeURLToOutputStream(URL url, OutputStream out) throws IOException{
		java.io.InputStream in = url.openStream();
		try{
		long ctr = 0;			
		byte[] buffer = new byte[1024];
		int t = 1;
		int zeroCtr = 0;
		while(t != -1){
			t = in.read(buffer);
			if(t > 0){
				out.write(buffer, 0, t);
				ctr += t;
			}else if(t == 0){
				if(++zeroCtr == 200){
					System.err.println("MiscIO: writeURLToOutputStream: ctr: " + ctr + " size: " + ctr + " zeroCtr: " + zeroCtr + " ... ");
					Thread.dumpStack();
				}
			}
		}
		}finally{
			in.close();
		}
	}
	
	/**
	 *	<P>Removes a file from the system.  On Mac OS X, moves the file to the 
	 *	user's trash can folder (or deletes it if that fails), but on other
	 *	platforms immediately permanently deletes the file.</P>
	 *
	 *	@param file The file to delete.
	 */
	public static void deleteFile(File file) throws IOException{
		if(usingMac){
			try{
				String s = System.getProperty("user.home") + "/.Trash";
				File f = new File(s + "/" + file.getName());
				// If a trashed file with the same name already exists, the name gets " 2", " 3"
				// and so on. If the move fails, the file is deleted instead.
				int ctr = 2;
				while(f.exists()){
					f = new File(s + "/" + file.getName() + " " + ctr);
					ctr++;
				}
				if(!file.renameTo(f)){
					throw new Exception(strings.getString("IO.TrashFileError1") +
                                   file.getName() +
                                   strings.getString("IO.TrashFileError2"));
				}
			}catch(Throwable e){
				file.delete();
			}
		}else{
			file.delete();
		}
	}
	
	/**
	 *	<P>Writes an array of ints (that are 32-bit values) to the stream.</P>
	 */
	public static void write(OutputStream os, int[] array) throws IOException{
		byte[] b = new byte[array.length*4];
		for(int a = 0; a < array.length; a++){
			b[(a*4)] = (byte)((array[a] >> 24) & 0xff);
			b[(a*4)+1] = (byte)((array[a] >> 16) & 0xff);
			b[(a*4)+2] = (byte)((array[a] >> 8) & 0xff);
			b[(a*4)+3] = (byte)((array[a] >> 0) & 0xff);
		}
		os.write(b);
	}
	
	public static boolean runJavaExecutable(String executableName, String[] args) {
		Process process = null;
		return true;
	}
	
   
	public static IFileChooser getFileChooser(){
		final IFileChooser[] c = new IFileChooser[1];
		// The chooser is built on the event dispatch thread; if the caller is on another thread it
		// blocks until the chooser exists.
		final Runnable r = new Runnable(){
			public void run(){
				c[0] = new JavaFileChooser(new MaskedFileSystemView());
				if(usingWindows){
					// On Windows, each property change turns the New Folder action on or off
					// depending on whether the current directory can be written. The special
					// folders count as writable even when canWrite says no.
					c[0].addPropertyChangeListener(new PropertyChangeListener(){
						public void propertyChange(PropertyChangeEvent e){
							e.getPropertyName();
							String cd = c[0].getCurrentDirectory().getPath();
							File file = new File(cd);
							boolean canWrite = file.canWrite();
							if(canWrite){
								if(!reportedPaths.contains(cd)){
									reportedPaths.add(cd);
								}
							}else{
								canWrite =	cd.equals(desktop) ||
											cd.equals(mydocuments) ||
                                 cd.equals(myrecentdocuments) ||
                                 cd.equals(mypictures) ||
                                 cd.equals(mymusic);
								if(canWrite){
									if(!reportedPaths.contains(cd)){
										reportedPaths.add(cd);
										System.out.println("MiscIO: The path \"" + cd + "\" can't be written to, but it was either My Documents or Desktop, so I set canWrite to true.");
									}
								}else{
									if(!reportedPaths.contains(cd)){
										reportedPaths.add(cd);
									}
								}
							}
							FileChooserUI fcUI = c[0].getUI();
							if(fcUI instanceof BasicFileChooserUI){
								BasicFileChooserUI fileChooserUI = (BasicFileChooserUI)fcUI;
								fileChooserUI.getNewFolderAction().setEnabled(canWrite);
							}
						}
					});
				}
			}
		};
		if(SwingUtilities.isEventDispatchThread()){
			r.run();
		}else{
			try{
				SwingUtilities.invokeAndWait(r);
			}catch(Throwable t){
				ErrorManager.println(t);
				throw new RuntimeException(t.getMessage());
			}
		}
		return c[0];
	}

   /**
    * Windows with Java 1.5 or later only. Any special folder that reports unwritable has its
    * read-only attribute cleared with attrib -r, and a flag records this so that the false call
    * restores exactly those folders with +r.
    */
   private static void setReadOnly(boolean b){
      if(!OSTricks.usingWindows){
         return;
      }
      if(Misc.getJavaVersion() < 1.5){
         return;
      }
      if(b){
         File d = new File(desktop);
         File m = new File(mydocuments);
         File p = new File(mypictures);
         File mu = new File(mymusic);
         if(!d.canWrite()){
            desktopSet = setFileAttrib(desktop, "-r");
         }
         if(!m.canWrite()){
            mydocsSet = setFileAttrib(mydocuments, "-r");
         }
         if(!p.canWrite()){
            mypicsSet = setFileAttrib(mypictures, "-r");
         }
         if(!mu.canWrite()){
            mymusicSet = setFileAttrib(mymusic, "-r");
         }
      }else{
         if(desktopSet){
            desktopSet = false;
            setFileAttrib(desktop, "+r");
         }
         if(mydocsSet){
            mydocsSet = false;
            setFileAttrib(mydocuments, "+r");
         }
         if(mypicsSet){
            mypicsSet = false;
            setFileAttrib(mypictures, "+r");
         }
         if(mymusicSet){
            mymusicSet = false;
            setFileAttrib(mymusic, "+r");
         }
      }
   }
   
	static boolean desktopSet = false;
	static boolean mydocsSet = false;
	static boolean mypicsSet = false;
	static boolean mymusicSet = false;
   static Vector reportedPaths = new Vector();
	
   /**
    * Returns true once attrib has been started and has exited; the exit code is not checked.
    */
   private static boolean setFileAttrib(String file, String attrib){
      Runtime r = Runtime.getRuntime();
      boolean success = false;
      try{
         Process p = r.exec("attrib " + attrib + " \"" + file + "\"");
         p.waitFor();
         success = true;
      }catch(IOException e){
         System.err.println("IOException setting attrib bits");
         e.printStackTrace();
      }catch(InterruptedException e){
         System.err.println("InterruptedException setting attrib bits");
         e.printStackTrace();
      }
      return success;
   }
   
   /**
    * Tokens are separated by spaces, commas and square brackets. For example "[1, -2e3]" gives 1.0
    * and -2000.0. A token that is not a number throws NumberFormatException.
    */
   public static Double[] parseNumbers(String s) throws NumberFormatException{
		// handle scientific notation and negative numbers
		StringTokenizer st = new StringTokenizer(s, " ,[]"); // no wacky expression support
		Double[] n = new Double[st.countTokens()];
		int ctr = 0;
		while(st.hasMoreTokens()){
			n[ctr++] = new Double(st.nextToken());
		}
		return n;
	}
   
   private static IFileChooser _fileChooser = null;
   
   /**
    * A chooser that reported an error is thrown away and built again on the next use.
    */
   static IFileChooser getStaticFileChooser(){
      if(_fileChooser != null && _fileChooser.hasHadError()){
         System.out.println("MiscIO: Error in filechooser; regenerating.");
         _fileChooser = null;
      }
      if(_fileChooser == null){
         // this OS gets the VistaFileChooser if it can be loaded
         if(OSTricks.getOS() == 11){
            try{
               Class c = Class.forName("com.t4l.io.VistaFileChooser");
               _fileChooser = (IFileChooser)c.newInstance();
            }catch(Throwable t){
               ErrorManager.println(t);
            }
         }
         if(_fileChooser == null){
            _fileChooser = MiscIO.getFileChooser(); 
         }
      }
      return _fileChooser;
   }
   
	/**
	 *
	 *	Allows the user to save a file.  This method returns the chosen file,
	 *	or null if the user cancels.
	 *
	 * 	If the user selects
	 *	a file that already exists,
	 *	a dialog requesting permission to replace the
	 *	file is presented, provided that the file is overwriteable.
	 *	If the file is not overwriteable,
	 *	or if the user declines the permission,
	 *	then the user is asked to choose a new file again.
	 *
	 *	@param	f	The default file, or null.
	 *	@param	host	The frame to be the parent of the dialog.
	 *	@param	name	The intial name for the file to be saved as.
	 *	@param	suffix	The file's suffix (extension), without the leading ".".  I.e.,
	 *	you should use just be "gif", and not ".gif".
	 */
	public static File saveFileDialog(File f, Frame host, String name, String suffix){
		return saveFileDialog(f, host, saveDialogTitle, name, suffix);
	}
	
	/**
	 *
	 *	Allows the user to save a file.  This method returns the chosen file,
	 *	or null if the user cancels.
	 *
	 * 	If the user selects
	 *	a file that already exists,
	 *	a dialog requesting permission to replace the
	 *	file is presented, provided that the file is overwriteable.
	 *	If the file is not overwriteable,
	 *	or if the user declines the permission,
	 *	then the user is asked to choose a new file again.
	 *
	 *	@param	f	The default file, or null.
	 *	@param	host	The frame to be the parent of the dialog.
	 *	@param	title	The title to use for the dialog.
	 *	@param	name	The intial name for the file to be saved as.
	 *	@param	suffix	The file's suffix (extension), without the leading ".".  I.e.,
	 *	you should use just be "gif", and not ".gif".
	 */
	public static File saveFileDialog(File f, Frame host, String title, String name, String suffix){
		return saveFileDialog(f, host, title, name, suffix, false);
	}

	public static File saveFolderDialog(File f, Frame host, String title, String name){
		return saveFileDialog(f, host, title, name, "", true);
	}
	
	/**
	 *	<P>Allows the user to save a file or folder using a dialog.</P>
	 *
	 *	<P>This method returns the selected file, or null if the user
	 *	cancels the dialog, or enters an invalid directory or file.</P>
	 *
	 *	@param	name The intial name for the file to be saved as.
	 *	@param	suffix		The file's suffix (extension), without the leading ".".  I.e.,
	 *				you should use just be "gif", and not ".gif". If this is provided,
	 *				it is appended to the chosen file name unless
	 *				that name already ends with it (i.e., "Untitled.html" + html = "Untitled.html",
	 *				not "Untitled.html.html").
	 *	@param	host	The frame to be the parent of the dialog.
	 */
	public static File saveFileDialog(File f, Frame host, String title, String name, String suffix, boolean folderDialog){
      boolean needsToAsk = true;
		String directory;
		File dialogDirectory;
		String x;
		// On the native dialog path needsToAsk starts false, so the overwrite question here is
		// skipped unless a suffix is appended below.
		if(!usingWindows && !usingLinux){
   		FileDialog saveAs = getFileDialog(host, FileDialog.SAVE, title);
   		if(getDefaultDirectory(title) != null){
            saveAs.setDirectory(getDefaultDirectory(title).getAbsolutePath());
         }else{
            saveAs.setDirectory(mydocuments);
         }
   		if(f != null){
   			if(f.getParent() != null){
      				saveAs.setDirectory(f.getParent());
   			}
   			saveAs.setFile(f.getName());
   		}
   		if(name != null && name.trim().length() > 0){
             saveAs.setFile(name);
         }
   		WindowManager.centerWindow(saveAs);
         saveAs.show();
   		if(saveAs.getFile() == null){
            return null;
         }
   		directory = saveAs.getDirectory();
         dialogDirectory = new File(directory);
   		if(directory == null){
            directory = "";
         }
   		directory = new StringBuffer(directory).append(File.separatorChar).toString();
   		x = new StringBuffer(directory).append(saveAs.getFile()).toString();
   		if(saveAs.getFile() == null){
             x = new StringBuffer(directory).append("Untitled").toString();
         }
   		saveAs.setFile("Untitled");
         needsToAsk = false;
      }else{
         IFileChooser saveAs = getStaticFileChooser();
         saveAs.putClientProperty("FileChooser.useShellFolder", Boolean.TRUE);
         if(!ignoreSpecialFolders){
            setReadOnly(true);
         }
         saveAs.updateUI();
         if(folderDialog){
            saveAs.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         }else{
            saveAs.setFileSelectionMode(JFileChooser.FILES_ONLY);
         }
   		saveAs.setDialogTitle(title);
         if(!ignoreSpecialFolders){
            if(getDefaultDirectory(title) != null){
               saveAs.setCurrentDirectory(getDefaultDirectory(title));
            }else{
               saveAs.setCurrentDirectory(new File(mydocuments));
            }
         }
         saveAs.resetChoosableFileFilters();
         if(!ignoreSpecialFolders){
            if(f != null && f.getParent() != null){
         		try{
                  saveAs.setCurrentDirectory(new File(f.getParent()));
         		}catch(Exception e){
         			ErrorManager.println(e);
         		}
   		   }
         }
   		if(f == null){
      		saveAs.setSelectedFile(nullfile);
      		saveAs.setSelectedFiles(nullfiles);
      	}else{
      		saveAs.setSelectedFile(f);
      	}
         if(name != null && name.trim().length() > 0){
            saveAs.setSelectedFile(new File(new StringBuffer().append(saveAs.getCurrentDirectory()).append(File.separator).append(name).toString()));
         }
   		saveAs.rescanCurrentDirectory();
         int response = saveAs.showSaveDialog(host);
         if(!ignoreSpecialFolders){
            setReadOnly(false);
         }
         if(saveAs.getSelectedFile() == null || 
   			response == JFileChooser.CANCEL_OPTION){
            return null;
         }
   		directory = saveAs.getSelectedFile().getParent();
         dialogDirectory = saveAs.getCurrentDirectory();
   		x = saveAs.getSelectedFile().getAbsolutePath();
         needsToAsk = true;
         if(folderDialog){
            saveAs.setFileSelectionMode(JFileChooser.FILES_ONLY);
         }
      }   
      // The suffix is appended only if the name does not already end with "." + suffix; for
      // example "Untitled.html" stays as it is for "html". Appending it makes the overwrite
      // question necessary again.
      if(suffix != null && suffix.length() > 0 && !x.endsWith(new StringBuffer(".").append(suffix).toString())){
         needsToAsk = true;
   		x = new StringBuffer(x).append(".").append(suffix).toString();
   	}
   	File newFile = new File(x);
      boolean dirCanWrite = canWrite(newFile);
      // Special folders on Windows count as writable even when the temp-file probe fails.
      if(usingWindows && !dirCanWrite){
         dirCanWrite = directory.equals(desktop) ||
                       directory.equals(mydocuments) ||
                       directory.equals(myrecentdocuments) ||
                       directory.equals(mypictures) ||
                       directory.equals(mymusic);
      }
      boolean containsFileSeparators = false;
      String t = dialogDirectory.getAbsolutePath();
      String t2 = newFile.getAbsolutePath();
      // Finds the part of the chosen path below the dialog directory. For directory C:\a and file
      // C:\a\b\c.txt, the remainder "b\c.txt" contains a separator and is rejected as a file name.
      if(t2.indexOf(t) == 0){
         t2 = t2.substring(t.length());
         if(t2.length() > 0 && t2.charAt(0) == File.separatorChar){
            t2 = t2.substring(1);
         }
         if(t2.indexOf(File.separator) >= 0){
            containsFileSeparators = true;
         }
      }
   	if(dirCanWrite && isValidFileName(newFile) && !containsFileSeparators){
         // ask for permission to overwrite...
   		boolean canWrite = newFile.exists() && newFile.canWrite() && !isFileLocked(newFile, true);
   		if(newFile.exists() && (needsToAsk || !canWrite)){
   			if(!canWrite){
               int choice	=	MessageDialog.showWarningDialog(host,
													strings.getString("IO.ReplaceFileErrorMessage1") +
                                    newFile.getName() +
                                    strings.getString("IO.ReplaceFileErrorMessage2"),
                                          3);
   				// Choice 1 reopens the dialog with the rejected file as the starting selection;
   				// any other choice cancels.
   				if(choice == 1){
   					return saveFileDialog(newFile, host, title, newFile.getName(), suffix, folderDialog);
   				}else{
   					return null;
   				}
   			}else{
               String choiceString	=	strings.getString("IO.ReplaceFileMessage1") +
                                       newFile.getName() +
                                       strings.getString("IO.ReplaceFileMessage2");
               if(folderDialog){
                      choiceString	=	strings.getString("IO.ReplaceFolderMessage1") +
                                          newFile.getName() +
                                          strings.getString("IO.ReplaceFolderMessage2");
               }
   				int choice	=	JOptionPane.showConfirmDialog(host,
															   choiceString,
															   strings.getString("IO.FilenameErrorTitle"),
                                              JOptionPane.YES_NO_CANCEL_OPTION);
   				if(choice == JOptionPane.CANCEL_OPTION ||
   					choice == JOptionPane.CLOSED_OPTION){
   					return null;
   				}else if(choice == JOptionPane.NO_OPTION){
   					// Let user save file under a new name...
   					return saveFileDialog(newFile, host, title, newFile.getName(), suffix, folderDialog);
   				}
   			}
   		}
			try{
            File p = newFile.getParentFile();
            if(p == null && newFile.isDirectory()){
               p = newFile;
            }
            if(p != null){
               setDefaultDirectory(title, p);
            }
			}catch(Throwable e){}
   		return newFile;
   	}else{
         String choiceString;
         if(containsFileSeparators){
            choiceString = strings.get("IO.InvalidFilenameSeparatorMessage", t2);
         }else if(!dirCanWrite){
            choiceString = strings.get("IO.InvalidDirectoryErrorMessage", directory);
         }else{
            choiceString = strings.get("IO.InvalidFilenameErrorMessage", newFile.getName());
         }
         int choice = MessageDialog.showWarningDialog(host,
                                                      choiceString,
                                                      3);
         
         // On this Mac OS code the dialog pauses 100 ms before it may be shown again.
         if(OSTricks.usingMac && OSTricks.getOS() == 3){
            // short pause before the dialog may be shown again
            try{
               Thread.sleep(100);
            }catch(Exception e){
               Thread.yield();
            }
         }
   		if(choice == 1){
   			return saveFileDialog(f, host, title, name, suffix, folderDialog); // ask again
   		}else{
   			return null;
   		}
   	}
	}
   
   
   /**
    * Writability is tested by actually creating and deleting a temp file in the folder. Any
    * IOException means the folder is not writable.
    */
   private static boolean canWrite(File f){
      boolean canWrite = false;
      File dir = null;
      if(f.isDirectory()){
         dir = f;
      }else{
         dir = f.getParentFile();
      }
      try{
         // The probe file is deleted at once; only the success of creating it matters.
         File temp = File.createTempFile("test", null, dir);
         temp.createNewFile();
         temp.delete();
         canWrite = true;  
      }catch(IOException e){}
      return canWrite;
   }

	/**
	 * Opens the file for read and write, so a file that cannot be opened that way, or any other
	 * failure, is reported as locked. Directories are never reported as locked.
	 */
	public static boolean isFileLocked(File file, boolean forWriting){
		if(file.isDirectory()){
			return false;
		}
		try{
			FileLock fileLock = null;
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			if(forWriting){
				fileLock = raf.getChannel().tryLock();
			}else{
				fileLock = raf.getChannel().tryLock(0, Long.MAX_VALUE, true);
			}
			if(fileLock == null){
				return true;
			}
			fileLock.release();
			fileLock.channel().close();
			return false;
		}catch(Throwable e){
			return true;
		}
	}
	
	/**
	 *	<P>Replaces text in a string with text provided.  If there is
	 *	no location that contains the "find" string of the replacement call, this
	 *	method does nothing (i.e. it does not throw an exception).</P>
	 * 
	 *	@param 	text	The text to begin with.
	 *	@param	find	The text to recognize and replace.
	 *	@param	replace	The text to replace it with.
	 *
	 */
	public static String replaceText(String text, String find, String replace)
		{ return replaceText(text, find, replace, true); }	
	
	/**
	 *	<P>Replaces the first occurrence of text in a string with text provided.  If there is
	 *	no location that contains the "find" string of the replacement call, this
	 *	method does nothing (i.e. it does not throw an exception).</P>
	 * 
	 *	@param	text	The text to begin with.
	 *	@param	find	 The text to recognize and replace.
	 *	@param	replace	The text to replace it with.
	 *
	 */
	public static String replaceFirstText(String text, String find, String replace)
		{ return replaceText(text, find, replace, false); }

	/**
	 *	<P>Replaces text in a string with text provided.  If there is
	 *	no location that contains the "find" string of the replacement call, this
	 *	method does nothing (i.e. it does not throw an exception).</P>
	 * 
	 *	@param	text	The text to begin with.
	 *	@param	find	The text to recognize and replace.
	 *	@param	replace	The text to replace it with.
    *	@param	replaceAll Set to true to replace every instance of the "find" text, or false to only replace the first one.
    *	@return	The resulting text.
	 */
	public static String replaceText(String text, String find, String replace, boolean replaceAll){
		// Scanning resumes after the inserted text, so the replacement is never scanned again. For
		// example, replacing "a" with "aa" in "aa" gives "aaaa".
		int a = 0;
	
		while(a < text.length()){
			int t = text.indexOf(find, a);
			if(t == -1){
				a = text.length();
			}else{
				text =	new StringBuffer(text.substring(0,t))
						.append(replace)
						.append(text.substring(t+find.length(),
						text.length()))
						.toString();
				a = t + replace.length();
                if(!replaceAll){
                    a = text.length();
                }
			}
		}
		return text;
	}
   
   public static String normalize(String string, boolean stripSpaces){
      char[] c = string.toCharArray();
      for(int i = 0; i < c.length; i++){
         // Accented Latin-1 letters map to their base letter. Digits, ASCII letters and spaces are
         // kept, and every other character becomes a space. For example, "Café-1" becomes "Cafe
         // 1".
         switch(c[i]){
            case ' ':
               break;
            case 'À':
            case 'Á':
            case 'Â':
            case 'Ã':
            case 'Ä':
            case 'Å':
            case 'Æ':
               c[i] = 'A';
               break;
            case 'Ç':
               c[i] = 'C';
               break;
            case 'È':
            case 'É':
            case 'Ê':
            case 'Ë':
               c[i] = 'E';
               break;
            case 'Ì':
            case 'Í':
            case 'Î':
            case 'Ï':
               c[i] = 'I';
               break;
            case 'Ñ':
               c[i] = 'N';
               break;
            case 'Ò':
            case 'Ó':
            case 'Ô':
            case 'Õ':
            case 'Ö':
            case 'Ø':
               c[i] = 'O';
               break;
            case 'Ù':
            case 'Ú':
            case 'Û':
            case 'Ü':
               c[i] = 'U';
               break;
            case 'Ý':
               c[i] = 'Y';
               break;
            case 'à':
            case 'á':
            case 'â':
            case 'ã':
            case 'ä':
            case 'å':
            case 'æ':
               c[i] = 'a';
               break;
            case 'ç':
               c[i] = 'c';
               break;
            case 'è':
            case 'é':
            case 'ê':
            case 'ë':
               c[i] = 'e';
               break;
            case 'ì':
            case 'í':
            case 'î':
            case 'ï':
               c[i] = 'i';
               break;
            case 'ð':
            case 'ò':
            case 'ó':
            case 'ô':
            case 'õ':
            case 'ö':
            case 'ø':
               c[i] = 'o';
               break;
            case 'ñ':
               c[i] = 'n';
               break;
            case 'ù':
            case 'ú':
            case 'û':
            case 'ü':
               c[i] = 'u';
               break;
            case 'ý':
            case 'ÿ':
               c[i] = 'y';
               break;
            default:
               if(!Character.isDigit(c[i]) &&
                  !(c[i] >= 'A' && c[i] <= 'Z') &&
                  !(c[i] >= 'a' && c[i] <= 'z')){
                  c[i] = ' ';
               }
               break;
         }
      }
      String ret = new String(c);
      if(stripSpaces){
         ret = replaceText(ret, " ", "", true);
      }
      return ret;
   }


   
   /**
    *  <p>Gets a file that doesn't exist yet.  If the file already exists,
    *  sequential numbers (starting at 2) are put at the end of the name,
    *  before the suffix, until the file is unique.  If the name already ends
    *  with digits, those digits are replaced and leading zeroes keep the same
    *  length; otherwise a space is put before the number.</p>
    */
   public static File getUniqueFile(File f){
      // Splits the base name into its trailing digits and the rest; scanning from the end, the
      // first non-digit ends the number.
      String name = getFileNameWithoutSuffix(f);
      int a = name.length() - 1;
      String number = "";
      String other = "";
      boolean leftDigitsYet = false;
      while(a >= 0){
         char c = name.charAt(a);
         if(!Character.isDigit(c) || leftDigitsYet){
            other = c + other;
            leftDigitsYet = true;
         }else{
            number = c + number;
         }
         a--;
      }
      // The suffix keeps its dot; for example "Shot009.png" gives other "Shot", number "009" and
      // suffix ".png".
      String suffix = f.getName().substring((other + number).length());
      
      int i = 1;
      String number2;
      
      if(number.length() > 0){
         try{
            Integer.parseInt(number);
         }catch(Exception e){
         }
      }else{
         // With no trailing digits a space is added, so "Photo.png" becomes "Photo 2.png".
         other = other + " ";
      }
      File newFile = f;
      // The count always starts at 2 and is zero-padded to the old width. For example, if
      // "Shot009.png" exists, "Shot002.png" is tried first.
      while(newFile.exists()){
         i += 1;
         number2 = Integer.toString(i);
         while(number2.length() < number.length()){
            number2 = "0" + number2;
         }
         newFile = new File(f.getParentFile(), other + number2 + suffix);
      }
      return newFile;
   }
   


	/**
	 *	<P>Uses the copyFile method that takes argument for a Monitor.</P>
	 */
	public static boolean copyFile(File src, File dst){
		try{
			// An empty source file is treated as missing: it is reported and false is returned.
			if(!src.exists() || src.length() == 0){
         		System.err.println("src.exists() = " + src.exists());
         		System.err.println("src.length() = " + src.length()); 
				throw new FileNotFoundException(src.getAbsolutePath());
			}else{
				copyFile(src, dst, null, "Moving file");
			}
			return true;
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return false;
	}
    
	/**
	 * <P>Copies the contents of src into dst.  If dst exists, it will be replaced.</P>
	 *
	 */
	public static void copyFile(File src, File dst, FeedbackMonitor feedbackMonitor, String msg) throws FileNotFoundException, IOException{
		IOException exception = null;
      int ctr = 0;
		if(feedbackMonitor != null){
			feedbackMonitor.setNote(msg);
			feedbackMonitor.setIndeterminate(false);
			// The maximum is measured in KB and progress goes up by one per 1024-byte read, so
			// both use the same unit.
			feedbackMonitor.setMaximum((int)(src.length()/1024));
      	feedbackMonitor.setProgress(0);
		}
		dst.createNewFile();
		OutputStream out = new FileOutputStream(dst);
		InputStream in = new FileInputStream(src); 
		try{
			byte[] buf = new byte[1024]; 
			int len; 
			while((len = in.read(buf)) > 0){ 
				out.write(buf, 0, len); 
            if(feedbackMonitor != null){
               if(feedbackMonitor.isCancelled()){
      				throw new UserCancelledException();
      			}
				   feedbackMonitor.setProgress(ctr++);
				}
			}
		}catch(IOException e){
			exception = e;
      }catch(Exception e){
         exception = new IOException(e.getMessage());
		}finally{
			in.close(); 
			out.close();
		}
		// On failure or cancel the partly written destination is deleted, and the error is
		// rethrown as an IOException.
		if(exception != null){
			dst.delete();
			throw exception;
		}
	}
   
   
   /**
    *  <p>Returns a boolean indicating whether the files have
    *  the same contents.</p>
    */
   public static boolean areFilesEqual(File a, File b){
      // Files of different lengths are unequal without reading them. If the lengths match, the
      // contents are compared byte by byte through file URLs.
      if(a.length() != b.length()){
         return false;
      }else{
         java.net.URL urlA = null;
         java.net.URL urlB = null;
         try{
            urlA = a.toURI().toURL();
            urlB = b.toURI().toURL();
         }catch(MalformedURLException e){
            return false;
         }
         return areFilesEqual(urlA, urlB);
      }
   }
   
   /**
    *  <p>Returns a boolean indicating whether the URLs provide
    *  the same data.</p>
    */
   public static boolean areFilesEqual(URL a, URL b){
      try{
         InputStream inA = a.openStream();
         InputStream inB = b.openStream();
         return areStreamsEqual(inA, inB);
      }catch(Exception e){
         return false;
      }
   }

   /**
    *  <p>Performs a byte-by-byte comparison of input streams
    *  to determine if all of the data that can be read from
    *  them is the same or different.</p>
    */
   public static boolean areStreamsEqual(InputStream a, InputStream b){
      try{
         int byteA;
         int byteB;
         // Reading stops at the first byte that differs or at the end of either stream, and both
         // streams are closed afterwards.
         do{
            byteA = a.read();
            byteB = b.read();
         }while(byteA == byteB && byteA != -1 && byteB != -1);
         a.close();
         b.close();
         if(byteA == byteB){
            return true;
         }else{
            return false;
         }
      }catch(Exception e){
         return false;
      }
   }
   
	/**
	 *	<P>Puts data in the form of an array of bytes into a new
	 *	temporary file.</P>
	 *
	 *	@param b The data to use.
	 *	@return The file, or null if it couldn't be created.
	 */
	public static File dumpBytes(byte[] b){
		File f = null;
		try{
			f = FileManager.createTempFile();
			FileOutputStream out = new FileOutputStream(f);
			out.write(b);
			out.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		return f;
	} 
	
	/**
	 *	<P>Gets the folder with the given name in the shared media folder, or
	 *	otherwise as found by findFile.</P>
	 *
	 *	@param media The name of the media folder.
	 *	@return The folder, or null if it wasn't found.
	 */
	public static File getMediaDirectory(String media){
		File folder = null;
		// On Windows the registry media folder is checked first, and it must be a readable
		// directory. Otherwise findFile searches and prints the searched folders to System.out.
		if(OSTricks.usingWindows){
			String path = null;
			if(mediaDirectory != null){
				path = mediaDirectory + File.separator + media;
			}
			if(path != null){
				File f = new File(path);
				if(f.exists() && f.canRead() && f.isDirectory()){
					folder = f;
				}
			}
		}
		
		if(folder == null){
			folder = findFile(media, System.out);
		}
		if(folder != null){
			if(folder != null && folder.exists()){
				return folder;
			}else{
				return null;
			}
		}else{
			return null;
		}
	}
	
	/**
	 * Rewrites the file using the platform line separator, working from a temp copy. Errors are
	 * ignored, and the last line always gains a separator.
	 */
	public static void convertLineFeeds(File f){
		try{
			File temp = FileManager.createTempFile();
			copyFile(f, temp);
			
			BufferedReader in = new BufferedReader(new FileReader(temp));
		  	BufferedWriter out = new BufferedWriter(new FileWriter(f));
		  	String str;
		  	String sep = System.getProperty("line.separator");
			while ((str = in.readLine()) != null){
				out.write(new StringBuffer(str).append(sep).toString());
		  	}
		  	in.close();
		  	out.close();
		}catch(IOException e){}
	}
	
	public static boolean isValidFileName(File file){
		return isValidFileName(file.getName());
	}
	
	/**
	 * Rejects / : * ? " < > |. A backslash is allowed because on Windows it is the path separator.
	 */
	public static boolean isValidFileName(String name){
		if(name.indexOf("/") != -1){
			return false;
		}else if(name.indexOf(":") != -1){
			return false;
		}else if(name.indexOf("*") != -1){
			return false;
		}else if(name.indexOf("?") != -1){
			return false;
		}else if(name.indexOf("\"") != -1){
			return false;
		}else if(name.indexOf("<") != -1){
			return false;
		}else if(name.indexOf(">") != -1){
			return false;
		}else if(name.indexOf("|") != -1){
			return false;
		}
		return true;
	}
	
	/**
	 *	<P>Resolves a link on Windows to the file that it references.</P>
	 *
	 *	@param f The link file (the file name ends with .lnk).
	 *	@return The File that f references, or null.
	 */
	public static File resolveLnk(File f){
		// Resolves the link only for paths ending in ".lnk", by reflection on the JDK shell folder
		// class. Any failure gives null.
		if(!f.getPath().endsWith(".lnk")){
		   // not a link
		}else{
			try{
				Class c = Class.forName("sun.awt.shell.ShellFolder");
				Method m = c.getMethod("getShellFolder", new Class[] {File.class});
				Object obj = m.invoke(null, new Object[] {f});
				Method m2 = c.getMethod("getLinkLocation", new Class[] {});
				File i = (File)m2.invoke(obj, new Object[] {});
				if(i == null){
					return null;
				}else{
					return i;
				}
			}catch(Exception e){
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Returns -1 when the file cannot be read. Since a CRC32 value is never negative, -1 cannot be
	 * mistaken for a checksum.
	 */
	public static long getCRC(File file){
		if(file.exists() && file.canRead()){
			try{
				return getCRC(new FileInputStream(file));
			}catch(Exception e){
				return -1;
			}
		}else{
			return -1;
		}
	}
	
	
	public static long getCRC(InputStream inputStream) {
		long ret = -1;
		try{
			CheckedInputStream cis = new CheckedInputStream(inputStream, new CRC32());
			byte[] tempBuf = new byte[128];
			while(true){
				// The stream is read to its end only so the checksum covers every byte; the data
				// itself is thrown away.
				int count = cis.read(tempBuf);
				if(count < 0){
					break;
				}
			}
			ret = cis.getChecksum().getValue();
			cis.close();
		}catch(java.io.IOException e){}
		return ret;
	}
	
	
	public static String getCurrentDirectory(){
      String ret = "";
      File dir = new File(".");
      try{
         ret = dir.getCanonicalPath();
      }catch(IOException e1){
         ret = dir.getAbsolutePath();
      }
      // The result always ends with a separator, so a file name can be appended directly.
      if(!ret.endsWith(File.separator)){
         ret = new StringBuffer(ret).append(File.separator).toString();
      }
      return ret;
	}
	
	
}
