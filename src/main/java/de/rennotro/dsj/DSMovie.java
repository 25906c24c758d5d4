package de.rennotro.dsj;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class DSMovie extends DSFiltergraph
{
	private long pointer;
	private int selStart, selEnd;
	private boolean playSel;
	private boolean doCue = true;
	
	DSMovie() {
		//dummy - do not use!
	}
	
	/**
	 * Creates a DirectShow filter graph and attempts to set up playback
	 * of path.
	 * <p>
	 * @param path the file to set up playback for
	 * @param outFlags playback configuration, ORed outFlags
	 * @param listener a propertyChangeListener to notify on asynchronous initialization
	 */
	public DSMovie(String path, int outFlags, PropertyChangeListener listener) throws DSJException
	{
		// Rejects null, anything shorter than four characters, and a path whose last segment is
		// the literal text "null" in any case, before any native resources are created.
		if(path == null || path.length() < 4 || path.substring(path.lastIndexOf(File.separator)+1, path.length()).equalsIgnoreCase("null")) 
			throw new DSJException("Invalid file, DSMovie construction failed", -11);
			
		//set up async
		if(listener != null) new ProgressDriver().start();
		
		debugLevel = getDebugFlag();
		if(listener != null) addPropertyChangeListener(listener);
		buildDSM(path, outFlags);
	}
	
	
	
	
	
	/**
	 * Builds and starts the graph for myPath. On a playlist result (-17) it calls itself once per
	 * nested playlist with the first URL found, so a playlist pointing at another playlist
	 * recurses.
	 */
	private void buildDSM(String myPath, int outFlags) throws DSJException
	{
		handleSetupFlags(outFlags);

		if(renderNative) {
			setIgnoreRepaint(true);
			setVisible(false);
		}
			
		type = MOVIE;
		
		this.myPath = myPath;
		this.outFlags = outFlags;
		
		try 
		{  
			// Type 0 selects a plain movie graph; every later native call takes this pointer.
			pointer = initInstance(type);
	        if(debugLevel > 0) System.out.println("\nJava - inited(): "+pointer);
	        
	        boolean result = initializeGraph(pointer, DSEnvironment.getDebugFlag(null));
	        
  	        if(result == false) throw new DSJException("dsj, can not initialize", -1); 
	        
  	        movieState = setupDSMovie(pointer, this.myPath, outFlags);
		} catch(Exception ue) {
			failed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		if(movieState < 0) 
		{
			failed = true;
			String errorS = "DSMovie construction failed, errorCode: "+movieState;
			if(movieState == DSJException.E_FILTER_NOT_FOUND) 
				errorS = "DSMovie: can't find decoder.";
			if(movieState == DSJException.E_NO_AUDIO_FILTER) 
				errorS = "DSMovie: can't find audio codec.";
			if(movieState == DSJException.E_SINK_CONNECT) 
				errorS = "DSMovie: can't connect to sink, colorspace mismatch, no converter found";
		
			// Reads the whole file or URL as text and follows the first HREF. If anything fails
			// here, the stack trace is printed and the DSJException with errorS below is thrown
			// instead.
			if(movieState == DSJException.E_ASX) 	{		//probably XML flat file (ASX)
				try { 
					InputStream is;
					try {
						is  = (new URL(this.myPath)).openStream();
					} catch(MalformedURLException mle) {
						is = new FileInputStream(new File(this.myPath).getAbsoluteFile());
					}
					 
					// The stream is read to its end before parsing. The stream is never closed.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while((n = is.read(buf, 0, buf.length)) != -1) bos.write(buf, 0, n);
					buf = bos.toByteArray();

					String[] urls = parseASX(new String(buf));
					if(urls.length == 0) throw new DSJException("Can't read URLs from xml playlist", -17);
					// The flag is cleared before recursing so the rebuilt graph starts as not
					// failed; the listener gets the full URL list through event 16.
					failed = false;
					fireEvent(urls, PLAYLIST_PARSED);
					buildDSM(urls[0], outFlags);
					return;
				} catch(Exception e) { e.printStackTrace(); }
			}
			throw new DSJException(errorS, movieState);
		} 
		// Bit 2 of a non-negative state clears audio pumping and toggles the same bit out of
		// outFlags; bit 8 also stops pumping and reports -15 through event 12.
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
			try { dsa = new DSFiltergraph.DSAudioStream(); } 
			catch(Exception e) { 
				pumpAudio = false;
				throw new DSJException("error in dll, can't deliver audio.", -20);
			}
		}
		
		// State 1 marks audio only; width 400 and height 0 are placeholder dimensions, and no
		// drawing chain is built.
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
		
		if(overlay || vmrEmbed) {
			this.getFormat();
			this.getMovieInfo(pointer, mInfo);
			initDrawingChain();
			this.startGraph(pointer);
			active = true;
			return;
		}
			
		try {
			// Blocks the constructing thread in 100 ms steps until the native side reports a
			// nonzero buffer size; if it never does, this loop never ends. An interrupt leaves the
			// loop and continues.
			while(this.getBufferSize(pointer) == 0)
			{
				Thread.currentThread();
				Thread.sleep(100);
			}
		} catch (Exception ie) {
		}
		
		// getFormat fills dsInfo, whose first two entries are the video width and height; these
		// are also kept as the original size.
		this.getFormat();
		w = dsInfo[0];
		h = dsInfo[1];
		orgW = w;
		orgH = h;
		this.getMovieInfo(pointer, mInfo);
		
		initDrawingChain();
		
		this.startGraph(pointer);
		this.active = true;
		// The graph is already running; rendering only starts for native, auto-draw or GDI output.
		if(!renderNative && !autoDraw && !forceGDI) return;
		setName(String.valueOf(pointer));
		startRendering();		
	}

	/**
	 * Only invalidates the pointer; native teardown is left to the caller.
	 */
	void close() {
		pointer = -1;
	}

	/**
	 * Loads a new file into an existing DSMovie.
	 * 
	 * @param fileName the file name of the new file to be used for playback
	 */
	public boolean loadFile(String fileName) throws DSJException
	{
		if(!active) throw new DSJException("Graph not active", -2);
		// The position is reset before the swap and again after it, once the new media info is
		// read.
		setTimeValue(0);
    	int res = setMovieFile(pointer, fileName);
    	if(res < 0) {
    		// A failed load disposes the whole graph, so this instance cannot be used after the
    		// exception.
    		dispose();
    		throw new DSJException("DSMovie: can't load new file into existing graph.", res);
    	} else { 
    		getMovieInfo(pointer, mInfo);
    		setTimeValue(0);
    	}
    	// Positive results count as loaded but return false; only 0 returns true.
    	return (res == 0);
	}
	
	/**
	 * Sets a start and end of a selection within the currently opened media file.
	 * 
	 * @param start start time in ms
	 * @param end end time in ms
	 */
	public void setSelection(int start, int end) throws DSJException
    {
		if(active == false) throw new DSJException("Graph not active", -2);
       	// Requires 0 <= start < end <= duration, in ms.
       	if((start >= end) || (end > this.getDuration()) || (start < 0)) 
       			throw new DSJException("DSMovie: invalid selction times", -121);
    	this.selStart = start;
    	this.selEnd = end;
    	nativeSetSelection(this.getPointer(), selStart, selEnd);		
    }

	/**
	 * Returns the start time of the selection.
	 * @return int start time in ms
	 */
	public int getSelectionStart() {
    	return selStart;
    }
	
	/**
	 * Returns the end time of the selection.
	 * @return int end time in ms
	 */
	public int getSelectionEnd() {
    	return selEnd;
    }
	
	/**
	 * Enables/disables playback of the selection.
	 */
    public void setPlaySelection(boolean b) throws DSJException
    {
    	if(active == false) throw new DSJException("Graph not active", -2);
       	// Checks the stored selection, so setSelection must succeed before playback of the
       	// selection is enabled.
       	if((selStart >= selEnd) || (selEnd > this.getDuration()) || (selStart < 0)) 
       			throw new DSJException("DSMovie: invalid selction times", -121);
    	this.playSel = b;
    	nativeSetPlaySelection(this.getPointer(), b);
    }
    /**
     * Returns true if playback of the selection is enabled
     */
    public boolean getPlaySelection() {
    	return playSel;
    }
    
    /**
     * Sets whether the graph recues on stop.
     */
    public void setRecueOnStop(boolean b) throws DSJException
    {
    	if(active == false) throw new DSJException("Graph not active", -2);
    	this.doCue = b;
    	nativeSetRecue(this.getPointer(), b);
    }
    /**
     * Returns whether the graph recues on stop.
     */
    public boolean getRecueOnStop() {
    	return doCue;
    }
    
	/**
	 * Returns the four-character-code (fourcc) of the video stream this
	 * DSMovie is about to play.
	 * 
	 */
	public String getVideoCodec() throws DSJException 
	{ 
		if(active == false) throw new DSJException("Graph not active", -2);
		// Values up to 500 are indices into the environment's subtype table. Larger values are a
		// fourcc packed with its low byte first, e.g. 0x34363248 gives bytes 0x48,0x32,0x36,0x34,
		// read as "H264".
		if(mInfo[3] <= 0) return "n.a.";
		else if(mInfo[3] <= 500) return DSEnvironment.getMediaSubType((int)mInfo[3]);
			
		byte[] mSub = {(byte)(mInfo[3] & 0xFF), (byte)((mInfo[3] >> 8) & 0xFF), (byte)((mInfo[3] >> 16) & 0xFF), (byte)((mInfo[3] >> 24) & 0xFF)};
		return new String(mSub);
	}

	/**
	 * Returns the stream type of the stream this DSMovie 
	 * is about to play.
	 * 
	 */
	public String getStreamType() throws DSJException 
	{ 
		if(active == false) throw new DSJException("Graph not active", -2);
		return DSEnvironment.getMediaSubType((int)mInfo[2]);
	}
	
	/**
	 * Returns the audio codec used by this DSMovie.
	 * 
	 */
	public String getAudioCodec() throws DSJException
	{
		if(active == false) throw new DSJException("Graph not active", -2);
		return DSEnvironment.getMediaSubType((int) mInfo[6]);
	}
	
	/**
	 * Returns a String summarizing information about the file/stream played back.
	 * 
	 */
	public String getInfo()
	{
		int[] auInfo = getAudioProperties();
		// Optional lines appear only when their value is positive; audio rate, depth and channels
		// are appended to the codec line when one exists.
		String info = myPath+"\n"+"width: "+w+", height: "+h+
		(dsInfo[5]!= 0 && dsInfo[6] != 0? ("\naspect: "+dsInfo[5]+":"+dsInfo[6]) : "")+
		"\n"+
		"bitDepth: "+dsInfo[2]+
		"\nduration: "+mInfo[0]+ (mInfo[1] > 0? ("\nframeRate: "+getFrameRate()) : "")+		
		(mInfo[2] > 0 ? ("\nstreamtype: "+DSEnvironment.getMediaSubType((int) mInfo[2])) : "" )+
		(mInfo[3] > 0 ? ("\nvideo: "+getVideoCodec()) : "" )+
		(mInfo[6] > 0 ? ("\naudio: "+DSEnvironment.getMediaSubType((int) mInfo[6])) : "" )+
		(auInfo == null || auInfo[0] == 0 ? "": (mInfo[6] > 0 ? ", " : "\naudio: ")+auInfo[0]+" Hz, "+auInfo[1]+" bit, "+auInfo[2]+" ch.");
		
		return info;
	}
	
	/**
	 * Returns media info as a 2 x n string array of keys and values.
	 */
	public String[][] getMetaData() 
	{
		// The native call fills v with alternating key and value entries. Text from the first "|"
		// on is dropped, and keys without "|" are passed through stripWideChars. An odd trailing
		// key stays without a value, and a failing entry leaves nulls in its slot.
		Vector<Object> v = new Vector<Object>();
		nativeGetMetaData(this.getPointer(), v);
		if(v.size() == 0) return new String[2][0];
		else
		{
			String[][] metaData = new String[2][v.size()/2];
			for(int i = 0; i < v.size(); i+=2) { 
				// A key with "|" at index 0 fails the > 0 test and is kept unstripped and
				// untruncated.
				try {
					if(v.get(i).toString().indexOf("|") > 0) metaData[0][i/2] = v.get(i).toString().substring(0, v.get(i).toString().indexOf("|"));
					else metaData[0][i/2] = DSFilterInfo.stripWideChars(v.get(i).toString());
					metaData[1][i/2] = DSFilterInfo.stripWideChars(v.get(i+1).toString());
					if(metaData[1][i/2].indexOf("|") > 0) metaData[1][i/2] = metaData[1][i/2].substring(0, metaData[1][i/2].indexOf("|"));
				} catch(Exception e) { }
			}
			v.removeAllElements();
			return metaData;
		}
	}

	/**
	 * Returns chapter info<br> 
	 * 
	 * @return a 2 x n string array, [0][X] first and [1][X] second entry of chapter X
	 */
	public String[][] getChapters() 
	{
		// Same pairing and "|" trimming as getMetaData.
		Vector<Object> v = new Vector<Object>();
		nativeGetChapters(this.getPointer(), v);
		if(v.size() == 0) return new String[2][0];
		else
		{
			String[][] chaps = new String[2][v.size()/2];
			for(int i = 0; i < v.size(); i+=2) { 
				try {
					if(v.get(i).toString().indexOf("|") > 0) chaps[0][i/2] = v.get(i).toString().substring(0, v.get(i).toString().indexOf("|"));
					else chaps[0][i/2] = DSFilterInfo.stripWideChars(v.get(i).toString());
					chaps[1][i/2] = DSFilterInfo.stripWideChars(v.get(i+1).toString());
					if(chaps[1][i/2].indexOf("|") > 0) chaps[1][i/2] = chaps[1][i/2].substring(0, chaps[1][i/2].indexOf("|"));
				} catch(Exception e) { }
			}
			v.removeAllElements();
			return chaps;
		}	
	}
	
	
	/**
	 * Collects the quoted values following HREF / href attributes.
	 */
	private String[] parseASX(String instring)
	{
		int mp;
		String ref;
		Vector<Object> v = new Vector<Object>();
		int st = 0;
		while(st < instring.length()) {
			try {
				mp = instring.indexOf("HREF", st); 
				if(mp < 0) mp = instring.indexOf("href", st);
				if(mp < 0) break;
				st = mp;
				int oq = instring.indexOf("\"", st) + 1;
				int cq = instring.indexOf("\"", oq);
				ref = instring.substring(oq, cq);
				v.add(ref);
				st = cq+1;
			} catch(Exception e) { 
				break;
			}
		}
		String[] s = new String[v.size()];
		v.toArray(s);
		return s;
	}
	
	
	//// NATIVE ACCESS ////////////////////////////////
	
	long getPointer() {
		return pointer;
	}
	
	native int doExport(long gPointer, String outFile, DSFilterInfo muxInf, DSFilterInfo compInf);
	
	native boolean nativeCancelExport(long gPointer);
	
	native int setupDSMovie(long gPointer, String filePath, int outFlags);

	native int setMovieFile(long gPointer, String mediaFile);

	native boolean nativeGetMetaData(long gPointer, Vector<Object> v);
	native boolean nativeGetChapters(long gPointer, Vector<Object> v);

	native boolean nativeSetSelection(long graphPointer, int selStart, int selEnd);
    native boolean nativeSetPlaySelection(long graphPointer, boolean f);
    native boolean nativeSetRecue(long graphPointer, boolean f);
	
	public int export(String outFile, DSFilterInfo muxInf, DSFilterInfo compInf) throws DSJException
	{
	    if(!active) throw new DSJException("Graph not active", -2);
		// Format detection -2 is restored on a profile named "none" that replaces or checks the
		// given one.
		boolean formatDetect = muxInf != null && muxInf.getPreferredFormat() == -2;
		if(isWindowsMediaFile(outFile)) {
			if(muxInf != null && muxInf.getName().indexOf("none") == -1) {
				checkEncoderInfo(muxInf);
			} else muxInf = getDefaultWindowsMediaProfile();			
			if(muxInf.getName().indexOf("none") >= 0 && formatDetect) {
				muxInf.setPreferredFormat(-2);
			}
		}		
	    // Null mux or compressor settings are passed on as do-not-render. The export runs
	    // asynchronously; ExportMonitor tracks it.
	    int retVal = doExport(this.pointer, outFile, muxInf == null ? DSFilterInfo.doNotRender() : muxInf, compInf == null ? DSFilterInfo.doNotRender() : compInf);
	    this.exporting = true;
		fireEvent(-1, EXPORT_STARTED);
	    new Thread(new ExportMonitor()).start();
	    return retVal;
	}

	
	int lastP = -1;
	
	/**
	 * Fires event 7 only when the whole percent changes, e.g. 41.2 then 41.9 fires once.
	 */
	void showExportProgress(double p) {
		if((int)p != lastP) fireEvent((int)p, EXPORT_PROGRESS);
		lastP = (int)p;
	}
	
	/**
	 * Attempts to cancel a file export operation.
	 */
	public void cancelExport() {
		 // Event 105 is fired and the exporting flag cleared only when the native side confirms
		 // the cancel.
		 if(nativeCancelExport(this.pointer)) {
			fireEvent(-1, EXPORT_DONE); 
			this.exporting = false;
		 }
	}		
}
