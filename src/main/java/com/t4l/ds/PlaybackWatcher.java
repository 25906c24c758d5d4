/*
 * Background thread started by DSAudioToolkit.playClip that polls a playing graph every
 * toolkit.delay ms, reports progress to an optional listener, replays looping entries and finally
 * stops and disposes the graph. Cancellation works by timestamps: the watcher keeps the time
 * playClip was called and quits once a later stop is recorded for the file. The outer loop
 * measures wall-clock progress since startedSystemTime, while the inner loop measures the graph's
 * own position within the interval.
 */
package com.t4l.ds;

import com.t4l.audio.AudioEntry;
import com.t4l.event.ProgressEvent;

import de.rennotro.dsj.DSFiltergraph;

import java.io.File;

import javax.swing.event.ChangeListener;

final class PlaybackWatcher extends Thread{
	final DSAudioToolkit toolkit;
	private final boolean actualLooping;
	private final long startedSystemTime;
	private final DSFiltergraph graph;
	private final double intervalStop;
	private final double intervalStart;
	private final long calledAtTime;
	private final AudioEntry audio;
	private final File file;
	private final ChangeListener listener;
	private final double startTime;
	PlaybackWatcher(DSAudioToolkit toolkit,boolean actualLooping,long startedSystemTime,DSFiltergraph graph,double intervalStop,double intervalStart,long calledAtTime,AudioEntry audio,File file,ChangeListener listener,double startTime){
		this.toolkit=toolkit;
		this.actualLooping=actualLooping;
		this.startedSystemTime=startedSystemTime;
		this.graph=graph;
		this.intervalStop=intervalStop;
		this.intervalStart=intervalStart;
		this.calledAtTime=calledAtTime;
		this.audio=audio;
		this.file=file;
		this.listener=listener;
		this.startTime=startTime;
	}
	public void run(){
		try{
			boolean finished=false;
			double realProgress;
			// Elapsed seconds over the whole-file duration when truly looping, otherwise over the
			// interval length; e.g. 1.5 s into a 3 s interval gives 0.5.
			if(actualLooping) realProgress=((System.currentTimeMillis()-startedSystemTime)/1000.0)/graph.getDuration();
			else realProgress=(((System.currentTimeMillis()-startedSystemTime)/1000.0)/(intervalStop-intervalStart));//calc now in case we are starting the clip late...
			// Keeps going until about 99% of the wall-clock span has passed or a stop newer than
			// this playback is recorded.
			while(realProgress<.99&&calledAtTime>=DSAudioToolkit.stopLastCalledAt(audio)){
				try{
					finished=false;
					double time=0;
					double progress=0;
					boolean outsideForcesTerminated=false;//audio started from the outside terminated
					while(!finished){
						// A stop later than calledAtTime ends the inner loop at once, and the
						// listener is not notified.
						outsideForcesTerminated=calledAtTime<DSAudioToolkit.stopLastCalledAt(file);
						if(outsideForcesTerminated) finished=true;
						else{
							time=graph.getTime();
							// Position as a fraction of the interval, e.g. time 2.5 in the
							// interval 1 to 3 gives 0.75.
							progress=((time-intervalStart)/(intervalStop-intervalStart));
							finished=Math.abs(progress)>.99;//the start time may have been after the movie has finished...
						}
						// The listener gets a progress event each poll and a plain event on
						// finish; its exceptions are printed and do not stop the watcher.
						try{if(listener!=null&&(!outsideForcesTerminated)){
							if(finished) listener.stateChanged(new ProgressEvent(graph));
							else listener.stateChanged(new ProgressEvent(graph,progress));
						}}
						catch(Exception e){e.printStackTrace();}
						try{Thread.sleep(toolkit.delay);}
						catch(Exception e){Thread.yield();}
					}
					if(!finished&&listener!=null) listener.stateChanged(new ProgressEvent(graph));
					//if we were asked to loop, loop
					if(audio.isLooping()){
						if(actualLooping) realProgress=((System.currentTimeMillis()-startedSystemTime)/1000.0)/audio.getDuration();
						else realProgress=(((System.currentTimeMillis()-startedSystemTime)/1000.0)/(intervalStop-intervalStart));
						// Replays from the clip's original start only while the wall-clock span is
						// not used up and no newer stop exists.
						if(realProgress<.99f&&calledAtTime>=DSAudioToolkit.stopLastCalledAt(audio)){
							graph.setTimeValue((int)Math.round(startTime*1000));
							graph.play();
						}
					}
				}catch(Exception ex){ex.printStackTrace();}
				if(actualLooping) realProgress=((System.currentTimeMillis()-startedSystemTime)/1000.0)/audio.getDuration();
				else realProgress=(((System.currentTimeMillis()-startedSystemTime)/1000.0)/(intervalStop-intervalStart));
			}
			// Cleans up only if no stop arrived since this playback began; otherwise stop has
			// already stopped, disposed and unlisted the graph.
			if(calledAtTime>=DSAudioToolkit.stopLastCalledAt(file)) {
				try{
					graph.stop();
					graph.dispose();
					toolkit.removeMovie(audio);
				}catch(Exception e){}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
