/*
 * Decides once, at class load, whether the dsj library is usable and exposes the answer through
 * isDSJavaWorking. On Windows it creates a per-user settings folder under the application-data
 * shell folder, then reaches the library's environment class by reflection to set that setup path,
 * unlock it and read its version strings. On other systems, or if any reflective step throws, the
 * library is reported as not working. Using reflection lets this class load even when the library
 * classes are absent.
 */
package com.t4l.ds;

import com.t4l.util.win32.registry.Registry;

import java.io.File;
import java.lang.reflect.Method;

public class DSMiddleMan {
	private static boolean working=false;
	private static String version=null;
	/**
	 * Case-insensitive match on the os.name system property.
	 */
	private static boolean usingWindows=System.getProperty("os.name").toUpperCase().indexOf("WINDOWS")!=-1;
	private static String macPrefFolder=System.getProperty("user.home")+"/Library/Preferences/";
	private static String windowsPrefFolder;
	static{
		evaluate();
	}
	private static void evaluate(){
		working=false;
		if(usingWindows){
			String prefFolder=com.t4l.util.win32.registry.Registry.getShellFolder(Registry.VALUE_APPDATA);
			// Falls back to an Application Data folder in the user's home when the registry lookup
			// gives null.
			if(prefFolder==null) prefFolder=System.getProperty("user.home")+File.separator+"Application Data";
			prefFolder+=File.separator+"SampleSoft";
			// A false result from mkdirs is ignored, and runtime exceptions such as a security
			// refusal are swallowed.
			try{(new File(prefFolder)).mkdirs();}
			catch(RuntimeException e){
				//swallow security exception...
			}
			windowsPrefFolder=prefFolder+File.separator;
			try{
				Class dsEnvironment=Class.forName("de.rennotro.dsj.DSEnvironment");
				Method method=dsEnvironment.getMethod("setSetupPath",new Class[]{String.class});
				method.invoke(null,new Object[]{windowsPrefFolder});
				method=dsEnvironment.getMethod("unlockDLL",new Class[]{String.class,long.class,long.class,long.class});
				method.invoke(null,new Object[]{"licensee@example.com",new Long(0),new Long(0),new Long(0)});
				method=dsEnvironment.getMethod("getDllVersion",null);
				method.invoke(null,null);
				method=dsEnvironment.getMethod("getJarVersion",null);
				method.invoke(null,null);
				method=dsEnvironment.getMethod("getVersionInfo",null);
				version=(String)method.invoke(null,null);
				// Set only after every reflective call succeeds; any Throwable, including a
				// missing class, leaves working false and version null.
				working=true;
			}catch(Throwable e){
			}
		}
		System.out.println("DSMiddleMan Reports Working:"+working+" Version:"+version);
	}
	public static boolean isDSJavaWorking(){
		return working;
	}
}
