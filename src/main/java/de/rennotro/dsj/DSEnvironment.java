/*
 * Static hub for the native DirectShow library. loadDLL loads the library once, then reads the XML
 * setup into myXML and registers a shutdown hook; the filter, encoder, capture-device and unlock
 * methods call it first. Native queries fill Vectors that are copied into typed arrays, and the
 * encoder and device lists get a "do not render" entry at index 0. myXML backs the debug flag,
 * custom filter marks and preferences; those edits are saved at once, and xmlChanged lets the
 * shutdown hook save anything else. activeGraphs routes native callbacks to graphs by ID and is
 * emptied on JVM exit.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.xml.XMLUtils;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class used to access resources.
 * <p>
 * Provides access to filters, some storage management, some DirectShow information
 * and allows for unlocking the version restriction.
 * 
 */
public class DSEnvironment {
	
	/**
	 * A null dllPath makes loadDLL search for the library by the name "dsj"; otherwise the value
	 * is passed to System.load as a full file path.
	 */
	static String dllPath = null, 
		JAR_VERSION = "0_8_36";
	/**
	 * libLoaded is set only after a successful load, so a failed load is retried on the next
	 * loadDLL call; debug comes from bit 0x1 of the root "debug" attribute.
	 */
	static boolean libLoaded = false, 
		xmlChanged,
		debug;
	/**
	 * Stays null until loadDLL succeeds and the setup file can be read; the preference methods
	 * catch the resulting exceptions and getDebugFlag returns 0.
	 */
	static Document myXML;
	/**
	 * activeGraphs holds DSFiltergraph instances for callback routing and shutdown;
	 * activeCaptureDevices holds device ID strings.
	 */
	static Vector activeGraphs = new Vector(), activeCaptureDevices = new Vector();
	
	/**
	 * Each value is the index of that category's name in filterCategories, e.g.
	 * CLSID_VideoCompressorCategory = 8 matches "VideoCompressors".
	 */
	public static final int CLSID_AudioInputDeviceCategory = 0,
			CLSID_AudioCompressorCategory = 1,
			CLSID_AudioRendererCategory = 2,
			CLSID_DeviceControlCategory = 3,
			CLSID_LegacyAmFilterCategory = 4,
			CLSID_TransmitCategory = 5,
			CLSID_MidiRendererCategory = 6,
			CLSID_VideoInputDeviceCategory = 7,
			CLSID_VideoCompressorCategory = 8,
			CLSID_VideoEffects1Category = 9,
			CLSID_VideoEffects2Category = 10,
			AM_KSCATEGORY_CAPTURE = 11,
			AM_KSCATEGORY_CROSSBAR = 12,
			AM_KSCATEGORY_RENDER = 13,
			AM_KSCATEGORY_SPLITTER = 14,
			AM_KSCATEGORY_TVAUDIO = 15,
			AM_KSCATEGORY_TVTUNER = 16,
			AM_KSCATEGORY_VBICODEC = 17,
			CLSID_ActiveMovieCategories = 18,
			CLSID_CPCAFiltersCategory = 19,
			KSCATEGORY_BDA_NETWORK_PROVIDER = 20,
			KSCATEGORY_BDA_RECEIVER_COMPONENT = 21,
			KSCATEGORY_IP_SINK = 22,
			KSCATEGORY_BDA_NETWORK_TUNER = 23,
			KSCATEGORY_BDA_TRANSPORT_INFORMATION = 24;
		
	public static final int PINDIR_OUTPUT = 0,
			PINDIR_INPUT = 1;

	/**
	 * Order must stay in step with the category constants above, because a constant's value is
	 * used as the index into this array.
	 */
	private static final String[] filterCategories = new String[]{"AudioInputDevice",	//0
		"AudioCompressors",	//1
		"AudioRenderer",	//2
		"DeviceControl",	//3
		"DirectShowFilters",//4
		"Transmit",			//5
		"MidiRenderer",		//6
		"VideoInputDevices",//7
		"VideoCompressors",	//8
		"VideoEffects1",	//9
		"VideoEffects2",	//10
		"AM_KSCATEGORY_CAPTURE",			//11
		"AM_KSCATEGORY_CROSSBAR",			//12
		"AM_KSCATEGORY_RENDER",				//13
		"AM_KSCATEGORY_SPLITTER",			//14
		"AM_KSCATEGORY_TVAUDIO",			//15
		"AM_KSCATEGORY_TVTUNER",			//16
		"AM_KSCATEGORY_VBICODEC",			//17
		"CLSID_ActiveMovieCategories",		//18
		"CLSID_CPCAFiltersCategory",		//19
		"KSCATEGORY_BDA_NETWORK_PROVIDER",  //20
		"KSCATEGORY_BDA_RECEIVER_COMPONENT",  //21
		"KSCATEGORY_IP_SINK",  //22
		"KSCATEGORY_BDA_NETWORK_TUNER",  //23
		"KSCATEGORY_BDA_TRANSPORT_INFORMATION"};  //24

	/**
	 * A relative default, so it resolves against the process working directory unless setSetupPath
	 * changes it.
	 */
	private static String setupPath = "dsj.xml";

	/**
	 * Appends the file name unless the path already contains "dsj.xml" anywhere. With "/" as
	 * separator, "/conf" becomes "/conf/dsj.xml", "/conf/" becomes "/conf/dsj.xml", and an empty
	 * string becomes "dsj.xml", since lastIndexOf gives -1, which equals length-1. Only a call
	 * made before loadDLL changes which file is read, but every later save uses the new path.
	 */
	public static void setSetupPath(String path) {
		if(path.indexOf("dsj.xml") < 0) {
			if(path.lastIndexOf(File.separator) != path.length()-1) path += File.separator + "dsj.xml";
			else path += "dsj.xml";
		}
		setupPath = path;
	}
	/**
	 * Takes effect only if called before the first loadDLL, because loading happens once.
	 */
	public static void setDLLPath(String path) {
		dllPath = path;
	}

	
	///////////////////////////////////////////////////////
	//
	//		XML CONFIGURATION
	//	
	///////////////////////////////////////////////////////
	
	
	public static Document getXMLSetup() {
		return myXML;
	}
	
	/**
	 * Clearing xmlChanged keeps the shutdown hook from writing the same document again.
	 */
	static void saveXMLSetup(Document d) {
		XMLUtils.saveDocument(d, setupPath);
		xmlChanged = false;
	}
	
	
	public static Node getClassNode(String className, Document d) {
		return XMLUtils.getContainerNode(d.getDocumentElement(), className, false);
	}
	
	/**
	 * Get debug flag value from XML setup for given class. 
	 * 
	 * @param clazz class node name, or null for the document root
	 * @return the "debug" attribute value
	 */
	
	static int getDebugFlag(String clazz) {
		// Reads the attribute from the class node when a class name is given, otherwise from the
		// document root; 0 when no setup is loaded.
		if(myXML == null) return 0;
		if(clazz != null) return XMLUtils.getAttValue_int((Element)getClassNode(clazz, myXML), "debug");
		else return XMLUtils.getAttValue_int(myXML.getDocumentElement(), "debug");
	}
	
	/**
	 * Names are trimmed, so "Foo " and "Foo" share one entry. The call with false only looks up,
	 * and an existing entry returns early so each name is recorded once. Otherwise the call with
	 * true yields the element that gets the name, and the document is saved at once. Any exception
	 * skips the save without notice.
	 */
	static void markCustomFilter(DSFilterInfo info, String parent, Document d) {
		try {
			Node list = XMLUtils.getContainerNode(d.getDocumentElement(), parent, false);
		
			Element e = XMLUtils.getElementByName(list, "device", info.name.trim(), false);
			if(e != null) return;
			e = XMLUtils.getElementByName(list, "device", info.name.trim(), true);
		
			e.setAttribute("name", info.name.trim());
			
			saveXMLSetup(d);
		} catch(Exception e) {}
	
	}
	
	
	///////////////////////////////////////////////////////
	//
	//		FILTER ACCESS
	//	
	///////////////////////////////////////////////////////
	
	/**
	 * Get list of installed DirectShow filters from given category.
	 * 
	 * @see #getFilterCategories
	 * 
	 * @param cat Filter category to list. Use one of the
	 * <br>	- CLSID_xxx (e.g. CLSID_VideoCompressorCategory) or
	 * <br>	- AM_KSCATEGORY_xxx (e.g. AM_KSCATEGORY_CAPTURE) constants
	 * for this.
	 * 
	 * @return An array of DSFilterInfo structures, one for each available filter.
	 */
	public static DSFilterInfo[] getFilters(int cat) {
		// The native method needs the library, so loading must come first.
		loadDLL();
		Vector info = new Vector();
		nativeGetFilters(cat, info);
		// The int the native call returns is ignored; the array size comes from what was added to
		// the Vector, so no matches gives an empty array.
		DSFilterInfo[] out = new DSFilterInfo[info.size()];
		info.toArray(out);		
		return out;
	}
	
	
	
	/**
	 * Get categories of available DirectShow filters.
	 * Used to identify categories in query for filters (see method above).
	 * 
	 * @see #getFilters
	 * 
	 * @return Names of available filter categories.
	 */
	public static String[] getFilterCategories() {
		// Callers get the class's own array, not a copy.
		return filterCategories;
	}
	
	/**
	 * Get lists of installed video and audio encoders.
	 *  
	 * @return First array contains list of video encoders at index 0, list of available audio encoders at index 1.  
	 */
	
	public static DSFilterInfo[][] getEncoders() {
		// Each list is built in two passes: count the names that do not contain "DMO"
		// (case-sensitive), size the array with one extra slot, then fill. For 3 video compressors
		// where one name contains "DMO", n = 2 and encs[0] is [doNotRender, first, second].
		loadDLL();
		DSFilterInfo[][] encs = new DSFilterInfo[2][];
		DSFilterInfo[] enc = getFilters(CLSID_VideoCompressorCategory);
		int n = 0; 
		for(int i = 0; i < enc.length; i++) 
			if(enc[i].getName().indexOf("DMO") < 0) n++;
		encs[0] = new DSFilterInfo[n+1];
		int p = 0;
		encs[0][p++] = DSFilterInfo.doNotRender();
		for(int i = 0; i < enc.length; i++)
			if(enc[i].getName().indexOf("DMO") < 0) encs[0][p++] = enc[i]; 
		
		// The audio list is filtered and sized the same way as the video list.
		enc = getFilters(CLSID_AudioCompressorCategory);
		n = 0;
		for(int i = 0; i < enc.length; i++) 
			if(enc[i].getName().indexOf("DMO") < 0) n++;
		encs[1] = new DSFilterInfo[n+1];
		encs[1][0] = DSFilterInfo.doNotRender();
		// After the next line p is 1, so audio encoders fill encs[1] from index 1, behind the
		// do-not-render entry set just above.
		p = 0;
		encs[0][p++] = DSFilterInfo.doNotRender();
		for(int i = 0; i < enc.length; i++)
			if(enc[i].getName().indexOf("DMO") < 0) encs[1][p++] = enc[i]; 
			
		enc = null;
		return encs;
	}
	
	
	/**
	 * The graph's audio properties are passed to the native query; a zero first value returns a
	 * one-element placeholder array and skips the native call.
	 */
	public static String[] getAudioEncoderFormats(DSFilterInfo info, DSFiltergraph dsf) {
		Vector out = new Vector(); 
		int[] af = dsf.getAudioProperties();
		if(af[0] == 0) return new String[]{"formats unknown"};
		
		nativeGetAudioEncoderCaps(info.getName(), af, out);	
		String[] caps = new String[out.size()];
		out.toArray(caps);
		return caps;
	}
	
	/**
	 * Get lists of installed capture devices.
	 *  
	 * @return Two device lists, each headed by a "do not render" entry.  
	 */
	public static DSFilterInfo[][] getCaptureDevices() {
		// Each list returned by DSCapture is shifted right by one so index 0 holds the
		// do-not-render entry; two devices give a length-3 array.
		loadDLL();
		DSFilterInfo[][] devs = DSCapture.queryDevices();
		DSFilterInfo[][] devSrcs = new DSFilterInfo[2][];
		devSrcs[0] = new DSFilterInfo[devs[0].length + 1];
		devSrcs[0][0] = DSFilterInfo.doNotRender();
		System.arraycopy(devs[0], 0, devSrcs[0], 1, devs[0].length);
		devSrcs[1] = new DSFilterInfo[devs[1].length + 1];
		devSrcs[1][0] = DSFilterInfo.doNotRender();
		System.arraycopy(devs[1], 0, devSrcs[1], 1, devs[1].length);
		devs = null;
		return devSrcs;
	}
	
	/**
	 * Unlock DLL to full version.
	 * 
	 * @param receiver the registered receiver
	 * @param L1 first license key value
	 * @param L2 second license key value
	 * @param L3 third license key value
	 * @return The result of the registration attempt
	 */
	public static boolean unlockDLL(String receiver, long L1, long L2, long L3) {
		// Loads the library first, then returns the native registration result unchanged.
		loadDLL();
		boolean r = registerDll(receiver, L1, L2, L3);
		return r;
	}
	
	///////////////////////////////////////////////////////
	//
	//		LIFE CYCLE
	//	
	///////////////////////////////////////////////////////
	static void setXMLChanged(boolean b) {
		xmlChanged = b;
	}
	
	static boolean isLibLoaded() {
		return libLoaded;
	}
	
	/**
	 * Load dsj.dll/.jnilib/.so.
	 */
	static void loadDLL() {
		
		// Later calls return here, so the setup file read and the shutdown hook registration
		// happen only once per successful load.
		if(isLibLoaded()) return;
		try {
			if(dllPath == null) System.loadLibrary("dsj");
			else System.load(dllPath);
			libLoaded = true;
			
			try {
				// A missing or unreadable setup file is ignored, which leaves myXML null; the
				// library still counts as loaded.
				myXML = XMLUtils.getXMLSetup(setupPath);
			} catch(Exception e) {}
			Runtime.getRuntime().addShutdownHook(new Hook());
			
			debug = (getDebugFlag(null)&0x1) != 0;
			
			
		} catch(UnsatisfiedLinkError e) {
			// A load failure is printed rather than thrown, so callers carry on and later native
			// calls fail on their own.
			System.out.println(e.toString());
		}
		
	}

	
	static void registerGraph(DSFiltergraph dsf) {
		// The contains check keeps each graph in the list at most once, so a callback reaches it
		// once.
		if(activeGraphs.contains(dsf)) return;
		activeGraphs.add(dsf);
	}
	
	static void unregisterGraph(DSFiltergraph dsf) {
		if(!activeGraphs.contains(dsf)) return;
		activeGraphs.remove(dsf);
	}
	
	/**
	 * Returns false when a registered entry contains id as a substring, so a device can be claimed
	 * by only one user at a time. A null id or one containing "none" is accepted without being
	 * recorded.
	 */
	static boolean registerDeviceUse(String id) {
		if(debug) System.out.println("registering capture device: " + id);
		if(id == null || id.indexOf("none") >= 0) return true;
		for(int i = 0; i < activeCaptureDevices.size(); i++) {
			try {
				if(activeCaptureDevices.get(i).toString().indexOf(id) >= 0) return false;
			} catch(Exception e) {}
		}
		activeCaptureDevices.add(id);
		return true;
	}
	
	/**
	 * Matching is by substring, as in registerDeviceUse; a null id does nothing.
	 */
	static void unregisterDeviceUse(String id) {
		if(debug) System.out.println("unregistering capture device: " + id);
		if(id == null) return;
		for(int i = 0; i < activeCaptureDevices.size(); i++) {
			try {
				if(activeCaptureDevices.get(i).toString().indexOf(id) >= 0) {
					activeCaptureDevices.remove(i); i=0;}
			} catch(Exception e) {}
		}
	}
	
	
	///////////////////////////////////////////////////////
	//
	//		INTERNAL
	//	
	///////////////////////////////////////////////////////
	static native int nativeGetFilters(int cat, Vector out);
	static native int nativeGetAudioEncoderCaps(String id, int[] af, Vector out);
	static native boolean registerDll(String receiver, long L1, long L2, long L3);

	/**
	 * Codes 0 to 7 have names; any other value gives "Unknown".
	 */
	static String getMediaMajorType(int major) {
		String s = "Unknown";
		switch(major) {
		
		case 0: s = "Video"; break;
		case 1: s = "Audio"; break;
		case 2: s = "Stream"; break;
		case 3: s = "DV-Interleaved"; break;
		case 4 : s = "AUXLine21Data"; break;
		case 5 : s = "Midi"; break;
		case 6 : s = "AnalogVideo"; break;
		case 7 : s = "AnalogAudio"; break;
		
		}
		return s;
	}
	
	/**
	 * Unmapped codes give "Unknown" with a capital letter, while code 0 gives lowercase "unknown".
	 * Some names are shared by two codes, e.g. 61 and 109 both give "DOLBY_AC3".
	 */
	static String getMediaSubType(int i) {
		String s = "Unknown";
		
		switch(i) {
		case 0: s = "unknown"; break;
		
		case 1: s = "RGB8"; break;
		case 2: s = "RGB565"; break;
		case 3: s = "RGB555"; break;
		case 4: s = "RGB24"; break;
		case 5: s = "RGB32"; break;
		case 6: s = "ARGB32"; break;
		case 7: s = "AYUV"	; break;
		case 8: s = "UYVY"; break;
		case 9: s = "Y411"; break;
		case 10: s = "Y41P"; break;
		case 11: s = "Y211"; break;
		case 12: s = "YUY2"; break;
		case 13: s = "YVYU"; break;
		case 14: s = "YUYV"; break;
		case 15: s = "dvsl"; break;
		case 16: s = "dvsd"; break;
		case 17: s = "dvhd"; break;
		case 18: s = "dv25"; break;
		case 19: s = "dv50"; break;
		case 20: s = "dvh1"; break;
		case 21: s = "Avi"; break;
		case 22: s = "Asf"; break;
		
		case 30: s = "I420"; break;
		case 40: s = "MPEG1System"; break;
		case 41: s = "MPEG1VideoCD"; break;
		case 42: s = "MPEG1Packet"; break;
		case 43: s = "MPEG1Payload"; break;
		case 44: s = "MPEG1Video"; break;
		case 45: s = "MPEG1Audio"; break;
		case 46: s = "MPEG1AudioPayload"; break;
		
		case 60: s = "MPEG2_VIDEO"; break;
		case 61: s = "DOLBY_AC3"; break;
		case 62: s = "MPEG2_AUDIO"; break;
		case 63: s = "DVD_LPCM_AUDIO"; break;
		
		case 100: s = "PCM audio"; break;
		case 101: s = "PCMAudioObsolete"; break;
		case 102: s = "MPEG1 Audio packet"; break;
		case 103: s = "MPEG1 Audio Payload"; break;
		case 104: s = "MPEG-2 audio data"; break;
		case 105: s = "DVD audio data"; break;
		case 106: s = "MPEG-2 audio data"; break;
		case 107: s = "DRM_Audio"; break;
		case 108: s = "IEEE_FLOAT"; break;
		case 109: s = "DOLBY_AC3"; break;
		case 110: s = "DOLBY_AC3_SPDIF"; break;
		case 111: s = "RAW_SPORT"; break;
		case 112: s = "SPDIF_TAG_241h"; break;
		
		case 120: s = "MPEG2Video"; break;
		
		case 121: s = "ATSC_SI"; break;
		case 122: s = "DVB_SI"; break;
		case 123: s = "DVD_LPCM_AUDIO"; break;
		case 124: s =  "MPEG2_PROGRAM"; break;
		case 125: s = "MPEG2_TRANSPORT"; break;
		case 126: s = "MPEG2_SECTIONS"; break;
		case 127: s = "MPEG2_PES"; break;

		case 150: s = "WM_MPEG2Video"; break;
		case 151: s = "WM_Script"; break;
		case 152: s = "WM_VideoInfo"; break;
		case 153: s = "WM_WaveFormatEx"; break;
		case 154: s = "WM_WebStream"; break;
		case 155: s = "WM_ACELPnet"; break;
		case 156: s = "WM_Base"; break;
		case 157: s = "WM_DRM"; break;
		case 158: s = "WM_MP3"; break;
		case 159: s = "WM_MP43"; break;
		case 160: s = "WM_MP4S"; break;
		case 161: s = "WM_M4S2"; break;
		case 162: s = "WM_P422"; break;
		case 163: s = "WM_MPEG2_VIDEO"; break;
		case 164: s = "WM_MSS1"; break;
		case 165: s = "WM_MSS2"; break;
		case 166: s = "WM_PCM"; break;
		case 167: s = "WM_WebStream"; break;
		case 168: s = "WM_WMAudio_Lossless"; break;
		case 169: s = "WM_WMAudioV2"; break;
		case 170: s = "WM_WMAudioV7"; break;
		case 171: s = "WM_WMAudioV8"; break;
		case 172: s = "WM_WMAudioV9"; break;
		case 173: s = "WM_WMSP1"; break;
		case 174: s = "WM_WMV1"; break;
		case 175: s = "WM_WMV2"; break;
		case 176: s = "WM_WMV3"; break;
		case 177: s = "WM_WMVA"; break;
		case 178: s = "WM_WMVP"; break;
		case 179: s = "WM_WVP2"; break;

		case 180: s = "WMMEDIATYPE_Audio"; break;
		case 181: s = "WMMEDIATYPE_FileTransfer"; break;
		case 182: s = "WMMEDIATYPE_Image"; break;
		case 183: s = "WMMEDIATYPE_Script"; break;
		case 184: s = "WMMEDIATYPE_Text"; break;
		case 185: s = "WMMEDIATYPE_Video"; break;

		case 186: s = "WMSCRIPTTYPE_TwoStrings"; break;

		case 250: s = "ogg"; break;
		case 251: s = "theora"; break;
		case 252: s = "vorbis"; break;
		case 255: s = "AAC"; break;
		case 260: s = "mp4V"; break;
		
		case 265: s = "RV40"; break;
		case 266: s = "XVID"; break;
		
		case 267: s = "FLV"; break;
		
		}
		
		// values above 1000000 are reported as I420
		if(i > 1000000) {byte[] bt = new byte[]{'I', '4', '2', '0'}; s = new String(bt);}
		return s;
	}
	
	
	
	///////////////////////////////////////////////////////
	//
	//		VERSION MANAGEMENT
	//	
	///////////////////////////////////////////////////////
	public static String getVersionInfo() {
		// Two lines joined by a newline: the native library version from DSFiltergraph, then
		// JAR_VERSION.
		return "dsj.dll version: " + DSFiltergraph.getDLLVersion() + "\ndsj.jar version: " + JAR_VERSION;
	}
	
	public static String getDllVersion() {
		return DSFiltergraph.getDLLVersion();
	}
	
	public static String getJarVersion() {
		return JAR_VERSION;
	}
	
	
	///////////////////////////////////////////////////////
	//
	//		AUXILIARIES
	//	
	///////////////////////////////////////////////////////
	
	/**
	 * Native callback from external DirectShow callback.
	 * 
	 * @param filterGraphNode ID of the graph the message is for
	 * @param message the callback data passed on to that graph
	 */
	
	static void nativeCallback(long filterGraphNode, int[] message) {
		// Linear search by graph ID; only the first match gets the message, and a message for an
		// unregistered ID is dropped.
		for(int i = 0; i < activeGraphs.size(); i++) {
			DSFiltergraph dsf = (DSFiltergraph)activeGraphs.get(i); 
			if(dsf.getID() == filterGraphNode) {
				dsf.nativeCallback(message);
				break;
			}
		}
	}
	
	
	
	///////////////////////////////////////////////////////
	//
	//		PREFERENCES
	//	
	///////////////////////////////////////////////////////
	public static String getXMLPreference(String key) {
		// Same lookup as getJavaPreference, so it also returns "unknown" on no match or error.
		return getJavaPreference(key);
	}
	
	/**
	 * Uses the first "preferences" element. Names match case-insensitively, and the loop does not
	 * stop, so the last matching entry is updated. With no match a new "preference" element is
	 * created, and the document is saved at once. Any exception, such as a null myXML, drops the
	 * change silently.
	 */
	public static void storePreference(String id, String key) {
		Element pe = null;
		try {
			Node preferences = myXML.getDocumentElement().getElementsByTagName("preferences").item(0);
			NodeList pl = ((Element)preferences).getElementsByTagName("preference");
			for(int i = 0; i < pl.getLength(); i++) {
				if(((Element)pl.item(i)).getAttribute("name").equalsIgnoreCase(id)) pe = (Element)pl.item(i);
			}
			if(pe == null) {pe = XMLUtils.createElement(preferences, "preference", -1); pe.setAttribute("name", id);}
			pe.setAttribute("value", key);
			saveXMLSetup(myXML);
		} catch(Exception e) {}
		
	}
	
	/**
	 * Returns the value of the first entry whose name matches key case-insensitively; "unknown"
	 * means no match, no setup document or any exception during lookup.
	 */
	static synchronized String getJavaPreference(String key) {
		try {
			Node preferences = myXML.getDocumentElement().getElementsByTagName("preferences").item(0);
			NodeList pl = ((Element)preferences).getElementsByTagName("preference");
			for(int i = 0; i < pl.getLength(); i++) {
				if(((Element)pl.item(i)).getAttribute("name").equalsIgnoreCase(key)) return ((Element)pl.item(i)).getAttribute("value");
			}
		} catch(Exception e) {}
		return "unknown";
	}
	
		
	/**
	 * Runs at JVM shutdown: first saves the setup if xmlChanged is set, then removes graphs from
	 * the front and calls JVMExit on each until the list is empty; an exception from any graph
	 * ends the loop.
	 */
	private static class Hook extends Thread {
		public void run() {
			if(xmlChanged) saveXMLSetup(myXML);
			if(activeGraphs.size() > 0) {
				try {
					while(activeGraphs.size() > 0) ((DSFiltergraph)activeGraphs.remove(0)).JVMExit();
				} catch(Exception e) {}
			}
		}
	}
	

}
