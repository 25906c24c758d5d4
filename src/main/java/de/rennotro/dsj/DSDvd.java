package de.rennotro.dsj;

import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Node;

/**
 * Class for DVD playback. Mouse movement and clicks on the component are forwarded to the DVD navigation.
 */
public class DSDvd extends DSFiltergraph{
	
	public static final int NAV_SELECT	= 2;
	public static final int NAV_LEFT	= 3;
	public static final int NAV_RIGHT	= 4;
	public static final int NAV_UP		= 5;
	public static final int NAV_DOWN	= 6;
	
	public static final int NAV_TITLE_MENU		= 7;
	public static final int NAV_ROOT		= 8;
	
	private boolean menuEnabled;
	private int aspectX, aspectY;
	
	private long pointer;
	
	/**
	 * Initiates a filtegraph for the specified input media and the specified flags.
	 * @param device	the DVD device
	 * @param flags		setup flags
	 * @param l 		a PropertyChangeListener to handle some forwarded events or null.
	 * @throws DSJException on failure
	 */
	public DSDvd(int device, int flags, PropertyChangeListener l) throws DSJException{
		if (l != null) {
			this.addPropertyChangeListener(l);
			new ProgressDriver().start();
		}
		buildDSM(device, flags, null, null);
	}
	
	/**
	 * Builds a graph to play a DVD with customized decoder filters.
	 * @param device	the DVD device
	 * @param flags		setup flags
	 * @param mpeg		a DSFilterInfo object for an mpeg decoder to use or null. See DSFilterInfo.filterInfoForName.
	 * @param ac3		a DSFilterInfo object for an ac3 audiodecoder to use or null. See DSFilterInfo.filterInfoForName.
	 * @param l 		a PropertyChangeListener to handle some forwarded events or null.
	 * @throws DSJException on failure
	 */
	public DSDvd(int device, int flags, DSFilterInfo mpeg, DSFilterInfo ac3, PropertyChangeListener l) throws DSJException{
		if (l != null) {
			this.addPropertyChangeListener(l);
			new ProgressDriver().start();
		}
		buildDSM(device, flags, mpeg, ac3);
	}
	
	private void buildDSM(int device, int flags, DSFilterInfo mpeg, DSFilterInfo ac3) throws DSJException{
		handleSetupFlags(flags);
		menuEnabled = super.menuEnabled;
		
		if(mpeg == null || ac3 == null){
			// Decoders not passed by the caller are looked up by name in the DSDvd class node of
			// the configuration XML. A missing entry or failed lookup falls back to doNotRender.
			Node nd = DSEnvironment.getClassNode("DSDvd", myXML);
			if(mpeg == null){
			try{
				mpeg = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(nd, "mpegdecoder", null, false).getAttribute("name"));
			}catch(Exception e){
				mpeg = DSFilterInfo.doNotRender();
			}}
			if(ac3 == null){
			try{
				ac3 = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(nd, "ac3decoder", null, false).getAttribute("name"));
			}catch(Exception e){
				ac3 = DSFilterInfo.doNotRender();
			}}
		}
		
		// The redraw rate depends on whether rendering is native (32) or not (70).
		redrawRate = renderNative ? 32 : 70;
		type = DVD;
		pointer = initInstance(type);
		setName(String.valueOf(pointer));
		
		initializeGraph(pointer, DSEnvironment.getDebugFlag(null));
		
		setBackground(Color.black);
		
		try{
			movieState = setupDSDvd (pointer, device, flags, mpeg, ac3);
		}catch(Exception e){
			failed = true;
			throw new DSJException("DSDvd, unknown error in dll", -1);
		}
		
		// Only -1, -10 and -150 throw. Any other negative state leaves failed set but continues
		// building.
		if(movieState < 0){
			failed = true;
			if(movieState == DSJException.E_UNKNOWN){
				throw new DSJException("DSDvd, unknown error in dll", -1);
			}else if(movieState == DSJException.E_FILTER_NOT_FOUND){
				throw new DSJException("DSDvd, could not build DVD Graph. No decoder found.", -10);
			}else if(movieState == DSJException.E_NO_DISC){
				dispose();
				throw new DSJException("DSDvd, no disc.", -150);
			}
		}
		
		// wait for formatinfo
		try{
			// Fixed 3.5 s wait before initDvd. The format info is expected to be available after
			// this; it is not polled.
			Thread.currentThread().sleep(3500);
		}catch(Exception e){}
		
		movieState = initDvd(pointer, menuEnabled);
		
		if(movieState == DSJException.E_UNKNOWN){
			failed = true;
			throw new DSJException("DSDvd, unknown error in dll", -1);
		}
		
		//start AudioThread
		if(pumpAudio){
			try{
				dsa = new DSAudioStream();
			}catch(Exception e){
				throw new DSJException("error in dll, can't deliver audio.", -20);
			}
		}
		
		if(headless){
			getMovieInfo(pointer, mInfo);
			startGraph(pointer);
			active = true;
			return;
		}
		
		if(!overlay&&!vmrEmbed){
			getFormatInfo(pointer, dsInfo);
			
			w = dsInfo[0];
			// With native or embedded rendering, height is derived from the aspect ratio. For
			// example, width 720 and aspect 16:9 give (720/16)*9 = 405. Integer division
			// truncates, and an aspect X of 0 would throw ArithmeticException.
			h = (!renderNative&&!vmrEmbed) ? dsInfo[1] : ((dsInfo[0]/dsInfo[5])*dsInfo[6]);
			// Falls back to the stream height when the aspect computation yields 0.
			if(h==0) h = dsInfo[1];
			
			orgW = w; orgH = h;
			
			aspectX = dsInfo[5];
			aspectY = dsInfo[6];
			
			getMovieInfo(pointer, mInfo);
			
			initDrawingChain();
			
			// In this branch mouse navigation is installed only when menus are enabled. The
			// overlay branch below always installs it.
			if(menuEnabled) setupInteraction();
			
			startGraph(pointer);
			active = true;
			if(!headless&&(renderNative||autoDraw)) startRendering();
			
		}else{
			getFormatInfo(pointer, dsInfo);
			
			w = dsInfo[0];
			h = (!renderNative&&!vmrEmbed) ? dsInfo[1] : ((dsInfo[0]/dsInfo[5])*dsInfo[6]);
			if(h==0) h = dsInfo[1];
			
			orgW = w; orgH = h;
			
			aspectX = dsInfo[5];
			aspectY = dsInfo[6];
			
			getMovieInfo(pointer, mInfo);
			
			initDrawingChain();
			
			setupInteraction();
			
			startGraph(pointer);
			active = true;
		}
	}
	
	void close(){
		pointer = -1;
	}
	
	public String getInfo(){
		return "DVD \n" +
			   "width: "+w+", height: "+h+"\n"+
			   "aspect: "+aspectX+":"+aspectY+"\n"+
			   "bitDepth: "+dsInfo[2]+"\n"+
			   "duration: "+mInfo[0];
	}
	
	/**
	 * Jumps to next/previous chapter.
	 * @param relative
	 * 			relative value of playposition (for instance "1" jumps to next chapter)
	 */
	public void chapterStep(int relative)throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		
		// Flag 8 is a relative chapter step. playChapter uses the same flag with a 0-based index
		// plus 1.
		tFlags = 8;
		transport[4] = relative;
		handleMovieTransport(pointer, transport, tFlags);
	}
	
	/**
	 * Jumps to the specified title.
	 * @param title the title to go to
	 * @return the value the graph returns in the transport array
	 */
	public int gotoTitle(int title)throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		
		tFlags = 16;
		transport[4] = title;
		handleMovieTransport(pointer, transport, tFlags);
		
		// The native side may overwrite transport[4], and that value is returned to the caller.
		return transport[4];
	}
	
	public int getNumChapters(){
		return (int)mInfo[1];
	}
	
	public int getNumTitles(){
		return (int)mInfo[2];
	}
	
	/**
	 * Jumps to the specified chapter
	 * @param ch the chapter
	 * @throws DSJException
	 */
	public void playChapter(int ch)throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		
		tFlags= 8;
		transport[4] = ch+1;
		handleMovieTransport(pointer, transport, tFlags);
	}
	
	private void checkFormatChange(){
		getFormatInfo(pointer, dsInfo);
		// Resizes only when the aspect ratio changes. Width and height are recomputed from it in
		// the same way as during construction.
		if(aspectX != dsInfo[5] || aspectY != dsInfo[6]){
			
			w = dsInfo[0];
			h = (dsInfo[0]/dsInfo[5])*dsInfo[6];
			
			aspectX = dsInfo[5];
			aspectY = dsInfo[6];
			
			fireEvent(-1, FORMAT_CHANGED);
			
			dvdFormatChange(0, 0, w, h);
		}
	}
	
	native void dvdFormatChange(int x, int y, int w, int h); 
	/**
	 * adds mouselisteners to the asComponent() result, sends events to DSDvd.navigate()
	 */
	private void setupInteraction(){
		Component dvdC = asComponent();
	 	dvdC.addMouseMotionListener(new MouseMotionAdapter(){
            // Mouse movement is sent as command 0 and left-button presses as command 1, with
            // component coordinates.
            public void mouseMoved(MouseEvent evt) {
                navigate(0, evt.getX(), evt.getY());
            }
        });
	 	
	 	dvdC.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent evt) {
				if(evt.getButton()==MouseEvent.BUTTON1)
					navigate(1, evt.getX(), evt.getY());
            }
			
			public void mouseReleased(MouseEvent evt) {
            }
	 	});
	}
	
	native int setupDSDvd (long p, int dev, int flags, DSFilterInfo mpeg, DSFilterInfo ac3);
	native int initDvd(long p, boolean menu);
	
	/**
	 * Sends navigation commands to the Filtergraph.
	 * @param command	one of the defined commands
	 * @see de.rennotro.dsj.DSDvd#NAV_SELECT
	 * @see de.rennotro.dsj.DSDvd#NAV_LEFT
	 * @see de.rennotro.dsj.DSDvd#NAV_RIGHT
	 * @see de.rennotro.dsj.DSDvd#NAV_UP
	 * @see de.rennotro.dsj.DSDvd#NAV_DOWN
	 * @see de.rennotro.dsj.DSDvd#NAV_TITLE_MENU
	 * @see de.rennotro.dsj.DSDvd#NAV_ROOT
	 */
	public void navigate(int command) throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		
		navigate(command, 0, 0);
	}
	
	/**
	 * Package-private variant with coordinates. It does no active check, because the mouse
	 * listeners only exist once the graph has been built.
	 */
	void navigate(int command, int x, int y){
		navigate(pointer, command, x, y);
	}
	
	native void navigate(long p, int command, int x, int y);
	
	long getPointer(){
		return pointer;
	}
}
