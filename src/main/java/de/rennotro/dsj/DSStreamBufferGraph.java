package de.rennotro.dsj;

import de.rennotro.dsj.sbe.StreamBufferBDASource;
import de.rennotro.dsj.sbe.StreamBufferCaptureSource;
import de.rennotro.dsj.sbe.StreamBufferFileSource;
import de.rennotro.dsj.sbe.StreamBufferSource;
import de.rennotro.dsj.xml.XMLUtils;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * {@link DSFiltergraph} using a StreamBuffer source.
 * <p>  
 * <b>Requires Win XP/SP1 or higher.</b>
 */
public class DSStreamBufferGraph extends DSFiltergraph
{
	private StreamBufferSource source;
	private long pointer;
	
	/**
	 * Creates a DSStreamBufferGraph that takes its video and audio decoders from the DSJ xml configuration.
	 * 
	 * @param flags	outFlags for playback configuration
	 * @param srcSelection the stream buffer source
	 * @param propertyChangeListener a <code>propertyChangeListener</code> to notify on asynchronous initialization
	 */
	public DSStreamBufferGraph(int flags, StreamBufferSource srcSelection, 
			PropertyChangeListener propertyChangeListener) throws DSJException
	{
		// OS names containing "XP" or "Vista" pass, as does any Windows with an os.version of 5.1 or higher.
		if(!isXPOrHigher()) 
			throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", -1);
		if(propertyChangeListener != null) {
			addPropertyChangeListener(propertyChangeListener);
			new ProgressDriver().start();
		}
		buildStreamBufferGraph(flags, srcSelection, null, null);	
	}

	/**
	 * Creates a DSStreamBufferGraph using video decoder vd and audio decoder ad.
	 * 
	 * @param flags	outFlags for playback configuration
	 * @param srcSelection the stream buffer source
	 * @param vd video decoder to use
	 * @param ad audio decoder to use
	 * @param propertyChangeListener a <code>propertyChangeListener</code> to notify on asynchronous initialization
	 */	
	public DSStreamBufferGraph(int flags, StreamBufferSource srcSelection, 
			DSFilterInfo vd, DSFilterInfo ad, PropertyChangeListener propertyChangeListener) throws DSJException
	{
		if(!isXPOrHigher()) 
			throw new DSJException("StreamBufferEngine requires Windows XP SP1 or higher", -1);
		if(propertyChangeListener != null) {
			addPropertyChangeListener(propertyChangeListener);
			new ProgressDriver().start();
		}
			
		buildStreamBufferGraph(flags, srcSelection, vd, ad);	
	}

	
	
	/**
	 * Capture sources reserve both their video and audio devices first, a device that delivers
	 * both streams once. Busy devices throw, after releasing a device already reserved here.
	 */
	private void buildStreamBufferGraph(int flags, StreamBufferSource srcSelection, DSFilterInfo vd, DSFilterInfo ad) throws DSJException
	{
		source = srcSelection;
		if(this.source instanceof StreamBufferCaptureSource) {
			try {
				if(!DSEnvironment.registerDeviceUse(source.getDeviceInfos()[0].getPath()))
					throw new DSJException("StreamBufferCaptureSource: device is busy: "+source.getDeviceInfos()[0].getName(), -200);
				if(!source.getDeviceInfos()[1].getPath().equals(source.getDeviceInfos()[0].getPath())
						&& !DSEnvironment.registerDeviceUse(source.getDeviceInfos()[1].getPath())) {
					DSEnvironment.unregisterDeviceUse(source.getDeviceInfos()[0].getPath());
					throw new DSJException("StreamBufferCaptureSource: device is busy: "+source.getDeviceInfos()[1].getName(), -200);
				}
			} catch(DSJException e) { throw e; } catch(Exception e) { }
		}	
		
		handleSetupFlags(flags);
			
		// Type 5 selects the stream buffer graph kind in native code.
		type = SBE;
		
		this.outFlags = flags;
		
		// Missing decoders come from the "mpegdecoder" and "audiodecoder" entries of the XML
		// config. If an entry is absent, that stream is not rendered.
		if(vd == null || ad == null) {
			Node n = DSEnvironment.getClassNode("DSStreamBufferGraph", myXML);
			if(vd == null) {
				try {vd = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "mpegdecoder", null, false).getAttribute("name"));}
				catch(Exception e) { vd = DSFilterInfo.doNotRender(); }
			} if(ad == null) {
				try {ad = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "audiodecoder", null, false).getAttribute("name"));}
				catch(Exception e) { ad = DSFilterInfo.doNotRender(); }
			}			
		}
			
		try 
		{  
			pointer = initInstance(type);
			// The name is set right after the pointer is created here, not after rendering as in
			// DSMovie.
			setName(String.valueOf(pointer));
		    initializeGraph(pointer, DSEnvironment.getDebugFlag(null));
        
	        movieState = setupStreamBufferGraph(pointer, flags, source, source.getSrcFlags(), vd, ad);
	        
	        	// The source gets the native device pointer after setup but before the profile
	        	// lock.
	        	long devPointer = getNativeDevicePointer(pointer, 0);
	        	source.notifySource(this, devPointer);
	        
	        	int res = lockProfile(pointer, "none");
	        	// A failed profile lock overrides the setup state, so the error check below
	        	// rejects the graph.
	        	if(res < 0) movieState = res;
		} catch(Exception ue) {
			failed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		
		if(movieState < 0) 
		{
			failed = true;
			throw new DSJException( "DSStreamBufferGraph, constructor failed, errorCode: "+String.valueOf(movieState), movieState);
		} 
		if((movieState & 2) != 0) {
			pumpAudio = false;
			this.outFlags ^= 2;
		}
		if((movieState & 8) != 0) {
			pumpAudio = false;
			fireEvent(-15, GRAPH_ERROR);
		}
	
		if(pumpAudio)
		{
			try { dsa = new DSAudioStream(); } 
			catch(Exception e) { 
				pumpAudio = false;
				throw new DSJException("error in dll, can't deliver audio.", -20);
			}
		}
		
		if(movieState == 1) {
			audioOnly = true;
			w = 400; 
			h = 0;
			this.getMovieInfo(pointer, mInfo);
			this.startGraph(pointer);
			active = true;
			return;
		}
	
		if(headless) {
			this.getMovieInfo(pointer, mInfo);
			this.startGraph(pointer);
			active = true;
			return;
		}
		
		if(vmrEmbed) {
			this.getFormat();
			this.getMovieInfo(pointer, mInfo);
			initDrawingChain();
			this.startGraph(pointer);
			active = true;
			return;
		}
			
		try {
			// Waits in 100 ms steps with no limit until the native buffer size is nonzero.
			while(this.getBufferSize(pointer) == 0)
			{
				Thread.currentThread();
				Thread.sleep(100);
			}
		} catch (Exception ie) {	}
		
		this.getFormat();
		this.getMovieInfo(pointer, mInfo);
		
		initDrawingChain();
		
		this.startGraph(pointer);
		this.active = true;
		if(!renderNative && !autoDraw) return;
		startRendering();		
	}
	
	/**
	 * Releases both capture device registrations taken in the build; each release runs on its own
	 * so one failure does not skip the other.
	 */
	void close() {
		if(source instanceof StreamBufferCaptureSource) {
			try {DSEnvironment.unregisterDeviceUse(source.getDeviceInfos()[0].getPath());} catch(Exception e) {}
			try {DSEnvironment.unregisterDeviceUse(source.getDeviceInfos()[1].getPath());} catch(Exception e) {}
		}	
		pointer = -1;
	}
	
	/**
	 * Sets the destination for files to be recorded. An existing file at that path is deleted.
	 * 
	 * @param path of the capture file
	 */
	public void setCaptureFile(String path) throws DSJException
	{
		if(!active) throw new DSJException("Graph not active", -2);
		try {
			// A failed delete is ignored; the recorder is then set up on the same path anyway.
			File f = new File(path);
			if(f.exists()) f.delete();
		} catch(Exception e) {}
		setupRecorder(pointer, path);
	}

	/**
	 * Requests recording.
	 * @throws DSJException 
	 */
	public void record() throws DSJException
	{
		if(!active) throw new DSJException("Graph not active", -2);
		
		// Transport flag 64 with transport[4] = 8 requests a recording; 256 with start and end
		// requests a reference recording.
		tFlags = 64;
		transport[4] = 8;
				
		int result = handleMovieTransport(pointer, transport, tFlags);	//request record
		if (result < 0) throw new DSJException("SBE: record error", result);
	}
	
	/**
	 * Records from reference start time to reference end time.
	 * 
	 * @param start 
	 * @param end
	 */
	public void referenceRecord(int start, int end) throws DSJException
	{
		if(!active) throw new DSJException("Graph not active", -2);
		
		tFlags = 256;
		transport[0] = start;
		transport[1] = end;
		
		int result = handleMovieTransport(pointer, transport, tFlags);	//request record
		if (result < 0) throw new DSJException("SBE record error", result);
	}
	
	/**
	 * Queries filters that can be used as stream buffer sources.
	 * 
	 * @param mode 0 = capture devices (video devices and, if usableFiltersOnly is false, audio devices), 1 = filters of category 23
	 * @param usableFiltersOnly in mode 0, only list video devices of type 2 or 3
	 * @return the DSFilterInfos available for the given mode
	 */	
	public static DSFilterInfo[][] getStreamBufferSourceDevices(int mode, boolean usableFiltersOnly)  {
		// Mode 0 returns video devices in row 0 and audio devices in row 1; a row stays null when
		// nothing qualifies, and a query error leaves both rows null. Any other mode returns null.
		DSFilterInfo[][] filters = null;
		switch(mode) {
			case 0 : 
				try {
					DSFilterInfo[][] devices = DSCapture.queryDevices(1);
					Vector<DSFilterInfo> usable = new Vector<DSFilterInfo>();
					for(int i = 0; i < devices[0].length; i++)
						if(!usableFiltersOnly || devices[0][i].type == DSFilterInfo.CAPTURE_MPEG || devices[0][i].type == DSFilterInfo.CAPTURE_DV) usable.add(devices[0][i]);
					filters = new DSFilterInfo[2][];
					if(usable.size() > 0) {
						filters[0] = new DSFilterInfo[usable.size()];
						usable.toArray(filters[0]);
						usable.removeAllElements();
						} 
					if(!usableFiltersOnly && devices[1].length > 0) {
						filters[1] = new DSFilterInfo[devices[1].length];
						System.arraycopy(devices[1], 0, filters[1], 0, devices[1].length);
					}
			} catch(Exception e) { e.printStackTrace(); } 
				break;
			case 1 :	
				filters = new DSFilterInfo[1][];
				filters[0] = DSEnvironment.getFilters(DSEnvironment.KSCATEGORY_BDA_NETWORK_TUNER);				
				break;
		}
		return filters;
	}
	
	/**
	 * Returns an instance of the appropriate <code>StreamBufferSource</code> sub-class.
	 * 
	 * @param type of source (0 capture device, 1 BDA device, 2 file)
	 * @param device enumerated source filter 
	 */
	static StreamBufferSource createSource(int type, DSFilterInfo device)
	{
		return createSource(type, device, 0);	
	}	
	
	/**
	 * Returns an instance of the appropriate <code>StreamBufferSource</code> sub-class,
	 * or null for an unknown type.
	 * 
	 * @param type of source (0 capture device, 1 BDA device, 2 file)
	 * @param device enumerated source filter 
	 * @param version passed on to BDA sources
	 */
	public static StreamBufferSource createSource(int type, DSFilterInfo device, int version)
	{
		StreamBufferSource source = null;
		if(type == 0) 			source = new StreamBufferCaptureSource(device);
		else if(type == 1) 		source = new StreamBufferBDASource(device, version);
		else if(type == 2)				source = new StreamBufferFileSource(device);
		return source;
	}
	
	/**
	 * Returns a <code>{@link StreamBufferCaptureSource}</code> combining separate video and audio source filters.
	 * 
	 * @param type of source (0 capture device only)
	 * @param vsource enumerated video source filter 
	 * @param asource enumerated audio source filter 
	 * @param device device selector 
	 */
	public static StreamBufferSource createNonStandardSource(int type, DSFilterInfo vsource, DSFilterInfo asource, int device)	{
		StreamBufferCaptureSource source = null;
		if(type == 0) 	source = new StreamBufferCaptureSource(vsource, asource, device);
		return source;
	}
	
	
	/**
	 * Passes control parameters to the source graph.
	 */
	public void controlSourceGraph(int[] params) {
		 // Flag 512 routes the parameters to the source graph; the result is discarded.
		 handleMovieTransport(this.getPointer(), params,  512);
	}
	
	
	
	private static boolean isXPOrHigher() {
		String name = System.getProperty("os.name");
		if(name.indexOf("XP") >= 0 || name.indexOf("Vista") >= 0) return true;
		try { return name.startsWith("Windows") && Double.parseDouble(System.getProperty("os.version")) >= 5.1; }
		catch(Exception e) { return false; }
	}
	
	/// NATIVE ACCESS //////
	
	long getPointer() {
		return pointer;
	}
	
	native int setupStreamBufferGraph(long gPointer, int flags, StreamBufferSource sbsrcS, int srcFlags, DSFilterInfo vd, DSFilterInfo ad);
	
	native int setupRecorder(long gPointer, String path);
	
	native int lockProfile(long gPointer, String profileName);
	
	/**
	 * Loads the native library and passes the environment settings to the native code.
	 */
	public static void setupEnvironment(String dllF, int rIndex, int vmrMode) 
	{
		// The library must load before the native setup call it backs.
		DSEnvironment.loadDLL();
		nativeSetupEnvironment(dllF, rIndex, vmrMode);
	}
	
	static native void nativeSetupEnvironment(String dllF, int rIndex, int vmrMode);
}
