package de.rennotro.dsj;

import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import org.w3c.dom.NodeList;

/**
 *	Creates a filter graph and provides access to filter configuration and graph handling.
 */
public class DSGraph extends DSFiltergraph {
	private org.w3c.dom.Document document;
	long pointer;
	boolean isRecordControlable, hasFileWriter;
	private PropertyChangeListener listener;
	
	DSGraph() {}
	
	/**
	 *	create a DSGraph object.
	 *	@param iniFile a .grf file, an .xgr XML graph file, an XML graph description or "empty"
	 *	@param flags a bitfield containing flags configuring eg. the native rendering mode
	 *	@param listener which will receive progress informations.
	 */
	public DSGraph(String iniFile, int flags, PropertyChangeListener listener) throws DSJException {
		// Rejects null, anything shorter than four characters, and a path whose last segment is
		// "null" in any case; "empty" (five characters) passes and builds a bare graph.
		if((iniFile == null)||(iniFile.length() < 4)||iniFile.substring(iniFile.lastIndexOf(File.separator)+1, iniFile.length()).equalsIgnoreCase("null")) 
			throw new IllegalArgumentException("Invalid file, DSMovie construction failed");

		// Bit 2 (autoDraw) and bit 4 (poll) each switch native rendering off; with flags 0
		// renderNative is true, with flags 6 it is false.
		renderNative = (flags&6)==0;
		autoDraw = (flags&2) != 0;
		poll = (flags & 4) != 0;
		if(renderNative) redrawRate = 30;
	
		if(listener != null) {
			this.listener = listener;
			addPropertyChangeListener(listener);
			// The progress thread is started before the graph is built, so it can report on the
			// build itself.
			new ProgressDriver().start();
		}
		try {
			// isGRF throws StringIndexOutOfBoundsException when the string has no dot, as an
			// inline XML description usually has not; the catch treats that input as XML.
			if(isGRF(iniFile)) buildDSM(iniFile, flags);
			else 
				setupFromXML(iniFile, flags);
		} catch (StringIndexOutOfBoundsException sze) {
			setupFromXML(iniFile, flags);
		}
	}

	/**
	 *	Create a bare DSGraph, but still from an XML file
	 *	@param lst property change listener which will receive progress informations.
	 *	@return a new DSGraph
	 */
	public static DSGraph createFilterGraph(int flags, PropertyChangeListener lst) {
		return new DSGraph("empty", flags, lst);
	}
	
	/**
	 * Creates a DSGraph that can take Java data sources. 
	 * @param width - video width (use 0 if the source graph is for audio only)
	 * @param height - video height (use 0 if the source graph is for audio only)
	 * @param fps - video frame rate (use 0 if the source graph is for audio only)
	 * @param colorMode - DSFilterInfo.RGB or DSFilterInfo.ARGB for RBG video, DSFilterInfo.ARGBPRE for video with pre-multiplied alpha channel; same with audio: DSFilterInfo.SINT, DSJAudioInfo.UINT or DSFilterInfo.FLOAT32
	 * @param clsid - a string representing a filter clsid or friendly filter name (NULL for using DirectX default source filter)
	 * @param renderFile - the file to be loaded as "source graph", nodes from this graph will be represented in the GUI
	 * @param clocked - set to true if used for capturing from DV
	 * @param lst property change listener which will receive progress informations.
	 */
	public static JavaSourceGraph createJavaSourceGraph(int width, int height, int colorMode, float fps, String clsid, DSFilterInfo renderFile, boolean clocked, PropertyChangeListener lst) {
		return new JavaSourceGraph(width, height, colorMode, fps, clsid, renderFile == null ? DSFilterInfo.doNotRender() : renderFile, clocked, lst);
	}
	
	private boolean isGRF(String file) {
		// Only the text from the last dot on is compared, so "a.GRF" matches while "a.grf.xml"
		// does not.
		return file.substring(file.lastIndexOf("."), file.length()).equalsIgnoreCase(".grf");
	}
	
	private boolean isXGR(String file) {
		return file.lastIndexOf(".") >= 0 && file.substring(file.lastIndexOf("."), file.length()).equalsIgnoreCase(".xgr");
	}
	
	private void buildDSM(String grf, int flags) throws DSJException {
		handleSetupFlags(flags);
		type = GRAPH;
		setBackground(Color.black);
	
		pointer = initInstance(2);
		setName(String.valueOf(pointer));
	
		initializeGraph(pointer, DSEnvironment.getDebugFlag(null));
		
		/**
		 *	setupDSGraph returns:
		 *	-1: error, unable to build a DirectShow graph
		 *	-2: headless graph
		 */
		try {
			// A thrown exception and a return of -1 are handled alike: the graph is marked failed
			// before the DSJException is raised.
			movieState = setupDSGraph(pointer, grf, flags);
		} catch (Exception e) {
			failed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		if(movieState == DSJException.E_UNKNOWN) {
			failed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		if(pumpAudio) {
			try {
				dsa = new DSAudioStream();
			} catch (Exception e) {
				throw new IllegalArgumentException("error in dll, can't deliver audio");
			}
		}
		// A headless flag already set is kept; otherwise -2 from the native setup makes the graph
		// headless.
		if(!headless) headless = movieState == E_INIT_HEADLESS; 
		finishSetup();
	}
	
	private void setupFromXML(String xmlGraph, int flags) throws DSJException {
		handleSetupFlags(flags);
		type = GRAPH;
		pointer = initInstance(2);
		setName(String.valueOf(pointer));
		initializeGraph(pointer, DSEnvironment.getDebugFlag(null));
		
		initGraphBuilder(pointer, flags);
		// "empty" stops after the graph builder is initialised, so filters and connections are
		// added by the client, which then calls setupComplete.
		if(xmlGraph.equalsIgnoreCase("empty")) return;
		
		//--- ? local file: ----------------------------
		if(isXGR(xmlGraph)) document = XMLUtils.buildDocument(new File(xmlGraph).getAbsoluteFile());
		else 
			document = XMLUtils.buildDocument(xmlGraph);
		if(document == null) throw new IllegalArgumentException("DSGraph: invalid XML");

		//--- get filter information: ------------------
		NodeList filters = document.getDocumentElement().getElementsByTagName("FILTER");

		for(int i = 0; i < filters.getLength(); i++) { 
			//--- add filter to graph ------------------
			String tmp = ((org.w3c.dom.Element)filters.item(i)).getAttribute("ID").replace('_', ' ');
			String clsid = ((org.w3c.dom.Element)filters.item(i)).getAttribute("clsid");
			addFilterToGraph(new DSFilterInfo(tmp, clsid));
			//--- add filter parameters ----------------
			NodeList params = ((org.w3c.dom.Element)filters.item(i)).getElementsByTagName("PARAM");
			int res;
			for(int j = 0; j < params.getLength(); j++)
				// only the src parameter is applied 
				// (LOAD / SAVE values bring up a file dialog)
				if(((org.w3c.dom.Element)params.item(j)).getAttribute("name").equalsIgnoreCase("src")) {
					res = setFilterParameter(pointer, tmp, ((org.w3c.dom.Element)params.item(j)).getAttribute("name"), 
										getFileArgument(((org.w3c.dom.Element)params.item(j)).getAttribute("value")));
					// A result of 2 from setting the src parameter marks the graph as holding a
					// file writer, which requestProgress needs.
					if((res == 2)&&!hasFileWriter) hasFileWriter = true;
				}
		}
		//--- get connections: -------------------------
		NodeList connects = document.getDocumentElement().getElementsByTagName("connect");

		Vector missingInPins = new Vector();
		Vector destName = new Vector();
		Vector destPin = new Vector();
		Vector sortedConnections = new Vector();
		Vector ad = new Vector();
		
		//--- building connection sequence, starting with a connection whose source is no other connection's destination:
		for(int i = 0; i < connects.getLength(); i++) ad.add(connects.item(i));
		// Picks the first connection whose src is no connection's dest, the start of a chain; if
		// every src is also a dest, nothing is picked and the list stays empty.
		for(int i = 0; i < ad.size(); i++) {
			String src = ((org.w3c.dom.Element)ad.get(i)).getAttribute("src");
			boolean t = false;
			for(int j = 0; j < ad.size(); j++) {
				t = ((org.w3c.dom.Element)ad.get(j)).getAttribute("dest").equalsIgnoreCase(src);
				if(t) break;
			}
			if(!t) {
				sortedConnections.add(ad.remove(i));
				break;
			}
		}
		// Each pass appends the connection that starts at the last appended dest, or else another
		// chain start; this loop ends only once every connection has been taken out of ad.
		while(sortedConnections.size() < connects.getLength()) { 
			String src = ((org.w3c.dom.Element)sortedConnections.get(sortedConnections.size()-1)).getAttribute("dest");
			String destP = ((org.w3c.dom.Element)sortedConnections.get(sortedConnections.size()-1)).getAttribute("destPin");
			for(int i = 0; i < ad.size(); i++) {
				if(((org.w3c.dom.Element)ad.get(i)).getAttribute("src").equalsIgnoreCase(src)) {
					sortedConnections.add(ad.remove(i));
					break;
				} else {
					//--- none connects, terminate with any ---
					for(int j = 0; j < ad.size(); j++) {
						String sj = ((org.w3c.dom.Element)ad.get(j)).getAttribute("src");
						boolean t = false;
						for(int k = 0; k < ad.size(); k++) {
							t = ((org.w3c.dom.Element)ad.get(k)).getAttribute("dest").equalsIgnoreCase(sj);
							if(t) break;
						}
						if(!t) {
							sortedConnections.add(ad.remove(j));
							break;
						}
					}
				}
			}
		}

		//--------------------------------------------------------
		int res;
		for(int i = 0; i < sortedConnections.size(); i++) {
			String srcName = ((org.w3c.dom.Element)sortedConnections.get(i)).getAttribute("src").replace('_', ' ');
			String srcPinName = ((org.w3c.dom.Element)sortedConnections.get(i)).getAttribute("srcpin");
			String tmpDN = ((org.w3c.dom.Element)sortedConnections.get(i)).getAttribute("dest").replace('_', ' ');
			String tmpDP = ((org.w3c.dom.Element)sortedConnections.get(i)).getAttribute("destpin");
			
			// a source that was the destination of a sink connection is not connected again,
			// its entry is replaced by this connection's destination
			boolean go = true;
			// A src recorded as a deferred destination is not connected; that entry is replaced by
			// this connection's destination, so the chain carries on past it.
			for(int j = 0; j < destName.size(); j++) {
				go = !srcName.equalsIgnoreCase((String)destName.get(j));
				if(!go) {
					destName.removeElementAt(j);
					destPin.removeElementAt(j);
					destName.add(tmpDN);
					destPin.add(tmpDP);
					break;
				}
			}
			if(!go) continue;
			
			boolean dirOverride = ((org.w3c.dom.Element)sortedConnections.get(i)).getAttribute("direct").equalsIgnoreCase("yes"); 
			res = connect(pointer, srcName, srcPinName, tmpDN, tmpDP, dirOverride);
			// -2 defers the connection rather than failing: its destination is remembered, and a
			// later connection starting there is skipped.
			if(res == -2) {
				destName.add(tmpDN);
				destPin.add(tmpDP);
			} else if(res < 0) {
				// Any other negative result disposes the graph before raising, and the native code
				// passes on its error code.
				dispose();
				throw new DSJException("DSGraph: cant connect "+srcName+" & "+tmpDN, res);
			}
		}
		// Once headless, the graph stays headless whatever initXMLGraph returns; the call is still
		// made.
		if(!headless) headless = !initXMLGraph(pointer);
		else initXMLGraph(pointer);
		
		finishSetup();
	}
	
	void finishSetup() {
		if(headless) {
			// Headless graphs have no video, so the width and height below are dummy values for
			// callers.
			outFlags |= 0x10;
			// return some dummy dimensions
			w = 400; h = 0;
			
			getMovieInfo(pointer, mInfo);
			startGraph(pointer);
		
			active = true;
		} else {
			if((!overlay)&&(!vmrEmbed)) {
				try {
					// Waits until the native side reports a frame buffer before it reads the
					// format; this has no timeout, and a thrown interrupt ends the wait early.
					while(getBufferSize(pointer) == 0) {
						Thread.currentThread().sleep(100);
					}
				} catch (Exception e) {}
		
				getFormat();
				getMovieInfo(pointer, mInfo);

				initDrawingChain();
				startGraph(pointer);
				
				active = true;
				// The rendering loop is started only for native rendering or autoDraw; with only
				// polling the caller fetches frames.
				if(renderNative||autoDraw) startRendering();
			} else {
				getFormat();
				getMovieInfo(pointer, mInfo);
			
				initDrawingChain();
				startGraph(pointer);
		
				active = true;
			}
		}
	}
	
	/**
	 * Starts monitoring the progress of a file writing filter, which is reported to the registered PropertyChangeListener.
	 * Does nothing if the graph has no file writer or no listener was registered.
	 */
	public void requestProgress() {
		// Throws E_NOT_ACTIVE before setup is finished, even when no file writer exists.
		if(!active) 
			throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		if(hasFileWriter) {
			if(listener != null) new Thread(new ExportMonitor()).start();
		}
	}

	/**
	 *	insert a {@link JavaSourceFilter} to be used as video source
	 */
	public JavaSourceFilter insertJavaSourceFilter(int w, int h, float fps, int pixformat) throws IllegalArgumentException {
		JavaSourceFilter jsf = null;
		if(addJavaSourceFilter(pointer, w, h, fps, pixformat))
			return new JavaSourceFilter(pointer);
		else
			throw new IllegalArgumentException("Filter not installed");
	}
	
	/**
	 * Completes the setup of the graph and starts it. To be called by the client once filters
	 * have been added and connected.
	 */
	public boolean setupComplete() {
		// Unlike the XML path, this sets headless anew from initXMLGraph, overwriting an earlier
		// value.
		headless = !initXMLGraph(pointer);
		finishSetup();
		return true;
	}

	//---------------------------------------------------------
	//--- "LOAD" and "SAVE" bring up a file selection dialog, 
	//--- any other value is returned unchanged.
	static String getFileArgument(String filter) {
		try {
			if(filter.equalsIgnoreCase("LOAD")) {
				java.awt.FileDialog dlg = new java.awt.FileDialog(new Frame(), "load source file", java.awt.FileDialog.LOAD);
				dlg.setVisible(true);
				// If the dialog is cancelled, getDirectory and getFile return null and the string
				// comes back with "null" in it.
				return dlg.getDirectory()+File.separator+dlg.getFile();
			} else if (filter.equalsIgnoreCase("SAVE")) {
				java.awt.FileDialog dlg = new java.awt.FileDialog(new Frame(), "set destination file", java.awt.FileDialog.SAVE);
				dlg.setVisible(true);
				return dlg.getDirectory()+File.separator+dlg.getFile();
			}
		} catch (Exception e) {
			return filter;
		}
		return filter;
	}
	
	long getPointer() {
		return pointer;
	}
	
	native int setupDSGraph(long handle, String grf, int flags);
	native int initGraphBuilder(long handle, int flags);
	native boolean initXMLGraph(long handle);
	native boolean requestProgressFeedback(long handle);
	native boolean setClocked(long handle, boolean clocked);
	native boolean addJavaSourceFilter(long handle, int w, int h, float fps, int pixformat);
	native int setSourceGraphRenderFile(long handle, String fileName, DSFilterInfo srcFilter, boolean translate);
}
