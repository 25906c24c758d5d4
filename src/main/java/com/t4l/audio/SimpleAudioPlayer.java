package com.t4l.audio;

import com.t4l.OSTricks;
import com.t4l.ds.DSMiddleMan;
import com.t4l.ds.SimpleDSAudioPlayer;
import com.t4l.qt.QTMiddleMan;

import java.io.File;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A simple audio player. There are subclasses depending on the type of 
file to play:
<ul><li> DirectShow files - use {@link SimpleDSAudioPlayer} </li>
 <li> mov and similar - use quicktime</li></ul>
 To start a clip just {@link #start() }, and terminate it by calling {@link #stop()}.
 <br>It uses a thread to monitor the clip to see when it stops. If it stops
 on its own the player is stopped. */
public abstract class SimpleAudioPlayer {
    /**
     * Tries DirectShow first, then QuickTime. Returns null if neither can handle the file or a
     * constructor failed. If DirectShow throws but QuickTime then succeeds, the error is cleared
     * and the QuickTime player is returned.
     */
    public static SimpleAudioPlayer getAudioPlayer(File file){
        SimpleAudioPlayer ap = null;
        Exception e = null;
        if(DSMiddleMan.isDSJavaWorking() && SimpleDSAudioPlayer.supportsFile(file)){
            try{
                ap = new SimpleDSAudioPlayer(file);
            }catch(Exception x){
                e = x;
            }
        }
        if(ap==null && QTMiddleMan.isQTJavaWorking() && SimpleQTAudioPlayer.supportsFile(file)){
            try{
                ap = new SimpleQTAudioPlayer(file);
                e = null;
            }catch(Exception x){
                // Keeps the first exception, so a DirectShow failure is the one reported when both
                // fail.
                e = (e==null)?x:e;
            }
        }
        if(e!=null){
            e.printStackTrace();
            return null;
        }
        if(ap!=null)
            System.out.println("Contructed a SimpleAudioPlayer Type: "+
                ap.getClass());
        return ap;
    }
    
    
/** The list of listeners that listen for the
 * {@link ChangeEvent} fired by this class.
 */	Vector listeners = new Vector();
    
    
    public SimpleAudioPlayer(){}
    
    
    
    /**
     * Returns false for null, directories, missing or unreadable files. DirectShow is only
     * consulted on Windows.
     */
    public static boolean supportsFile(File file){
        if(file == null || file.isDirectory() || (!file.exists()) || (
        !file.canRead()))
            return false;
        if(OSTricks.usingWindows){
            if(SimpleDSAudioPlayer.supportsFile(file))
                return true;
        }
        if(QTMiddleMan.isQTJavaWorking() && SimpleQTAudioPlayer.supportsFile(
        file))
            return true;
        return false;
    }
    
    
/** Add a change listener to this class which will be notified when the clip 
 * has started or stopped. */
	public void addChangeListener(ChangeListener cl){
		// Duplicate listeners are ignored, so each listener is notified once per change.
		if(!listeners.contains(cl))
			listeners.add(cl);
	}
	
	
	
/** Remove the given <strong>cl</strong> listener from this object.
 * @see #addChangeListener
 */
	public void removeChangeListener(ChangeListener cl){
		listeners.remove(cl);
	}
	
	
	
/** Notifies all the listeners that the state changed.
 * @see #addChangeListener
 */
	public void fireChangeListeners(){
		ChangeEvent evt = new ChangeEvent(this);
		// Listeners are called on the caller's thread, which for a stop detected by the monitor is
		// the monitor thread.
		for(int i=0;i<listeners.size();i++)
			((ChangeListener)listeners.get(i)).stateChanged(evt);
	}
    
    
    
    
    
/** The file this audio player plays. */
    protected File file;
    
/** Sets the {@link #file}. */
    public void setFile(File file) throws Exception{
        this.file = file;
    }
    
/** Gets the {@link #file}. */
    public File getFile(){
        return file;
    }
    
    
    
    
/** If this class is monitoring {@link #isPlaying()}. */
    protected boolean monitorRun = false;
    
/** A runnable that monitors whether the clip has stopped.
 * If it has it calls {@link #stop() }.
 * Runs as long as {@link #monitorRun} is <code>true</code>.
 */
    protected Runnable monitor = new Runnable(){
        // Polls every 100 ms. The loop ends when the clip is no longer playing, or when stop()
        // clears monitorRun. Exceptions from isPlaying or stop are swallowed so the loop keeps
        // polling.
        public void run(){
            monitorRun = true;
            
            while(monitorRun){
                try{
                    if(!isPlaying()){
                        // Cleared before stop() so the loop exits even if stop() throws.
                        monitorRun = false;
                        stop();
                    }
                }catch(Exception x){}
                
                try{
                    Thread.sleep(100);
                }catch(InterruptedException ie){
                    // An interrupt does not end monitoring; only monitorRun does.
                    Thread.yield();
                }
            }
        }
    };
    
    
    /** Plays this clip. */
    public abstract void start() throws Exception;
    
    /** Stops this clip (at least tries to). */
    public abstract void stop() throws Exception;
    
    
    /** If this is playing right now. */
    public abstract boolean isPlaying();
    
    
    /** Disposes this object after this class is done playing it. */
    public abstract void dispose() throws Exception;
    
    
}
