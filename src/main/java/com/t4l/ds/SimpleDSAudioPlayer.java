/*
 * SimpleAudioPlayer backed by one dsj filter graph per file. setFile opens the graph and parks it
 * paused at 0. start rewinds and plays, while stop pauses and seeks to the end so that isPlaying,
 * which compares position with duration, turns false. Change listeners fire on start and stop, and
 * start launches the superclass monitor unless it is already running.
 */
package com.t4l.ds;

import com.t4l.audio.SimpleAudioPlayer;
import com.t4l.io.MiscIO;

import de.rennotro.dsj.DSFiltergraph;

import java.io.File;
import java.util.Vector;

public class SimpleDSAudioPlayer extends SimpleAudioPlayer{
	/**
	 * Filled on the first supportsFile call from the same extensions DSAudioToolkit lists.
	 */
	static Vector supportedTypes;
	DSFiltergraph movie;
	public static boolean supportsFile(File file){
		if(supportedTypes==null){
			supportedTypes=new Vector();
			String[]readableTypes={"wav","au","mp3","mpg3","wave","aifc","midi","mid","m4v","mp4","mpg4","m4a"};
			for(int i=0;i<readableTypes.length;i++)
				supportedTypes.add(readableTypes[i]);
		}
		// Exact match, so the type from MiscIO must come back in the same lowercase form as the
		// list.
		String type=MiscIO.getFileType(file,true);
		return supportedTypes.contains(type);
	}
	public SimpleDSAudioPlayer(File file)throws Exception {
		setFile(file);
	}
	/**
	 * Leaves the graph paused at the start, so sound begins only with start().
	 */
	public void setFile(File file)throws Exception {
		super.setFile(file);
		movie=DSFiltergraph.createDSFiltergraph(file.getAbsolutePath(),2,null);
		movie.setTimeValue(0);//pause
		movie.pause();
	}
	public void dispose()throws Exception{
		movie.stop();
		movie.dispose();
		file=null;
	}
	public boolean isPlaying(){
		// Playing means the position has not yet reached the duration; stop() seeks to the end to
		// make this false.
		if(movie.getTime()<movie.getDuration()) return true;
		return false;
	}
	public void start()throws Exception{
		movie.setTimeValue(0);
		movie.play();
		fireChangeListeners();
		//immediately fire listeners
		if(!monitorRun) new Thread(monitor).start();
	}
	public void stop()throws Exception{
		movie.pause();
		movie.setTimeValue(movie.getDuration());
		fireChangeListeners();
		monitorRun=false;
	}
}
