/*
 * Implements AudioToolkit on dsj filter graphs, keeping one graph per audio entry ID in the static
 * movies table. getMovie opens a graph on first use, seeks it to 0 and pauses it. play waits until
 * the entry's scheduled moment and hands off to playClip, which seeks, clamps the rate, starts the
 * graph and may launch a PlaybackWatcher. stop records a per-file timestamp in stopLastTable, and
 * pending play threads and watchers compare their own start times against it to learn they were
 * cancelled. Copy, cut, delete and paste are unsupported and report false.
 */
package com.t4l.ds;

import com.t4l.UserCancelledException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioToolkit;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

import quicktime.QTSession;

public class DSAudioToolkit implements AudioToolkit{
	
	/**
	 * Maps Long entry IDs to their graphs; being static, every toolkit instance shares the same
	 * graphs, and shutdown clears them all.
	 */
	static Hashtable movies=new Hashtable();
	static DSFilterInfo[][]devices;
	
	/**
	 * Editing is not supported here: it prints a notice and a stack trace and returns false
	 * without touching the entry.
	 */
	public boolean copyClip(AudioEntry audio,double startTime,double duration){
		System.err.println("Cannot do DSAudioToolkit.copyClip()");
		Thread.dumpStack();
		return false;
	}
	
	
	/**
	 * No graph is opened here; getMovie creates one lazily the first time the entry is queried or
	 * played.
	 */
	public AudioEntry createAudioEntry(File file,String name)throws Exception {
		return new AudioEntry(0,file,name);
	}
	
	
	public boolean cutClip(AudioEntry audio,double startTime,double duration){
		System.err.println("Cannot do DSAudioToolkit.cutClip()");
		Thread.dumpStack();
		return false;
	}
	
	
	public boolean deleteClip(AudioEntry audio,double startTime,double duration)throws Exception {
		System.err.println("Cannot do DSAudioToolkit.deleteClip()");
		Thread.dumpStack();
		return false;
	}
	/**
	 * Opening the graph doubles as a readability check: any non-null type is enough for display,
	 * and null means the file could not be opened.
	 */
	public String getDataType(AudioEntry audio) {
		DSFiltergraph graph=getMovie(audio,true);
		if(graph!=null) return "sound";//something just so it's shown correctly on the timeline
		return null;
	}
	/**
	 * Returns 0 when no graph can be created for the file.
	 */
	public double getNaturalDuration(AudioEntry audio)throws Exception {
		DSFiltergraph graph=getMovie(audio,true);
		if(graph!=null) return graph.getDuration();
		return 0;
	}
	/**
	 * Same extension list as SimpleDSAudioPlayer.supportsFile, so the two lists need to change
	 * together.
	 */
	String[]readableTypes={"wav","au","mp3","mpg3","wave","aifc","midi","mid","m4v","mp4","mpg4","m4a"};
	
	public String[]getReadableFileTypes(){
		return readableTypes;
	}
	public boolean pasteClip(AudioEntry audio,double insertionPoint){
		System.err.println("Cannot do DSAudioToolkit.pasteClip()");
		Thread.dumpStack();
		return false;
	}
	/**
	 * The wait target is the entry's start time in seconds times 1000 plus startTime, compared
	 * with System.currentTimeMillis(); e.g. entry start 2.0 and startTime T gives a target of
	 * T+2000 ms.
	 */
	public boolean play(final AudioEntry audio,boolean blocking,final long startTime,final double duration)throws Exception {
		DSFiltergraph graph=getMovie(audio,true);
		if(graph==null){
			return false;
		}
		// One-element array lets the anonymous Runnable hand an exception back to a blocking
		// caller; in the threaded case it is only logged.
		final Exception[]error={null};
		
		Runnable runnable=new Runnable(){
			public void run(){
				long startedWaitingTime=System.currentTimeMillis();
				long shouldStartTime=(long)(audio.getStartTime()*1000+startTime);
				// An interrupted sleep just yields, and the loop recomputes the remaining wait.
				while(System.currentTimeMillis()<shouldStartTime) {
					try{Thread.sleep(shouldStartTime-System.currentTimeMillis());}
					catch(Exception e){Thread.yield();}
				}
				// A stop for this file recorded after the wait began cancels this playback.
				if(startedWaitingTime<stopLastCalledAt(audio)) return;
				// Lateness in seconds, e.g. waking 120 ms late gives 0.12; scaled by the rate it
				// becomes both the start position and the interval start, and the interval ends
				// duration seconds later.
				double startTime=(System.currentTimeMillis()-shouldStartTime)/1000.0;//started playing later, use systemStartTime otherwise...
				float rate=audio.getRate();
				try{playClip(audio,shouldStartTime,startTime*rate,startTime*rate,(startTime+duration)*rate,rate,null);}
				catch(Exception e){
					error[0]=e;
					ErrorManager.println(e);
				}
			}
		};
		// Blocking runs the wait and playback on the caller's thread and rethrows any failure;
		// otherwise a new thread runs them and errors are only logged.
		if(blocking) {
			runnable.run();
			if(error[0]!=null) throw error[0];
		}
		else {
			Thread playThread=new Thread(runnable);
			playThread.start();
		}
		return true;
	}
	/**
	 * Polling interval in milliseconds that PlaybackWatcher sleeps between progress checks.
	 */
	long delay=50;
	public boolean playClip(final AudioEntry audio,final long systemStartingTime,double startTime,double intervalStart,double intervalStop,float playbackRate,ChangeListener listener)throws Exception {
		DSFiltergraph graph=getMovie(audio,true);
		if(graph==null){
			return false;
		}
		Throwable error=null;
		try{
			// Whole-file looping applies only when no listener is attached; with a listener the
			// requested interval is kept.
			boolean actualLooping=listener==null&& audio.isLooping();
			// Looping entries cap the interval at the file's natural length; non-looping ones cap
			// it at duration times rate, e.g. a 4 s entry at rate 0.5 ends at 2.
			if(audio.isLooping()) intervalStop=Math.min(audio.getNaturalDuration(),intervalStop);//make sure interval stop is no greater than movie duration
			if(actualLooping) intervalStart=0;//looping always starts from the beginning
			if(!audio.isLooping())intervalStop=Math.min(intervalStop,audio.getDuration()*audio.getRate());
			while(startTime>intervalStop) startTime%=(intervalStop-intervalStart);//adjust if needed...
			final double startTimeF=startTime;
			
			final double intervalStopF;
			final double intervalStartF;
			final long calledAtTime=System.currentTimeMillis();
			// A negative systemStartingTime means playback is timed from this call.
			final long startedSystemTime=(systemStartingTime<0)?calledAtTime:systemStartingTime;
			long t=(long)(startedSystemTime+1000*audio.getDuration()+.5);
			if(!actualLooping) t=(long)(startedSystemTime+1000*(audio.getNaturalDuration()-startTimeF)+.5);
			final long estimatedFinishTime=t;
			
			intervalStopF=intervalStop;
			intervalStartF=intervalStart;
			// The graph is seeked in milliseconds, e.g. 1.25 s becomes 1250.
			graph.setTimeValue((int)Math.round(startTimeF*1000));
			// Rate is clamped to the range -1 to 2 before it reaches the graph.
			if(playbackRate<-1) playbackRate=-1;
			if(playbackRate>2){
				playbackRate=2;
			}
			graph.setRate(playbackRate);
			final File file=audio.getFile();
			// The watcher is built before play but started only when a listener wants progress or
			// the entry loops; otherwise the graph plays unwatched until stop or shutdown.
			final Thread watcher=new PlaybackWatcher(this,actualLooping,startedSystemTime,graph,intervalStopF,intervalStartF,calledAtTime,audio,file,listener,startTimeF);
			graph.play();
			if(listener!=null||audio.isLooping()) watcher.start();
		}catch(Throwable t){
			error=t;
			ErrorManager.println(t);
		}
		// Throwables that are not Exceptions are logged and swallowed, and true is still returned.
		if(error!=null&&error instanceof Exception) throw (Exception)error;
		return true;
	}
	/**
	 * A dialog that cannot be built closes the QTSession and is reported as
	 * UnsupportedOperationException; a null file means the user cancelled, and a missing file is
	 * unsupported.
	 */
	public AudioEntry record(JFrame host)throws UnsupportedOperationException,UnsupportedEncodingException {
		DSAudioCaptureDialog dialog;
		try{dialog=new DSAudioCaptureDialog(host);}
		catch(Exception e) {
			System.err.println("The following error occurred when I tried to initialize the sound recorder:");
			ErrorManager.println(e);
			QTSession.close();
			throw new UnsupportedOperationException(e.getLocalizedMessage());
		}
		dialog.show();
		final File outputFile=dialog.getFile();
		dialog=null;
		if(outputFile==null) throw new UserCancelledException();
		if(!outputFile.exists()) throw new UnsupportedOperationException();
		return new AudioEntry(0,outputFile,AudioUtilities.strings.get("QTAudioToolkit.DefaultRecordedAudioName"));
	}
	/**
	 * Stops and disposes every cached graph and empties the table; values that are not graphs are
	 * simply removed.
	 */
	public void shutdown() {
		Enumeration keys=movies.keys();
		while(keys.hasMoreElements()){
			Object key=keys.nextElement();
			Object m=movies.get(key);
			if(m instanceof DSFiltergraph){
				DSFiltergraph graph=(DSFiltergraph)m;
				graph.stop();
				graph.dispose();
			}
			movies.remove(key);
		}
	}
	/**
	 * Stores the stop time for the file before stopping, so play threads and watchers started
	 * earlier see they were cancelled; only an already open graph is stopped, and none is created.
	 */
	public boolean stop(AudioEntry audio)throws Exception {
		DSFiltergraph graph=getMovie(audio,false);
		if(graph!=null){
			long t=System.currentTimeMillis();
			stopLastTable.put(audio.getFile(),new Long(t));
			graph.stop();
			graph.dispose();
			removeMovie(audio);
			return true;
		}
		return false;
	}
	/**
	 * File to its last stop time in milliseconds; a file never stopped yields 0, so any start time
	 * counts as later.
	 */
	private static Hashtable stopLastTable=new Hashtable();
	public static long stopLastCalledAt(AudioEntry e){
		return stopLastCalledAt(e.getFile());
	}
	public static long stopLastCalledAt(File f){
		Long l=(Long)stopLastTable.get(f);
		return (l==null)?0:l.longValue();
	}
	/**
	 * A cached value that is not a graph is removed and null returned, even when create is true. A
	 * new graph is opened on the absolute path, parked paused at 0 and cached; creation failures
	 * are swallowed and give null, which callers treat as unplayable.
	 */
	private DSFiltergraph getMovie(AudioEntry audio,boolean create){
		Long ID=new Long(audio.getID());
		Object m=movies.get(ID);
		if(m!=null){
			if(m instanceof DSFiltergraph) return (DSFiltergraph)m;
			movies.remove(ID);
		}
		else if(create){
			try{
				DSFiltergraph newGraph=DSFiltergraph.createDSFiltergraph(audio.getFile().getAbsolutePath(),2,null);
				newGraph.setTimeValue(0);//set to 0 and pause
				newGraph.pause();
				movies.put(ID,newGraph);
				return newGraph;
			}
			catch(Exception e) {}
		}
		return null;
	}
	/**
	 * Package-level so PlaybackWatcher can drop the graph it has just disposed.
	 */
	final void removeMovie(AudioEntry audio){
		Long ID=new Long(audio.getID());
		movies.remove(ID);
	}
}
