/*
 * Plays a movie file through QuickTime as an animated visual member. loadMovie opens the original
 * file into a MoviePlayer, records the movie's pixel size and builds a Swing component that
 * renders it. start, pause and stop set the player's rate and schedule or cancel an AnimatorThread
 * that advances a frame counter, requests repaints and loops or stops at the end of the movie.
 * getCurrentImage paints that component into a reused buffer, and processMouseEvent rescales and
 * forwards events to it. The player and component are transient, so start, getLength, setTime,
 * getCurrentImage and processMouseEvent load the movie when the player is null.
 */
package com.t4l.visual.animation;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Repaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.qt.QTUtils;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

import quicktime.QTException;
import quicktime.app.time.TaskAllMovies;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.MoviePlayer;
import quicktime.app.view.QTFactory;
import quicktime.app.view.QTImageProducer;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;

/** A visual member that plays a movie file through QuickTime.
    Supported formats:<br><br><ul>
    
	<li>avi
	
        <li>mov
        
	<li>mp4
	
	<li>mpg or mpeg
	
	</ul>
	
	<br>
	
	<br>Additionally, <code>.wmv</code> files are listed when
	{@link com.t4l.qt.QTUtils#supportsWMV()} returns <code>true</code>.
    */
public class VisualQTAnimationMember extends VisualAnimationMember {
	/**
	 * Cached result of getSupportedFileTypes: it stays null until the first call, and the same
	 * array is returned from then on.
	 */
	static String[] supported=null;
	public static String[] getSupportedFileTypes() {
		if (supported==null) {
			Vector suffixes=new Vector();
            suffixes.add("avi");
            suffixes.add("mov");
            suffixes.add("mp4");
            suffixes.add("mpg");
            suffixes.add("mpeg");
            // The wmv test runs only while the array is first built, so a later change in
            // QTUtils.supportsWMV does not alter the cached list.
            if (QTUtils.supportsWMV()) {
                suffixes.add("wmv");
            }
			supported=(String[])suffixes.toArray(new String[suffixes.size()]);
        }
		return supported;
	}
	/**
	 * Counts animator ticks: a fresh start resets it to 0 and each tick adds one, and
	 * getCurrentTime's fallback reads it.
	 */
	int frameIndex=0;
	/**
	 * Buffer that getCurrentImage checks out once at the movie's size and then repaints on each
	 * call.
	 */
	transient BufferedImage currentImage;
	/**
	 * p is a fraction of the member's size, scaled by the component's size; for example (0.5,
	 * 0.25) on a 320 by 240 component becomes the pixel (160, 60).
	 */
	public void processMouseEvent(Point2D p, MouseEvent e) {
		// If the movie cannot be loaded, the error is printed and the event is dropped.
		if (movie==null) {
			try {
				loadMovie();
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		}
        // The copied event takes qtjComponent as its source and keeps the original id, time,
        // modifiers, click count and button, with the popup-trigger flag forced to false.
        MouseEvent convertedEvent=new MouseEvent(qtjComponent, e.getID(), e.getWhen(), e.getModifiers(), (int)(p.getX()*qtjComponent.getWidth()), (int)(p.getY()*qtjComponent.getHeight()), e.getClickCount(), false, e.getButton());
		// Component.processMouseEvent is protected, so it is called reflectively
		try {
            // The Class objects are cached in the static fields, so Class.forName runs only while
            // those fields are still null.
            Class componentType=componentClass;
            if (componentType==null) {
                try {
                    componentType=Class.forName("java.awt.Component");
                } catch (ClassNotFoundException ctf) {
                    throw new NoClassDefFoundError(ctf.getMessage());
                }
                componentClass=componentType;
            }
            Class eventType=mouseEventClass;
            if (eventType==null) {
                try {
                    eventType=Class.forName("java.awt.event.MouseEvent");
                } catch (ClassNotFoundException ctf) {
                    throw new NoClassDefFoundError(ctf.getMessage());
                }
                mouseEventClass=eventType;
            }
            Method method = componentType.getDeclaredMethod("processMouseEvent", new Class[] {
                    eventType
            });
            // Without setAccessible the invoke would be refused, because the method found on
            // java.awt.Component is not public.
            method.setAccessible(true);
            method.invoke(qtjComponent, new Object[]{ convertedEvent });
        } catch (Throwable t) {
            t.printStackTrace();
		}
		needToRepaint();
    }
    /**
     * Transient, so it is null after deserialization; start and stop create a new one when it is
     * missing.
     */
    transient AnimatorThread runnable=new AnimatorThread();
    /**
     * Holds the System.currentTimeMillis value of the animator's most recent tick.
     */
    transient long lastCall=0L;
    class AnimatorThread implements Runnable {
        public void run() {
        	// Each guard returns before frameIndex is incremented, so ticks with no repaint
        	// target, while hidden or while paused do not count as frames.
        	if (frame==null) {
        		return; // can't animate when we don't know how to repaint the screen
        	}
        	if (!isVisible()) {
				return; // don't repaint anything right now!
			}
        	if (isPaused()) {
        		return; // don't worry about it.. we're paused
        	}
        	frameIndex++;
            lastCall=System.currentTimeMillis();
            needToRepaint();
            try {
                // The end is detected either by QuickTime's done flag or by the time reaching the
                // duration; when looping, the player is rewound to 0 and played at rate 1, and
                // otherwise stop cancels this runnable and rewinds. Any exception here, including
                // one from a null player, is ignored.
                if (movie.getMovie().isDone() || movie.getTime()>=movie.getDuration()) {
                	if (isLooping()) {
                		movie.setTime(0);
                		movie.setRate(1);
                	} else {
                		stop();
                	}
                }
            } catch (Exception e) {
            }
        }
    }
	/**
	 * setOriginalFile must come before loadMovie, which reads that file, and setBounds must follow
	 * it, because imageWidth and imageHeight are only known after loading.
	 */
	public VisualQTAnimationMember(Repaintable frame, File file, Cancellable monitor) throws Exception {
        super();
        setRepaintable(frame);
        setOriginalFile(file);
        setName(MiscIO.getFileNameWithoutSuffix(file));
        loadMovie();
        setBounds(new Rectangle2D.Float(0,0,imageWidth,imageHeight));
	}
    /**
     * Used by clone; the player is created only when one of the lazily loading methods is first
     * called on the copy.
     */
    public VisualQTAnimationMember(VisualQTAnimationMember other) {
        super();
        this.frame=other.getRepaintable();
        assign(other);
        this.imageWidth=other.imageWidth;
        this.imageHeight=other.imageHeight;
        // The current image is not shared with the source; it is allocated on demand, and the
        // movie itself is not reloaded here.
        this.currentImage=null;
    }
	/**
	 * The movie location is taken from a file: URL stored under "animation" when there is one, and
	 * otherwise from the original file if it exists and is readable; with neither, a
	 * RuntimeException is thrown. The monitor's cancel flag is checked both before and after
	 * loading.
	 */
	public VisualQTAnimationMember(XMLTag xml, Hashtable resources, FeedbackMonitor pm) {
		if (pm!=null && pm.isCancelled()) {
			throw new UserCancelledException();
		}
		loadKeys(xml, resources);
        boolean wasLocked=isLocked();
        setLocked(false); // unlocked temporarily while the file and bounds are set
		File finalLocation=null;
		URL url=(URL)getValue("animation");
		// get the movie file...
		if (url!=null && url.toString().startsWith("file:")) {
			// The path part of the file: URL is used as the file name as it stands.
			finalLocation=new File(url.getFile());
		} else {
			File original=getOriginalFile();
			if (original.exists() && original.canRead()) {
				finalLocation=original;
			}
		}
		if (finalLocation!=null) {
            setOriginalFile(finalLocation);
            try {
                // A load failure is only printed, so construction continues without a player; if
                // it failed before the size was read, the default bounds below are 0 by 0.
                loadMovie();
            } catch (Exception e) {
                e.printStackTrace();
            }
			// Bounds stored in the XML take precedence; the movie's own size is used only when
			// none were saved.
			if (getValue("bounds")==null) {
				Rectangle2D r=new Rectangle2D.Double(0,0,imageWidth,imageHeight);
				this.setBounds(r);
			}
            this.setLocked(wasLocked);
			if (pm!=null && pm.isCancelled()) {
				throw new UserCancelledException();
			}
        } else {
			throw new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
		}
	}
    transient MoviePlayer movie;
    transient JComponent qtjComponent;
    /**
     * The movie's pixel size, read by loadMovie and also serialized, so it is known even if a
     * later reload fails.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Opens the file read-only, wraps it in a new MoviePlayer, reads its size and builds a new
     * component, replacing any earlier player and component. Any step can throw, and fields
     * assigned before the failing step keep their new values.
     */
    private void loadMovie() throws Exception {
        QTFile qtf=new QTFile(getOriginalFile());
        OpenMovieFile openmovie=OpenMovieFile.asRead(qtf);
        Movie m=Movie.fromFile(openmovie);
        movie=new MoviePlayer(m);
        imageWidth=m.getBounds().getWidth();
        imageHeight=m.getBounds().getHeight();
        qtjComponent=QTFactory.makeQTJComponent(movie).asJComponent();
        // The component is given the movie's size at a negative position; getCurrentImage paints
        // at that size and processMouseEvent scales by it.
        qtjComponent.setBounds(-1000,-1000,imageWidth,imageHeight);
        // Registers with QuickTime's movie tasking so that the loaded player advances while it
        // plays.
        TaskAllMovies.addMovieAndStart();
    }

    /**
     * Rate 0 freezes the player at its current time, and the running flag stays set so that start
     * resumes rather than rewinds. The animator keeps being scheduled but returns early while
     * paused.
     */
    public void pause() {
        setRunning(true);
        setPaused(true);
        try {
            movie.setRate(0);
        } catch (StdQTException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        if (movie==null) {
            try {
                loadMovie();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setRunning(true);
        // Resume path: playback continues from the current time at rate 1, with no rewind and no
        // new scheduling.
        if (isPaused()) {
            setPaused(false);
            try {
                movie.setRate(1);
            } catch (StdQTException e) {
                e.printStackTrace();
            }
            return;
        }
		frameIndex=0;
        // Without a repaint target, neither the animator nor playback is started, although
        // frameIndex has already been reset.
        if (frame==null) {
            return;
        }
        if (runnable==null) {
            runnable=new AnimatorThread();
        }
        // The runnable is scheduled with an interval argument of 25 and then the player is rewound
        // to 0 and played at rate 1.
        ActionManager.scheduleTimedRunnable(runnable,25);
        try {
            movie.setTime(0);
            movie.setRate(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        // Calling stop while not running does nothing, so a repeat call does not rewind the movie
        // a second time.
        if (!isRunning()) {
            return;
        }
        setRunning(false);
        setPaused(false);
        if (runnable==null) {
            // A runnable is created if needed so that stopRunnable always receives an object.
            runnable=new AnimatorThread();
        }
        ActionManager.stopRunnable(runnable);
        if (movie!=null) {
            try {
                movie.setRate(0);
                // Rewinds through this class's setTime, which clamps the value and also requests a
                // repaint.
                setTime(0);
            } catch (StdQTException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared visual-member state is copied through assignMember with false. The file and size are
     * copied only when the source is another QuickTime member; its player is not shared, so this
     * member loads its own when needed. A source that is not a VisualMember fails the cast.
     */
    public void assign(Object obj) {
		super.assignMember((VisualMember)obj, false);
		if (obj instanceof VisualQTAnimationMember) {
			VisualQTAnimationMember other=(VisualQTAnimationMember)obj;
			this.setOriginalFile(other.getOriginalFile());
			this.imageWidth=other.imageWidth;
			this.imageHeight=other.imageHeight;
		}
	}

    public Object clone() {
		return new VisualQTAnimationMember(this);
	}

	public boolean canAdjustFps() {
		return false;
	}

	public AudioTrack getAudioTrack(int index) {
		return null;
	}

	public int getAudioTrackCount() {
		return 0;
	}

	/**
	 * Frame-based timing is not available here, so the fallback loops in getLength and
	 * getCurrentTime never add frame lengths.
	 */
	public int getFrameCount() {
		return -1;
	}

	public int getFrameLength(int which, int timescale) {
		return -1;
	}

	/**
	 * Returns the player's duration. On a StdQTException the fallback loop runs zero times because
	 * getFrameCount is -1, so the result is 0 divided by 1000, which is 0.
	 */
	public double getLength() {
        if (movie==null) {
            try {
                loadMovie();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            return movie.getDuration();
        } catch (StdQTException e) {
            double pos=0;
            for (int i=0; i<getFrameCount(); i++) {
                pos+=getFrameLength(i,getPreferredTimeScale());
            }
            pos/=getPreferredTimeScale();
            return pos;
        }
	}

	/**
	 * The divisor used by the fallback paths in getLength and getCurrentTime.
	 */
	public int getPreferredTimeScale() {
		return 1000;
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return true;
	}

	public Rectangle[] paint(Graphics2D g, int frame) {
		try {
            // The frame argument is passed directly to the player as a time value, and any
            // exception is printed and returns null.
            movie.setTime(frame);
			BufferedImage bi=null;
            if (bi==null) {
                return null;
            }
            Rectangle2D r=getBounds(false,true);
            g.translate(-r.getX(),-r.getY());
            drawImage(g,bi,r,null);
            g.translate(r.getX(),r.getY());
			return new Rectangle[] {
					new Rectangle(0,0,getWidth(),getHeight())
				};
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setFps(int i) {}
	transient int lastIndex=-1;
    /**
     * Written first by writeObject; readObject reads it and discards it.
     */
    private static final float version=1.1f;
    /**
     * Media-type icon, loaded on the first call to getMediaTypeImage and then reused.
     */
    BufferedImage mtImage;

    static Class componentClass;
    static Class mouseEventClass;
    /**
     * Loads the movie if needed and paints the component's current picture into the buffer each
     * call. Failures are printed, and the buffer is returned as it stands, which is null if
     * loading failed before it was allocated.
     */
    public BufferedImage getCurrentImage() {
        try {
            if (movie==null) {
                loadMovie();
            }
            if (currentImage==null) {
                currentImage=ImageUtilities.checkoutImage(imageWidth, imageHeight);
            }
            Graphics2D g=currentImage.createGraphics();
            if (qtjComponent!=null) {
                qtjComponent.paint(g);
            }
            g.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentImage;
    }
    /**
     * Fetches the movie's picture at time t, rebuilds it behind the header space, imports it
     * through a GraphicsImporter and returns an AWT image produced at the picture's source size.
     * Returns null on any QTException.
     */
    public Image grabMovieImage(Movie m, int t) {
        try {
            Pict picture=m.getPict(t);
            // the picture data is placed after a 512-byte header
            byte[] newPictBytes = new byte[picture.getSize()+512];
            picture.copyToArray(0, newPictBytes, 512, newPictBytes.length-512);
            picture=new Pict(newPictBytes);
            DataRef pictDataRef=new DataRef(picture,1718909296,"PICT");
            GraphicsImporter pictGI=new GraphicsImporter(1346978644);
            GraphicsImporterDrawer pictGID=new GraphicsImporterDrawer(pictGI);
            pictGI.setDataReference(pictDataRef);
            QDRect r=pictGI.getSourceRect();
            Dimension d=new Dimension(r.getWidth(), r.getHeight());
            QTImageProducer qtP=new QTImageProducer(pictGID, d);
            return Toolkit.getDefaultToolkit().createImage(qtP);
        } catch (QTException qte) {
            qte.printStackTrace();
            return null;
        }
    }

    /**
     * Stream layout: version float, superclass data, width, height, then the original file.
     * readObject must read back in exactly this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeFloat(version);
        super.writeObjectData(out);
        out.writeInt(imageWidth);
        out.writeInt(imageHeight);
        out.writeObject(getOriginalFile());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readFloat();
        super.readObjectData(in);
        imageWidth=in.readInt();
        imageHeight=in.readInt();
        setOriginalFile((File)in.readObject());
        try {
            // A failed reload leaves the player null, so a later start, setTime or getLength tries
            // to load it again.
            loadMovie();
        } catch (Exception e) {
            // ignore it
        }
    }

    /**
     * Returns 0 without a player. In the fallback, each term is getFrameLength, which returns -1
     * here, so a frameIndex of 3 gives -0.003, which truncates to 0.
     */
    public int getCurrentTime() {
        if (movie==null) {
            return 0;
        }
        try {
            return movie.getTime();
        } catch (StdQTException e) {
            double pos=0;
            for (int i=0; i<frameIndex; i++) {
                pos+=getFrameLength(i,getPreferredTimeScale());
            }
            pos/=getPreferredTimeScale();
            return (int)pos;
        }
    }

    /**
     * Loads if needed and clamps to the range from 0 to the duration; with a duration of 5000,
     * 7000 becomes 5000 and -20 becomes 0. Any failure, including a missing player, is ignored and
     * no repaint is requested.
     */
    public void setTime(int time) {
        if (movie==null) {
            try {
                loadMovie();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (time<0) {
                time=0;
            }
            if (time>movie.getDuration()) {
                time=movie.getDuration();
            }
            movie.setTime(time);
            needToRepaint();
        } catch (Exception e) {
            // movie not loaded or something
        }
    }

    public BufferedImage getMediaTypeImage() {
        if (mtImage==null) {
            mtImage=Tech4Learning.getImage("visual/animation/resources/qt_resource.png");
        }
        return mtImage;
    }
}
