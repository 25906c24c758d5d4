/*
 * Builds and runs a native BDA tuner filter graph for one of four network types and keeps a
 * channel-list XML document in step with it. The constructors check for tuner devices, then
 * buildBDAGraph resolves decoders, parses the channel list, creates the native graph and starts
 * it. Tuning and scanning go through the device handle sourcePointer. persistToXML and
 * saveLastChannel edit the shared Document in memory and write the whole file back to
 * channelListPath.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.xml.XMLUtils;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

@SuppressWarnings({"rawtypes", "unchecked"})
public class DSBDAGraph extends DSFiltergraph {
	public static final int DVBT = 0;
	public static final int DVBS = 1;
	public static final int DVBC = 2;
	public static final int ATSC = 3;
	
	private static final String[] netTypes = { "DVBT", "DVBS", "DVBC", "ATSC" };
	
	private long pointer;
	private long sourcePointer;
	// Result buffer that the native getChannels fills with BDAChannelInfo objects; each scan
	// clears it first so earlier results don't carry over.
	private Vector channels;
	private int networkType;
	private String netType;
	private BDAChannelInfo[] myChannels;
	// Parsed channel list, or null if loading failed; channelListPath holds the absolute path that
	// saves write to.
	private Document channelList;
	private String channelListPath;
	
	// network must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException at the
	// netTypes lookup, before any graph is built. With no tuner present, the -10 exception comes
	// before the listener is added.
	public DSBDAGraph(int network, int flags, PropertyChangeListener pcl) throws DSJException {
		if (DSBDAGraph.getBDADevices().length == 0)
			throw new DSJException("No BDA devices found", -10);
		if (pcl != null) {
			addPropertyChangeListener(pcl);
			new DSFiltergraph.ProgressDriver().start();
		}
		
		this.networkType = network;
		this.netType = netTypes[networkType];
		
		buildBDAGraph(flags, netType, null, null);
	}
	
	public DSBDAGraph(int network, int flags, DSFilterInfo vDecoder, DSFilterInfo aDecoder, PropertyChangeListener pcl) throws DSJException {
		if (DSBDAGraph.getBDADevices().length == 0)
			throw new DSJException("No BDA devices found", -10);
		if (pcl != null) {
			addPropertyChangeListener(pcl);
			new DSFiltergraph.ProgressDriver().start();
		}
		this.networkType = network;
		this.netType = netTypes[networkType];
		
		buildBDAGraph(flags, netType, vDecoder, aDecoder);
	}
	
	// Flags are applied before any native call. The movieState from setupBDAGraph drives the rest:
	// a negative value aborts, bits 2 and 8 stop audio pumping, and exactly 1 means an audio-only
	// graph.
	private void buildBDAGraph(int flags, String netType, DSFilterInfo vDecoder, DSFilterInfo aDecoder) throws DSJException {
		handleSetupFlags(flags);
		
		this.type = BDA;
		outFlags = flags;
		
		// Missing decoders come from the mpegdecoder and audiodecoder elements; a lookup that
		// throws or yields null gives doNotRender, so neither decoder is null after this block.
		if (vDecoder == null || aDecoder == null) {
			Node n = DSEnvironment.getClassNode("DSBDAGraph", this.myXML);
			if (vDecoder == null) {
				try {
					vDecoder = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "mpegdecoder", null, false).getAttribute("name"));
				} catch (Exception e) {
					vDecoder = DSFilterInfo.doNotRender();
				}
				if (vDecoder == null)
					vDecoder = DSFilterInfo.doNotRender();
			}
			if (aDecoder == null) {
				try {
					aDecoder = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(n, "audiodecoder", null, false).getAttribute("name"));
				} catch (Exception e) {
					aDecoder = DSFilterInfo.doNotRender();
				}
				if (aDecoder == null)
					aDecoder = DSFilterInfo.doNotRender();
			}
		}

		// A missing or unreadable channel list is only printed; the graph is still built and
		// channelList stays null.
		try {
			channelList = getChannelList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			this.pointer = initInstance(6);
			setName(String.valueOf(this.pointer));
			initializeGraph(this.pointer, DSEnvironment.getDebugFlag(null));
			movieState = setupBDAGraph(this.pointer, flags, netType, networkType, vDecoder, aDecoder);
			// On failure sourcePointer is left as it was, and the movieState check below throws.
			if (movieState >= 0)
				this.sourcePointer = getNativeDevicePointer(this.pointer, 0);
		} catch (Exception e) { 
			// Any exception from the native calls becomes error -1, and its own message is
			// dropped.
			failed = true;
			throw new DSJException("dsj, unknown error in dll", -1);
		}
		if (movieState < 0) {
			failed = true; 
			throw new DSJException("DSBDAGraph, constructor failed, errorCode: ", movieState);
		}
		
		// Bit 2 disables audio pumping and flips bit 2 of the reported flags, so flags 3 give
		// outFlags 1.
		if ((movieState & 2) != 0) {
			pumpAudio = false;
			outFlags = flags ^ 2;
		}

		// Bit 8 also stops audio pumping and reports GRAPH_ERROR with value -15, but setup goes
		// on.
		if ((movieState & 8) != 0) {
			pumpAudio = false;
			fireEvent(-15, GRAPH_ERROR);
		}

		// The audio stream is created only if pumpAudio is still set; if that fails, construction
		// aborts with -20.
		if (pumpAudio) {
			try {
				dsa = new DSFiltergraph.DSAudioStream();
			} catch (Exception e) {
				pumpAudio = false;
				throw new DSJException("error in dll, can't deliver audio.", -20);
			}
		}
		// Exactly 1 means audio only: a nominal 400x0 size is set and the graph starts with no
		// frame wait, format query or drawing chain.
		if (movieState == 1) {
			audioOnly = true;
			w = 400;
			h = 0;
			getMovieInfo(this.pointer, mInfo);
			startGraph(this.pointer);
			this.active = true;
			return;
		}
		if (this.headless) {
			getMovieInfo(this.pointer, mInfo);
			startGraph(this.pointer);
			this.active = true;
			return;
		}
		if (!this.overlay && !this.vmrEmbed) {
			
			// wait until the native side has buffered the first frame
			try {
				// Polls every 100 ms with no timeout; an interrupt or any other exception ends the
				// wait silently and setup continues, so getFormat runs only once data exists or
				// the wait was cut short.
				while (getBufferSize(this.pointer) == 0L) {
					Thread.currentThread();
					Thread.sleep(100L);
				}
			}
			catch (Exception e) {
			}
	
			getFormat();
			getMovieInfo(this.pointer, mInfo);
			
			initDrawingChain();
			startGraph(this.pointer);
			this.active = true;
			
			// Drawing starts by itself only with native rendering or autoDraw set; otherwise
			// startRendering is left to the caller.
			if (this.renderNative || autoDraw) 
				this.startRendering();
		}
		else {
			getFormat();
			getMovieInfo(this.pointer, mInfo);
			initDrawingChain();
			startGraph(this.pointer);
			this.active = true;
		}
	}
	
	void close() {
		this.pointer = -1L;
	}
	
	long getPointer() {
		return pointer;
	}
	
	native int setupBDAGraph(long l, int flags, String netType, int networkType, DSFilterInfo vDecoder, DSFilterInfo aDecoder);
	// The last argument is the number of ints in freq that the native scanner reads; scanChannel
	// passes freq.length.
	native int getChannels(long l, int mode, Vector v, int[] freq, int types);
	native boolean tuneToChannel(long l, BDAChannelInfo ci);
	
	/** 
	 * @return an array of all BDA devices in the system or empty array if none are found.
	 */
	public static DSFilterInfo[] getBDADevices() {
		return DSEnvironment.getFilters(DSEnvironment.KSCATEGORY_BDA_NETWORK_TUNER);
	}
	
	native boolean nativeInsertDump(long pointer, String path);
	boolean dumpTransportStream(String path) {
		return this.nativeInsertDump(getPointer(), path);
	}
	
	/**
	 * Sets current channel and stores it as the last channel in the channel list.
	 * @param channel to tune to
	 * @return true if tuning succeeded
	 * @throws DSJException if the graph is not active or tuning failed
	 */
	public boolean setChannel(BDAChannelInfo channel) throws DSJException {
		// Tuning uses the device handle, not the graph handle. Success stores the channel as
		// lastChannel; failure throws -103, so the method never returns false.
		if (!active || sourcePointer < 0) throw new DSJException("Graph not active", -2);
		
		boolean success = tuneToChannel(sourcePointer, channel);
		
		if (success)
			saveLastChannel(channel);
		else throw new DSJException("DSBDA - can't get channel", -103);
		
		return success;
	}
	
	/**
	 * Scans for channels on the frequencies listed in the channel list
	 * for the network type this graph was initialized for.
	 * @param scanType - scan mode passed to the native scanner
	 * @return an array of BDAChannelInfo objects for the found channels.
	 * @throws DSJException if the graph is not active
	 */
	public BDAChannelInfo[] performChannelScan(int scanType) throws DSJException {
		// Scans every frequency triple stored for this network type; an empty result gives an
		// empty array, unlike scanChannel, which returns null.
		if (!active || sourcePointer < 0) throw new DSJException("Graph not active", -2);
		if (this.channels == null) this.channels = new Vector();
		this.channels.removeAllElements();
		
		int[] freq = getFrequencies();
		getChannels(sourcePointer, scanType, channels, freq, freq.length);
		BDAChannelInfo[] c = new BDAChannelInfo[channels.size()];
		channels.toArray(c);
		return c;
	}
	
	// Fires BDA_SCAN_PROGRESS with the frequency on each call, and BDA_SCANNED_FREQ with the
	// channel count only when it is positive.
	void channelScanNotify(int chCount, int freq) {
		fireEvent(freq, BDA_SCAN_PROGRESS);
		if (chCount > 0)
			fireEvent(chCount, BDA_SCANNED_FREQ);
	}
	
	void signalStrengthNotify(int str) {
		fireEvent(str, BDA_SIG_STRENGTH);
	}
	
	/**
	 * Scans for channels at the specified frequency.
	 * @param freq_khz - center of transport stream
	 * @param bandwidth - bandwidth of transport stream
	 * @param symbolsPS - symbol rate of transport stream
	 * @param scanType - scan mode passed to the native scanner
	 * @return array of channels found, or null if none were found
	 */
	public BDAChannelInfo[] scanChannel(int freq_khz, int bandwidth, int symbolsPS, int scanType) {
		if (this.channels == null) this.channels = new Vector();
		this.channels.removeAllElements();
		
		// Packed as khz, bandwidth, symbol rate; a freq.length of 3 tells the native scanner how
		// many ints to read.
		int[] freq = new int[] { freq_khz, bandwidth, symbolsPS };
		getChannels(sourcePointer, scanType, channels, freq, freq.length);
		if (channels.size() == 0) return null;
		BDAChannelInfo[] c = new BDAChannelInfo[channels.size()];
		channels.toArray(c);
		return c;
	}
	
	// Reads the channellist file attribute from the setup XML and parses that file with external
	// entities disabled and entity references left unexpanded. Parse and I/O errors are printed
	// and yield null; only an empty path throws (-605).
	private Document getChannelList() throws DSJException {
		Node n = DSEnvironment.getClassNode("DSBDAGraph", DSEnvironment.getXMLSetup());
		String listPath = XMLUtils.getElement(n, "channellist", -1, true).getAttribute("file");
		
		if (listPath == null || listPath.length() == 0) 
			throw new DSJException("Path to channel list is empty in dsj.xml", -605);
		Document doc = null;
		try {
			channelListPath = new File(listPath).getAbsolutePath(); 	
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			doc = factory.newDocumentBuilder().parse(new File(listPath).getAbsoluteFile());
		} catch (SAXParseException spe) {
			spe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	// Merges scan results into the given network type's frequencies. Frequencies are matched on
	// khz and streams on SID, both as decimal strings, and missing elements are created; existing
	// attribute values are never overwritten. For example, two results on 506000 kHz with SIDs 1
	// and 2 yield one frequency element with two streams. The file is saved once, after all
	// results.
	public void persistToXML(int networkType, BDAChannelInfo[] results) throws DSJException {
		String netType = netTypes[networkType];
		Element frequencies = (Element)getFrequenciesNode(netType);
		NodeList frequency = frequencies.getElementsByTagName("frequency");
		
		for (int j = 0; j < results.length; j++) {
			BDAChannelInfo ci = results[j];
	
			Element freq = null;
			for (int i = 0; i < frequency.getLength(); i++) {
				try {
					if (((Element)frequency.item(i)).getAttribute("khz").equalsIgnoreCase(String.valueOf(ci.getFrequency()))) {
						freq = (Element)frequency.item(i);
						break;
					}
				} catch (Exception e) { } // just not found
			}
			
			if (freq == null) {
				freq = XMLUtils.createElement(frequencies, "frequency");
				freq.setAttribute("khz", String.valueOf(ci.getFrequency()));
			}
			if (!freq.hasAttribute("ChID"))
				freq.setAttribute("ChID", String.valueOf(ci.getChannelNumber()));
			if (!freq.hasAttribute("provider"))
				freq.setAttribute("provider", ci.getProvider());
			if (!freq.hasAttribute("PID"))
				freq.setAttribute("PID", String.valueOf(ci.getPID()));
			if (!freq.hasAttribute("TSID"))
				freq.setAttribute("TSID", String.valueOf(ci.getTSID()));
	
			NodeList stream = freq.getElementsByTagName("stream");
			Element st = null;
			for (int i = 0; i < stream.getLength(); i++){
				try {
					if (((Element)stream.item(i)).getAttribute("SID").equalsIgnoreCase(String.valueOf(ci.getSID()))) {
						st = (Element)stream.item(i);
						break;
					}
				} catch (Exception e) {	} // just not found
			}
			if (st == null) {
				st = XMLUtils.createElement(freq, "stream");
				st.setAttribute("SID", String.valueOf(ci.getSID()));
			}	
			if (!st.hasAttribute("name"))
				st.setAttribute("name", ci.getProgramName());
			if (!st.hasAttribute("SID"))
				st.setAttribute("SID", String.valueOf(ci.getSID()));
		}	
		
		XMLUtils.saveDocument(channelList, channelListPath);
	}
	
	// Writes khz, SID and this graph's network name to the lastChannel element and saves the file
	// at once; any failure only prints a message and the caller is not told.
	public void saveLastChannel(BDAChannelInfo ci) {
		try {
			Element e = XMLUtils.getElement(channelList.getDocumentElement(), "lastChannel", -1, true);
			e.setAttribute("khz", String.valueOf(ci.getFrequency()));
			e.setAttribute("SID", String.valueOf(ci.getSID()));
			e.setAttribute("network", netType);
			
			XMLUtils.saveDocument(channelList, channelListPath);
		}
		catch (Exception e) {
			System.out.println("DSBDAGraph: Could not save channel");
		}
	}
	
	// Tunes to the saved channel; a missing lastChannel element or any failure, including tuning,
	// ends the method quietly. The bandwidth field is filled from the stored entry's rate, so for
	// DVB-S or DVB-C it holds a symbol rate.
	public void loadLastChannel() {
		try {
			Element e = XMLUtils.getElement(channelList.getDocumentElement(), "lastChannel", -1, false);
			if (e == null) {
				return;
			}
			BDAChannelInfo ci = new BDAChannelInfo();
			ci.freq = XMLUtils.getAttValue_int(e, "khz");
			ci.SID = XMLUtils.getAttValue_int(e, "SID");
			ci.bandwidth = getFrequencyAttribute(e.getAttribute("network"), ci.freq);
			setChannel(ci);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Returns the known frequencies for the network type this graph was initialized for,
	 * three ints per frequency: khz, bandwidth or symbol rate, polarization.
	 */
	private int[] getFrequencies() {
		Element frequencies = (Element)getFrequenciesNode(netType);
		NodeList frequency = frequencies.getElementsByTagName("frequency");
		// Two DVB-T entries give [khz1, bw1, 0, khz2, bw2, 0]: the third slot is written only for
		// DVB-S and stays 0 otherwise.
		int[] out = new int[frequency.getLength() * 3];
		
		for (int i = 0; i < frequency.getLength(); i++) {
			out[i * 3] = XMLUtils.getAttValue_int(((Element)frequency.item(i)), "khz");	
			if (networkType == DVBT)
				out[i * 3 + 1] = XMLUtils.getAttValue_int(((Element)frequency.item(i)), "bandwidth");	
			else {
				// Reads "symbolrate" in lower case, as getChannelsFromXML does;
				// the attribute names are case-sensitive.
				out[i * 3 + 1] = XMLUtils.getAttValue_int(((Element)frequency.item(i)), "symbolrate");	
				if (networkType == DVBS)
					out[i * 3 + 2] = XMLUtils.getAttValue_int(((Element)frequency.item(i)), "polarization");	
			}
		}
		return out;
	}
	
	// Builds one BDAChannelInfo per stream element, so a frequency without streams adds nothing;
	// only the first frequencies element is read. Returns null when getNetworkNode returns null.
	public BDAChannelInfo[] getChannelsFromXML(int networkType) {
		Vector ch = new Vector();

		String netType = netTypes[networkType];
		
		Element network = (Element)getNetworkNode(netType);
		if (network == null) return null;
		
		NodeList frequencies = network.getElementsByTagName("frequencies");
		NodeList frequency = ((Element)frequencies.item(0)).getElementsByTagName("frequency");
	
		for (int j = 0; j < frequency.getLength(); j++) {
			Element f = (Element)frequency.item(j);
			NodeList stream = f.getElementsByTagName("stream");
			for (int i = 0; i < stream.getLength(); i++) {
				Element s = (Element)stream.item(i);
				// The sixth int is the bandwidth for DVB-T and the symbol rate for DVB-S and
				// DVB-C; it stays -1 for ATSC, and polarization is always -1.
				int symbolRate = -1;
				int pol = -1;
				if (networkType == DVBT)
					symbolRate = XMLUtils.getAttValue_int(f, "bandwidth");
				else if (networkType == DVBS) {
					symbolRate = XMLUtils.getAttValue_int(f, "symbolrate");
				}
				else if (networkType == DVBC)
					symbolRate = XMLUtils.getAttValue_int(f, "symbolrate");
				ch.add(new BDAChannelInfo(s.getAttribute("name"), f.getAttribute("provider"), 
						new int[] {XMLUtils.getAttValue_int(f, "ChID"),
										XMLUtils.getAttValue_int(f, "khz"),
										XMLUtils.getAttValue_int(s, "SID"),
										XMLUtils.getAttValue_int(f, "PID"),
										XMLUtils.getAttValue_int(f, "TSID"),
										symbolRate,
										pol,
										networkType}));
			}
		}
		
		BDAChannelInfo[] cc = new BDAChannelInfo[ch.size()];
		ch.toArray(cc);
		return cc;
	}
	
	// Returns the first frequencies element, or creates an empty one in memory when there is none;
	// it reaches disk only with a later save.
	private Node getFrequenciesNode(String netType) {
		Node network = getNetworkNode(netType);
		NodeList frequencies = ((Element)network).getElementsByTagName("frequencies");
		if (frequencies.getLength() > 0)
			return frequencies.item(0);
		else {
			return XMLUtils.createElement(network, "frequencies");
		}
	}
	
	// Finds the network whose name equals netType, ignoring case, under the first networks
	// element, and creates one when there is none. Any exception is swallowed and n is returned as
	// it stands, which is null if nothing was found.
	private Node getNetworkNode(String netType) {
		Node n = null;
		try {
			Node networksNode = channelList.getDocumentElement().getElementsByTagName("networks").item(0);
			NodeList networks = ((Element)networksNode).getElementsByTagName("network");
			for (int i = 0; i < networks.getLength(); i++) {
				if (((Element)networks.item(i)).getAttribute("name").equalsIgnoreCase(netType)) {
					n = networks.item(i);
					break;
				}
			}
			if (n == null) {
				n = XMLUtils.createElement(networksNode, "network");
				((Element)n).setAttribute("name", netType);
			}
		} catch (Exception e) { }
		return n;
	}
	
	// Returns the rate stored for an exact khz match, replacing a stored 0 with a default: DVB-T
	// bandwidth 8, DVB-S symbol rate 27500, DVB-C 6900. ATSC bandwidth is returned unchanged; no
	// match gives -1.
	private int getFrequencyAttribute(String netType, int freq) {
		NodeList frequencies = ((Element)getNetworkNode(netType)).getElementsByTagName("frequencies");
		NodeList frequency = ((Element)frequencies.item(0)).getElementsByTagName("frequency");
		
		for (int j = 0; j < frequency.getLength(); j++) {
			Element f = (Element)frequency.item(j);
			if (XMLUtils.getAttValue_int(f, "khz") == freq) {
				if (netType.equalsIgnoreCase("DVBT")) {
					int bandwidth = XMLUtils.getAttValue_int(f, "bandwidth");
					return bandwidth == 0 ? 8 : bandwidth;
				}	
				else if (netType.equalsIgnoreCase("DVBS") || netType.equalsIgnoreCase("DVBC")) {
					int sprate = XMLUtils.getAttValue_int(f, "symbolrate");
					return sprate == 0 ? (netType.equalsIgnoreCase("DVBS") ? 27500 : 6900) : sprate;	
				}
				else if (netType.equalsIgnoreCase("ATSC")) {
					return XMLUtils.getAttValue_int(f, "bandwidth");
				}
			}
		}
		return -1;
	}
}
