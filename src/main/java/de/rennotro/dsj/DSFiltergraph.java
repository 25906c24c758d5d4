package de.rennotro.dsj;

import de.rennotro.dsj.rc.J2DControls;
import de.rennotro.dsj.rc.RendererControls;
import de.rennotro.dsj.sink.FileSink;
import de.rennotro.dsj.sink.Sink;
import de.rennotro.dsj.xml.XMLUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.PaintEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * Filtergraph base class.
 * Use the subclasses DSMovie, DSCapture, DSDvd, DSGraph or the convenience factory method to create DSFiltergraph objects.
 */
public class DSFiltergraph extends Canvas {
    
	/*====================================================================================
	 * variables start
	 */
    static Document		myXML;
    
    /* position & storage */
   
    /** Current video width */
    int				w;
    /** Current video height */
    int				h;
    /** Stores the original width of the media */
    int				orgW;
    /** Stores the original height of the media */
    int				orgH;
    /** Stored transport flags for transport call */
    int				tFlags;
    /** Stores the current playback time */
    int				currentTime;
    /** Stores the current movie state */
    int				movieState;
    /** Redraw interval in milliseconds used by the <i>RenderThread</i> */
    int				redrawRate = 40;
 
    /** Screen x position of the video in full screen mode. */
    int				fsX;
    /** Screen y position of the video in full screen mode. */
    int				fsY;
    /** Width of the video in full screen mode. */
    int				fsW;
    /** Height of the video in full screen mode. */
    int				fsH;
   
    /** x offset of the video component to the owner window */
    int				ox;
    /** y offset of the video component to the owner window */
    int				oy;
    /** Selected standard operation - native drawing, poll etc..*/
    int				outFlags;
    
    /** stores last event received in listener*/
    int				lastEvent;
    
    /** holds the last event that was forwarded to listeners */
    int				lastHandledEvent = -1; 

    /** overlay destination x */
    int outX;
    /** overlay destination y */
    int outY;

    /** Current scaled display bounds */
    int scaleX;

    /** Current scaled display bounds */
    int scaleY;

    /** Current scaled display bounds */
    int scaleWidth;
    
    /** Current scaled display bounds */
    int scaleHeight;

    /** Preferred layout width */
    int layoutWidth;

    /** Preferred layout height */
    int layoutHeight;

    /** 
     * Debug level - affects console feedback, 0 is off.
     */
    static int		debugLevel;
    
    /**
     * Indicates the filtergraph has no video.
     */
    public boolean	audioOnly;
    
    /**
     * Indicates the filtergraph has no audio input.
     */
    public boolean  videoOnly;
  
    public boolean	isFullScreen;
    
    boolean			active;
  
    boolean			failed;
  
    /**
     * Set for native, GDI and auto-draw output, which are driven by the render thread.
     */
    boolean	driven;
    
    /** If a renderer is not explicitly specified, the graph is rendered NATIVELY. */
    boolean	renderNative;
  
    /** 
     * Native drawing forced to GDI.
    */
    boolean	forceGDI;
    
    /** 
     * Draws the video into a Swing component that is updated automatically.
     */
    boolean	autoDraw;
     
    /** 
     * Video images are polled by the application.
     */
    boolean 	poll;
    
    /** 
     * RGB data is polled by the application.
     */
    boolean 	pollRGB;
    
    /** 
     * No drawing is done at all.
     */
    boolean	headless;
    
    /** 
     * Embeds a VMR9 renderer.
     */
    boolean	vmrEmbed;
    
    /** 
     * Overlays a VMR9 renderer rather than embedding it.
     */
    boolean overlay;
  
    boolean	pumpAudio;
  
    boolean 	loop = false;
  
    boolean	running;
    
    /** Set once the render thread has drawn a frame. */
    boolean rendered;
  
    boolean initPaused;
    
    boolean 	aspectLocked = true;
 
    /** For keeping track of added to container - renderNative */
    boolean 	added;
    
    boolean 	exporting;
    
    boolean menuEnabled;
    
    float		aspectRatio = 1;

    String		myPath; 
    
    int[]		transport = new int[8];
    int[]		dsInfo = new int[]{ 320, 1, 0, 0, 0, 0, 0, 0 };

    /** Stores the current jfc coords for restoring after fs */
    int[]			jScale = new int[4];
    long[]			mInfo = new long[8];
    
    /** Buffer for image data */
    private byte[]		imgData;
    
    /** Audio stream, if audio delivery is enabled */
    DSAudioStream		dsa;
    
    Vector 			encoders, audioEncoders, syncedGraphs;
    
    /**
     * Fired when the filtergraph is disposed.
     */
    public final static int CLOSED = -1;
   
    /**
     * Fired while the filtergraph is being set up.
     */
    public final static int ACTIVATING = 0;
   
    /**
     * Fired once the filtergraph is active.
     */
    public final static int INITIALIZED = 1;
   
    /**
     * Notifies a PropertyChangeListener that the filtergraph entered full-screen mode.
     */
    public final static int ENTER_FS = 2;
   
    /**
     * Notifies a PropertyChangeListener that the filtergraph left full-screen mode.
     */
    public final static int EXIT_FS = 3;
    
    /**
     * Notifies a PropertyChangeListener that the DV camera state has changed.
     */
    public final static int DV_STATE_CHANGED = 4;
   
    /**
     * Notifies a PropertyChangeListener that the filtergraph format has changed.
     */
    public final static int FORMAT_CHANGED = 5;
   
    /**
     * Notifies a PropertyChangeListener that the filtergraph video capture state has changed.
     */
    public final static int CAP_STATE_CHANGED = 6;
   
    /**
     * Notifies a PropertyChangeListener of encoding progress.
     */
    public final static int EXPORT_PROGRESS = 7;
    
    /**
     * Loop notification.
     */
    public final static int LOOP = 8;
	  
    /**
     * Fired when playback has completed.
     */
    public final static int DONE = 9;
    
    /**
     * Notifies a PropertyChangeListener that a new frame was fetched.
     */
    public final static int FRAME_NOTIFY = 10;
   
    /**
     * Notifies a PropertyChangeListener of a native graph event.
     */
    public final static int GRAPH_EVENT = 11;
   
    /**
     * Notifies a PropertyChangeListener of a native graph error.
     */
    public final static int GRAPH_ERROR = 12;
 
    /**
     * Notifies a PropertyChangeListener of BDA device scanning progress (channel).
     */
    public final static int BDA_SCAN_PROGRESS = 13;
 
    /**
     * Notifies a PropertyChangeListener of BDA device scanning progress (frequency).
     */
    public final static int BDA_SCANNED_FREQ = 14;
    
    /**
     * Notifies a PropertyChangeListener of the current signal strength.
     */
    public final static int BDA_SIG_STRENGTH = 15;
    
    /**
     * Notifies a PropertyChangeListener that a playlist was parsed.
     */
    public final static int PLAYLIST_PARSED = 16;
  
    /**
     * Notifies a PropertyChangeListener of a mouse click.
     * The event's old value encodes the button code from bit 28 up and the x and y offset of the click
     * within the display in bits 14 to 27 and 0 to 13.
     */
    public final static int MOUSE_EVENT = 20;
    
    /** May be received by PropertyChangeListeners added to exporting filtergraphs.<br> */
    public final static int EXPORT_STARTED = 103;
  
    /** May be received by PropertyChangeListeners added to exporting filtergraphs - final encoding step.<br> */
    public final static int EXPORT_FINISHING = 104;
  
    /** May be received by PropertyChangeListeners added to exporting filtergraphs.<br> */
    public final static int EXPORT_DONE = 105;
    
    /**
     * Notifies listeners that a device was lost, e.g. when a webcam is unplugged.
     */
    public final static int GE_DEVICE_LOST = 50;
    
    /**
     * Notifies listeners that a device was connected.
     */
    public final static int GE_DEVICE_CONNECTED = 51;
  
    /**
     * Notifies listeners that recording was stopped.
     */
    public final static int GE_REF_REC_STOPPED = 501;
  
    /** Graph type: movie. */
    public final static int MOVIE = 0; 
    
    /** Graph type: DVD. */
    public final static int DVD = 1;
    
    /** Graph type: graph file. */
    public final static int GRAPH = 2;
    
    /** DV capture.*/
    public final static int DV = 3;
    
    /** TV/webcam capture.*/
    public final static int CAPTURE = 4;
    
    /**
     * SBE playback and capture.
     */
    public final static int SBE = 5;
    
    /**
     * Broadcast Device Architecture device playback.
     */
    public final static int BDA = 6;
    
    /** 
     * Native rendering.
     */
    public final static int RENDER_NATIVE	  = 0;
    
    /** 
     * Native rendering through GDI.<BR>
     */
    public final static int NATIVE_FORCE_GDI = 1;
    
    /** 
     * Draws the video into a Swing component that is updated automatically.
     */
    public final static int JAVA_AUTODRAW = 2;
    
    /** 
     * Video images are polled by the application.
     */
    public final static int JAVA_POLL	= 4;
    
    /** 
     * RGB data is polled by the application.
     */
    public final static int JAVA_POLL_RGB = 8;
    
    /** 
     * No drawing is done at all.
     */
    public final static int HEADLESS = 16;
    
    /** 
     * Embeds a VMR9 renderer.
     */
    public final static int VMR_EMBED = 32;
    
    /** 
     * Overlays a VMR9 renderer rather than embedding it.
     */
    public final static int OVERLAY = 64;
 
    /** Delivers audio through the DSAudioStream */
    public final static int DELIVER_AUDIO = 256;
    
    /**
     * Start in paused state.
     */
    public final static int INIT_PAUSED = 512;
    
    /**
     * Enable DVD menus.<br>
     * Used with <i>DSDvd</i>.
     */
    public final static int DVD_MENU_ENABLED = 1024;
    
    /**
     * Enable mouse event reporting via registered PropertyChangeListeners using the MOUSE_EVENT constant.
     */
    public final static int MOUSE_ENABLED = 1024;
 
    /** Initialization error, headless */
    public final static int E_INIT_HEADLESS = -2;
    /** Audio can not be delivered */
    public final static int E_CANT_PUMP_AUDIO = 2;
    
    /**
     * Indicates the graph's type, one of the graph type constants.
     */
    public int		type;
    
    /** Data buffer of the image. */
    private DataBufferByte dbb;
    
    /** The buffered image holding the current frame. */
    private BufferedImage img;
   
    /** used for refreshing the screen - renderNative */
    EventQueue queue;
    
    /** used for refreshing the screen - renderNative */
    private PaintEvent	drawEvent;
    
    /** Worker thread that drives redraws. */
    private RenderThread	renderThread;
    
    /** Escape key handler for full screen mode */
    private KeyHandler	keyHandler;
    
    /** Watches hierarchy changes of the component. */
    private HierarchyWatcher hw;
    
    /** Frame used in full screen mode. */
    private Frame fsFrame;
    
    /** List for PropertyChangeListeners */
    private Vector 	listeners = new Vector();
    
    /** Swing component for Java drawing. */
    private DSJDisplay renderComponent;
    
    /** Placeholder component for audio-only graphs. */
    private JPanel 	audioPanel;
    
    /** Fullscreen stuff - device that handles fs exclusive. */
    private GraphicsDevice 	myDevice;
    
    /** Fullscreen stuff - in case a mode switch is neccessary, store mode to reset to. */
    private DisplayMode	currentMode;
    private RendererControls	rendererControls;
    
    /** Rectangle2D.Double for comparison w/ Mouseevent */
    Rectangle2D.Double compare;
    
    /** 
	 * Stores owner Container (Window, Panel or Frame) for restoring after full screen.
	 */
    private Container parent;
    
	/*===================================================================================
	 * variables end
	 */
    
    static
    {
    	DSEnvironment.loadDLL();
    	myXML = DSEnvironment.getXMLSetup();
    	initMethodIDs();
    	debugLevel = 0;
    }

    /**
 	 * Factory method to create filtergraph from path String.
 	 *
 	 * @param path path to file or network stream, "DV", "capture" or "dvd". A null or empty path creates a DVD graph.
 	 * @param newOutFlags Selects native/Java drawing mode and audio output. May be "OR"ed.
 	 * @param listener Object implementing {@link java.beans.PropertyChangeListener}.
 	 *
 	 * @exception DSJException thrown if the graph can not be created.
 	 *
 	 * @return DSFiltergraph object
 	 */
    public static DSFiltergraph createDSFiltergraph(String path, int newOutFlags, PropertyChangeListener listener) throws DSJException
    {
    	DSFiltergraph dsf = null;
    	
    	if(path == null || path.length() == 0 || path.equalsIgnoreCase("dvd"))
    	{
    		dsf = new DSDvd(0, newOutFlags, listener);
    	}
    	else
		{
    		try
			{
    			if (path.equalsIgnoreCase("DV"))
    				dsf = new DSDVCam(newOutFlags, listener);
    			else
    				if (path.equalsIgnoreCase("capture"))
    					dsf = new DSCapture(newOutFlags, listener);
    				else
    					// Check for network stream
				    	if (path.indexOf("http") >= 0 || path.indexOf("icy") >= 0 || path.indexOf("mms") >= 0)
				        	dsf = (DSFiltergraph)new DSMovie(path, newOutFlags, listener);
				        else if(
				        		path.substring(path.lastIndexOf("."), path.length()).equalsIgnoreCase(".grf")
				        		|| path.substring(path.lastIndexOf("."), path.length()).equalsIgnoreCase(".xgr")
				        )
				        	dsf = new DSGraph(path, newOutFlags, listener);
				        else if(
				        		path.substring(path.lastIndexOf("."), path.length()).equalsIgnoreCase(".IFO")
				        		|| path.substring(path.lastIndexOf("."), path.length()).equalsIgnoreCase(".VOB")
						)
				        	dsf = new DSDvd(0, newOutFlags, listener);
				        else
				        	dsf = new DSMovie(path, newOutFlags, listener);	
			}
    		// path without extension
    		catch(StringIndexOutOfBoundsException sioobe){ dsf = new DSDvd(0, newOutFlags, listener); }
    	}
    	
    	return dsf;
    }
    
	/*====================================================================================
     * Methods start
     */
    
    /**
     * Get DSFiltergraph ID.
     * 
     * @return long: native pointer for DSFiltergraph instance
     */
    public long getID()
    {
    	return getPointer();
    }
    
    /**
     * Helper method - checks bitfield for output bits set.
     *
     * @param newOutFlags bits set for preferred render/ output option
     */
    void handleSetupFlags(int newOutFlags)
    {
    	// index of the highest output bit set, -1 if none
    	int outChain = -1;
    	
    	// Scans output bits 6 down to 0, so only the highest set bit picks the drawing mode. For
    	// example, flags 0x22 (JAVA_AUTODRAW | VMR_EMBED) give outChain 5 and select VMR embedding
    	// only.
    	for(int b = 6; b >= 0; b--)
    		if ((newOutFlags & (int)Math.pow(2,b)) != 0)
			{
    			outChain = b;
    			break;
    		}
    	
    	// With none of the low seven output bits set, the graph renders natively. In that case
    	// outChain stays -1, so every mode flag below is false except driven.
    	renderNative = (newOutFlags & 0x7f) == 0;

    	forceGDI = (outChain == 0);
    	autoDraw = (outChain == 1);
    	// True for native (-1), GDI (0) and auto-draw (1); these are the modes the render thread
    	// drives.
    	driven = (outChain <= 1);
    	poll = (outChain == 2);
    	pollRGB = (outChain == 3);
    	headless = (outChain == 4);
    	vmrEmbed = (outChain == 5);
    	overlay = (outChain == 6);
    	pumpAudio = (newOutFlags & DSFiltergraph.DELIVER_AUDIO) != 0;
    	initPaused = (newOutFlags & DSFiltergraph.INIT_PAUSED) != 0;
    	// DVD_MENU_ENABLED and MOUSE_ENABLED share the value 1024, so either constant turns on
    	// mouse reporting.
    	menuEnabled = (newOutFlags & DSFiltergraph.MOUSE_ENABLED) != 0;

    	// The rectangle must exist before setBounds and javaCallback use it. Both methods
    	// dereference compare whenever menuEnabled is set.
    	if(menuEnabled)
    		compare = new Rectangle2D.Double();
    	
    	outFlags = newOutFlags;
    }
    
    /**
     * Helper method - checks bitfield for driven bit set.
     *
     * @return true if output-type requires driven rendering.
     */
    boolean getDriven()
    {
    	return driven;
    }

    /**
     * Builds drawing chain, called when dimensions and output flags set.
     */
    void initDrawingChain()
    {
    	// Guarded so that a zero height never produces an infinite or NaN ratio. Without a size,
    	// the default ratio of 1 stays in place.
    	if (h > 0 && w > 0) aspectRatio = (float)w / (float)h;
    	
    	if(renderNative || forceGDI)
		{
    		setSize(new Dimension(w, h));
    		setBounds(0, 0, w, h);
    		queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
    		
    		// A 1x1 UPDATE event is reused for every redraw(); posting it to the system queue
    		// makes AWT call update/paint.
    		drawEvent = new PaintEvent(this, PaintEvent.UPDATE, new Rectangle(0, 0, 1, 1));
    		initNativeDrawing();
    	}
    	else if(autoDraw || poll || pollRGB)
		{
    		buildSwingRenderChain(); // JAVA_AUTODRAW or polling modes
    	}
		else if(vmrEmbed || overlay)
		{
			setSize(new Dimension(w, h));
			setBackground(Color.black);
			
			// Builds the path to jawt.dll under the running JRE with Windows separators; native
			// embedding needs JAWT.
			String jawtPath = new StringBuffer(System.getProperty("java.home")).append("\\bin\\jawt.dll").toString();

			if (!initJAWT(jawtPath))
				throw new DSJException(new StringBuffer("JAWT library not found at:").append(jawtPath).toString(), CLOSED);
    	}
    }

  	/**
  	 * Sets up the rendering and triggers the engine.
  	 */
    void startRendering()
    {
        // ======= START THE RENDER THREAD ================================
    	renderThread = new RenderThread();
		renderThread.start();
		// go(true) only calls notify when the thread is marked suspended. Since threadSuspended
		// starts false, this call returns at once and the thread simply runs.
		renderThread.go(true);
		
		if(renderNative)
		{
			setIgnoreRepaint(false);
			setVisible(true);
		}
    }

  	/**
     * Get the current frame from the movie as a <i>BufferedImage</i> object.
     *
     * @return <i>BufferedImage</i>-instance.
     */
    public BufferedImage getImage()
    {
    	int len = -1;
    	
    	// Compares movieState with the graph-type constant DVD, as written.
    	if (movieState == DVD || headless
    			|| !active || audioOnly) return null;
    	
    	// Native rendering allocates the frame image lazily on the first call; its BGR bytes back
    	// imgData directly, so fillBuffer writes into the image.
    	if (renderNative && img == null)
		{
    		img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
    		dbb = (DataBufferByte)img.getWritableTile(w, h).getDataBuffer();
    		imgData = dbb.getData();
    	}
    	
    	if(img == null) return null;
    	
    	img.flush();
		// The native side copies the current frame into imgData, which is the image's own raster;
		// no further copy is needed.
		len = fillBuffer(getPointer(), imgData, 0, imgData.length);
		
		if (len > 0)
			fireEvent((type < DV) ? len : 0, DSFiltergraph.FRAME_NOTIFY);
		
    	return img;
    }
    
    /**
     * Get the current frame from the movie as a <i>byte</i> array.
     *
     * @return <i>byte</i>-array
     */
    public byte[] getData()
    {
    	if (movieState == DVD || headless || !active || audioOnly) return null;
    	
    	// Refreshes imgData in place and returns the same array that backs the image. Callers
    	// share it with later frames.
    	getImage();
    	return imgData;
    }
    
    /**
     * Starts playback at normal rate, same as setRate(1.0f).
     */
    public void play()
	{
    	setRate(1.0f);
	}
    
    /**
     * Stops the graph.
     */
    public void stop() throws DSJException
	{
    	if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);
    	
    	// Transport flag 64 with transport[4] = 7 is the request code for stop. transport[0] is
    	// cleared so that no rate is passed along.
    	tFlags = 64;
    	transport[4] = 7;
    	transport[0] = 0;
    	handleMovieTransport(getPointer(), transport, tFlags);
	}
    
    /**
     * Like setRate(0.0f) -
     * play() to restart at former position.
     */
    public void pause()
	{
    	setRate(0.0f);
	}
    
    /**
     * Sets the source's playrate.
     *
     * @param newRate The desired playback rate, denoted as factor to the normal rate, i.e. 0.5f plays at half the normal speed,
     * 2.0 at double speed.
     *
     * @exception DSJException If the graph is not active or the media does not support the rate.
     */
    public void setRate(float newRate) throws DSJException
    {
    	if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);

    	tFlags = 1;
    	// The rate is passed in thousandths, e.g. 1.5f becomes 1500.
    	transport[0] = (int)(newRate * 1000);
    	int rc = handleMovieTransport(getPointer(), transport, tFlags);
    	
    	if (rc == 0)
		{
    		// Speeds up redraws for fast playback but never slows them for slow rates. At 25 fps
    		// and rate 2, 1000/(25*2) gives 20 ms.
    		if (newRate >= 1.0f)
        		redrawRate = (int)((1000/(getFrameRate()*newRate)));
    		else redrawRate = (int)((1000/getFrameRate()));
    		
    		// Keeps the redraw interval within 20..100 ms; anything outside falls back to 32 ms.
    		// For example, 60 fps at 1x gives 16, which becomes 32.
    		redrawRate = (redrawRate >= 20 && redrawRate <= 100) ? redrawRate : 32;
    	}
    	else if (rc == -2) throw new DSJException("Media does not support desired rate: " + String.valueOf(newRate), -110);
    }
    
    /**
     * Sets the current playback time.
     *
     * @param msec new time in milliseconds.
     */
    public void setTimeValue(int msec) throws DSJException
	{
    	if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);
    	nativeSetTime(getPointer(), msec);
	}
    
    /**
     * Gets the current playback time.
     */
    public int getTime() throws DSJException
    {
    	if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);
    	return nativeGetTime(getPointer());
    }
    
    /**
     * Gets the current playback-rate.
     */
    public float getRate() throws DSJException
	{
    	if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);
    	return nativeGetRate(getPointer());
	}
	
    /**
     * Steps the media by a number of frames.
     *
     * @param frames number of frames to step.
     */
    public void step(int frames) throws DSJException
    {
    	if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);

    	tFlags = 4;
    	transport[4] = frames;
    	// Flag 4 steps by the number of frames placed in transport[4].
    	handleMovieTransport(getPointer(), transport, tFlags);

		// force Java updates
		if(renderNative)
			update(getPointer());
    }

    /**
     * Enables/disables looping for movies only.
     *    
     * @param looping if set to <i>true</i> configures graph to repeat when completed
     */
    public void setLoop(boolean looping) throws DSJException
    {
    	// Non-movie graphs return silently, before the active check, so they never throw here.
    	if(type != MOVIE) return;
    	if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);
    	loop = looping;
    	nativeSetLooping(getPointer(), loop);
    }
 
    /**
     * Indicates whether a movie is set to loop.
     */
    public boolean getLoop(){ return loop; }
    
    /**
     * Returns the original dimension of the media.
     *
     * @return Dimension
     */
    public Dimension getMediaDimension()
    {
    	return new Dimension(orgW, orgH);
    }
    
    
    /**
     * Returns the actual Display dimension
     *
     * @return Dimension
     */
    public Dimension getDisplaySize()
    {
    	return new Dimension(w, h);
    }
     
    /**
     * Sets the component bounds and updates the native destination rectangle.<br>
     * For aspect ratio locked filtergraphs the video is scaled to fit and centered in the given area.
     *
     * @param x
     * @param y
     * @param width
     * @param height
     *
     */
    public void setBounds(int x, int y, int width, int height)
	{
    	// Zero sizes and inactive or audio-only graphs are ignored, which also keeps the aspect
    	// maths below from dividing by zero.
    	if (!active || audioOnly || width == 0 || height == 0) return;
    	
    	// Windowed bounds are saved only outside full screen, so leaving full screen can restore
    	// them.
    	if(!isFullScreen)
		{
    		jScale[0] = x;
	    	jScale[1] = y;
	    	jScale[2] = width;
	    	jScale[3] = height;
    	}
    	  
    	if (!aspectLocked)
		{
    		super.setBounds(x, y, width, height);
    		
    		// Measures the overlay's offset to its owner frame only once, while both offsets are
    		// still 0. A failure to find a showing owner is ignored.
    		if(overlay && (ox == 0 && oy == 0)){
    			try {
					ox = asComponent().getLocationOnScreen().x - getOwner(asComponent()).getLocationOnScreen().x;
					oy = asComponent().getLocationOnScreen().y - getOwner(asComponent()).getLocationOnScreen().y;
				} catch(Exception e) {}
    		}
    		
    		if(renderNative || forceGDI || vmrEmbed || overlay)
       			setDestRect(getPointer(), x, y, width, height, ox, oy);

    		this.scaleX = x;
    		this.scaleY = y;
    		this.scaleWidth = width;
    		this.scaleHeight = height;
    		
    		// provide for mouse tracking
    		if(menuEnabled)
    			compare.setRect(x, y, width, height);

    	} else
		{
    		scaleWidth = width;
    		scaleHeight = height;

    		// Fits against whichever axis changed more relative to the video size, then shrinks
    		// the other axis if it overflows. Example: 640x480 video (ratio 1.333) in 800x400
    		// scales the width to 800 and the height to 600, which overflows, so the result is
    		// 533x400.
    		if (Math.abs(scaleWidth - w) > Math.abs(scaleHeight - h))
			{
    			scaleWidth = width;    			
    			scaleHeight = (int)(scaleWidth / aspectRatio);
        		
    			if (scaleHeight > height)
				{
    				scaleHeight = height;
    				scaleWidth = (int)(scaleHeight * aspectRatio);
    			}
    		}
    		else
			{
    			scaleHeight = height;
    			scaleWidth = (int)(scaleHeight * aspectRatio);

    			if (scaleWidth > width)
				{
    				scaleWidth = width;
    				scaleHeight = (int)(scaleWidth / aspectRatio);
    			}
    		}
    		
    		/* Center vid */
    		scaleX = (scaleWidth > width) ? x : x + (width-scaleWidth)/2;
    		scaleY = (scaleHeight > height) ? y : y + (height-scaleHeight)/2;
        		
        	super.setBounds(scaleX, scaleY, scaleWidth, scaleHeight);
			
        	if(menuEnabled)
    			compare.setRect(x, y, width, height);
        	
        	if(overlay)
			{
        		Component isOwner = null;
        		try {
        			Frame owner = getOwner(asComponent());
        			
        			// With a BorderLayout owner holding several components, the topmost component
        			// is found. When that is not this display, the vertical offset is measured
        			// from it rather than from the frame.
        			if((owner.getLayout() instanceof BorderLayout) && owner.getComponentCount() > 1)
					{
        				isOwner = asComponent();
        				
        				for(int a = 0; a < owner.getComponentCount(); a++)
						{
        					if((owner.getComponent(a).getLocationOnScreen().y < isOwner.getLocationOnScreen().y))
        						isOwner = owner.getComponent(a);
        				}

        				if(!isOwner.equals(this))
						{
                			ox = asComponent().getLocationOnScreen().x - owner.getLocationOnScreen().x;
                			oy = asComponent().getLocationOnScreen().y - isOwner.getLocationOnScreen().y;
        				}
        				else
						{
                			ox = asComponent().getLocationOnScreen().x - owner.getLocationOnScreen().x;
                			oy = asComponent().getLocationOnScreen().y - owner.getLocationOnScreen().y;        					
        				}
        			}
        			else {
            			ox = asComponent().getLocationOnScreen().x - owner.getLocationOnScreen().x;
            			oy = asComponent().getLocationOnScreen().y - owner.getLocationOnScreen().y;
        			}
        		} catch(Exception e) {}
        		
        		// The overlay destination is relative to the requested area. It adds the owner
        		// offset only when that offset is smaller than the area origin.
        		outX = this.scaleX - x + ((ox < x) ? ox : 0);
        		outY = this.scaleY - y + ((oy < y) ? oy : 0);
        		
        		// if component is top aligned in owner with padding
        		if(x == 0 && ox > this.scaleX) outX = ox;
        		if(y == 0 && oy > this.scaleY) outY = oy;
        		
        		setDestRect(getPointer(), outX, outY, scaleWidth, scaleHeight, ox, oy);
        	}
        	else {
            	if (renderNative || forceGDI || vmrEmbed)
            		setDestRect(getPointer(), scaleX, scaleY, scaleWidth, scaleHeight, ox, oy);
        	}
        	
			// The renderer controls follow the scaled bounds, not the requested ones.
			if(rendererControls != null) rendererControls.displayResized(scaleX, scaleY, scaleWidth, scaleHeight);
    	}

	}
    
    /**
     * Don't call/override.
     */
    public void addNotify(){
    	super.addNotify();
    	if (audioOnly) return;
    	// A second addNotify on a native graph happens when leaving full screen. It only re-reads
    	// the format and resets the destination to the full video size.
    	if(renderNative && added)
		{
    		// for full screen exit, no resize, only update
    		getFormat();
    		setDestRect(getPointer(), 0, 0, w, h, ox, oy);
    		return;
    	}
    	
    	if(vmrEmbed || overlay)
		{
        	if(vmrEmbed)
			{
	    		try {
		    		Frame owner = getOwner(this);
		    		// Packing the owner frame gives it a native peer and layout before the VMR is
		    		// attached to it.
		    		owner.pack();
					} catch(Exception e){}
					
		        	// The ABGR image and hierarchy watcher are made only on the first add, so
		        	// later re-adds don't stack listeners.
		        	if (!added)
					{
		        		try {
				    		img = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
				    		dbb = (DataBufferByte)img.getWritableTile(w, h).getDataBuffer();
				    		imgData = dbb.getData();
						} catch(Exception e){}

			    		hw = new HierarchyWatcher();
			    		addHierarchyListener(hw);
		        	}
        	}
			
        	try {
				// A 200 ms pause before the VMR is set up against the owner window title.
				Thread.currentThread().sleep(200);
			} catch (Exception e){}	

			// The VMR is sized to the full-screen size while in full screen, and to the video size
			// otherwise.
			setupVMR(getPointer(), getOwnerWindowTitle(this), isFullScreen ? fsW : w, isFullScreen ? fsH : h);

        	if (!isFullScreen)
			{
        		try {
					int offsetX = asComponent().getLocationOnScreen().x - getOwner(asComponent()).getLocationOnScreen().x;
					int offsetY = asComponent().getLocationOnScreen().y;
				} catch(Exception e){}
        	}
        	else setBounds(fsX, fsY, fsW, fsH);
		}
    	
    	added = true;
    }
    
    /**
     * Get native video format as detected by DirectShow.
     *
     * @throws DSJException If the sink is not connected
     */
    void getFormat() throws DSJException
    {
    	getFormatInfo(getPointer(), dsInfo);
    	
    	// A width of -1 from the native side means the sink is not connected. The graph is
    	// disposed before the exception is thrown.
    	if (dsInfo[0] == -1)
		{
    		failed = true;
    		dispose();
    		throw new DSJException("Sink not connected, can't run this graph", -14);
		}

    	w = dsInfo[0];
    	h = dsInfo[1];
    	// The original size is reset to the detected size on every format read.
    	orgW = w;
    	orgH = h;
    	setPreferredSize(new Dimension(w, h));
    }
    
    /**
     * Don't call/override. Returns 1.
     */
    public Dimension getMinimumSize(){
    	return new Dimension(1, 1);
    }
    
    /**
     * Sets preferred size.
     * Don't call/override.
     */
    public void setPreferredSize(Dimension d){
    	// Stored only as layout hints; getPreferredSize returns them for native-type outputs.
    	layoutWidth = (int)d.getWidth();
    	layoutHeight = (int)d.getHeight();
    }
    
    /**
     * Don't call/override.
     */
    public Dimension getPreferredSize()
    {
    	if(renderNative || forceGDI || vmrEmbed || overlay)
		{
    		if(!isFullScreen) return new Dimension(layoutWidth, layoutHeight);
    		else return super.getPreferredSize();
    	}
    	else return renderComponent.getPreferredSize();
    }
    
    /**
     *
     * @return int: the bit depth of the media filter.
     */
    public int getBitDepth()
    {
    	return dsInfo[2];
    }
    
    /**
     *
     * @return int: the size of the current image.
     */
    public int getDataSize()
    {
    	// Bytes per frame; for example, 320x240 at 24 bits gives 230400.
    	return (w * h * dsInfo[2]) / 8;
    }
    
    /**
     *
     * @return int: the total duration of the media file in milliseconds.
     */
    public int getDuration()
    {
    	return (int)mInfo[0];
    }
    
    /**
     * Returns the framerate of the movie, 25 if unknown.
     *
     * @exception DSJException If the graph is not active.
     *
     */
    public float getFrameRate() throws DSJException
	{
    	if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);
		float fps = nativeGetFrameRate(getPointer());
		// A negative native frame rate means unknown and is reported as 25 fps. This also keeps
		// the redraw maths in RenderThread and setRate finite.
		if(fps < 0) fps = 25;
    	return fps;
    }
    
    /**
     * Gets the actual playback framerate.
     *
     * @return frameRate as float
     *
     */
    public float getEffectiveFrameRate() throws DSJException
	{
    	if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);
    	return nativeGetEffectiveFrameRate(getPointer());
    }
    
    /**
     * Adjusts the audio volume of the playing media.
     *
     * @param newVolume Volume from 0 (silent) to 1 (full)
     */
    public void setVolume(float newVolume) throws DSJException
	{
    	if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);
    	// Maps 0..1 onto -10000..0 for the native side; for example, 0.5 becomes -5000.
    	nativeSetVolume(getPointer(), (int)(newVolume*10000f-10000));
	}
    
    /**
     * Gets the actual audio volume of the playing media.
     *
     * @return Volume from 0 (silent) to 1 (full)
     */
    public float getVolume() throws DSJException
    {
    	if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);
    	// The inverse mapping of setVolume: -5000 gives 0.5.
    	return	(nativeGetVolume(getPointer())+10000)/10000f;
	}
    
    /**
     * Stops the graph thread(s).
     * If rendering is native, hides the filtergraph's canvas and removes it from its container.
     * Releases the native graph and unregisters it from the environment.
     */
    public synchronized void dispose()
    {
    	// The base class pointer is always -1, so dispose does nothing until a subclass supplies a
    	// real pointer.
    	if(getPointer() == -1) return;
    	active = false;
    	running = false;
    	
    	if (debugLevel > 0) System.out.println("\nJava - dispose(): " + getPointer() + "  " + Thread.currentThread());
    	
    	try {
        	if (renderNative && !audioOnly && !headless)
    		{
            	setVisible(false);
                setIgnoreRepaint(true);
        		setEnabled(false);
        		
            	try {
            		getGraphics().dispose();
            	} catch(Exception e){}
            } else if(autoDraw){
            	try {
            		renderComponent.setVisible(false);
            		Graphics g = renderComponent.getGraphics();
            		g.dispose();
            	} catch(Exception e){}
            }
    	} catch(Exception e1){}

    	rendered = false;
		stopDS(getPointer());
		
		if(renderNative || vmrEmbed || overlay)
    		try {
    			removeHierarchyListener(hw);
        	} catch(Exception e){}
    	
    	try {
    		if(!failed && !audioOnly && !headless){
    			// For native, GDI and auto-draw modes (low five bits below 4), waits up to 10 × 5
    			// ms for the render thread to flag a frame. rendered was just cleared, so this
    			// waits for a new draw cycle before removal.
    			if((getOutFlags() & 0x1f) < 4){ 
                    int t = 0;

    				while(!rendered && t < 10){
    					Thread.currentThread().sleep(5); // 50 ms max.
    					t++;
    				}
    			}

    			if(asComponent().getParent() != null){
    				asComponent().getParent().remove(asComponent());
        			
        			if(renderNative) super.removeNotify();
        			else renderComponent.removeNotify();
    				
    			}
    		}
    	} catch(Exception e2){}

    	// Listeners are told CLOSED after the native graph is released, and are then cleared, so
    	// CLOSED is the last event they get.
    	releaseGraph(getPointer(), false);
    	failed = true;
    	fireEvent(DSFiltergraph.CLOSED, -1);
    	listeners.removeAllElements();
    	
    	DSEnvironment.unregisterGraph(this);
    	close();
    	
    	if(img != null)
		{
    		img.flush();
    		imgData = null;
    	}
    	
    	try {
    		super.finalize();
    	} catch (Throwable t){}
    		
    }
    
    void close(){}
    
    /**
     * Called when the JavaVM exits.
     */
    void JVMExit()
	{
    	if(getPointer() == -1) return;

    	if(DSFiltergraph.debugLevel > 0) System.out.println("dispose on jvm exit");
    	stopDS(getPointer());
    	releaseGraph(getPointer(), true);
	}
    
    /**
     * Switches the graph to full screen mode.
     *
     * @param autoScale if set to <i>false</i> original size is kept at full screen.
     */
    public synchronized void goFullScreen(boolean autoScale)
	{
    	if (!active || headless || audioOnly) return;
    	
    	// The playing state is captured before pausing, so playback resumes only if it was
    	// running.
    	int wasPlaying = getRate() != 0 ? 1 : 0;
    	
    	// DVD graphs are not paused while switching modes.
    	if(!(this instanceof DSDvd))
    		setRate(0.0f);

    	try {
    		// Suspends the render thread during the switch. The render thread is null when
    		// rendering has not started, which is tolerated.
    		renderThread.threadSuspended = true;
    	} catch(NullPointerException npe){}
		
		parent = asComponent().getParent(); 

    	if (renderNative || forceGDI || vmrEmbed || overlay)
    		nativeGoFullScreen(getPointer(), asComponent());

    	// Overlay full screen is done entirely natively; no Java frame is built.
    	if (overlay)
		{
    		isFullScreen = true;
    		
    		if(wasPlaying == 1) setRate(1.0f);
    		fireEvent(-1, DSFiltergraph.ENTER_FS);
    		return;
    	}
    	
    	isFullScreen = true;
    	
    	myDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    	fsFrame = new Frame(myDevice.getDefaultConfiguration());
    	fsFrame.setLayout(new BorderLayout());
    	fsFrame.setBackground(Color.black);
    	
    	int scnW = (int)Toolkit.getDefaultToolkit().getScreenSize().getWidth();
    	// The height used for the border maths is the screen height plus 2.
    	int scnH = (int)Toolkit.getDefaultToolkit().getScreenSize().getHeight()+2;
    	
    	fsW = autoScale ? (int)(Toolkit.getDefaultToolkit().getScreenSize()).getWidth() : orgW;
    	fsH = 0;
    	
    	// With equal aspect ratios the height is scaled from the screen width. Otherwise the width
    	// factor is applied; for example, 640x480 on 1920x1080 gives 1920x1440 before clamping.
    	if ((float)orgW/(float)orgH == (float)scnW/(float)scnH)
    		fsH = autoScale ? (int)(orgH * (Toolkit.getDefaultToolkit().getScreenSize()).getWidth() / orgW ) : orgH;
    	else
    		fsH = autoScale ? (int)(orgH * ( (float)fsW / (float)orgW ) ) : orgH;
    	
    	// Clamps to the screen height and rescales the width. For the 1920x1440 case this gives
    	// 1440x1080.
    	if(fsH > Toolkit.getDefaultToolkit().getScreenSize().getHeight())
		{
    		fsH = (int)Toolkit.getDefaultToolkit().getScreenSize().getHeight();
    		fsW = (int)(orgW * ((float)fsH / (float)orgH));
    	}
    	
    	// The frame is made 4 pixels wider and 1 taller than the screen.
    	fsFrame.setSize(new Dimension((int)(Toolkit.getDefaultToolkit().getScreenSize()).getWidth()+4, (int)(Toolkit.getDefaultToolkit().getScreenSize()).getHeight()+1));

    	fsFrame.setBounds(0, 0, (int)(Toolkit.getDefaultToolkit().getScreenSize()).getWidth()+4, (int)(Toolkit.getDefaultToolkit().getScreenSize()).getHeight()+1);

    	// Centres the video; for example, 1440 on a 1920-wide screen gives fsX 240.
    	fsY = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() - fsH ) / 2;
    	fsX = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() - fsW ) / 2;

    	if (!renderNative && !forceGDI && !vmrEmbed && !overlay)
    		renderComponent.setDestRect(fsX, fsY, fsW, fsH);
    	else
    		setDestRect(getPointer(), fsX, fsY, fsW, fsH, 0, 0);

    	fsFrame.add("Center", asComponent());

    	asComponent().setSize(new Dimension(fsW, fsH));
    	asComponent().setBounds(fsX, fsY, fsW, fsH);

    	// fill the borders around the video
    	if (scnH - fsH > 0) {
        	// Rigid areas around the centre keep the BorderLayout from stretching the video; the
        	// side strips add 2 pixels each.
        	fsFrame.add("North", Box.createRigidArea(new Dimension(scnW, (scnH - fsH) / 2)));
        	fsFrame.add("South", Box.createRigidArea(new Dimension(scnW, (scnH - fsH) / 2)));
    	}
    	
    	if (scnW - fsW > 0) {
        	fsFrame.add("West", Box.createRigidArea(new Dimension((scnW - fsW) / 2 + 2, scnH)));
        	fsFrame.add("East", Box.createRigidArea(new Dimension((scnW - fsW) / 2 + 2, scnH)));
    	}
    	
    	fsFrame.setUndecorated(true);
    	
    	if (keyHandler == null) keyHandler = new KeyHandler();
    	// Escape leaves full screen through KeyHandler, which removes itself again.
    	KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyHandler);

    	/* Get rid of cursor */
    	Image img = createImageFromRes("img/spacer.gif");
    	Cursor cur = Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(0,0), "no");
    	fsFrame.setCursor(cur);
    	
    	fsFrame.pack();
    	fsFrame.setVisible(true);
    	
    	if(wasPlaying == 1) setRate(1.0f);
    	fireEvent(-1, DSFiltergraph.ENTER_FS);
   	
    	try {
    		renderThread.go(true);
    	} catch(NullPointerException npe){}

    	if (renderNative && rendererControls != null){ 
    		// Bit 16 set on x tells the controls the resize is for full screen.
    		rendererControls.displayResized(fsX | 0x10000, fsY, fsW, fsH);
    	}
    }
    
    /**
     * Leaves full screen mode if filtergraph is in fullScreen
     */
    public synchronized void leaveFullScreen()
	{
    	if(!isFullScreen || !active) return;

    	// Suspends only those modes the render thread drives during the switch.
    	if(!poll && !pollRGB && !vmrEmbed && !overlay)
    		renderThread.go(false);

    	int wasPlaying = getRate() != 0 ? 1 : 0;
    	
    	// Overlay full screen is native, so leaving it only restores the saved windowed bounds.
    	if(overlay){
    		nativeLeaveFullScreen(getPointer(), asComponent());
    		setBounds(jScale[0], jScale[1], jScale[2], jScale[3]);
    		isFullScreen = false;
    		if(wasPlaying == 1) setRate(1.0f);    		
    		return;
    	}

    	try {
        	fsFrame.setVisible(false);
    		fsFrame.dispose();

        	// The component goes back into the container it had before full screen, at the bounds
        	// saved in jScale.
        	if(parent != null)
			{
        		try {
	            	if(!autoDraw)
	            		asComponent().setSize(new Dimension(jScale[2], jScale[3]));
	            	else
	            		((DSJDisplay)asComponent()).setPreferredSize(new Dimension(jScale[2], jScale[3]));

	            	asComponent().setBounds(jScale[0], jScale[1], jScale[2], jScale[3]);
	            	parent.add(asComponent()); 
				} catch(Exception e){}
			}
			
        	if (renderNative || forceGDI || vmrEmbed)
        		nativeLeaveFullScreen(getPointer(), asComponent());
			
        	isFullScreen = false;
        	
        	fireEvent(-1, DSFiltergraph.EXIT_FS);
			
        	// Playback is restarted at rate 1 only if it was playing.
        	if(wasPlaying == 1) setRate(1.0f);
        	
    	} catch(Exception e){}

    	if(!poll && !pollRGB && !vmrEmbed)
    		renderThread.go(true); // resume as optionally suspended above
	}
    
    /**
     * Lists filters currently in use by the filtergraph.
     *
     * @return an array of <i>DSFilter</i> objects or null if the filters could not be retrieved.
     *
     */
    public DSFilter[] listFilters()
    {
    	DSFilter[] fArr = null;
    	int x, l, q;
    	long prt;
    	Vector fV = new Vector();

    	if(!getFilters(getPointer(), fV)) return fArr;
    	
    	// Counts the entries that are not "Grabber" and renames the audio renderer entry in place.
    	// The list holds name and pointer entries, so the count is halved below.
    	for(x = l = 0,q = fV.size()-1; q >= 0; q--) { /* grabber is not listed */
    		if (fV.get(q).toString().equalsIgnoreCase("Grabber")) continue;
    		else if (fV.get(q).toString().equalsIgnoreCase("Audio Renderer"))
    			fV.setElementAt(new String("Default DirectSound Device"), q);
    		
    		l++;
    	}

    	// Entries come as name/pointer pairs, so the array size is half the counted entries.
    	fArr = new DSFilter[l/2];

    	// entries come in pairs of name and pointer
    	for(x = 0,q = fV.size()-2; q >= 0; q-=2)
		{
        	prt = 0;
        	
        	try {
        		// A pointer that cannot be parsed leaves prt at 0.
        		prt = (new Long(fV.get(q+1).toString().trim())).longValue();
        	} catch(Exception e){}
        	
    		if (fV.get(q).toString().equalsIgnoreCase("Grabber")) continue;
    		else if (fV.get(q).toString().equalsIgnoreCase("Null Renderer")) fArr[x] = new DSFilter(this, "dsj_Sink");
    		else if (fV.get(q).toString().equalsIgnoreCase("DSJ_JavaSource")) fArr[x] = (DSFilter)new JavaSourceFilter(getPointer());
    		else
    		{
    			try {
        			// Names containing a drive path or a "\\?" device path are taken as the filter
        			// name directly.
        			if(fV.get(q).toString().indexOf(":\\") > 0) fArr[x] = new DSFilter(this, new String(fV.get(q).toString().getBytes()));
            		else if(fV.get(q).toString().indexOf("\\?") > 0) fArr[x] = new DSFilter(this, new String(fV.get(q).toString().getBytes()));
            		else {
            			// The result from the info lookup is replaced by the name-based filter on
            			// the next line.
            			DSFilterInfo dsi = DSFilterInfo.filterInfoForName(new String(fV.get(q).toString().getBytes()));
            			if(dsi != null) fArr[x] = new DSFilter(this, dsi);

            			fArr[x] = new DSFilter(this, new String(fV.get(q).toString().getBytes()));
            		}
    			}catch(Exception e){}
    		}
    		
    		fArr[x].filterPointer = prt;
    		x++;
    	}
    	
    	return fArr;
    }
    
    /**
     * Adds a filter to the graph.
     * 
     * @return the added filter or null if it could not be added
     */
    public DSFilter addFilterToGraph(DSFilterInfo dsi){
    	
    	long prt = addFilter(getPointer(), dsi.getName(), dsi.getCLSID());

    	// Only a positive native pointer counts as success.
    	if(prt > 0){
    		DSFilter dsf = new DSFilter(this, dsi);
    		dsf.filterPointer = prt;
    		return dsf;
    	} else return null;
    }
    
    /**
     * Finds a filter in the graph by its name.
     * 
     * @return the filter or null if not found
     */
    public DSFilter findFilterByName(String name){
    	
    	if(findFilterByName(getPointer(), name) > 0)
    		return new DSFilter(this, DSFilterInfo.filterInfoForName(name));
    	else return null;
    }
    
    /**
     * Removes given filter from the graph.
     */
    public void removeFilter(DSFilter dsf){
 		nativeRemoveFilter(getPointer(), dsf.getName());
 	}
        
    
    /**
     * Reloads given filter.
     */
    public void reloadFilter(DSFilter dsf){
    	reloadFilter(getPointer(), dsf.getName());
    }
    
    
	/**
	* Handles notification of native events for SBE, capture and DV graphs.
	*/
	void handleEventsAndErrors(){
		if(type != SBE && type != CAPTURE && type != DV) return;
		
		lastEvent = getLastErrorCode(getPointer());
		
		// Only a change from the last forwarded code is passed on, so a repeated code fires once.
		if(lastEvent != lastHandledEvent){
			// On device loss with native rendering, focus events are disabled and the hierarchy
			// watcher is dropped.
			if(lastEvent == GE_DEVICE_LOST && renderNative){
				disableEvents(AWTEvent.FOCUS_EVENT_MASK);
				removeHierarchyListener(hw);
			}
			fireEvent(lastEvent, GRAPH_EVENT);
			lastHandledEvent = lastEvent;
		}
	}
	
	/**
	* Returns error code of last event for access by subclass.
	*/
	int getLastError(){
		return getLastErrorCode(getPointer());
	}
    
    /**
     * Get output mode flags.
     *
     * @return integer
     */
    public int getOutFlags()
    {
    	return outFlags;
    }
    
    /**
     * Returns information about the filtergraph.
     *
     * @return String containing info about video format
     */
    public String getInfo(){
    	
    	// The aspect line appears only when both parts are nonzero. The frame rate appears only
    	// when mInfo[1] is positive.
    	return new String("width: " + w + ", height: " + h
    			+ ((dsInfo[5]!=0 && dsInfo[6]!=0) ? ("\naspect: " + dsInfo[5] + ":" + dsInfo[6]) : "")
    			+ "\n" + "bitDepth: " + dsInfo[2] + "\nduration: " + mInfo[0]
    	                                                                  + ((mInfo[1] > 0) ? ("\nframeRate: " + getFrameRate()) : ""));
    }
    
	/**
	* @return Component: the component displaying the video, null if headless.
	*/
   public Component asComponent()
    {
    	// Callers must handle null for headless graphs.
    	if (headless) return null;
    	
    	if (renderNative || forceGDI || vmrEmbed || overlay)
    		return this;
    	else if (audioOnly)
    	{
    		if (audioPanel == null) audioPanel = new JPanel();
    		return audioPanel;
    	}
    	else return renderComponent;
    }
    
    /**
     * Adds a PropertyChangeListener.
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl)
    {
    	// A listener that is already registered is not added again.
    	if (!listeners.contains(pcl)) listeners.add(pcl);
    }
    
    /**
     * Fires event to listeners.
     *
     * @param oldVal int value
     * @param newVal int value
     */
    void fireEvent(int oldVal, int newVal)
    {
    	if (listeners.size() == 0) return;
    	
    	// Every listener gets a fresh event whose property name is myPath.
    	for (int i=0; i<listeners.size(); i++)
    		((PropertyChangeListener)listeners.elementAt(i)).propertyChange(new PropertyChangeEvent(this, myPath, new Integer(oldVal), new Integer(newVal)));
    }
    
    /**
     * Fires event to listeners 
     *
     * @param oldVal Object
     * @param newVal int value
     */
    void fireEvent(Object oldVal, int newVal)
    {
    	if (listeners.size() == 0) return;
    	
    	for (int i = 0; i < listeners.size(); i++)
    		((PropertyChangeListener)listeners.elementAt(i)).propertyChange(new PropertyChangeEvent(this, myPath, oldVal, new Integer(newVal)));
    }
    
    /**
     * Only updates while active and not ignoring repaints.
     */
    public void update(Graphics g){
    	if (!active || getIgnoreRepaint()) return;
  		else super.update(g);
    }
    
    /**
     * Posts a paint event for native drawing.
     */
    public void redraw()
    {
    	// Only native and GDI modes post paint events; other modes are ignored.
    	if (!active || !(renderNative || forceGDI) || audioOnly) return;
    	try {
    		queue.postEvent(drawEvent); 
    	} catch(Exception e){}
    }
    
    /**
     * Initializes JAWT for native drawing.
     */
     void initNativeDrawing() throws DSJException
    {
    	String jawtPath = new StringBuffer(System.getProperty("java.home")).append("\\bin\\jawt.dll").toString();
    	
    	if (!initJAWT(jawtPath))
    		throw new DSJException(new StringBuffer("JAWT library not found at:").append(jawtPath).toString(), CLOSED);
    	
    	setBackground(Color.black);
    	
   		hw = new HierarchyWatcher();
   		addHierarchyListener(hw);
    }
    
    /**
     * Sets up image/ Swing drawing/ polling chain.
     */
    void buildSwingRenderChain(){
    	
    	// RGB polling keeps a separate byte array that is not backed by the image and has no
    	// display component.
    	if(pollRGB){
    		imgData = new byte[w*h*3];
    		img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
    	} else {
			// Only 24- and 32-bit depths create an image. For any other depth img stays null and
			// the next line fails.
			if(getBitDepth() == 24)
				img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
			else if(getBitDepth() == 32)
				img = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);

			dbb = (DataBufferByte)img.getWritableTile(w, h).getDataBuffer();
			imgData = dbb.getData();

			renderComponent = new DSJDisplay();
    	}
	}

    /**
     * Recreates the image and its data array after a size change.
     */
    void imageSizeChanged(){
    	
    	if(getBitDepth() == 24){
    		img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
    	} else if(getBitDepth() == 32){
        	img = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
    	}
    	
    	dbb = (DataBufferByte)img.getWritableTile(w, h).getDataBuffer();
    	imgData = dbb.getData();
    }
    
    /**
     * @param lock if set to <i>true</i> will size the component by scaling according to width/height ratio 
     *
     */
    public void lockAspectRatio(boolean lock){
    	aspectLocked = lock;
    }
    
    /**
     * Gets the aspect locked state.
     *
     */
    public boolean getAspectLocked(){
    	return aspectLocked;
    }

    /**
     * Helper method, returns the title of the owner frame.
     */
    String getOwnerWindowTitle(Component wlc)
    {
    	// Full screen reports no owner title. When no Frame is found, " " is returned.
    	if(isFullScreen) return null;
    	
    	try {
    		if (wlc instanceof Frame)
    			return ((Frame)wlc).getTitle();
    		else
    			return getOwnerWindowTitle(wlc.getParent());
    	} catch(NullPointerException npe){ return " "; }
    }
    
    /**
     * Helper method, returns the owner frame or null.
     */
    Frame getOwner(Component wlc){
    	if(wlc instanceof Frame)
    		return (Frame)wlc;
    	// The walk stops at the root and returns null when no Frame is an ancestor.
    	if(wlc.getParent() == null) return null;
    	return getOwner(wlc.getParent());
    }
    
    /**
     * Helper method.
     */
    DisplayMode getBestDisplayMode(GraphicsDevice device, int w, int h){
    	DisplayMode dmReturn = null;
    	DisplayMode[] dmModes = device.getDisplayModes();
    	int x;

    	for(x = 0; x < dmModes.length; x++) {
    		// Prefers an exact size and depth match. Otherwise the first mode at least as large
    		// with the same depth is used, and null if none fits.
    		if (w == dmModes[x].getWidth()
    		&& h == dmModes[x].getHeight()
	    		&& getBitDepth() == dmModes[x].getBitDepth()) {
    			dmReturn = dmModes[x];
    			break;
    		}
    	}
    	
    	if(dmReturn == null){
    		for(x = 0; x < dmModes.length; x++) {
    			if(w <= dmModes[x].getWidth() && h <= dmModes[x].getHeight() 
    			&& getBitDepth() == dmModes[x].getBitDepth()) return dmModes[x];
    		}
    	} else return dmReturn;
    	
    	return dmReturn;
    }
    
    //control full screen mode switches
    void resetDisplay()
    {
    	int wasPlaying = getRate() != 0 ? 1 : 0;
    	setRate(0.0f);
    	myDevice.setDisplayMode(currentMode);
    	if(wasPlaying == 1) setRate(1.0f);
    }
    
    /**
     * Helper method to clean up WMProfiles.
     */
    void checkEncoderInfo(DSFilterInfo dsi){ 
    	
    	if(dsi == null) return;

    	if(dsi.getName().equalsIgnoreCase("WMProfile")){
    		try {
    			// The value is read after the nine characters of biwidth=" and a zero or negative
    			// width is replaced by the video width. The whole old value up to the closing quote
    			// is replaced.
    			int vAttIndex = dsi.getPath().indexOf("biwidth=");

    			if(vAttIndex > 0){
    				if(Integer.valueOf(dsi.getPath().substring(vAttIndex + 9, dsi.getPath().indexOf("\"", vAttIndex + 9))).intValue() <= 0)
    				{
    					StringBuffer sb = new StringBuffer();
    					sb.append(dsi.getPath().substring(0, vAttIndex+9));
    					sb.append(String.valueOf(w));
    					sb.append(dsi.getPath().substring(dsi.getPath().indexOf("\"", vAttIndex + 9), dsi.getPath().length()));
    					dsi.setPath(sb.toString());
    				}
    			}

    			// Same for biheight=, with an offset of 10.
    			vAttIndex = dsi.getPath().indexOf("biheight=");

    			if(vAttIndex > 0){
    				if(Integer.valueOf(dsi.getPath().substring(vAttIndex + 10, dsi.getPath().indexOf("\"", vAttIndex+10))).intValue() <= 0)
    				{
    					StringBuffer sb = new StringBuffer();
    					sb.append(dsi.getPath().substring(0, vAttIndex+10));
    					sb.append(String.valueOf(h));
    					sb.append(dsi.getPath().substring(dsi.getPath().indexOf("\"", vAttIndex + 10), dsi.getPath().length()));
    					dsi.setPath(sb.toString());
    				}
    			}
    			

    			// Flag bits mark profiles that have no audio section (1) or no video section (2).
    			if(dsi.getPath().indexOf("waveformatex") < 0) dsi.wmProfileFlags |= 1; // in case of missing audio
    			if(dsi.getPath().indexOf("videoinfoheader") < 0) dsi.wmProfileFlags |= 2; // in case of missing video

    		} catch(Exception e){}
    	
    	}
    	
    }
    
    /**
     * Helper method, adds the graph to the running object table.
     */
    boolean enableRemoteViewing(){
    	return addGraphToRot(getPointer());
    }
    
    /**
     * Native graph pointer, -1 in the base class.
     */
    long getPointer(){
    	// Subclasses return their native graph; -1 marks the absence of one.
    	return -1L;
    }
    
    /**
     * Callback.
     * Updates the movie info after the graph has changed.
     */
    public void graphChanged(){
    	
    	getMovieInfo(getPointer(), mInfo);
    }
   

	/**
	* gets Audio Stream, is null if none was supplied or pumpAudio false.
	*
	* @return <i>DSAudioStream</i>
	*/
	public DSAudioStream getAudioStream()
	{
		return pumpAudio ? dsa : null;
	}
  
    /**
     * Returns the running state for active driven graphs, true otherwise.
     */
    public boolean getActive()
    {
    	// Only driven graphs report their render thread state; all others report true.
    	return active && driven ? running : true;	
    }
    
    /**
     * @exception DSJException If graph is inactive.
     */
    public RendererControls getRendererControls() throws DSJException
	{
    	if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);

    	if (rendererControls != null ) return rendererControls;

    	rendererControls = RendererControls.getControls(this);
    	return rendererControls;
	}
     
    /**
     * Sets up end of chain sink for capture/ export
     *
     * @return boolean: <i>true</i> if the graph is exporting
     *
     * @exception DSJException If graph is inactive or the sink can't be connected.
     */
    public boolean connectSink(Sink sink) throws DSJException
	{
        if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);

        int rc = nativeConnectSink(getPointer(), sink);
   
        // A negative code means failure; 0 means exporting.
        if (rc < 0) throw new DSJException("Can't connect sink", -14);
   
        exporting = (rc == 0);
      
        // Progress monitoring runs only for file export from movie or DVD graphs.
        if (exporting && (type == MOVIE || type == DVD) && sink instanceof FileSink)
		{
        	fireEvent(-1, EXPORT_STARTED);
        	new Thread(new ExportMonitor()).start();
		}
   
        return exporting;
	}

  
    /**
     * Removes a sink.
     *
     * Listeners registered to this filtergraph are notified of a successful removal by receiving
     * <i>EXPORT_DONE</i> event.
     */
    public boolean removeSink()
	{
        if (!exporting) return false;

        exporting = nativeRemoveSink(getPointer());
   
        if (!exporting) fireEvent(-1, EXPORT_DONE);

        return !exporting;
	}
  
    
    /**
     * Receives callbacks from native code and forwards them on the event dispatch thread.
     *
     * @param data event data from native code
     */
    void nativeCallback(final int[] data) {
    	
        // Native callbacks are moved onto the event dispatch thread, so listeners run there.
        // Errors are printed and do not propagate back to native code.
        SwingUtilities.invokeLater(new Runnable() {
       
            public void run() {
            	try {
            		javaCallback(data);
            	}catch (Throwable e){
            		e.printStackTrace();
            	}
            }
       });	 	
    } 
    
    /**
     * Callback - do not override. Fired by the event queue.
     */
    void javaCallback(int[] working) {
   
    	lastEvent = working[1];
   	
    	if (working[0] == 0) {
        	// Event 255 means loop, 1 means done.
        	if (working[1] == 255) fireEvent(-1, DSFiltergraph.LOOP);
        	else if (working[1] == EXPORT_STARTED) fireEvent(-1, EXPORT_STARTED);
        	else if (working[1] == EXPORT_FINISHING) fireEvent(-1, EXPORT_FINISHING);
        	else if (working[1] == EXPORT_DONE) fireEvent(-1, EXPORT_DONE);
        	else {
                if (working[1] == 1) fireEvent(-1, DSFiltergraph.DONE);
                // Event 18 in overlay mode restores the windowed bounds and resumes playback
                // unless the graph sits at its end without looping.
                if(working[1] == 18	&& overlay){
                    setBounds(jScale[0], jScale[1], jScale[2], jScale[3]);
                    isFullScreen = false;
                    if(getTime() != getDuration() || getLoop()) setRate(1.0f);
                }
                fireEvent(working[1], DSFiltergraph.GRAPH_EVENT);
            }
        } else if (working[0] == DSFiltergraph.MOUSE_EVENT && menuEnabled) {
        	try {
				compare.setRect(getLocationOnScreen().x, getLocationOnScreen().y, (int)getBounds().getWidth(), (int)getBounds().getHeight());
			} catch (Exception e) {}
			
			if(compare.contains(working[2], working[3])) {
				// Packs the button code from bit 28 and the click x and y within the display in
				// bits 14 and 0. For example, button 1 at (5, 3) gives 0x10014003.
				fireEvent(((working[1] << 28) | ((working[2] - (int)(compare.getX())) << 14) | working[3] - (int)(compare.getY())), DSFiltergraph.MOUSE_EVENT);
			}
        }	
    }
    
    //INTERNAL AUDIO METHODS
    public int[] getAudioProperties()
	{
		int[] aInfo = new int[8];
		
		getAudioFormat(getPointer(), aInfo);
		// Returns sampleRate, sampleSize and channels in that order.
		return new int[]{ aInfo[2], aInfo[5], aInfo[1] };
	}

	/*==============================================================================
     * Native declarations start 
     */
  	static native String getDLLVersion();
    static native void initMethodIDs();
    
    native long initInstance(int outFlags); 
    
    native boolean initializeGraph(long fgPointer, int mode);
    
    synchronized native boolean releaseGraph(long fgPointer, boolean exit);
    native int getBufferSize(long fgPointer);
    native int getFormatInfo(long fgPointer, int[] dsInfo);
	native int getMovieInfo(long fgPointer, long[] mInfo);
    native int fillBuffer(long fgPointer, byte[] data, int stride, int totalBytes);
    
    void startGraph(long fgPointer)
	{
    	videoOnly = !hasAudio(fgPointer);
    	// Audio-only graphs take a 400x1 layout size.
    	if(audioOnly)
    		setPreferredSize(new Dimension(400, 1));
    	DSEnvironment.registerGraph(this);
    	startDS(fgPointer);
	}
    
    native void startDS(long fgPointer);
    native void stopDS(long fgPointer);
    native int handleMovieTransport(long fgPointer, int[] transportInfo, int transportFlags);
    native int nativeGetTime(long fgPointer);
    native void nativeSetTime(long fgPointer, int newTime_ms);
    native float nativeGetRate(long fgPointer);
    native float nativeGetFrameRate(long fgPointer);
    native float nativeGetEffectiveFrameRate(long fgPointer);
    native int nativeSetVolume(long fgPointer, int newVolume);
    native long nativeGetVolume(long fgPointer);
    native int nativeSetLooping(long fgPointer, boolean loop);
    native void nativeGoFullScreen(long fgPointer, Component c);
    native void nativeLeaveFullScreen(long fgPointer, Component c);
    native void update(long fgPointer);
    
    native void setDestRect(long fgPointer, int dX, int dY, int dW, int dH, int ox, int oy);

    native boolean initJAWT(String path); // for native drawing
    native int setupVMR(long fgPointer, String handle, int vW, int vH);
    
    /**
     * Paints the video natively or refreshes the embedded VMR.
     */
    public void paint(Graphics g){

    	if(!active) return;
    	
    	try {
    		if(vmrEmbed){
    			refreshVMR(getPointer());
    		} else {
    			// Only native rendering paints here: any output bit 1..6 returns. Note that bit 0
    			// (GDI) still reaches doPaint.
    			if (getIgnoreRepaint() || (outFlags & 0x7e) != 0) return;

    			if (debugLevel == 2)
    				System.out.println(getPointer() + " paint called by: " + Thread.currentThread().getName());

    			doPaint(g);
    		}
    			
    	} catch(Exception e1){ if(debugLevel > 1) e1.printStackTrace(); }
    }
    
    native void doPaint(Graphics g);
    native boolean refreshVMR(long fgPointer);
    
	// Audio Extension
    native int getAudioBufferSize(long fgPointer);
    native void getAudioFormat(long fgPointer, int[] aInfo);
    native int readAudio(long fgPointer, byte[] audioBuf, int audioBufSize);
    native boolean hasAudio(long fgPointer);
    
    native int nativeGetEncoders();
    native int nativeGetAudioEncoders();
    
    native boolean addGraphToRot(long fgPointer);
    native int getLastErrorCode(long fgPointer);
    
    native boolean getFilters(long fPointer, Vector fV);
    native long addFilter(long fgPointer, String filterName, String clsid);
    native boolean addFilterForInfo(long fgPointer, DSFilterInfo info);
    native long findFilterByName(long fgPointer, String filterName);
    native boolean reloadFilter(long fgPointer, String filterName);
    native boolean nativeRemoveFilter(long fgPointer, String filterName);
    native int connect(long fgPointer, String sourceFilterName, String targetFilterName, String sourcePinName, String targetPinName, boolean complete);
    native boolean connectFromInfos(long fgPointer, DSFilterInfo dsi1, DSFilterInfo dsi2);
    static native int setFilterParameter(long fgPointer, String fName, String propsStr, String mtdCall);
    
    native boolean allocateCaptureFile(long fgPointer, String path, int fSizeMB);
    
    native long getNativeDevicePointer(long fgPointer, int dType);

    native int nativeConnectSink(long fgPointer, Sink sink);
    native boolean nativeRemoveSink(long fgPointer);
    
	/*============================================================================
     * Native declarations end 
     */
    
    /**
     * Reads the debug attribute from the XML setup.
     *
     * @return int indicating debug level.
     */
    int getDebugFlag(){
    	try {
    		return XMLUtils.getAttValue_int(myXML.getDocumentElement(), "debug");
    	} catch (Exception e){ e.printStackTrace(); return 0; }
    }
    
    /**
     * Helper method, build Image from resource or file - returns <i>null</i> if not available.
     *
     * @param resPath <i>String</i>: path to resource as String, /-delimited, relative to package's root.
     */
    Image createImageFromRes(String resPath){
    	
    	Image img = null;
    	
    	try {
    		InputStream in = getClass().getResourceAsStream("/" + resPath);
			// Sized by available(), which for resource streams is expected to cover the whole
			// file. A missing resource throws, and then the file path is tried.
			byte[] arr = new byte[in.available()];
    		int read = 0;
    		for(int r = 0; r < arr.length; r += read){
    			if((read = in.read(arr, r, in.available())) < 0) break;
    		}
			return Toolkit.getDefaultToolkit().createImage(arr);
        } catch(Exception e){
        	try {
        		
        		img = Toolkit.getDefaultToolkit().createImage(new File(resPath).getAbsolutePath());
        	}catch(Exception e1){}
		}
		
		return img;
	}
    
    DSFilterInfo getDefaultWindowsMediaProfile(){
    	
    	if(audioOnly) return DSFilterInfo.filterInfoForProfile(createStringFromRes("img/audio.prx"));
    	else if(videoOnly) return DSFilterInfo.filterInfoForProfile(createStringFromRes("img/video.prx"));
    	else return DSFilterInfo.doNotRender();
    }
    
	boolean isWindowsMediaFile(String path){
		return (path.indexOf(".asf") > 0
    			|| path.indexOf(".wma") > 0
	    		|| path.indexOf(".wmv") > 0 
	    		|| path.indexOf(".ASF") > 0
	    		|| path.indexOf(".WMA") > 0
	    		|| path.indexOf(".WMV") > 0);
	}

	/**
     * Helper method, reads printable text from resource or file, collapsing repeated spaces - returns <i>null</i> if not available.
     *
     * @param resPath <i>String</i>: path to resource as String, /-delimited, relative to package's root.
     */
    String createStringFromRes(String resPath){
	
    	try {
    		InputStream in = getClass().getResourceAsStream("/" + resPath);
			byte[] arr = new byte[in.available()];
    		int read = 0;
    		for(int r = 0; r < arr.length; r += read){
    			if((read = in.read(arr, r, in.available())) < 0) break;
    		}
    		
    		
    		StringBuffer sb = new StringBuffer();
    		byte lc = -1;
    		for(int b = 0; b < arr.length; b++){
    			// Keeps printable ASCII 32..125 only and collapses runs of spaces into one.
    			if(arr[b] >= 32 && arr[b] < 126){
    				if(arr[b] == 32 && lc == 32) continue;
    				sb.append(new String(new byte[]{arr[b]}));
    				lc = arr[b];
    			}
    		}

    		return sb.toString();
    		
        } catch(Exception e){
        	try {
        		StringBuffer sb = new StringBuffer();
        		InputStream in = new FileInputStream(new File(resPath).getAbsoluteFile());

        		int read = -1;
        		int lc = -1;
        		while((read = in.read()) >= 0) {
       				if(read >= 32 && read < 126){
       					if(read == 32 && lc == 32) continue;
       					sb.append(new String(new byte[]{(byte)read}));
       					lc = read;
       				}
        		}
        		return new String(sb.toString());
        	}catch(Exception e1){ e1.printStackTrace(); }
		}
		return null;
	}
	
    /**
     * Swing component the video is drawn into for Java drawing modes.
     */
    private final class DSJDisplay extends JPanel {
    	
    	private int dX;
    	private int dY;
    	private int dW;
    	private int dH;
    	
    	private DSJDisplay()
    	{
    		setBackground(Color.black);
    		dW = w;
    		dH = h;
    		setPreferredSize(new Dimension(w, h));
    	}
    	
    	void setDestRect(int x, int y, int width, int height)
    	{
    		dX = x;
    		dY = y;
    		dW = width;
    		dH = height;
    	}
    	
    	public void setBounds(int x, int y, int width, int height)
    	{
    		if(!isFullScreen)
    		{
    			jScale[0] = x;
    			jScale[1] = y;
    			jScale[2] = width;
    			jScale[3] = height;
    		}
    		
    		try {
    			getParent().repaint();
    		} catch(Exception e){}
    		
    		if(!aspectLocked)
    		{
    			super.setBounds(x, y, width, height);
    			scaleWidth = width;
    			scaleHeight = height;
    		}
    		else
    		{
    			scaleWidth = width;
    			scaleHeight = height;
    			
    			// Same fit-and-centre rule as the outer setBounds, applied to the Swing panel.
    			if (Math.abs(width - w) > Math.abs(height - h))
    			{
    				scaleWidth = width;
    				scaleHeight = (int)(width / aspectRatio);
    				
    				if (scaleHeight > height)
    				{
    					scaleHeight = height;
    					scaleWidth = (int)(height * aspectRatio);
    				}
    			}
    			else
    			{
    				scaleHeight = height;
    				scaleWidth = (int)(height * aspectRatio);
    				
    				if (scaleWidth > width)
    				{
    					scaleWidth = width;
    					scaleHeight = (int)(width / aspectRatio);
    				}
    			}
    			
    			/* Center vid */
    			scaleX = (scaleWidth > width) ? x : x + (width-scaleWidth)/2;
    			scaleY = (scaleHeight > height) ? y : y + (height-scaleHeight)/2;
    			
    			super.setBounds(scaleX, scaleY, scaleWidth, scaleHeight);
    		}
    	}
    	
    	public Dimension getMinimumSize(){
    		return new Dimension(1, 1);
    	}
    	
    	public Dimension getPreferredSize()
    	{
    		// Reports the video size when windowed and the full-screen size otherwise.
    		if(!isFullScreen) return new Dimension(w, h);
    		else return new Dimension(fsW, fsH);
    	}
    	
    	public void paint(Graphics g)
    	{
    		try {
    			if(autoDraw && active)
    			{
    				getImage();
    				
    				if(rendererControls != null)
    					((J2DControls)rendererControls).composite(g);
    				else
    					g.drawImage(img, 0, 0, scaleWidth, scaleHeight, this);
    			}
    			else
    			{
    				// placeholder graphic while no video is drawn
    				paintComponent(g);
    				g.setColor(Color.black);
    				g.fillRect(0, 0, dW, dH);
    				g.setColor(Color.darkGray.darker());
    				g.fillRect(dW/2 - 90, dH/2 - 80, 50, 160);
    				g.fillRect(dW/2 + 40, dH/2 - 80, 50, 160);
    				g.fillRect(dW/2 - 90, dH/2 - 25, 140, 50);
    				g.fillRect(dW/2 - 15, dH/2 - 105, 30, 70);
    				g.fillRect(dW/2 - 15, dH/2 + 35, 30, 70);
    				g.setColor(Color.black);
    			}
    		} catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Worker thread that drives redraws at the current redraw rate.
     */
	class RenderThread extends Thread{
    	
    	private boolean threadSuspended;
    	  	   	
    	RenderThread()
		{
    		// Starts from the media frame rate, clamped to 20..100 ms with a default of 32. For
    		// example, 25 fps gives 40 ms.
    		redrawRate = (int)((1000/getFrameRate()));
    		redrawRate = (redrawRate >= 20 && redrawRate <= 100) ? redrawRate : 32;
    		setPriority(Thread.MAX_PRIORITY);
    	}
    	
    	synchronized void go(boolean doStart){
    		// A call that matches the current state is ignored, so repeated go calls are harmless.
    		if(threadSuspended != doStart)
    			return;

    		threadSuspended = !doStart;

    		if(doStart)
    			notify();
    	}
    	
    	public void run()
		{
    		running = true;
    		
    		try {
    			sleep(40);
    		} catch(Exception e){}

    		while(running)
			{
    			try {
    				if(renderNative || forceGDI)
    					redraw();
    				else
    					renderComponent.repaint();
    					
					rendered = true;
					
    				sleep(redrawRate);

    				// The suspend check comes after a draw and a sleep, so one more frame may be
    				// drawn after suspending.
    				synchronized(this){
    					while(threadSuspended)
							wait();
    				}

    			} catch (Exception ie) {
    				ie.printStackTrace();
    			}
    		}
    	}
    }
	
	/**
	 * Reports set-up progress to listeners and then polls native events while the graph is active.
	 */
	class ProgressDriver extends Thread{
		
		ProgressDriver()
		{
			setPriority(Thread.MIN_PRIORITY);
		}
		
		public void run()
		{
			// Keeps reporting ACTIVATING every 100 ms until the graph becomes active or fails.
			while(!active && !failed)
			{
				fireEvent(-1, ACTIVATING);
				try {
					sleep(100);
				} catch(InterruptedException ie){}
			}
			
			if(failed) return;
			
			// Driven graphs hold INITIALIZED back until the render thread is running.
			while(driven && !running)
			{
				try {
					sleep(20);
				} catch(InterruptedException ie){}
			}
			
			fireEvent(-1, INITIALIZED);
			
			while(active && !failed)
			{
				try {
					// Native events are not polled while exporting.
					if(!exporting) handleEventsAndErrors();
				} catch(Exception e){}
				
				try {
					sleep(200);
				} catch(InterruptedException ie){}
			}
		}
	}
    
    /**
     * Resets the native destination rectangle after the component was moved in the hierarchy.
     */
	class HierarchyWatcher implements HierarchyListener{
		
		private int[] sequence = new int[3];
		private int[] moveSeq = new int[]{1, 1, 2};
		private int[] moveSeq2 = new int[]{1, 6, 1};	
		private boolean checkSequence;
		private int seqCount;
		private int lastSum;
		
		private HierarchyWatcher(){}

		public void hierarchyChanged(HierarchyEvent he)
		{
			if(isFullScreen) return;

			// a change with flags 6 starts recording of the following three changes
			if ( (he.getChangeFlags() == 6) && !checkSequence){
				checkSequence = true;
				seqCount = 0;
				return;
			} else if(checkSequence) sequence[seqCount++] = (int)he.getChangeFlags();

			if (seqCount == 3) evaluateSequence();
		}

		private void evaluateSequence()
		{	
			if (!active) return;
			
			int sum = 0;

			for(int y = 0; y < moveSeq.length; y++)
				sum += sequence[y];
			
			// Only sums of 4 or 8 count as a move, and the same sum twice in a row is ignored.
			if((sum != 4 && sum != 8) || sum == lastSum){
				checkSequence = false;
				seqCount = 0;
				return;
			}
			
			lastSum = sum;
			checkSequence = false;
			for(int i2 = 0; i2 < sequence.length; i2++) sequence[i2] = -1;
			seqCount = 0;
			
			if (!active) return;

			// Suspends redraws while the destination rectangle is reset, then resumes them.
			if(!vmrEmbed && !overlay) renderThread.threadSuspended = true;
			
			setDestRect(getPointer(), 0, 0, w, h, ox, oy);
			
			if(!vmrEmbed && !overlay) renderThread.go(true);
		}
	}
    
	/**
	 * Leaves full screen mode on Escape.
	 */
	class KeyHandler implements KeyEventDispatcher {
		
		private KeyHandler(){}
    	
    	public boolean dispatchKeyEvent(KeyEvent ke)
		{
    		if(ke.getID() != KeyEvent.KEY_RELEASED) return false;

    		if(ke.getKeyCode() == KeyEvent.VK_ESCAPE && isFullScreen)
    		{
    			leaveFullScreen();    			
    			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyHandler);
    			return true;

    		} else return false;
    	}
    }
	
	/**
	 * Reports export progress to listeners until the export is done.
	 */
	class ExportMonitor extends Thread{
		
		boolean started;
		
		public void run()
		{
			// Starts at 50, so a first progress value of 50 is not reported.
			int lastProgress = 50;
			
			while(active && exporting && lastProgress < 100)
			{
				try {
					// Progress is time over duration in percent. A zero duration produces Infinity
					// or NaN instead of throwing.
					float progress = (float)getTime() / getDuration() * 100.0f;
					
					if((int)progress != lastProgress)
					{
						fireEvent((int)progress, EXPORT_PROGRESS);
						lastProgress = (int)progress;
					}
					
					started = progress > 20.0f;
					
					// Keeps polling until progress passes 20% and then returns to 0 (a wrap at the
					// end), or until EXPORT_FINISHING arrives.
					if((!started || progress != 0.0f) && lastEvent != EXPORT_FINISHING)
					{
						sleep(500);
						continue;
					}
				} catch(Exception e){
					fireEvent(0, EXPORT_DONE);
					continue;
				}
				break;
			}
			
			fireEvent(-1, EXPORT_PROGRESS);
			
			// Waits for the native EXPORT_DONE before the final notification.
			while(active && lastEvent != EXPORT_DONE)
			{
				try {
					sleep(100);
				} catch(InterruptedException ie){}
			}
			
			fireEvent(0, EXPORT_DONE);
		}
	}

	/**
	* Audio stream delivering PCM data from the graph.
	*/
    public class DSAudioStream extends InputStream
	{
    	private byte[] aData;
    	private int[] aInfo = new int[8];
    	private int fmt;
    	private int channels;
    	private int sampleRate;
    	private int	avgBPS;      // average bytes per second.
    	private int	ba;           // block alignment.
    	private int	sampleSize;	
    	private int bufferSize = -1;
    	
    	DSAudioStream()
		{
    		getAudioFormat(getPointer(), aInfo);
  
    		fmt = aInfo[0];
    		
    		// 0 means no audio format
    		if(fmt == 0){
    			pumpAudio = false;
    			return;
    		}
    		
    		channels = aInfo[1];
    		sampleRate = aInfo[2];
    		avgBPS = aInfo[3];
    		ba = aInfo[4];
    		sampleSize = aInfo[5];
    		// The default buffer is one byte per sample-rate unit, e.g. 44100 bytes at 44.1 kHz.
    		// It only grows when a read returns more.
    		bufferSize = sampleRate; // default buffer size
    	}
    	
    	/**
    	 * Return buffer size for this stream in bytes
    	 *
    	 */
    	public int getBufferSize()
    	{
    		return bufferSize;
    	}
    	
    	/**
    	* Returns the audio format of the stream.
    	*/
    	public AudioFormat getFormat()
    	{
    		// Little-endian signed PCM; the frame rate field equals the sample rate.
    		return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, (float)sampleRate, sampleSize,  channels, channels*sampleSize/8, (float)sampleRate, false);
    	}

		/**
		* Gets number of bytes that can be read from this stream, 0 while not playing.
		*/

    	public int available() 
    	{
    		// Returns bufferSize only while the rate is above 0.
    		return getRate() > 0 ? bufferSize : 0;
		}

		/**
		* Not supported, always returns -1.
		*/
    	public int read() throws IOException
    	{
    		return -1;
    	}
		
		/**
		* Reads uncompressed data from Audio Stream.
		*
		* @exception DSJException if graph is not active
		*/
		public int read(byte[] b) throws DSJException 
		{
			if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);
			
			// Reads up to bufferSize bytes into b. b must hold at least that many bytes.
			int br = readAudio(getPointer(), b, bufferSize);
			bufferSize = br > bufferSize ? br : bufferSize;// update if source provides more;
			return br;
		}
		
		/**
		 * Reads uncompressed data from Audio stream
		 *
		 * @param b buffer to read into
		 * @param off index in b of the first byte read
		 * @param maxbytes the most bytes to read
		 * @exception DSJException if graph is not active
		 */
		public int read(byte[] b, int off, int maxbytes) throws DSJException 
		{
			if (!active) throw new DSJException("Graph not active", E_INIT_HEADLESS);
			
			int br = 0;
			
			try {
				// The graph writes from index 0, so a read at an offset or for fewer than
				// bufferSize bytes goes through an array of its own.
				int n = Math.min(maxbytes, bufferSize);
				byte[] a = (off == 0 && n == bufferSize) ? b : new byte[n];
				br = readAudio(getPointer(), a, n);
				bufferSize = br > bufferSize ? br : bufferSize;// update if source provides more;
				if(a != b) System.arraycopy(a, 0, b, off, br);
				
				// When nothing was read, up to 1024 zero bytes are returned as silence.
				if(br != 0) return br;
				n = Math.min(maxbytes, 1024);
				for(int z = 0; z < n; z++) b[off+z] = 0; // deliver silence
				
				return n;
				
			} catch(Exception e){}
			
			return br;
		}
    }
}
