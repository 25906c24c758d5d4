package de.rennotro.dsj;

import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * <p>Used to capture audio or - where available - audio/video streams from devices or other sources and provide optional 
 * preview.
 * <p> Available controls are reflected in the CaptureDeviceControls class.
 */
public class DSCapture extends DSFiltergraph {
/**
 * Graph mode when in PREVIEW.
 */
public static final int PREVIEW = 0;
/**
 * Graph mode when ARMED.
 */
public static final int ARMED = 1;
/**
 * Graph mode when RECORD.
 */
public static final int RECORDING = 2;
/**
 * No master device for multiple stream capture operations.
 */
public static final int MST_NONE = 3;
/**
 * Video device as master for multiple stream capture operations.
 */
public static final int MST_VIDEO = 1;
/**
 * Audio device as master for multiple stream capture operations.
 */
public static final int MST_AUDIO = 2;

private DSCapture.CaptureDevice activeVidDevice, activeAudDevice;
private static DSFilterInfo[][] cdi;//key: 0=vid, 1=aud, 2=inactive
private String filterHint_1 = "none";
private String filterHint_2 = "none";
private int graphMode;

private int bufferTimeout = 0;
private int CAPTURE_MPEG_AUDIO = 0x00000800;
private int syncMaster = 0;//1=video, 2=audio, 3=none
private long pointer;
private static boolean queryDone;

	/**
	 * Creates a capture object.
	 */
	public DSCapture() {
	}
	


	/**
	 * Creates a capture object.
	 * 
	 * @param flags setup flags
	 * @param videoInfo video device information. DSFilterInfo.doNotRender() if no video desired.
	 * @param mpegAudio true if mpeg audio is involved
	 * @param audioInfo audio device information. DSFilterInfo.doNotRender() if no audio desired.
	 * @param listener property change listener that should receive ProgressMonitor events
	 * @throws DSJException if there are no suitable devices.
	 */
	public DSCapture(int flags, DSFilterInfo videoInfo, boolean mpegAudio, DSFilterInfo audioInfo, PropertyChangeListener listener) throws DSJException {
		handleSetupFlags(flags);
			
		if(mpegAudio)
			flags |= CAPTURE_MPEG_AUDIO;
			
		if(listener != null) {
			this.addPropertyChangeListener(listener);
			(new ProgressDriver()).start();
		}
		
		buildDSM(flags, videoInfo, audioInfo);		
	}



	/**
	 * Creates a capture object with default devices.
	 * 
	 * @param flags setup flags
	 * @param listener property change listener that should receive ProgressMonitor events
  	 * @throws DSJException if there are no suitable devices.
 	 */
	public DSCapture(int flags, PropertyChangeListener listener) throws DSJException {
		this(flags, (DSFilterInfo)null, false, null, listener);
	}
	
	
	
	private void	parseFlags(int flags) {
		if(cdi == null)
			initDevices();
	}



	private void buildDSM(int flags, DSFilterInfo videoInfo, DSFilterInfo audioInfo) throws DSJException {
		CaptureDevice defVid = null, defAud = null;
		
		boolean successV = false;
		
		// Overlay mode masks the setup flags to bits 7 through 15 (0xFF80) and reapplies them
		// before the graph is built.
		if(overlay) {
			flags &= 0xFF80;
			this.handleSetupFlags(flags);
		}
		
		this.type = CAPTURE;
		
		pointer = initInstance(type);
		this.setName(String.valueOf(pointer));
		initializeGraph(pointer, DSEnvironment.getDebugFlag(null));
		
		setBackground(Color.black);
		/* pass the flags and activate devices as required */	
		
		movieState = setupDSCapture(pointer, flags);		
			
		if(videoInfo == null) {//default video device
			if(cdi == null)
				cdi = queryDevices();
			// With no video info given, the first listed video device is used; cdi is queried
			// lazily and shared by all instances.
			defVid = new CaptureDevice(cdi[0][0]);
			try {
				successV = defVid.activate();
			} catch(DSJException  e) {
				// active and failed are both set before dispose() so dispose tears down the
				// half-built graph rather than treating it as never started.
				active = true;
				failed = true;
				dispose();
				throw e;
			}
		} else if(videoInfo.type != -1) {//no video if info type == -1
			defVid = new CaptureDevice(videoInfo);
			try {
				successV = defVid.activate();
			} catch(DSJException  e) {
				active = true;
				failed = true;
				dispose();
				throw e;
			}
		} else
			audioOnly = true;//we have an audio only graph;
		
		// A video device that reports failure without throwing does not abort setup; the graph
		// just continues as audio only.
		if(!successV && !audioOnly)
			audioOnly = true;//implicite audio only graph - ignore error
		
		if(audioInfo == null) {//default audio device
			if(cdi == null)
				cdi = queryDevices();
			defAud = new CaptureDevice(cdi[1][0]);
			// A failure of the default audio device always propagates, even when video is
			// running.
			try {
				defAud.activate();
			} catch(DSJException  e) {
				active = true;
				failed = true;
				dispose();
				throw e;
			}
		} else if(audioInfo.type != -1) {//no audio if info type == -1
			defAud = new CaptureDevice(audioInfo);
			try {
				defAud.activate();
			} catch(DSJException  e) {
				// A named audio device may fail silently as long as video is present; only an
				// audio-only graph gives up here.
				if(audioOnly) {
					active = true;
					failed = true;
					dispose();
					throw e;
				}
			}
		}//else does not render any audio
		
		if(movieState == DSJException.E_UNKNOWN) {
			failed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		
		if(pumpAudio) {
			try {
				dsa = new DSAudioStream();
			} catch(Exception e) {
				throw new DSJException("error in dll, can't deliver audio.", -20);
			}
		}
		
		if(audioOnly) {
			// Audio-only graphs get a nominal 400x0 size and skip the wait for video dimensions.
			w = 400;
			h = 0;
			startGraph(pointer);
			active = true;
			return;
		}
		
		// Waits up to about 2 seconds (21 polls of 100 ms) for the native side to report a nonzero
		// frame buffer, which is needed before the video size is known.
		while(!failed && getBufferSize(pointer) == 0) {
			try{
				Thread.currentThread().sleep(100);
			} catch(InterruptedException e) { }
			
			bufferTimeout++;
			if(bufferTimeout > 20) {
				failed = true;
				dispose();
				throw new DSJException("Could not get Video dimension", -30);
			}
		}
	
		completeSetup();
	}
	

	
	/**
	 * All three branches start the graph and set active; they differ in order: headless skips
	 * drawing, overlay/embedded renderers read movie info before the format, and the default path
	 * reads the format first.
	 */
	private void completeSetup() {
		if(headless) {
			this.getMovieInfo(pointer, mInfo);
			startGraph(pointer);
			active = true;
			return;
		} else if(overlay || vmrEmbed) {
			getMovieInfo(pointer, mInfo);
			getFormat();
			this.initDrawingChain();	
			startGraph(pointer);
			active = true;
		} else {
			this.getFormat();
			getMovieInfo(pointer, mInfo);
			if(!audioOnly)
				this.initDrawingChain();
			
			startGraph(pointer);
			active = true;
			
			if(!audioOnly && (renderNative || autoDraw))
				this.startRendering();
		}
	}
	
	
	/**
	 * Releases the device registrations so other graphs can claim them; a missing device throws
	 * and is ignored. pointer -1 marks the native graph as gone.
	 */
	void close() {
		try {
			DSEnvironment.unregisterDeviceUse(getActiveVideoDevice().getPath());
		} catch(Exception e) { }
		try {	
			DSEnvironment.unregisterDeviceUse(getActiveAudioDevice().getPath());
		} catch(Exception e) { }
		pointer = -1;
	}


	
	native int	setupDSCapture(long pfg, int flags);


	
	/**
	 * Queries the system for available devices if none have been found previously.
	 */
	private void initDevices() {
		try {
			if(cdi == null) {
				// queryDevices sets queryDone at its end, so the wait normally returns at once.
				// The wait requires the monitor, which is not held here; the resulting exception
				// is printed and swallowed.
				cdi = queryDevices();
				while(!queryDone) wait(100);
			}
		} catch(Exception e) { e.printStackTrace(); }
	}
	
	
	
	/**
	 * Queries the system for available filters and installed devices.
	 * Call only once in an appliuation (except for when device list changes, if 
	 * forced retrieval of classInfo is desired).
	 * @return full list of installed devices, [0]: video, [1]: audio
	 */
	public static DSFilterInfo[][] queryDevices() {
		return queryDevices(1);
	}
	
	
	
	/**
	 * Queries the system for installed devices.
	 * Call only once in an appliuation (except for when device list changes, if 
	 * forced retrieval of classInfo is desired).
	 *
	 * @param flags CaptureBase flags
	 * @return full list of installed devices, [0]: video, [1]: audio, [2]: inactive devices if any
	 */
	public static DSFilterInfo[][] queryDevices(int flags) {
		DSEnvironment.loadDLL();
		int debugLevel = DSEnvironment.getDebugFlag(null);
		
		Vector source = new Vector();
		getDevices(source, flags, debugLevel);
			
		DSFilterInfo.DSPinInfo ni = null;
		Vector cv = null;
		DSFilterInfo.DSCrossBarInfo cb = null;
		DSFilterInfo devPtr = null;
		Vector dV = new Vector();//device vector
		int fC = 0;
		int eC = 0;

		DSFilterInfo.DSTVTunerInfo tvti = null;
		
		// The native list is a flat token stream: a marker token starts a new device, pin,
		// crossbar or tuner section, and every other token is a value whose meaning is set by fC.
		// fC counts up once per value, so within a device the values arrive as name (0), path (1),
		// then per pin type (2), name (3), id (4), direction (5), and format strings from 6 on.
		for (int i = 0; i < source.size(); i++) {
			if (source.get(i).toString().equals("videodevice")) {
				dV.add(new DSFilterInfo());
				fC = 0;
				devPtr = (DSFilterInfo)dV.get(dV.size()-1);
				devPtr.type = DSFilterInfo.CAPTURE_VIDEO;
			} else if (source.get(i).toString().equals("audiodevice")) {
				dV.add(new DSFilterInfo());//filter containing audio-capability only
				fC = 0;
				devPtr = (DSFilterInfo)dV.get(dV.size()-1);
				devPtr.type = DSFilterInfo.CAPTURE_AUDIO;
			} else if (source.get(i).toString().equals("device, inactive")) {
				eC = 1;
				dV.add(new DSFilterInfo());
				// Inactive devices start at -1 so their first value lands in case -1 (name in
				// parentheses) and the next in case 0, which overwrites the name. Setting eC makes
				// the result array grow a third row.
				fC = -1;
				devPtr = (DSFilterInfo)dV.get(dV.size()-1);
				devPtr.setAvailable(false);
			} else if (source.get(i).toString().equalsIgnoreCase("pin")) {
				cv = devPtr.getPinVector();
				fC = 2;
				ni = devPtr.addPinInfo();
				cv.add(ni);
			} else if (source.get(i).toString().equalsIgnoreCase("formats")) {
				cv = ni.getFormatVector();
			} else if (source.get(i).toString().equalsIgnoreCase("crossbar")) {
				cb = devPtr.addCrossBar();
			} else if (source.get(i).toString().equalsIgnoreCase("tv_tuner")) {
				tvti = devPtr.addTVTuner();
				// Offsets 100, 200 and 300 keep crossbar inputs, crossbar outputs and tuner state
				// out of the 0..99 pin range, so each value goes to the right sink while fC keeps
				// counting up.
				fC = 300;
			} else if (source.get(i).toString().equalsIgnoreCase("cb_in")) {
				fC = 100;
			} else if (source.get(i).toString().equalsIgnoreCase("cb_out")) {
				fC = 200;
			} else {
				try {
					switch(fC) {
					case -1:
						devPtr.name = "("+source.get(i).toString()+")";
						break;
					case 0:
						devPtr.name = source.get(i).toString();
						break;
					case 1:
						devPtr.path = DSFilterInfo.stripWideChars(source.get(i).toString());
						break;
					case 2:
						String str = source.get(i).toString();
						if (str.equals("video")) {
							ni.type = 0;
						} else if (str.equals("audio")) {
							ni.type = 1;
						} else if (str.equals("mpeg")) {
							ni.type = 2;
							// An mpeg or dv pin retypes the whole device, which moves it into the
							// video row below regardless of its availability flag.
							devPtr.type = DSFilterInfo.CAPTURE_MPEG;
						} else if (str.equals("dv")) {
							ni.type = 3;
							devPtr.type = DSFilterInfo.CAPTURE_DV;
						}
						break;
					case 3:
						ni.name = DSFilterInfo.stripWideChars(source.get(i).toString());
						break;
					case 4:
						ni.id = DSFilterInfo.stripWideChars(source.get(i).toString());
						break;
					case 5:
						ni.direction = Integer.valueOf(source.get(i).toString()).intValue();
						if (ni.direction == 0 && ni.type == 2) {
							devPtr.type = DSFilterInfo.CAPTURE_MPEG;
						}
						break;
					default:
					}
				} catch (Exception e) { }
					
				// Every value from the seventh on in a pin section is a format string; fC stays
				// below 100 for up to 94 formats per pin.
				if (fC >= 6 && fC < 100) {
					try {
						ni.addFormat(source.get(i).toString());
					} catch (Exception e2) { }
				}
				
				if (fC >= 100 && fC < 200) {
					try {
						cb.addInput(source.get(i).toString());
					} catch (Exception e2) { }
				}
				
				if (fC >= 200 && fC < 300) {
					try {
						cb.addOutput(source.get(i).toString());
					} catch (Exception e2) { }
				}
				
				if (fC >= 300) {
					try {
						tvti.setCurrentState(source.get(i).toString());
					} catch (Exception e2) { }
				}

				// Advances the field slot after each value, including for the ranged sections,
				// where the position only has to stay within its range.
				fC++;
			}
		}
		
		for(int i = 0; i < dV.size(); i++)
			if(((DSFilterInfo)dV.get(i)).type == DSFilterInfo.CAPTURE_MPEG) {
				try {
					DSEnvironment.markCustomFilter((DSFilterInfo)dV.get(i), "DSCapture", myXML);
				} catch(Exception e) { }
			}
		
		// The row for inactive devices exists only if at least one was reported, so callers must
		// check cdi.length before reading cdi[2].
		cdi = new DSFilterInfo[eC != 0 ? 3 : 2][];
		
		try {
			Vector vecV = new Vector();//video device vec
			//get video devices
			for(int i = 0; i < dV.size(); i++)
				if((((DSFilterInfo)dV.get(i)).getAvailable() && ((DSFilterInfo)dV.get(i)).type == DSFilterInfo.CAPTURE_VIDEO) || ((DSFilterInfo)dV.get(i)).type == DSFilterInfo.CAPTURE_MPEG || ((DSFilterInfo)dV.get(i)).type == DSFilterInfo.CAPTURE_DV)
					vecV.add(dV.get(i));
			
			// Each device row ends with DSFilterInfo.doNotRender(), so it is never empty; with no
			// cameras cdi[0][0] is that entry, and the default-device path in buildDSM then gets
			// it.
			cdi[0] = new DSFilterInfo[vecV.size()+1];//+1 -> DSFilterInfo.doNotRender()
			vecV.toArray(cdi[0]);
			cdi[0][vecV.size()] = DSFilterInfo.doNotRender();
			
			vecV.removeAllElements();
			
			//get audio devices
			for(int i = 0; i < dV.size(); i++)
				if(((DSFilterInfo)dV.get(i)).getAvailable() && ((DSFilterInfo)dV.get(i)).type == DSFilterInfo.CAPTURE_AUDIO)
					vecV.add(dV.get(i));
						
			cdi[1] = new DSFilterInfo[vecV.size()+1];//+1 -> DSFilterInfo.doNotRender()
			
			vecV.toArray(cdi[1]);
			cdi[1][vecV.size()] = DSFilterInfo.doNotRender();
			vecV.removeAllElements();
			
			////get inactive/excluded
			if(eC != 0) {
				for(int i = 0; i < dV.size(); i++)
					if(!((DSFilterInfo)dV.get(i)).getAvailable())
						vecV.add(dV.get(i));
							
				cdi[2] = new DSFilterInfo[vecV.size()];
				vecV.toArray(cdi[2]);
				vecV.removeAllElements();
			}

			dV.removeAllElements();
			dV = null;
			
			// Set even though the loops above may still throw; initDevices spins on this flag.
			queryDone = true;
			
			ni = null;
			cv = null;
			cb = null;
			devPtr = null;
				
			//mark listed video and audio devices as resolved
			for(int j = 0; j < cdi[0].length; j++)
				cdi[0][j].resolved = true;
			for(int j = 0; j < cdi[1].length; j++)
				cdi[1][j].resolved = true;
				
		} catch(Exception e) { e.printStackTrace(); }
		
		// This also replaces the shared static cdi, so every instance sees the new list after a
		// re-query.
		return cdi;
	}//queryDevices

	
	
	long getPointer() {
		return pointer;
	}

	
	
	static native int getDevices(Vector cdi, int devices, int debug);
	
	
	
	native boolean 	addDeviceToGraph(long pfg, DSFilterInfo filter, String hint_1, String hint_2);
	
	
	
	native boolean 	nativeSetPreview(long pfg);
	
	
	
	native void		getDeviceInfo(long pfg, int type, String profile);

	
	
	native int		getDialogCaps(long pfg, int devType);
	
	
	
	native int			getRecordState(long pfg);
	
	
	
	native int		nativeShowDialog(long pfg, int devType, int dialog, String parent);
	
	
	
	native boolean	settingsDialog(long pfg, int devType, String profile, int dialog, String parent);
	
	
	
	native boolean crossBarConnect(long pfg, int input, int output, boolean connect);
	

	
	native boolean	nativeSetTVParameters(long pfg, int[] params);
	
	
	
	native int		nativeSetTVChannel(long pfg, int channel, boolean dir);



	/**
	 * Returns the active video capture device.
	 * @return the active video device. null if no active video device available (yet).
	 */
	public CaptureDevice getActiveVideoDevice() { return activeVidDevice; }



	/**
	 * Returns the active audio capture device.
	 * @return the active audio device. null if no active audio device available (yet).
	 */
	public CaptureDevice getActiveAudioDevice() { return activeAudDevice; }



	/**
	 * Activates the device specified by the parameters given.
	 * 
	 * @param deviceDesc parameters specifying the device to be activated.
	 * @return instance for the device selected
	 */
	public CaptureDevice activateDevice(DSFilterInfo deviceDesc) {
		CaptureDevice nDev = new CaptureDevice(deviceDesc);
		nDev.activate();
		return nDev;
	}



	/**
	 * Sets the preview mode
	 */
	public void setPreview() {
		if(!active)
			throw new DSJException("Graph not active", -2);
		
		// Preview is entered by deactivating and then reactivating each device. Deactivation only
		// releases the registration, so activate() passes its busy check again and rebuilds the
		// device in the graph.
		if(this.getState() == PREVIEW)
			return;
		
		this.graphMode = PREVIEW;

		if(activeVidDevice != null)
			activeVidDevice.deactivate();
		
		if(activeAudDevice != null)
			activeAudDevice.deactivate();
			
		if(activeVidDevice != null)
			activeVidDevice.activate();
		
		if(activeAudDevice != null)
			activeAudDevice.activate();
		
		this.setRate(1.0f);
			
		fireEvent(-1, CAP_STATE_CHANGED);
	}



	/**
	 * Returns an array containing the list indexes of the currently active video and audio device.
	 * 
	 * @return indices of the currently active devices in the list of installed devices.
	 *         indices [0]: video, [1]: audio
	 */
	public int[]		getActiveDeviceIndices() {
		// An index stays 0 when no device is active or no name matches, so 0 is ambiguous.
		int[] idcs = new int[2];
		
		for(int i = 0; i < cdi[0].length && activeVidDevice != null; i++)
			if(cdi[0][i].getName().equalsIgnoreCase(activeVidDevice.getName())) {
				idcs[0] = i;
				break;
			}
			
		for(int i = 0; i < cdi[1].length && activeAudDevice != null; i++)
			if(cdi[1][i].getName().equalsIgnoreCase(activeAudDevice.getName())) {
				idcs[1] = i;
				break;
			}
			
		return idcs;
	}
	
	
	
	/**
	 * Sets the capture file to create.
	 * @param capfile name of capture file including valid extension
	 * @param vProfile video capture profile to be used
	 * @param aProfile audio capture profile to be used
	 * @param append true if additional data should be appended to an existing file
	 */
	public void setCaptureFile(String capfile, DSFilterInfo vProfile, DSFilterInfo aProfile, boolean append) {
		if(!active)
			throw new DSJException("Graph not active", -2);
			
		try {
			new File(capfile).createNewFile();
		} catch(Exception e) { }
		
		this.graphMode = ARMED;
		
		int type = 0;
		
		if(activeVidDevice != null)
			type = (this.syncMaster << 16) | activeVidDevice.type;
		else
			type = (this.syncMaster << 16) | CaptureDevice.AUDIO;
			
		if(this.isWindowsMediaFile(capfile)) {//use the default Windows Media profile if none is given
			// Any profile whose name contains "none", such as doNotRender(), counts as no profile.
			if(vProfile == null || vProfile.getName().indexOf("none") != -1)
				vProfile = this.getDefaultWindowsMediaProfile();
			else
				this.checkEncoderInfo(vProfile);
		}
		
		movieState = setCapFile(pointer, type, capfile, vProfile, aProfile, append);
		
		if(movieState < 0) {
			this.dispose();
			String eMsg = "DSCapture; can't set up file capture";
			// -402 is reported when an audio file is requested while a video device is active.
			if(movieState == DSJException.E_INVALID_FILE_TYPE)
				eMsg = "DSCapture: cant write audio files with video device active";
			throw new DSJException(eMsg, movieState);
		}
		fireEvent(-1, CAP_STATE_CHANGED);
	}
	
	
	
	native int		setCapFile(long pfg, int type, String capFile, DSFilterInfo vProfile, DSFilterInfo aProfile, boolean append);
		
	
	
	/**
	 * Triggers recording - setCaptureFile must be called first.
	 */
	public void record() {
		if(!active)
			throw new DSJException("Graph not active", -2);
		
		// Recording requires setCaptureFile to have armed the graph first; in preview this call
		// does nothing.
		if(graphMode == PREVIEW)
			return;			
		
		// A native record state of 0 moves to RECORDING; any other state stays ARMED, so record()
		// toggles.
		this.graphMode = (this.getRecordState(pointer) == 0 ? RECORDING : ARMED);
		

		tFlags = 64;
		transport[4]= 8;

		handleMovieTransport(pointer, transport, tFlags);
		
		fireEvent(-1, CAP_STATE_CHANGED);
	}



	/**
	 * Returns the graph mode (PREVIEW, ARMED, RECORDING).
	 * @return graph mode
	 */
	public int getState() { return graphMode; }
	
	
	
	/**
	 * Returns statistics on frame drops of the video stream.
	 * 
	 * @return array containing the upper and the lower 16 bit part of the native dropped frames value
	 * @throws DSJException if not active or not recording
	 */
	public int[] getFrameDropInfo() throws DSJException {
		if(!active)
			throw new DSJException("Graph not active", -2);

		if(this.getState() != RECORDING)
			throw new DSJException("DSCapture, not in record mode", -400);
			
		long info = this.getDroppedFrames(this.getPointer());
		
		// The native count is split at bit 16, e.g. 0x30005 gives {3, 5}. The first element keeps
		// all higher bits, not only 16.
		return new int[] { (int)(info >> 16), (int)(info & 0xFFFFl)};
	}
	
	native long getDroppedFrames(long pfg);
		
		
		
	/**
	 * Sets the master stream during capture from multiple streams.
	 * @param type MST_NONE, MST_VIDEO, MST_AUDIO
	 * @throws DSJException if not active or invalid master stream setting
	 */
	public void setMasterStream(int type) throws DSJException {
		if(!active)
			throw new DSJException("Graph not active", -2);
			
		// Valid masters are 1 to 3; 0, the initial value, cannot be set again.
		if(type > MST_NONE || type < MST_VIDEO)
			throw new DSJException("DSCapture, invalid master stream", -400);
			
		syncMaster = type;
	}



	/**
	 * Locks the volume to the value given.
	 * @param value locked volume
	 * @throws DSJException if not active
	 */
	public void lockVolume(float value) throws DSJException {
		if(!active)
			throw new DSJException("Graph not active", -2);

		nativeLockVolume(this.getPointer(), value);
	}
	
	
	 native void nativeLockVolume(long pfg, float value);
	
	
	
	/**
	 * Represents a capture device registered on the system.
	 */
	public class CaptureDevice extends DSFilter {
		public static final int VIDEO = 0;
		public static final int AUDIO = 1;
		public static final int MPEG = 2;
		public static final int DV = 3;
		public static final int CAPTION = 4;
		
		public static final int VFW_SOURCE = 0x00000001;
		public static final int VFW_FORMAT = 0x00000002;
		public static final int WDM_DEVICE = 0x00000008;
		public static final int WDM_CAPTURE = 0x00000010;
		public static final int WDM_PREVIEW = 0x00000020;
		public static final int CROSSBAR_1 = 0x00000040;
		public static final int CROSSBAR_2 = 0x00000080;
		public static final int TV_VIDEO = 0x00000100;
		public static final int TV_AUDIO = 0x00000200;

		private int type, dialogs = -1, currentFormat = -1;
		long devicePointer, adevicePointer;
		private String name, devicePath, currentPin;
		private boolean deviceActive;
		private CaptureDeviceControls deviceControls;

		
		CaptureDevice(DSFilterInfo info) {
			filterInfo = info;
			
			// Resolving before copying fields makes sure the preferred pin, format and path are
			// filled in.
			if(!info.resolved)
				info.resolve(-1);
			
			this.type = info.type;	
			this.name = info.name;
			currentPin = info.preferredPin;
			currentFormat = info.preferredFormat;
			this.devicePath = info.getPath();
		}
		
		
		
		CaptureDevice(int type, String name, String profile) {
			this.type = type;
			try {
				this.name = name;
				try {
					this.devicePath = DSFilterInfo.stripWideChars(profile);
				} catch(Exception e) { 
					this.devicePath = this.name;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	
	
		/**
		 * Selects the device to be used for capturing.
		 * @return true if activation was successful
		 */
		public boolean activate() {
			return activate(currentPin, currentFormat);
		}



		/**
		 * Selects the device to be used for capturing.
		 * @param pinName name of the pin to be used
		 * @param formatIndex format to be used
		 * @return true if activation was successful
		 * @throws DSJException if the device is busy or can't be activated
		 */
		public boolean activate(String pinName, int formatIndex) throws DSJException {
			// Reactivating with the same pin and format is a no-op. A null pinName throws here if
			// the device is already active.
			if(deviceActive && pinName.equals(currentPin) && formatIndex == currentFormat)
				return true;
			
			// Device use is registered by path before any graph change, unless the device already
			// holds it; a registration made here is released if the native add fails.
			boolean wasActive = deviceActive;
			if(!wasActive && !DSEnvironment.registerDeviceUse(devicePath))
				throw new DSJException("DSCapture: device is busy: "+name, -200);

			if(type == CaptureDevice.MPEG) {
				//get demuxer/decompressor hints for mpeg devices from the class node
				Element filterD = XMLUtils.getElementByName(DSEnvironment.getClassNode("DSCapture", myXML), "device", name, false);
				// Hints are kept once set, so only the first mpeg device's XML entry takes effect
				// for this capture object.
				if(filterHint_1.equalsIgnoreCase("none")) try {
					filterHint_1 = XMLUtils.getElementByName(filterD, "mpegdemux", null, false).getAttribute("name");
				} catch(Exception e) { }
				if(filterHint_2.equalsIgnoreCase("none")) try {
					filterHint_2 = XMLUtils.getElementByName(filterD, "mpegdecoder", null, false).getAttribute("name");
				} catch(Exception e) { }
			}
			
			currentPin = pinName;
			currentFormat = formatIndex;
			
			this.getFilterInfo().setPreferredPin(pinName);
			this.getFilterInfo().setPreferredFormat(formatIndex);
			
			deviceActive =  addDeviceToGraph(pointer, this.getFilterInfo(), filterHint_1, filterHint_2);
			
			if(deviceActive == false) {
				if(!wasActive) {
					try {
						DSEnvironment.unregisterDeviceUse(devicePath);
					} catch(Exception e) { }
				}
				throw new DSJException("DSCapture: Could not activate device: "+this.getFilterInfo().getName(), -12);
			}
			
			// During construction active is still false, so the size is read later by buildDSM;
			// once running, a device change updates the size and notifies listeners.
			if(DSCapture.this.active && type != AUDIO) {
				getFormatInfo(pointer, dsInfo);
				DSCapture.this.w = dsInfo[0];
				DSCapture.this.h = dsInfo[1];
				fireEvent(-1, FORMAT_CHANGED);
			}
			
			// Only one video and one audio device stay active: activating a new one deactivates
			// the previous one of the same kind. Mpeg and dv count as video.
			if(type != AUDIO) {
				if(activeVidDevice != null && activeVidDevice != this)
					activeVidDevice.deactivate();
				
				activeVidDevice = this;
				devicePointer = getNativeDevicePointer(pointer, 0);
			} else if(type == AUDIO) {
				if(activeAudDevice != null && activeAudDevice != this)
					activeAudDevice.deactivate();
				
				activeAudDevice = this;
				adevicePointer = getNativeDevicePointer(pointer, 1);
			}
			return deviceActive;
		}
		
		
		
		/** 
		 * Returns the activation status of the device.
		 * @return true if the device is currently selected for capturing, false otherwise
		 */
		public boolean isActive() { return deviceActive; }
		
		

		void deactivate() {
			try {
				DSEnvironment.unregisterDeviceUse(this.getPath());
			} catch(Exception e) { }
			
			deviceActive = false;
		}
		
		
		
		/**
		 * Returns the type of the device (video, audio, mpeg, dv).
		 * @return device type
		 */
		public int getType() { return type; }

		
		
		/**
		 * Returns the name of the device.
		 * @return device name
		 */
		public String getName() { return name; }
	
		
		
		/**
		 * Returns the path of the device.
		 * @return path
		 */
		public String getPath() { return devicePath; }
		

		
		/**
		 * Indicates if a crossbar is associated with the device.
		 * @return true if crossbar configuration possible, false otherwise
		 */
		public boolean hasCrossBar() {
			return filterInfo.getCrossBarInfo() != null;
		}
			
			
			
		/**
		 * Establishes a physical connection between an input and an output.
		 * @param input input number
		 * @param output output number
		 * @param connect true to connect, false to disconnect
		 */
		public void connectCrossBarPins(int input, int output, boolean connect) {
			if(!hasCrossBar())
				return;
			
			crossBarConnect(pointer, input, output, connect);
			
			fireEvent(-1, FORMAT_CHANGED);
		}
		
		
		
		/**
		 * Returns the Crossbar data object.
		 * @return CrossBar object for configurable devices, null for all others
		 */
		public DSFilterInfo.DSCrossBarInfo getCrossBar() {
			return filterInfo.getCrossBarInfo();
		}
		
		
		
		/**
		 * Indicates if a TV tuner is associated with the device.
		 * @return true if TVTuner configuration possible, false otherwise
		 */
		public boolean hasTVTuner() {
			return filterInfo.getTVTunerInfo() != null;
		}
		
		
			
		/**
		 * Returns the DSTVTunerInfo associated with the device.
		 * @return DSTVTunerInfo for configurable devices, null for all others
		 */
		public DSFilterInfo.DSTVTunerInfo getTVTuner() {
			return filterInfo.getTVTunerInfo();
		}
	

		
		/**
		 * Initializes the video and (if available) audio input signal.
		 * @param country country code
		 * @param connectors input connectors
		 * @return array with the params passed [0: country, 1: connectors], null if no TV tuner
		 */
		public int[] setBasicTVParameters(int country, int connectors) {
			if(!hasTVTuner())
				return null;
			
			int[] params = new int[2];
			
			params[0] = country;
			params[1] = connectors;
			
			nativeSetTVParameters(pointer, params);
			return params;
		}
		


		/**
		 * Sends channel information to a video device.
		 * @param channel channel number
		 * @param dir direction flag passed to the tuner
		 * @return result of the native call
		 */
		public int setTVChannel(int channel, boolean dir) {
				return nativeSetTVChannel(pointer, channel, dir);
		}
		
		
		
		/**
		 * Returns the supported dialogs (hardware specific setup pages) as bitmap flag.
		 * @return bitmap flag
		 * @see #VFW_FORMAT
		 * @see #VFW_SOURCE
		 * @see #WDM_CAPTURE
		 * @see #WDM_PREVIEW
		 * @see #WDM_DEVICE
		 * @see #CROSSBAR_1
		 * @see #CROSSBAR_2
		 * @see #TV_AUDIO
		 * @see #TV_VIDEO
		 */
		public int getSupportedDialogs() {
			// Dialog caps are queried once and cached; -1 means not yet queried.
			if(dialogs == -1)
				dialogs = getDialogCaps(pointer, type);
			
			return dialogs;
		}



		/**
		 * Shows the dialog of the given type for this device in the owner window.
		 * @param dialog dialog type flag
		 * @return true if shown, false if not supported, no owner window available or not shown
		 * @see #WDM_CAPTURE
		 * @see #WDM_PREVIEW
		 * @see #WDM_DEVICE
		 * @see #CROSSBAR_1
		 * @see #CROSSBAR_2
		 * @see #TV_VIDEO
		 * @see #TV_AUDIO
		 * @see #VFW_SOURCE
		 * @see #VFW_FORMAT
		 * @throws DSJException if set up with format
		 */
		public boolean showDialog(int dialog) throws DSJException {
			// Uses the cached bitmap directly, so getSupportedDialogs() must have been called
			// first, or the check runs against -1 and passes for every dialog.
			if((dialogs & dialog) == 0)
				return false;
			
			String owner = getOwnerWindowTitle(DSCapture.this.asComponent());
			if(owner == null || owner.length() == 0)
				return false;
			
			int res = nativeShowDialog(pointer, type, dialog, owner);
			if(res == -2)
				return false;
			else if(res == -5)
				throw new DSJException("Set up with format, can't show dialog", -5);
			
			if((type == VIDEO || type == MPEG) && dialog != WDM_DEVICE) {
					// The aspect lock is lifted while the new size from the dialog is applied,
					// then restored with the ratio recomputed from that size.
					boolean asp = aspectLocked;
					aspectLocked = false;	
				
					getFormatInfo(pointer, dsInfo);
					DSCapture.this.w = orgW = dsInfo[0];
					DSCapture.this.h = orgH = dsInfo[1];
					
					int osX = 0, osY = 0;
					
					try {
						// The offset of the component within its owner window is passed to the
						// native renderer; if the component is not on screen, both stay 0.
						osX = getOwner(asComponent()).getLocationOnScreen().x - asComponent().getLocationOnScreen().x;
						osY = getOwner(asComponent()).getLocationOnScreen().y - asComponent().getLocationOnScreen().y;
					} catch(Exception e) { }
					
					if(renderNative) {
						imageSizeChanged();
						setDestRect(pointer, 0, 0, DSCapture.this.w, DSCapture.this.h, osX, osY);
					} else if(autoDraw) {
						imageSizeChanged();
						setDestRect(pointer, 0, 0, DSCapture.this.w, DSCapture.this.h, osX, osY);
					}					
					
					fireEvent(-1, FORMAT_CHANGED);
					
					aspectRatio = (float)DSCapture.this.w / (float)DSCapture.this.h;
					aspectLocked = asp;
				}
			return true;
		}
		
				
		
		/**
		 * Returns a CaptureDeviceControls instance associated with the device or null.
		 * @return CaptureDeviceControls instance
		 */
		public CaptureDeviceControls getControls() {
			if(deviceControls != null)
				return deviceControls;
			
			
			// 125 slots is the buffer size the native control queries fill. Controls are cached
			// after the first success; a null result is not cached, so a later call asks again.
			int[] values = new int[125];
			if(type != AUDIO) {
				if(CaptureDeviceControls.getVProcControls(devicePointer, values)) {
					deviceControls = new CaptureDeviceControls(0, devicePointer, values, null);
					return deviceControls;
				}
			} else if(type == AUDIO) {
				Vector mxs = new Vector();
				int u_requested = CaptureDeviceControls.getAudioInputs(adevicePointer, values, mxs);
				if(u_requested != -1) {
					CaptureDeviceControls.getAudioInputMixer(adevicePointer, u_requested, values);
					deviceControls = new CaptureDeviceControls(1, adevicePointer, values, mxs);
					return deviceControls;
				}
			}
			
			return null;
		}
	} //Device
}
