/*
 * Builds a slide show as a flat array of frames that a frame-based animation player can paint one
 * at a time. The constructor first letterboxes each picture to the output size with
 * CenteredPaintable. createSlides then expands the slides into still frames (BasicSlide) and
 * one-24th-second transition frames (TransitionSlide), and places each slide's audio on slideTrack
 * at its start time. Background music is then tiled over the total duration on backgroundTrack.
 * paint(frame) hands the frame to its Slide, and transition frames call prepTransition, which
 * keeps the current TransitionManager setup in static fields shared by every instance.
 */
package com.t4l.slideshow;

import com.t4l.animation.AbstractAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Paintable;
import com.t4l.awt.ScalablePaintable;
import com.t4l.error.ErrorManager;
import com.t4l.transition.BasicTransitions;
import com.t4l.transition.TransitionManager;
import com.t4l.visual.VisualCanvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class SlideShowAnimation extends AbstractAnimation
{
	/**
	 * One frame of the show, lasting numerator/denominator seconds.
	 */
	abstract class Slide
	{
		int numerator;
		int denominator;

		public Slide(int numerator, int denominator)
		{
			this.denominator = denominator;
			this.numerator = numerator;
		}

		/**
		 * Converts the length to units of 1/denominator s with integer division. A 3 s still is
		 * 72/24, so getDuration(1000) gives 72*1000/24 = 3000, while a 1/24 transition frame gives
		 * 1000/24 = 41.
		 */
		public int getDuration(int denominator)
		{
			return numerator*denominator/this.denominator;
		}

		public abstract void paint(Graphics2D g);
	}

	AudioTrack backgroundTrack = new AudioTrack();

	/**
	 * Static, so these shared fields record the transition last prepared by any slide show; an
	 * empty name means none is prepared.
	 */
	static String lastTransitionName = "";
	static String lastTransitionOptions = "";
	/**
	 * Read once when the class loads; random transitions are drawn from this list.
	 */
	static String[] transitionNames = TransitionManager.getNames(false);

	Dimension bounds;
	Slide[] slides;

	float slideDuration;
	float transitionDuration;
	boolean waitForAudio;
	String permanentTransitionName;
	String permanentTransitionType;
	Color initialColor;

	public SlideShowAnimation(Dimension d, Paintable[] slides, boolean waitForAudio, float slideDuration, float transitionDuration, Color padWithColor, File backgroundMusicFile)
	{
		this(d,slides,waitForAudio,slideDuration,transitionDuration,null,null,padWithColor, backgroundMusicFile);
	}

	public SlideShowAnimation(Dimension d, Paintable[] slides, boolean waitForAudio, float slideDuration, float transitionDuration, String transitionName, String transitionOptions, Color padWithColor, File backgroundMusicFile)
	{
		// The slides are wrapped into a new array, so the caller's array is left untouched.
		bounds = new Dimension(d.width, d.height);
		CenteredPaintable[] slides2 = wrapSlides(slides);

		this.slideDuration = slideDuration;
		this.transitionDuration = transitionDuration;
		this.waitForAudio = waitForAudio;
		initialColor = padWithColor;
		if(transitionName == null) transitionName = "";
		if(transitionOptions == null) transitionOptions = "";
		permanentTransitionName = transitionName;
		permanentTransitionType = transitionOptions;

		// RuntimeExceptions pass through unchanged, and checked exceptions from building the
		// slides are logged and rethrown as a RuntimeException.
		try
		{
			createSlides(slides2);
		}
		catch(RuntimeException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			ErrorManager.println(e);
			throw new RuntimeException("An audio-related problem occured while preparing the slides of this slide show.");
		}

		// Background music is repeated as necessary until the end of the slide show.
		double totalDuration = getDuration();
		if(backgroundMusicFile != null)
		{
			try
			{
				AudioEntry backgroundMusic = new AudioEntry(backgroundMusicFile);
				// Adds a new entry at each step of the loaded file's duration, and each entry is
				// cut to the time that remains. With a 10 s show and 4 s of music, entries start
				// at 0, 4 and 8, and the last is 2 s long.
				for(double t1 = 0; t1 < totalDuration; t1 += backgroundMusic.getDuration())
				{
					AudioEntry e = new AudioEntry(backgroundMusicFile);
					e.setStartTime(t1);
					e.setDuration(Math.min(totalDuration-t1,e.getNaturalDuration()));
					e.setLooping(true);
					backgroundTrack.addAudioEntry(e, t1);
				}
			}
			catch(RuntimeException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				ErrorManager.println(e);
				throw new RuntimeException("The background audio could not be loaded.");
			}
		}
	}

	public double getDuration()
	{
		double sum = 0;
		// Each frame is rounded to whole milliseconds, so a transition frame adds 0.041 s here.
		for(int i1 = 0; i1 < slides.length; i1++) sum += slides[i1].getDuration(1000)/1000.0;
		return sum;
	}

	/**
	 * Field initializers run before the constructor body, so this track exists when createSlides
	 * fills it.
	 */
	AudioTrack slideTrack = new AudioTrack();
	public AudioTrack getAudioTrack(int index)
	{
		// Index 0 is the background music, and any other index returns the per-slide audio.
		if(index == 0) return backgroundTrack;
		else return slideTrack;
	}

	public int getAudioTrackCount()
	{
		return 2;
	}

	private CenteredPaintable[] wrapSlides(Paintable[] in)
	{
		CenteredPaintable[] out = new CenteredPaintable[in.length];
		// Slides that are already centered are reused as they are, and all others are wrapped.
		for(int i1 = 0; i1 < in.length; i1++) if(!(in[i1] instanceof CenteredPaintable)) out[i1] = new CenteredPaintable(in[i1]); else out[i1] = (CenteredPaintable)in[i1];
		return out;
	}

	class CenteredPaintable implements Paintable
	{
		Paintable paintable;
		/**
		 * Scale factor that fits the picture inside bounds. For a 640x480 frame and an 800x400
		 * picture, wRatio is 0.8 and hRatio is 1.2, so ratio is 0.8 and the picture becomes
		 * 640x320 with 80 px bands above and below.
		 */
		float ratio;
		AffineTransform transform;
		float newWidth;
		float newHeight;
		Rectangle2D rect;

		public CenteredPaintable(Paintable p)
		{
			paintable = p;
			float wRatio = bounds.width/ (float) p.getWidth();
			float hRatio = bounds.height/ (float) p.getHeight();
			ratio = Math.min(wRatio,hRatio);
			newWidth = p.getWidth()*ratio;
			newHeight = p.getHeight()*ratio;
			// Maps the picture's top-left, top-right and center onto the matching points of the
			// scaled rectangle centered in bounds.
			transform = AffineTransformUtils.createTransform(
				new Point2D.Double(0,0),
				new Point2D.Double(p.getWidth(),0),
				new Point2D.Double(p.getWidth()/2f,p.getHeight()/2f),

				new Point2D.Double(bounds.width/2f-newWidth/2f,bounds.height/2f-newHeight/2f),
				new Point2D.Double(bounds.width/2f+newWidth/2f,bounds.height/2f-newHeight/2f),
				new Point2D.Double(bounds.width/2f,bounds.height/2f)
			);
			rect = new Rectangle2D.Float(0,0,p.getWidth(),p.getHeight());
		}

		/**
		 * Reports the full frame size, so the wrapped slide always matches bounds.
		 */
		public int getWidth()
		{
			return bounds.width;
		}

		public int getHeight()
		{
			return bounds.height;
		}

		public File getAudioFile()
		{
			// Only a VisualCanvas with an AudioEntry stored under KEY_AUDIO supplies audio.
			if(paintable instanceof VisualCanvas)
			{
				AudioEntry e = (AudioEntry) ((VisualCanvas)paintable).getValue(AudioUtilities.KEY_AUDIO);
				if(e == null) return null;
				else return e.getFile();
			}
			else return null;
		}

		public void paint(Graphics g, boolean topleft)
		{
			Graphics2D g2 = (Graphics2D)g;
			// Black fills the letterbox bands, and the white fill behind the picture shows through
			// any transparent areas.
			g2.setColor(Color.black);
			g2.fillRect(0,0,bounds.width,bounds.height);
			g2.setColor(Color.white);
			AffineTransform old = g2.getTransform();
			g2.transform(transform);
			g2.fill(rect);
			paintable.paint(g2,true);
			g2.setTransform(old);
		}
	}

	private void prepTransition(String name, String options)
	{
		// Does nothing while the same name and options stay in use, so TransitionManager is set up
		// once per run of frames, not once per frame.
		if(!name.equals(lastTransitionName) || ! options.equals(lastTransitionOptions))
		{

			if(lastTransitionName.length() > 0)
			{
				try
				{
					// Errors while releasing the old transition are only logged, so preparing the
					// next one still happens.
					TransitionManager.finishedTransition(lastTransitionName, lastTransitionOptions, bounds);
				}
				catch(Exception e)
				{
					ErrorManager.println(e);
				}
			}

			lastTransitionName = name;
			lastTransitionOptions = options;
			if(lastTransitionName.length() > 0)
			{
				TransitionManager.prepareTransition(lastTransitionName, lastTransitionOptions, bounds);
			}
		}
	}

	private void createSlides(CenteredPaintable[] slides) throws UnsupportedEncodingException
	{
		ColorPaintable color = new ColorPaintable(initialColor);

		Vector slideList = new Vector();
		String transitionName = permanentTransitionName, transitionOptions = permanentTransitionType;
		// Rounds the frame count at 24 fps, so 1.0 s gives (int)23.5 = 23; the loop below then
		// adds frames 1 to 22 with progress i2/23.
		int transitionFrameCount = (int)(transitionDuration*24f-0.5);

		double totalTimeSoFar = 0;

		// first transition, from initialColor to this.slides[0]
		if(initialColor != null)
		{
			for(int i1 = 0; i1 < 24; i1++)
			{
				slideList.add(new TransitionSlide(i1/ 24f,color,slides[0],BasicTransitions.BLEND,""));
				totalTimeSoFar += 1/24.0;
			}
		}

		for(int i1 = 0; i1 < slides.length; i1++)
		{
			float duration = slideDuration;

			File audioFile = slides[i1].getAudioFile();
			AudioEntry entry = audioFile == null ? null : new AudioEntry(audioFile);

			// If waitForAudio is set, the slide lasts as long as its audio; otherwise the audio is
			// looped to fill the fixed slide length.
			if(waitForAudio && entry != null)
			{
				duration = (float)entry.getNaturalDuration();
			}
			else if(entry != null)
			{
				entry.setDuration(duration);
				entry.setLooping(true);
			}

			if(entry != null)
			{
				slideTrack.addAudioEntry(entry, totalTimeSoFar);
			}

			slideList.add(new BasicSlide(duration,slides[i1]));
			totalTimeSoFar += duration;

			Paintable next;
			// After the last slide the show fades to the pad color if one is set, and otherwise
			// wraps to the first slide.
			if(i1 == slides.length-1 && initialColor != null) next = color;
			else next = slides[(i1+1)%slides.length];

			int thisTransitionFrameCount = i1 == slides.length-1 && initialColor != null ? 24 : transitionFrameCount;
			// Resets to the fixed name at each slide, so an empty name draws a new random
			// transition for each change of slide.
			transitionName = i1 == slides.length-1 && initialColor != null ? BasicTransitions.BLEND : permanentTransitionName;

			if(i1 != slides.length-1 || color != null)
				for(int i2 = 1; i2 < thisTransitionFrameCount; i2++)
			{
				// The first frame picks a random transition, and copying its name and options
				// makes the remaining frames of this change reuse it.
				if(transitionName.length() == 0)
				{
					TransitionSlide x = new TransitionSlide(i2/ (float) thisTransitionFrameCount,slides[i1],next);
					slideList.add(x);
					transitionName = x.getTransitionName();
					transitionOptions = x.getTransitionOptions();
				}
				else
				{
					slideList.add(new TransitionSlide(i2/ (float) thisTransitionFrameCount,slides[i1],next,transitionName,transitionOptions));
				}

				totalTimeSoFar += 1/24.0;
			}
		}
		// 11/240 s rounds to one frame of 1/24 s held on the pad color.
		if(initialColor != null) slideList.add(new BasicSlide(11/240f,color));

		this.slides = (Slide[])slideList.toArray(new Slide[slideList.size()]);
	}

	public int getHeight()
	{
		return bounds.height;
	}

	public int getWidth()
	{
		return bounds.width;
	}

	public int getFrameLength(int frame, int denominator)
	{
		return slides[frame].getDuration(denominator);
	}

	public Rectangle[] paint(Graphics2D g, int frame)
	{
		slides[frame].paint(g);
		if(frame == slides.length-1)
		{
			// After the last frame, the transition still held in the static state is finished.
			prepTransition("", "");
		}

		// Every frame repaints the whole area.
		return new Rectangle[]{new Rectangle(0,0,bounds.width,bounds.height)};
	}

	class ColorPaintable implements Paintable
	{
		Color myColor = Color.black;

		public ColorPaintable(Color color)
		{
			myColor = color;
		}

		public int getWidth()
		{
			return bounds.width;
		}
		public int getHeight()
		{
			return bounds.height;
		}
		public void paint(Graphics g, boolean advance)
		{
			g.setColor(myColor);
			g.fillRect(0,0,bounds.width,bounds.height);
		}
	}

	public int getFrameCount()
	{
		return slides.length;
	}
	
	class BasicSlide extends Slide
	{
		Paintable slide;

		/**
		 * The duration is rounded to the nearest 1/24 s, so 2.5 s becomes 60/24.
		 */
		public BasicSlide(float duration,Paintable slide)
		{
			super((int)(duration*24f+0.5),24);
			this.slide = slide;
		}

		public void paint(Graphics2D g)
		{
			// Stretches the slide to fill bounds; for slides that already match bounds the scale
			// is 1.
			g.scale((double) bounds.width/ slide.getWidth(), (double) bounds.height/ slide.getHeight());
			slide.paint(g,true);
		}
	}

	class TransitionSlide extends Slide
	{
		Paintable slide1;
		Paintable slide2;
		float progress;
		String transitionName;
		String transitionOptions;
		
		public TransitionSlide(float progress, Paintable slide1,Paintable slide2)
		{
			this(progress,slide1,slide2,true);
		}
		public TransitionSlide(float progress,Paintable slide1, Paintable slide2, String transitionName, String transitionOptions)
		{
			this(progress,slide1,slide2,false);
			this.transitionName = transitionName;
			this.transitionOptions = transitionOptions;
		}

		public String getTransitionName()
		{
			return transitionName;
		}

		public String getTransitionOptions()
		{
			return transitionOptions;
		}

		private TransitionSlide(float progress,Paintable slide1, Paintable slide2, boolean findRandomTransition)
		{
			// Each transition frame lasts exactly 1/24 s.
			super(1,24);

			// just to be safe, let's make sure we aren't working with a Paintable of different dimensions
			if(slide1.getWidth() == bounds.width && slide1.getHeight() == bounds.height)
				this.slide1 = slide1;
			else
				this.slide1 = new ScalablePaintable(slide1,bounds);

			if(slide2.getWidth() == bounds.width && slide2.getHeight() == bounds.height)
				this.slide2 = slide2;
			else
				this.slide2 = new ScalablePaintable(slide2,bounds);

			this.progress = progress;
			if(findRandomTransition)
			{
				transitionName = null;

				// Draws again until a non-null name is picked from transitionNames.
				while(transitionName == null)
				{
					int index = (int)(Math.random()*transitionNames.length);
					transitionName = transitionNames[index];
				}

				// Options are picked at random when the transition has any, and otherwise left
				// empty.
				String[] options = TransitionManager.getOptions(transitionName);
				if(options.length == 0)
				{
					transitionOptions = "";
				}
				else
				{
					int index2 = (int)(Math.random()*options.length);
					transitionOptions = options[index2];
				}
			}
		}

		public void paint(Graphics2D g)
		{
			// Must run before painting so the TransitionManager state matches this frame's
			// transition.
			prepTransition(transitionName, transitionOptions);
			// Clears the frame to transparent before drawing, and then restores normal blending.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0,0,bounds.width,bounds.height);
			g.setComposite(AlphaComposite.SrcOver);
			TransitionManager.paintTransition(g,slide1,slide2,transitionName, transitionOptions,progress,true);
		}
	}
}
