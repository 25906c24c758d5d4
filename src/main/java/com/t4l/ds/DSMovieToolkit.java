/*
 * MovieToolkit that only imports: it reads the listed video extensions through DSFrameImporter and
 * offers no export, settings change or writable types. Construction throws a RuntimeException
 * unless DSMiddleMan found the library working, so a successfully built instance implies the
 * library loaded.
 */
package com.t4l.ds;

import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Frame;
import java.io.File;

public class DSMovieToolkit implements MovieToolkit{
	public DSMovieToolkit(){
		if(!DSMiddleMan.isDSJavaWorking()) throw new RuntimeException("DSMovieToolkit: This MovieToolkit could not be constructed.");
	}
	public boolean changeMovieSettings(String filetype,String extractedSettingsString,Frame host,Animation animation,PreferenceManager pref){
		return false;
	}
	public File exportMovie(Animation animation,FeedbackMonitor progressMonitor,String exportType,String exportSpecificInformation,boolean showSettingsDialog,File toBecomeFile,PreferenceManager pref){
		return null;
	}
	/**
	 * Construction errors are logged and null is returned instead of an exception.
	 */
	public FrameImporter getFrameImporter(File file){
		FrameImporter fi=null;
		try{fi=new DSFrameImporter(file);}
		catch(Exception e){
			ErrorManager.println(e);
		}
		return fi;
	}
	public String[]getReadableFileTypes(){
		return new String[]{"wmv","asf","flv","avi","mp4","mpg","mpeg","divx","dv","3gp"};
	}
	/**
	 * Null, not an empty array, stands for no writable types.
	 */
	public String[]getWriteableFileTypes(){
		return null;
	}
	public void shutdown(){}
}
