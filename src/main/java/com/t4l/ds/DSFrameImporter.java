/*
 * Reads video frames through a dsj filter graph for the FrameImporter interface. The constructor
 * opens the graph once to record size, duration and estimated frame count, then closes it. Each
 * getFrame call reopens the graph, seeks, paints its current picture into the destination and
 * closes it again, so no graph stays open between calls. Audio tracks, frame length and time scale
 * are not provided.
 */
package com.t4l.ds;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioTrack;
import com.t4l.image.ImageUtilities;

import de.rennotro.dsj.DSFiltergraph;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

public class DSFrameImporter extends FrameImporter {
	int frameIndex=0;
	DSFiltergraph movie;
	Dimension movieDimension;
	transient int time=0;
	int duration=0;
	int frameCount=0;
	public DSFrameImporter(File file){
		super(file);
		// Load failures are only printed, leaving movieDimension null and frameCount 0.
		try{loadMovie(true);}catch(Exception e){e.printStackTrace();}
	}
	public AudioTrack[]getAudioTracks(){
		return null;
	}
	public Dimension getDimensions(){
		return movieDimension;
	}
	public int getEstimatedFrameCount(){
		return frameCount;
	}
	/**
	 * Takes an image of the movie's size from the ImageUtilities pool and checks it back in if
	 * drawing fails; the caller owns a returned image.
	 */
	public BufferedImage getFrame(int i)throws Exception {
		BufferedImage image=ImageUtilities.checkoutImage(movieDimension.width,movieDimension.height);
		if(getFrame(i,image)) return image;
		ImageUtilities.checkinImage(image);
		return null;
	}
	public boolean getFrame(int i,BufferedImage dest)throws Exception {
		loadMovie(false);
		float frameRate=movie.getFrameRate();
		movie.setTimeValue((int)(i*frameRate));
		Graphics2D g=dest.createGraphics();
		movie.paint(g);
		g.dispose();
		// Closes the graph after each frame; the next call reopens it through loadMovie(false).
		stop();
		return true;
	}
	public int getFrameLength(int frameIndex){
		return 0;
	}
	public int getTimeScale(){
		return 0;
	}
	private void loadMovie(boolean stopAfterLoad)throws Exception {
		movie=DSFiltergraph.createDSFiltergraph(file.getAbsolutePath(),2,null);
		duration=movie.getDuration();
		movie.setTimeValue(0);//pause
		movie.pause();
		movieDimension=movie.getDisplaySize();
		float frameRate=movie.getFrameRate();
		// Duration divided by the graph's frame-rate value, truncated; e.g. 10000 / 40 gives 250.
		frameCount=(int)(duration/frameRate);
		if(stopAfterLoad) stop();
	}
	/**
	 * Nulls the field, so repeated calls do nothing.
	 */
	public void stop(){
		if(movie!=null){
			movie.stop();
			movie.dispose();
			movie=null;
		}
	}
}
