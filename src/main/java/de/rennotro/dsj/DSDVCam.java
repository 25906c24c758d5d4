package de.rennotro.dsj;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.io.File;

/**
 * Class for a filtergraph that controls an attached IEEE 1394 device (DV Camera/VCR) with VCR commands,
 * captures from tape or camera to file and writes files to tape.
 */
public class DSDVCam extends DSFiltergraph{
	
	/**
	 * Graph build mode: Camera
	 */
	public static final int CAMERA	= 0;
	/**
	 * Graph build mode: VCR
	 */
	public static final int VCR		= 1;
	
	/**
	 * Filtergraph is in preview mode, reflecting the current input.
	 */
	public static final int PREVIEW	= 0;
	
	/**
	 * Video originates in tape, data is processed and written to file
	 * at the same time.
	 */
	public static final int T2F		= 1;
	/**
	 * Nothing is processed, data from file is written directly to tape.
	 */
	public static final int F2T		= 2;
	/**
	 * Data originates at a Camera device and is written directly to file.
	 */
	public static final int C2F		= 3;
	
	/**
	 * Set to T2F, F2T or C2F by the capture methods and never reset here; setPreview treats any
	 * value above PREVIEW (0) as "a capture file was being written".
	 */
	private int graphMode;
	
	/**
	 *  graph will be captured to file
	 */
	private String intermediate = "";
	
	/**
	 * Native graph handle from initInstance. close() sets it to -1, and every later native call
	 * receives that value.
	 */
	private long pointer;
	
	private boolean noTape;
	
	/**
	 * Initiates a filtegraph for the specified input media and the specified flags.
	 * @param mode		build mode and setup flags, passed to the graph setup
	 * @param l 		a PropertyChangeListener to handle some forwarded events or null.
	 * @throws DSJException on failure
	 */
	public DSDVCam (int mode, PropertyChangeListener l) throws DSJException{
		// The progress thread is only started when a listener exists, since forwarded events would
		// have no receiver otherwise.
		if (l != null) {
			this.addPropertyChangeListener(l);
			new ProgressDriver().start();
		}
		// No source device is given, so the native setup gets the doNotRender marker in place of a
		// DSFilterInfo.
		buildDSM(mode, DSFilterInfo.doNotRender());
	}
	
	/**
	 * Builds a graph piping from a specified DV device.
	 * @param mode		build mode and setup flags, passed to the graph setup
	 * @param source 	a DSFilterInfo object corresponding to a DV source device.
	 * @param listener 	a PropertyChangeListener to handle some forwarded events or null.
	 * @throws DSJException on failure
	 */
	public DSDVCam (int mode, DSFilterInfo source, PropertyChangeListener listener) throws DSJException{
		// Only a DV device is accepted. Any other filter is rejected before a native instance is
		// created.
		if(source.getType() != DSFilterInfo.CAPTURE_DV){
			throw new DSJException("DSDVCam: FilterInfo does not point to a DV device", -1); 
		}
		if (listener != null) {
			this.addPropertyChangeListener(listener);
			new ProgressDriver().start();
		}
		buildDSM(mode, source);
	}
	
	/**
	 * Order matters here: setup flags first, then the native instance, graph init, DV setup,
	 * waiting for data and the drawing chain, and only then startGraph.
	 */
	private void buildDSM(int mode, DSFilterInfo source) throws DSJException{
		handleSetupFlags(mode);
		
		type = DV;
		pointer = initInstance(type);
		setName(String.valueOf(pointer));
		
		initializeGraph(pointer, DSEnvironment.getDebugFlag(null));
		
		setBackground(Color.black);
		
		setBackground(Color.black);
		
		// XOR toggles bit 0x100 rather than setting it, so a flag already set in outFlags is
		// cleared.
		if(pumpAudio) outFlags^=0x100;
		
		
		try{
			// The native call returns the graph state word: a negative value is an error code,
			// otherwise bits 0-7 hold the operation mode and bits 8-15 the device mode.
			movieState = setupDSDVCam( pointer, mode, source);

		}catch(Exception e){
			failed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		
		// Default message for any negative code other than -300 and -303. The code itself is still
		// passed on in the exception.
		String msg = "DSDVCam, construction failed";
		
		if(movieState < 0){
			
			failed = true;
			
			switch(movieState){
			case -303:
				msg = "DSDVCam, DV device busy";
				break;
			case -300:
				msg = "DSDVCam, no DV device found";
				break;
			}
			
			throw new DSJException(msg, movieState);
		}
		
		// Headless graphs skip format detection and drawing and start at once.
		if(headless){
			getMovieInfo(pointer, mInfo);
			startGraph(pointer);
			active = true;
			return;
		}
		
		if(!overlay&&!vmrEmbed){
			// wait for data
			try{
				// Blocks until the native buffer holds data and polls every 100 ms. There is no
				// timeout, so a device that never delivers keeps the constructor here.
				while(getBufferSize(pointer) == 0){
					Thread.currentThread().sleep(100);
				}
			}catch(Exception e){}
			
			getFormat();
			getMovieInfo(pointer, mInfo);
			
			// Bit 12 of the state is reported as event -305, the same code the transport methods
			// use for "device has no tape".
			if(((movieState >> 12) & 1) != 0){
				fireEvent(-305, 12);
			}
			
			initDrawingChain();
			
			startGraph(pointer);
			active = true;
			// The headless check is always true at this point, because headless graphs returned
			// above.
			if(!headless&&(renderNative||autoDraw)) startRendering();
			
		}else{
			getFormat();
			getMovieInfo(pointer, mInfo);
			
			initDrawingChain();
			
			startGraph(pointer);
			active = true;
		}
	}
	
	// bits 8-15 of the graph state
	public int getDeviceMode(){
		// For example, a state of 0x1203 gives device mode 0x12.
		return ((movieState >> 8)&0xFF);
	}
	
	// bits 0-7 of the graph state
	public int getOperationMode(){
		// For example, a state of 0x1203 gives operation mode 3.
		return (movieState&0xFF);
	}
	
	void close(){
		pointer = -1;
	}
	
	private void deleteTempFile(){
		if(intermediate.length()==0)
			return;
		
		try{
			if((new File(intermediate)).getAbsoluteFile().exists()){
				(new File(intermediate)).getAbsoluteFile().delete();
			}
		}catch(Exception e){}
	}
	
	
	/**
	 *  Rewinds the currently attached DV device (VCR). 
	 */
	public void rewind() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
				
		// Transport flag 64 selects a VCR command. transport[4] holds the command code (0 rewind,
		// 1 ffwd, 2 scan back, 3 scan fwd, 4 step back, 5 step fwd, 6 pause, 7 stop, 8 record, 9
		// grab).
		tFlags = 64;
		transport[4] = 0;
		
		if(handleMovieTransport(pointer, transport, tFlags)==-305) throw new DSJException("DSDVCam, device has no tape", -305); 
	}
	
	/**
	 *  Scans backward the currently attached DV device (VCR). 
	 */
	public void scanBwd() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		
		tFlags = 64;
		transport[4] = 2;
		
		if(handleMovieTransport(pointer, transport, tFlags)==-305) throw new DSJException("DSDVCam, device has no tape", -305); 
	}
	
	/**
	 *  Steps backward the currently attached DV device (VCR). 
	 */
	public void stepBwd() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		
		tFlags = 64;
		transport[4] = 4;
		
		if(handleMovieTransport(pointer, transport, tFlags)==-305) throw new DSJException("DSDVCam, device has no tape", -305); 
	}
	
	/**
	 *  Fast forwards the currently attached DV device (VCR).
	 */
	public void fastFwd() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		
		tFlags = 64;
		transport[4] = 1;
		
		if(handleMovieTransport(pointer, transport, tFlags)==-305) throw new DSJException("DSDVCam, device has no tape", -305); 
	}
	
	/**
	 *  Scans forward the currently attached DV device (VCR). 
	 */
	public void scanFwd() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		
		tFlags = 64;
		transport[4] = 3;
		
		if(handleMovieTransport(pointer, transport, tFlags)==-305) throw new DSJException("DSDVCam, device has no tape", -305); 
	}
	
	/**
	 *  Steps forward the currently attached DV device (VCR). 
	 */
	public void stepFwd() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		
		tFlags = 64;
		transport[4] = 5;
		
		if(handleMovieTransport(pointer, transport, tFlags)==-305) throw new DSJException("DSDVCam, device has no tape", -305); 
	}
	
	/**
	 *  Toggles pause on the currently attached DV device (VCR). 
	 */
	public void pause(){
		if(!active) throw new DSJException("Graph not active", -2);
		
		tFlags = 64;
		transport[4] = 6;
		// transport[0] persists between calls, so every call flips the pause state.
		transport[0] = (transport[0] == 0 ? 1 : 0);
		
		if(handleMovieTransport(pointer, transport, tFlags)==-305) throw new DSJException("DSDVCam, device has no tape", -305); 
	}
	
	/**
	 *  Stops the currently attached DV device (VCR). 
	 */
	public void stop(){
		if(!active) throw new DSJException("Graph not active", -2);
		
		tFlags = 64;
		transport[4] = 7;
		// Stop always clears the pause toggle so the next pause() starts paused again.
		transport[0] = 0;
		
		if(handleMovieTransport(pointer, transport, tFlags)==-305) throw new DSJException("DSDVCam, device has no tape", -305); 
		
		if(graphMode > 0){
		}
	}
	
	/**
	 *  Toggles record mode on currently attached DV device (VCR). 
	 */
	public void record() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		
		tFlags = 64;
		transport[4] = 8;
		// The record toggle shares transport[2] with grabToDisc, so the two modes flip the same
		// state.
		transport[2] = (transport[2] == 0 ? 1 : 0);
		
		// Unlike the motion commands, the result is not checked, so a missing tape raises no
		// exception here.
		handleMovieTransport(pointer, transport, tFlags);
	}
	
	/**
	 *  Toggles "Grab to Disc" mode on currently attached DV device.
	 */
	public void grabToDisc() throws DSJException{
		if(!active) throw new DSJException("Graph not active", -2);
		
		tFlags = 64;
		transport[4] = 9;
		transport[2] = (transport[2] == 0 ? 1 : 0);
		
		handleMovieTransport(pointer, transport, tFlags);
	}
	
	/**
	 *  Positions the transport of currently attached DV device (VCR) to the specified location. 
	 * <b>Note:</b><br>Make sure the tape has an accordant length (see DSFiltergraph.getMovieDuration())
	 * @param hours 	hours
	 * @param minutes 	minutes
	 * @param seconds 	seconds
	 * @param frames 	frames
	 * @see de.rennotro.dsj.DSFiltergraph#getMovieDuration()
	 */
	public void seekToTime(int hours, int minutes, int seconds, int frames){
		if(!active) throw new DSJException("Graph not active", -2);
		
		// Flag 128 selects a timecode seek, with hours, minutes, seconds and frames in
		// transport[4..7].
		tFlags = 128;
		transport[4] = hours;
		transport[5] = minutes;
		transport[6] = seconds;
		transport[7] = frames;
		handleMovieTransport(pointer, transport, tFlags);
	}
	
	/**
	 *  Sets resolution of input media. 
	 */
	public Dimension setResolution(){
		if(!active) throw new DSJException("Graph not active", -2);
		
		// The aspect lock is lifted so the event fired below does not constrain the new size, then
		// restored afterwards.
		boolean lock = aspectLocked;
		aspectLocked = false;
		int res = nativeSetResolution(pointer);
		
		// The native result packs width in the high 16 bits and height in the low 16 bits. For
		// example, 0x02D00240 gives 720x576.
		w = (res>>16);
		h = (res&0xFFFF);
		orgW = w; orgH = h;
		
		fireEvent(-1, FORMAT_CHANGED);
		aspectRatio = (float)w/h;
		aspectLocked = lock;
		
		return new Dimension(w, h);
	}
	
	native int nativeSetResolution(long p);
	
	native int setupDSDVCam(long p, int mode, DSFilterInfo ds);
	
	/**
	 * Writes file to tape. 
	 * @param path 	path to the file to write
	 * @param flags flags passed to the graph
	 * @throws DSJException on failure
	 */
	public void writeFileToTape(String path, int flags){
		if(!active) throw new DSJException("Graph not active", -2);
		
		// The mode is set before the native call so setPreview will later treat this graph as
		// having been capturing.
		graphMode = F2T;
		movieState = writeToTape (pointer, path, flags);
		fireEvent(-1, DV_STATE_CHANGED);
	}
	
	native int writeToTape(long p, String path, int flags);
	
	/**
	 * Grabs data from tape and writes it to file.
	 * @param tmpFile		string representing the path to the file to render to.
	 * @param targetFilter  filter used to write the data or null
	 * @param playOthers	passed to the graph
	 * @param flags			passed to the graph
	 * @throws DSJException on failure.
	 */
	public void grabTapeToFile(String tmpFile, DSFilterInfo targetFilter, boolean actuallyGrab, boolean playOthers, int flags){
		if(!active) throw new DSJException("Graph not active", -2);
		
		graphMode = T2F;
		
		// Stored so that setPreview can rename the capture file afterwards.
		intermediate = tmpFile;
		
		// Windows Media targets need an encoder profile: either the one derived from the given
		// filter or the default.
		if(isWindowsMediaFile(tmpFile)){
			if(targetFilter!=null){
				checkEncoderInfo(targetFilter);
			}else{
				targetFilter = getDefaultWindowsMediaProfile();
			}
		}
		
		movieState = tapeToFile(pointer, intermediate, targetFilter == null ? DSFilterInfo.doNotRender() : targetFilter, actuallyGrab, playOthers, flags);
		fireEvent(-1, DV_STATE_CHANGED);
	}
	
	native int tapeToFile(long p, String iFile, DSFilterInfo otherFilter, boolean actuallyGrab, boolean playOthers, int flags);

	/**
	 * Captures a camera input to file.
	 * 
	 * @param tmpFile 		string representing the path to the target file to render to. 
	 * @param targetFilter	use this parameter to specify a filter which supposedly knows how to save the kind of data that comes in
	 * @param playOthers	passed to the graph
	 * @throws DSJException on failure.
	 */
	public void cameraToFile(String tmpFile, DSFilterInfo targetFilter, boolean actuallyGrab, boolean playOthers){
		if(!active) throw new DSJException("Graph not active", -2);
		
		
		graphMode = C2F;
		
		
		intermediate = tmpFile; 
		
		if(isWindowsMediaFile(tmpFile)){
			// A filter whose name contains "none" is treated like null and replaced by the default
			// Windows Media profile.
			if(targetFilter!=null&&targetFilter.getName().indexOf("none")== -1){
				checkEncoderInfo(targetFilter);
			}else{
				targetFilter = getDefaultWindowsMediaProfile();
			}
		}
		
		// A null target is passed to native code as the doNotRender marker.
		movieState = camToFile(pointer, intermediate, targetFilter == null ? DSFilterInfo.doNotRender() : targetFilter, actuallyGrab, playOthers);
		fireEvent(-1, DV_STATE_CHANGED);
	}
	
	native int camToFile(long p, String iFile, DSFilterInfo otherFilter, boolean actuallyGrab, boolean playOthers);
	
	/**
	 * Sets a graph back to preview mode. 
	 *
	 */
	public void setPreview(){
		if(!active) throw new DSJException("Graph not active", -2);
		
		// This local shadows the field active. It is true only when one of the capture modes was
		// set.
		boolean active = (graphMode > 0);
		
		movieState = nativeSetPreview(pointer);
		
		fireEvent(-1, DV_STATE_CHANGED);
		
		// The capture file is renamed by dropping its last character. For example, "take.avi~"
		// becomes "take.avi". intermediate must be non-empty, or substring fails and the exception
		// is printed.
		if(active){
			try{
				(new File(intermediate)).getAbsoluteFile().renameTo(new File(intermediate.substring(0, intermediate.length()-1)).getAbsoluteFile());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	long getPointer(){
		return pointer;
	}
	
	native int nativeSetPreview(long p);
	native boolean allocateCaptureFile(long p, String iFile, int flags);
}
