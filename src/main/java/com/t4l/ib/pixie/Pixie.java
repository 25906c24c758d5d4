/*
 * Starts the Pixie image application and answers which canvas members are flagged as its main or
 * background image. main initializes shared services in a fixed order behind a splash screen. If
 * JVMConsolidator.initialize returns false, it exits; otherwise it constructs the first Pixie.
 * That first instance becomes runtimeInstance, has its PixieFrame built on the event thread while
 * the constructing thread polls frameMade, opens any file argument, then sets
 * finishedConstruction. A later construction instead queues a runnable that raises that same frame
 * and opens its file. showWindow, checkRegistration and the queued runnables all wait on
 * finishedConstruction before touching the frame.
 */
package com.t4l.ib.pixie;

import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Patterns;
import com.t4l.awt.StyledTextBox;
import com.t4l.debug.Debugger;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.ib.ImageBlender;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SplashScreen;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.SwingUtilities;

/**
 * The main class for Pixie, (obviously).
 */
public class Pixie extends ImageBlender
{		
	/**
	 * Values stored under these keys on a VisualMember mark it; the is...Image checks count a
	 * member only when the stored value equals Boolean.TRUE.
	 */
	public static final String MAIN_IMAGE_KEY = "main image";
	public static final String BACKGROUND_IMAGE_KEY = "background image";
	
	/**
	 * True when os.name contains "mac" in any letter case, for example "Mac OS X".
	 */
	public static final boolean usingMac = System.getProperty("os.name")
											.toLowerCase().indexOf("mac")!=-1;
											
	public static final String BUNDLE_NAME ="com.t4l.ib.pixie.resources.messages";//$NON-NLS-1$
	public static Strings strings = Strings.getStrings(BUNDLE_NAME);
    
	static {
		// Assigns static fields that Pixie does not declare, so they are inherited; main passes
		// them to SessionManager.initialize, and this block runs before main does.
		APPLICATION_NAME = "Pixie";
		APPLICATION_VERSION = 1.2f;
	}
	
	public static final String COLOR_KEY    		= "color.key";
	public static final String SHOW_HANDLES_KEY 	= "show.transform.controls";
	public static final String IMPORT_SCALING_KEY	= "image.scaling";
	public static final String IMPORT_SCALING_SAVED_KEY	= IMPORT_SCALING_KEY+".saved";
	public static final int IMPORT_SCALING_ORIGINAL = 0;
	public static final int IMPORT_SCALING_LARGE 	= 1;
	public static final int IMPORT_SCALING_MEDIUM 	= 2;
	public static final int IMPORT_SCALING_SMALL	= 3;
	
	public static final String DROP_FILE_KEY		= "drop.key";
	public static final int DROP_ADD_TO_CURRENT		= 0;
	public static final int DROP_CREATE_NEW_DOC		= 1;
	
	public static final String FONT_DEFAULT			= "font.default";
	public static final String FONTSIZE_DEFAULT		= "fontsize.default";
	
	public static final String SHARE_APPLICATION_KEY = "share.application";
	public static final String SHARE_APPLICATION_WEBBLENDER = 
								SHARE_APPLICATION_KEY+".webblender";
	public static final String SHARE_APPLICATION_SHARE = 
								SHARE_APPLICATION_KEY+".share";
	public static final String SOUND_PLAY_ON_OPEN_KEY = "image.soundplay";
									
	/**
	 * True if any element passes isMainImage; an empty array gives false, and a null array throws
	 * a NullPointerException.
	 */
	public static boolean containsMainImage(Object[] obj)
    {
        for(int i=0;i<obj.length;i++)
		{
			if (isMainImage(obj[i]))
			{
				return true;
			}
        }
		return false;
    }
	/**
	 * Returns the first flagged element cast to VisualImage, so a flagged member of another type
	 * throws ClassCastException; returns null when none is flagged.
	 */
	public static VisualImage getMainImage(Object[] obj)
	{
		for(int i=0;i<obj.length;i++)
		{
			if (isMainImage(obj[i]))
			{
				return (VisualImage)obj[i];
			}
		}
		return null;
	}
	/**
	 * Background members need no VisualCanvas parent, unlike main images, so any flagged
	 * VisualMember in the array matches.
	 */
	public static VisualImage getBackgroundImage(Object[] obj)
	{
		for(int i=0;i<obj.length;i++)
		{
			if (isBackgroundImage(obj[i]))
			{
				return (VisualImage)obj[i];
			}
		}
		return null;
	}
	/**
	 * Scans only the first getRealChildCount children and returns null for a null canvas or when
	 * no child is flagged.
	 */
	public static VisualImage getMainImage(VisualCanvas canvas)
	{
		if (canvas==null)
		{
			return null;
		}
		for(int i=0;i<canvas.getRealChildCount();i++)
		{
			if (isMainImage(canvas.getChildAt(i)))
			{
				return (VisualImage)canvas.getChildAt(i);
			}
		}
		return null;
	}
	/**
	 * Returns VisualComponent rather than VisualImage, so the flagged background child need not be
	 * an image.
	 */
	public static VisualComponent getBackgroundImage(VisualCanvas canvas)
	{
		if (canvas==null)
		{
			return null;
		}
		for(int i=0;i<canvas.getRealChildCount();i++)
		{
			if (isBackgroundImage(canvas.getChildAt(i)))
			{
				return (VisualComponent)canvas.getChildAt(i);
			}
		}
		return null;
	}
	/**
	 * Requires both a VisualCanvas parent and MAIN_IMAGE_KEY equal to Boolean.TRUE; a flagged
	 * member whose parent is anything else, or a value of Boolean.FALSE or a non-Boolean, gives
	 * false.
	 */
	public static boolean isMainImage(Object obj)
	{
		
		if (obj==null)
		{
			return false;
		}
		if (obj instanceof VisualMember)
		{
			if (((VisualMember)obj).getParent() instanceof VisualCanvas)
			{
				obj = ((VisualMember)obj).getValue(MAIN_IMAGE_KEY);
				if (obj==null)
				{
					return false;
				}
				return (obj.equals(Boolean.TRUE));
			}
			else return false;
		}
		else return false;
	}
	/**
	 * True only for a one-element selection that is the main image; two elements give false even
	 * if one of them is the main image.
	 */
	public static boolean isMainImage(Object[] obj)
	{
		if (obj.length==1 && isMainImage(obj[0])) return true;
		else return false;
	}
	/**
	 * Checks only the stored BACKGROUND_IMAGE_KEY value, with no parent test.
	 */
	public static boolean isBackgroundImage(Object obj)
	{
		
		if (obj==null)
		{
			return false;
		}
		if (obj instanceof VisualMember)
		{
			
			obj = ((VisualMember)obj).getValue(BACKGROUND_IMAGE_KEY);
			if (obj==null)
			{
				return false;
			}
			return (obj.equals(Boolean.TRUE));
		}
		else return false;
	}

	/**
	 * Assigned by makeFrame on the event thread; it stays null if the PixieFrame constructor
	 * throws.
	 */
	PixieFrame frame;
	
	
	/**
	 * Converts each file to its absolute path and continues as if those paths were command-line
	 * arguments.
	 */
	public Pixie(File[] files){
		this(createStringArray(files));
	}
	private static String[] createStringArray(File[] files){
		String[] strs = new String[files.length];
		for (int i=0; i<files.length; i++){
			strs[i] = files[i].getAbsolutePath();
		}
		return strs;
	}
	//This is the main constructor, for if the program is launching
	//from the command line and should just show a window.
	// If a filename is passed in, that file will be opened.
	public Pixie(String[] args) {
		this(args, true);
	}
	/**
	 * Queued by a non-first instance so the file opens in the first instance's window instead of a
	 * new one.
	 */
	class OpenFileRunnable implements Runnable{
		File file;
		public OpenFileRunnable(File f){ file=f; }
		public void run(){
			// Re-queues itself until the first instance's constructor finishes so runtimeInstance.frame
			// is non-null and built before it is raised and asked to open the file.
			if (!finishedConstruction){
				SwingUtilities.invokeLater(this);
				return;
			}
			runtimeInstance.frame.toFront();
			runtimeInstance.frame.setState(Frame.NORMAL);
			runtimeInstance.frame.open(file);
		}
	};
	/**
	 * Same wait as OpenFileRunnable, but only raises and restores the existing window, for a later
	 * launch with no file argument.
	 */
	Runnable showRunnable = new Runnable(){
		public void run(){
			if (!finishedConstruction){
				SwingUtilities.invokeLater(this);
				return;
			}
			runtimeInstance.frame.toFront();
			runtimeInstance.frame.setState(Frame.NORMAL);
		}
	};    
	public Pixie(String[] args, boolean showImmediately) {
		int startCtr = 0;
	    if (args.length>0 && args[0]!=null && args[0].equals("-debug")){
			Debugger.setDebugging(true);		
			startCtr ++;
	    }
		// Only the first instance builds a window; every later construction reuses
		// runtimeInstance.frame through the event queue.
		if (runtimeInstance == null){
		    runtimeInstance = this;
		    SplashScreen.setDisplayText("Building Main Window: Constructing frame");
		    long start = System.currentTimeMillis();
		    // Polls every 25 ms; makeFrame sets frameMade in a finally block, so this loop ends
		    // even when frame construction fails.
		    SwingUtilities.invokeLater(makeFrame);
		    while (!frameMade){
			try { Thread.sleep(25); }
			catch (Exception e){ Thread.yield(); }
		    }
		    if (Debugger.isDebugging()){
			System.err.println("Main Frame Built: "+
					   (System.currentTimeMillis()-start)+"ms");
		    }
			try {
				// A missing file is skipped and an open failure is only logged, so startup still
				// continues to show the window.
				if (args != null && args.length >= 1){//if we are launched by opening a file
					File file = new File(args[0]);
				    	if (file.exists()) {
						frame.open(file);
				    	}
				}
			}
			catch (Exception e) {
					ErrorManager.println(e);
			}
			if (showImmediately){
				// Off the event thread, the show is queued and visibility is polled every 100 ms;
				// a message is printed once after 1000 ms, and the method returns with
				// finishedConstruction set as soon as the frame is visible.
				if (!SwingUtilities.isEventDispatchThread()){
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							frame.show();
						}
					});
					long t = System.currentTimeMillis();
					boolean scary = false;
					while (true){
						if (frame.isVisible()){
						    if (scary){
							System.err.println("AWT thread recovered: "+(System.currentTimeMillis()-t)+" ms");
						    }
						    finishedConstruction = true;
						    return;
						}
						try {
							Thread.sleep(100);
						    if (!scary && System.currentTimeMillis()-t > 1000){
							scary = true;
							System.err.println("It took over a second to show the window...");
						    }
						}
						catch (Exception e){
							Thread.yield();
						}
					
					}
					
				}
				// On the event thread, queuing and waiting would never finish, so the frame is
				// shown directly.
				frame.show();
			}
			finishedConstruction = true;
		}
		else if (args != null && args.length >= 1){
			// Runs only when another instance already exists; a nonexistent file is ignored.
			File file = new File(args[0]);
		    if (file.exists()) {
				SwingUtilities.invokeLater(new OpenFileRunnable(file));
			}
		}			
		else {
			SwingUtilities.invokeLater(showRunnable);
		}
		
	}
	
	private boolean frameMade = false;
	private Runnable makeFrame = new Runnable(){
	    public void run(){
		try {
		    frame = new PixieFrame(null);
		}
		catch ( Throwable t ) {
		    t.printStackTrace();
		}
		finally {
		    frameMade = true;
		}
	    }
	};
	/**
	 * Set to the first Pixie constructed; every later instance and the static helpers act on its
	 * frame.
	 */
	private static Pixie runtimeInstance = null;
	
	private static SplashScreen splash = null;
	
    /**
     * Queued by main and run on the event thread; it waits for finishedConstruction, then shows
     * the frame and hides the splash that main created.
     */
    static Runnable showWindow = new Runnable(){
        public void run(){
            while (!finishedConstruction){
                try { Thread.sleep(10); }
                catch (InterruptedException e){ Thread.yield(); }
            }
			runtimeInstance.frame.show(); 
			splash.hide();
        }
    }; 
    
    /**
     * Holds the Pixie Class once it is looked up; main checks this three times, but only the first
     * check does the lookup.
     */
    static Class pixieClassCache;
	
	/**
	 * Set last by the first constructor; every waiting loop in the class checks it before using
	 * runtimeInstance.frame.
	 */
	private static boolean finishedConstruction = false;
	public static void main(String[] args){
	    long pixieStart = System.currentTimeMillis();
	    if (args.length>0 && args[0]!=null && args[0].equals("-debug")){
	        Debugger.setDebugging(true);		
	    }
	    boolean debuggingTime =false;
	    long start;
	    
	    start = System.currentTimeMillis();
        // Session and preferences are set up before JVMConsolidator, which may end this JVM, so
        // they are ready in every process that starts.
        SessionManager.initialize(APPLICATION_NAME, APPLICATION_VERSION, true);
        if (debuggingTime){
			System.out.println("Pixie session: "+(System.currentTimeMillis()-start));
		}
		if (debuggingTime){start=System.currentTimeMillis();}
		PreferenceManager.initialize("Pixie Prefs.pref", "sysclock.cfg");
		if (debuggingTime){System.out.println("Pixie prefs: "+(System.currentTimeMillis()-start));}
		if (debuggingTime){start=System.currentTimeMillis();}
		Class pixieClass = pixieClassCache;
		if (pixieClass == null){
		    try {
			pixieClass = Class.forName("com.t4l.ib.pixie.Pixie");
		    }
		    catch (ClassNotFoundException e){
			// Turns the checked exception into an Error, so a missing class stops startup.
			throw new NoClassDefFoundError(e.getMessage());
		    }
		    pixieClassCache = pixieClass;
		}
		// A false result means the arguments went to an already running Pixie, so this JVM exits
		// before showing a splash.
		if(!JVMConsolidator.initialize(pixieClass, args)){
			System.out.println("Deferred to an existing JVM.  Shutting down...");
			System.exit(0);
			return;
		}
		if (debuggingTime){
			System.out.println("Pixie JVMConsol: "+(System.currentTimeMillis()-start));
		}
		if (debuggingTime){start=System.currentTimeMillis();}
		pixieClass = pixieClassCache;
		if (pixieClass == null){
		    try {
			pixieClass = Class.forName("com.t4l.ib.pixie.Pixie");
		    }
		    catch (ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		    }
		    pixieClassCache = pixieClass;
		}
		// Resolved relative to the Pixie class's package, so the image lives under
		// com/t4l/ib/pixie/resources.
		Image simage = Utilities.loadImage(pixieClass.getResource("resources/pixieSplash.png"));
		BufferedImage bi = Utilities.makeBufferedImage(simage);
		splash = new SplashScreen(bi);
		
		splash.show(true);
		System.out.println("Displayed splash: "+(System.currentTimeMillis()-pixieStart)+"ms");
		SplashScreen.setDisplayText("Setting look and feel");
		setLookAndFeel();
			
		if (debuggingTime){System.out.println("Pixie LAF: "+(System.currentTimeMillis()-start));}
				
		if (debuggingTime){start=System.currentTimeMillis();}
		SplashScreen.setDisplayText("Initializing Image Toolkits");
		ImageUtilities.initialize(true);
		if (debuggingTime){System.out.println("Pixie image utils: "+(System.currentTimeMillis()-start));}
		
		if (debuggingTime){start=System.currentTimeMillis();}
		FileManager.initialize("Pixie tmp.log");
		PixieRegistrar rt = PixieRegistrar.global;
		Class p = pixieClassCache;
		if (p == null){
		    try {
			p = Class.forName("com.t4l.ib.pixie.Pixie");
		    }
		    catch (ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		    }
		    pixieClassCache = p;
		}
		OpenDocumentManager.addDocumentOpener(rt, p);
		// These global flags are set before the first window is built, so every component created
		// afterwards sees them.
		VisualTransformControls.SHOW_UNCLIPPED_SPACE = false;
		VisualImage.RESIZE_IMAGES_FOR_SELECTION = false;
		TranslateAction.ROUND_IMAGE_TRANSLATIONS = true;
		StyledTextBox.INLINE_SPELLCHECK_ENABLED=false;
		SplashScreen.setDisplayText("Initializing IO");
		
		MiscIO.initialize();
		if (debuggingTime){System.out.println("Pixie io: "+(System.currentTimeMillis()-start));}
		if (debuggingTime){start=System.currentTimeMillis();}
		SplashScreen.setDisplayText("Initializing Audio");
		
		AudioUtilities.initialize();
		if (debuggingTime){System.out.println("Pixie audio: "+(System.currentTimeMillis()-start));}
		if (debuggingTime){start=System.currentTimeMillis();}
		Patterns.initialize();
		MemoryMonitor.initialize();
		if (debuggingTime){System.out.println("Pixie patterns/mem: "+(System.currentTimeMillis()-start));}
		if (debuggingTime){start=System.currentTimeMillis();}
		SplashScreen.setDisplayText("Initializing Spell Check");
		SpellCheck.initialize();
		if (debuggingTime){System.out.println("Pixie spelling: "+(System.currentTimeMillis()-start));}
		if (debuggingTime){start=System.currentTimeMillis();}
		SplashScreen.setDisplayText("Building Main Window");

		// Seeds cursors.key with 0 only when it is absent, which getInt reports through the -1
		// default; a stored value is kept.
		if (PreferenceManager.roaming.getInt("cursors.key", -1) == -1){
			PreferenceManager.roaming.setInt("cursors.key", 0);
		}
		// Shows the window immediately and returns only after the frame is visible or, on the
		// event thread, after it is shown.
		new Pixie(args);
		if (debuggingTime){System.out.println("Pixie constructed: "+(System.currentTimeMillis()-start));}
		if (debuggingTime){start=System.currentTimeMillis();}
		SwingUtilities.invokeLater(showWindow);
		SplashScreen.setDisplayText("");
		
		// Registration and QuickTime dialogs run on a separate thread; checkRegistration waits for
		// finishedConstruction so the dialogs have a parent frame.
		Thread checkRegThread = new Thread(){
			public void run(){
				checkRegistration(); 
				checkQTJava();
			}
		};
		checkRegThread.start();
		SplashScreen.setDisplayText("Finished Loading");
		if (debuggingTime){System.out.println("Pixie complete: "+(System.currentTimeMillis()-pixieStart));}
	}
	/**
	 * Any Throwable from the movie check, including linkage errors, is reported as not available.
	 */
	public static boolean isQTExportEnabled(){
		try {
			return MovieUtilities.isAvailable("mov");
		}
		catch ( Throwable t ) {
			return false;
		}
	}
	/**
	 * Busy-waits in 10 ms steps until the first instance is built, then shows the registration
	 * dialog only when unregistered, followed by the missing-files dialog.
	 */
	public static void checkRegistration(){
		while (!finishedConstruction){
			try { Thread.sleep(10); }
			catch (InterruptedException e){ Thread.yield(); }
		}
		if (!PixieRegistrar.global.isRegistered()){
			PixieRegistrar.global.showDialog(runtimeInstance.frame);
		}
		MiscIO.showMissingFilesDialog(runtimeInstance.frame, "Pixie", 
					  new String[] { "Clip Art", "Cool Shapes", "Blenders", "Backgrounds" });	
	}
	/**
	 * Warns through MessageDialog with the key "pixie.qterror" when QTMiddleMan reports that
	 * QuickTime is not working.
	 */
	public static void checkQTJava(){
		if (!QTMiddleMan.isQTJavaWorking()){
			String msg = "QuickTime was not found on this computer."+
			" This means that Pixie can still create new images and open existing"+
			" Pixie documents, but it cannot play or record sound.";
			msg+="\n\nPlease see the Pixie help for more information about installing QuickTime.";
			MessageDialog.showWarningDialog(Pixie.runtimeInstance.frame, msg, "pixie.qterror");
		}
	}
}
