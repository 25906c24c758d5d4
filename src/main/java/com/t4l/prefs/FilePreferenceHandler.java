/*
 * Persists a Properties set as a Deflater-compressed file and reads it back. A handler either
 * takes an explicit File or resolves a name through getFile against per-OS roaming and non-roaming
 * folders that are computed once from os.name in static initialisation. save compresses with
 * BEST_COMPRESSION and load inflates, so only files written by save can be read back. An
 * unreadable, missing or empty file makes load return an empty Properties instead of throwing, and
 * includeOutput controls most of the diagnostic messages.
 */
package com.t4l.prefs;

import com.t4l.Application;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.util.win32.registry.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class FilePreferenceHandler implements PreferenceStorageHandler {
	
	File file;
	/**
	 * When false, most load diagnostics are silenced and isHidden reports true.
	 */
	boolean includeOutput = true;
	boolean roaming;
	boolean supportsExternalResources = true;
	
	/**
	 * A failure in createNewFile is logged, not thrown, so the handler is built anyway; a null
	 * file causes a NullPointerException that the same catch logs.
	 */
	public FilePreferenceHandler(File file, boolean supportsExternalResources) {
		this.file = file;
		this.supportsExternalResources = supportsExternalResources;
		try {
			file.createNewFile();
		} catch (Exception e) {
			System.err.println("file: \"" + file + "\"");
			if (file == null)
				System.err.println("file: null");
			else
				System.err.println("file: \"" + file.getAbsolutePath() + "\"");
			ErrorManager.println(e);
		}
	}

	public boolean isHidden() {
		return !includeOutput;
	}

	/**
	 * getFile throws for a null name or an unrecognised OS, and those exceptions propagate; if it
	 * returns null after an IO failure, the NullPointerException from createNewFile is caught and
	 * "file: null" is printed.
	 */
	public FilePreferenceHandler(String name, boolean roaming, boolean includeOutput, boolean supportsExternalResources) throws Exception {
		this.roaming = roaming;
		this.supportsExternalResources = supportsExternalResources;
		this.includeOutput = includeOutput;
		file = getFile(name, roaming);
		try {
			file.createNewFile();
		} catch (Exception e) {
			System.err.println("name: \"" + name + "\"");
			System.err.println("roaming: " + roaming);
			System.err.println("includeOutput: " + includeOutput);
			if (file == null)
				System.err.println("file: null");
			else
				System.err.println("file: \"" + file.getAbsolutePath() + "\"");
			ErrorManager.println(e);
		}
	}

	public boolean canRead() {
		if (file == null)
			return false;
		// Any exception from the permission check, such as a SecurityException, counts as not
		// readable.
		try {
			return file.canRead();
		} catch (Exception e) {
			if (PreferenceManager.debugging)
				ErrorManager.println(e);
			return false;
		}
	}

	public boolean canWrite() {
		if (file == null)
			return false;
		try {
			return file.canWrite();
		} catch (Exception e) {
			if (PreferenceManager.debugging)
				ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Writes the information stored in info back to the file specified in the constructor.
	 */
	public void save(Properties info) throws IOException {
		// Writes through a best-compression DeflaterOutputStream that load must inflate; dos is
		// closed before fos so the deflater's remaining output is written before the file is
		// closed.
		file.createNewFile();
		FileOutputStream fos = new FileOutputStream(file);
		DeflaterOutputStream dos = new DeflaterOutputStream(fos, new Deflater(Deflater.BEST_COMPRESSION));
		info.store(dos, "Preferences");
		dos.close();
		fos.close();
	}

	public String toString() {
		if (file == null)
			return "File (null)";
		return "FilePreferenceHandler[" + file.getAbsolutePath() + " canRead=" + canRead() + " canWrite=" + canWrite() + " supportsExternalResources=" + supportExternalResources() + "]";
	}

	/**
	 * Returns null on an OS that matches none of the three flags.
	 */
	public static String getRoamingPrefFolder() {
		if (usingMac)
			return macRoamingPrefFolder;
		if (usingWindows)
			return windowsRoamingPrefFolder;
		if (usingLinux)
			return linuxRoamingPrefFolder;
		return null;
	}

	/**
	 * Each flag is a case-insensitive substring match on os.name, for example "Mac OS X" sets
	 * usingMac; the three are declared before the static block, so they are set when it runs.
	 */
	public static boolean usingMac = System.getProperties().getProperty("os.name").toLowerCase().indexOf("mac") != -1;
	public static boolean usingWindows = System.getProperties().getProperty("os.name").toLowerCase().indexOf("windows") != -1;
	public static boolean usingLinux = System.getProperties().getProperty("os.name").toLowerCase().indexOf("linux") != -1;

	private static String macRoamingPrefFolder = System.getProperty("user.home") + "/Library/Preferences/";
	private static String windowsRoamingPrefFolder;
	/**
	 * The Mac non-roaming folder is system-wide rather than under user.home.
	 */
	private static String macNonroamingPrefFolder = "/Library/Preferences/";
	private static String windowsNonroamingPrefFolder;
	private static String linuxRoamingPrefFolder = System.getProperty("user.home") + "/.examplevendor/";
	private static String linuxNonroamingPrefFolder;
	
	static {
		// Windows takes its non-roaming folder from the registry install location and its roaming
		// folder from the APPDATA shell folder, falling back to user.home\Application Data, and
		// creates that folder; on Linux the non-roaming folder is the canonical working directory.
		if (usingWindows) {
			windowsNonroamingPrefFolder = Registry.getAppValue(Application.APPLICATION_NAME, Registry.VALUE_INSTALL_LOC);

			String p = Registry.getShellFolder(Registry.VALUE_APPDATA);
			if (p == null) {
				p = System.getProperty("user.home") + File.separator + "Application Data";
			}
			p = p + File.separator + "ExampleVendor";
			try {
				new File(p).mkdirs();
			} catch (RuntimeException e) {
			}
			windowsRoamingPrefFolder = p + File.separator;
		} else if (usingLinux) {
			String ret = "";
			File dir = new File(".");
			try {
				ret = dir.getCanonicalPath();
			} catch (IOException e1) {
				ret = dir.getAbsolutePath();
			}
			if (!ret.endsWith(File.separator))
				ret += File.separator;
			linuxNonroamingPrefFolder = ret;
		}

	}

	/**
	 * The OS flag and the roaming flag select the folder. If the Windows registry value was null,
	 * File(String, String) treats the null parent as absent and the name resolves against the
	 * working directory.
	 */
	protected static File getFile(String fileName, boolean roaming) {
		if (fileName == null)
			throw new RuntimeException("Attempt to access preferences before told the name of the " + "preference file.");

		File file;
		if (usingMac && roaming)
			file = new File(macRoamingPrefFolder, fileName);
		else if (usingMac && !roaming)
			file = new File(macNonroamingPrefFolder, fileName);
		else if (usingWindows && roaming)
			file = new File(windowsRoamingPrefFolder, fileName);
		else if (usingWindows && !roaming)
			file = new File(windowsNonroamingPrefFolder, fileName);
		else if (usingLinux && roaming)
			file = new File(linuxRoamingPrefFolder, fileName);
		else if (usingLinux && !roaming)
			file = new File(linuxNonroamingPrefFolder, fileName);
		else
			throw new RuntimeException("Couldn't initialize the FilePreferenceHandler for " + "\"" + System.getProperty("os.name") + "\".");

		try {
			// Only a new file gets its parent directories created and, for non-roaming files on
			// Mac or Linux, chmod 775 so other users can share it; the command's output and exit
			// status are printed, and any exception from running it is ignored.
			if (!file.exists()) {
				File pd = file.getParentFile();
				if (pd != null)
					pd.mkdirs();
				file.createNewFile();
				// chmod 775 on Mac OS and Linux
				if ((usingMac || usingLinux) && !roaming) {
					String cmd[] = new String[3];
					cmd[0] = "chmod";
					cmd[1] = "775";
					cmd[2] = file.getAbsolutePath();
					try {
						Process p = Runtime.getRuntime().exec(cmd);
						InputStream in = p.getInputStream();
						System.out.println(new String(MiscIO.readInputStream(in, null, -1)));
						int i = p.waitFor();
						System.out.println("Exit Status: " + i);
					} catch (Exception e) {
					}

				}
			}
		} catch (java.io.IOException e) {
			System.err.println("The following error occurred while trying to create the file \"" + file.getAbsolutePath() + "\":");
			ErrorManager.println(e);
			// A null return lets the calling constructor log the failure.
			return null;
		}

		return file;
	}

	public Properties load() throws IOException {
		if (!canRead()) {
			if (includeOutput)
				if (file == null)
					System.err.println("FilePreferenceHandler: null preferences can not be " + "read.");
				else
					System.err.println("FilePreferenceHandler: \"" + file.getAbsolutePath() + "\" could not be read.  No " + "preferences loaded from this file.");
			return new Properties();
		}
		Properties data = new Properties();
		// Requiring a nonzero length means an empty file is never inflated; a read or parse
		// failure is reported, and the exception itself is logged whatever includeOutput says.
		if (file.exists() && file.length() > 0) {
			try {
				FileInputStream in = new FileInputStream(file);
				InflaterInputStream in2 = new InflaterInputStream(in);
				data.load(in2);
				in2.close();
				in.close();
			} catch (Exception e) {
				if (includeOutput)
					System.err.println("FilePreferenceHandler: Preferences \"" + file.getAbsolutePath() + "\" could not be read:");
				ErrorManager.println(e);
			}
		} else {
			if (!file.exists()) {
				if (includeOutput)
					System.err.println("FilePreferenceHandler: \"" + file.getAbsolutePath() + "\" was not found.  No preferences loaded from this file.");
			} else if (file.length() == 0) {
				if (includeOutput)
					System.err.println("FilePreferenceHandler: \"" + file.getAbsolutePath() + "\" had a length of zero.  No preferences loaded from this file.");
			}
		}
		return data;
	}

	public File getFile() {
		return file;
	}

	public boolean supportExternalResources() {
		return supportsExternalResources;
	}

}
