/*
 * Plays audio through QuickTime. setFile opens the file as a Movie, replacing any earlier one, and
 * start rewinds it, plays it, notifies listeners and launches the inherited monitor thread, which
 * polls isPlaying every 100 ms and calls stop once the movie is done. stop parks the movie at its
 * end, notifies listeners and ends the monitor loop.
 */
package com.t4l.audio;

import com.t4l.io.MiscIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

/** A simple audio player. It uses QuickTime to play files. */
public class SimpleQTAudioPlayer extends SimpleAudioPlayer {
	public SimpleQTAudioPlayer(File file) throws Exception{
      setFile(file);
	}
	
	
    
    
    
    
    
    
/** The {@link Movie} used. */
    Movie movie;
    
/** The supported extensions. {<strong>wav</strong>,	<strong>aif</strong>,	
<strong>aiff</strong>,
 *								<strong>mov</strong>,	<strong>moov</strong>,	
<strong>au</strong>,	   
 *                             <strong>mp3</strong>,
 *	<strong>mpg3</strong>,	<strong>wave</strong>,	<strong>aifc</strong>,	    
<strong>midi</strong>,
 *	<strong>mid</strong>,<strong>m4v</strong>,<strong>mp4</strong>,
 *  <strong>mpg4</strong>, <strong>m4a</strong> }.).
 */
    static Vector supportedTypes;
    
    
    
    /**
     * The extension list is built on the first call and kept in the static field, then matched
     * against the type MiscIO reports for the file.
     */
    public static boolean supportsFile(File file){
        if(supportedTypes == null){
            supportedTypes = new Vector();
            String[] readableTypes={"wav",	"aif",	"aiff",	
            "mov",	"moov",	"au",	"mp3",
            "mpg3",	"wave",	"aifc",	"midi",	"mid","m4v",
			"mp4","mpg4", "m4a" };
            
            for(int i=0;i<readableTypes.length;i++)
                supportedTypes.add(readableTypes[i]);
        }
        
        String type = MiscIO.getFileType(file, true);
        return supportedTypes.contains(type);
    }
    
    
/** Sets the current file. */
	public void setFile(File file) throws Exception{
		if(!file.exists()){
			System.err.println(file.getAbsolutePath());
			throw new FileNotFoundException();
		}
        try{
            // The previous movie is stopped and disposed before a new one is loaded; errors there
            // are ignored so the new file still loads.
            if(movie != null){
                stop();
                dispose();
            }
        }catch(Exception x){}
        super.setFile(file);
        
        QTFile f = new QTFile(file);
        OpenMovieFile omf = OpenMovieFile.asRead(f);
        movie = Movie.fromFile(omf);
        TaskAllMovies.addMovieAndStart();
	}
	
	
    
    
    public void start() throws Exception{
			movie.goToBeginning();
			movie.start();
			fireChangeListeners();
                        
                        if(!monitorRun)
                            new Thread(monitor).start();
    }
    
    
    public void stop() throws Exception{
			movie.stop();
			// Moving to the end makes isDone true, so isPlaying reports false after a stop.
			movie.goToEnd();
			fireChangeListeners();
                        // Clearing the flag ends the monitor thread's loop on its next pass.
                        monitorRun = false;
    }
	
/** If this is playing right now. */
	public boolean isPlaying(){
        if(movie == null)
            return false;
        try{
          return !movie.isDone();
        }
        catch(Throwable t){
            return false;
            
        }
	}
	
    
    public void dispose() throws Exception{
        movie.disposeQTObject();
        file = null;
    }
    
}
