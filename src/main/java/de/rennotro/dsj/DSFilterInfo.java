/*
 * Describes one DirectShow filter together with its pins, media formats, crossbar routing and TV
 * tuner state, for use when building filter graphs. Static factories either look up an enumerated
 * filter from DSEnvironment by name or CLSID, or build descriptors for plain files and profiles.
 * Pin data is filled in lazily: the pin getters call resolve, which runs the native resolveFilter
 * and parses the flat list of strings it returns into DSPinInfo and DSMediaFormat objects. The
 * resulting arrays are cached until reset clears them.
 */
package de.rennotro.dsj;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/**
 * This class provides properties and some functionality, such as retrieving media formats or cross bar inputs/outputs, 
 * for a DirectShow filter.
 * <br>All values displayed in the toString method result of this object should be intended for debugging purposes - 
 * while it is possible to reuse some input format settings for customized/ manually assembled filter graphs (e.g. width  
 * and height values for video formats and media types), such reuse might not always succeed as intended.
 *
 */
public class DSFilterInfo {
	public static final int SHOW_USER_DIALOG = -2;
	public static final int DO_NOT_USE = -1;
	public static final int CAPTURE_VIDEO = 0;
	public static final int CAPTURE_AUDIO = 1;
	public static final int CAPTURE_MPEG = 2;
	public static final int CAPTURE_DV = 3;

	/**
	 * When false, setPreferredPin throws and the pin getters return null.
	 */
	private boolean isAvailable = true;
	
	boolean added;
	boolean resolved;
	
	/**
	 * The text "none" marks an unset value: getPath falls back to the name when the path is
	 * "none", and preferredPin is "none" when the default first output pin should be used.
	 */
	String path = "none", name = "none", CLSID = "none", preferredPin = "none";
	/**
	 * 0xFE is the type given by the no-argument constructor and the name/CLSID constructor;
	 * DO_NOT_USE (-1) makes every pin getter return null.
	 */
	int type = 0xFE, preferredFormat = -1, wmProfileFlags = 0;
	Vector myPins;
	String wide = new String(new byte[] {(byte)0xFD});
	
	/**
	 * Cached arrays of all pins, output pins and input pins, built from myPins on first request
	 * and cleared only by reset.
	 */
	private DSPinInfo[] pia;
	private DSPinInfo[] dspia;
	private DSPinInfo[] uspia;
	private DSCrossBarInfo cb;
	private DSTVTunerInfo tv;
	
	DSFilterInfo() {}
	
	/**
	 * The returned descriptor has type DO_NOT_USE, so its pin getters return null without calling
	 * the native layer.
	 */
	public static DSFilterInfo doNotRender() {
		return new DSFilterInfo(-1);
	}

	/**
	 * Searches the legacy filter category first with an exact case-insensitive name match, then
	 * the other category indices with the name trimmed. Any exception, including a filter whose
	 * name is null, ends the search and returns null.
	 */
	public static DSFilterInfo filterInfoForName(String filterName) {
		try {
			DSFilterInfo fi = null;
	
			DSFilterInfo[] filters = DSEnvironment.getFilters(DSEnvironment.CLSID_LegacyAmFilterCategory);
	
			for(int i = 0; i < filters.length; i++) {
				if(filters[i].getName().equalsIgnoreCase(filterName)) {
					return filters[i];
				}
			}
		
			for(int i = 0; i < DSEnvironment.getFilterCategories().length; i++) {
				if((i != 4) && (i != 9) && (i != 10) && (i != 11) && (i != 19)) {
					filters = DSEnvironment.getFilters(i);
					for(int j = 0; j < filters.length; j++) {
						//get filter by name, make sure spaces around the name don't cause problems
						if(filters[j].getName().trim().equalsIgnoreCase(filterName)) {
							return filters[j];
						}
					}
				}
			}
		} catch(Exception e) {}
		
		return null;
	}

	DSFilterInfo(int type) {
		this.type = type;
	}

	/**
	 * stripWideChars returns its input unchanged when it finds no printable run or when it fails,
	 * so a null argument is stored as null.
	 */
	public DSFilterInfo(String filterName, String clsid) {
		try {
			name = stripWideChars(filterName);
		} catch (Exception e) { String unknownName = "Filtername unknown"; }
		
		try {
			CLSID = stripWideChars(clsid);
		} catch (Exception e) { CLSID = "CLSID unknown"; }
	}

	/**
	 * Matches the CLSID case-insensitively, first in the legacy category and then in every other
	 * category index except 4. It returns null when nothing matches or when enumeration throws.
	 */
	public static DSFilterInfo filterInfoForCLSID(String clsid) {
		try {
			DSFilterInfo fi = null;
	
			DSFilterInfo[] filters = DSEnvironment.getFilters(DSEnvironment.CLSID_LegacyAmFilterCategory);
	
			for(int i = 0; i < filters.length; i++) {
				if(filters[i].getCLSID().equalsIgnoreCase(clsid)) {
					return filters[i];
				}
			}
		
			for(int i = 0; i < DSEnvironment.getFilterCategories().length; i++) {
				if(i != 4) {
					filters = DSEnvironment.getFilters(i);
					for(int j = 0; j < filters.length; j++) {
						if(filters[j].getCLSID().equalsIgnoreCase(clsid)) {
							return filters[j];
						}
					}
				}
			}
		} catch(Exception e) { return null; }
		
		return null;
	}

	/**
	 * If getAbsolutePath throws, the path is stored as given; setPath still throws on a null path.
	 */
	public static DSFilterInfo createFileInfo(String filePath) {
		DSFilterInfo fi = doNotRender();
		
		try {
			filePath = new File(filePath).getAbsolutePath();
		} catch(Exception e) {}
		
		fi.setPath(filePath);
		
		return fi;
	}
	

	/**
	 * Reads the profile file byte by byte, keeping only bytes from 33 to 125 and single spaces.
	 * Example: the bytes 'a', ' ', '\n', ' ', 'b' give "a b", because the newline is dropped and
	 * does not update old, so the second space still counts as a repeat. The whole filtered text
	 * becomes the path. Since it has no byte below 32 or above 126, stripWideChars returns it
	 * unchanged. Any I/O failure returns null.
	 */
	public static DSFilterInfo filterInfoForProfile(File file) {
		DSFilterInfo fi = new DSFilterInfo();

		try {
			StringBuffer sb = new StringBuffer();
			FileInputStream fis = new FileInputStream(file.getAbsoluteFile());
			
			int a, old = -1;
	
			// keep printable characters only and collapse runs of spaces
			while((a = fis.read()) >= 0) {
				if(a < 32 || a >= 126 || (a == 32 && old == a)) {
					continue;
				}
				
				sb.append(new String(new byte[] {(byte)a}));
				old = a;
			}
		
			fi.setPath(new String(sb.toString()));
		} catch(Exception e) {
			return null;
		}

		fi.setName("WMProfile");
		
		return fi;
	}

	public static DSFilterInfo filterInfoForProfile(String profilePath) {
		DSFilterInfo fi = new DSFilterInfo();

		fi.setName("WMProfile");
		fi.setPath(profilePath);
		
		return fi;
	}

	/**
	 * If myPins is null, the loop throws, and the result is only the name and CLSID, without the
	 * trailing newline.
	 */
	public String toString() {
		DSPinInfo di;
		DSMediaFormat df;

		StringBuffer sb = new StringBuffer();
		
		sb.append(name);
		if(CLSID != null) sb.append("  CLSID: " + CLSID);
		try {
			 for(int i = 0; i < myPins.size(); i++) {
			 	di = (DSPinInfo)myPins.get(i);
			 	sb.append("\n     Pin ID:   " + di.id);
			 	sb.append("\n     Pin type: " + di.type + "  direction: " + ((di.direction == DSPinInfo.PINDIR_INPUT) ? "in" : "out"));
			 	sb.append("\n      \t  Formats: ");
			 	
		 		 for(int j = 0; j < di.getFormatVector().size(); j++) {
					df = (DSMediaFormat)di.getFormatVector().get(j);
					if(df.majorType.equals("Video")) {
						sb.append("\n      \t      " + df.majorType + " - " + df.subType + ", " 
									+ "width: " + df.width + ", height: " + df.height + ", bitDepth: " + df.bitDepth);
					} else if(df.majorType.equals("Audio")) {
						sb.append("\n      \t      " + df.majorType + " - " + df.subType + ", " 
						+ "ch.: " + df.channels + ", sampleRate: " + df.sampleRate+ ", bits: " + df.bitDepth + ". kbps: " + df.getDataRate());
					} else {
						sb.append("\n      \t        " + df.majorType + " - " + df.subType);
					}
				}
			}
			sb.append("\n");
		} catch(Exception e) {}
		
		return sb.toString();
	}
	

	void setType(int type) {
		this.type = type;
	}
	
	/**
	 * The literal text "null" in any case is ignored and the previous path is kept; a real null
	 * value throws.
	 */
	void setPath(String value) {
		if(!value.equalsIgnoreCase("null")) {
			path = stripWideChars(value);
		}
	}
	
	void setName(String name) {
		this.name = name;
	}
	
	public String getPath() {
		return (path.equalsIgnoreCase("none")) ? name : path;
	}
	
	public String getName() {
		return name;
	}
	
	public String getCLSID() {
		return CLSID;
	}
	
	public int getType() {
		return type;
	}
	
	void setAvailable(boolean available) {
		this.isAvailable = available;
	}
	
	boolean getAvailable() {
		return isAvailable;
	}
	
	/**
	 * A pin ID equal to the first output pin's ID is stored as "none", so it counts the same as no
	 * preference. A null pinID, a filter without output pins, or any other failure also resets the
	 * preference to "none".
	 */
	public void setPreferredPin(String pinID) {
		if(!isAvailable) {
			throw new DSJException("Filter not available: " + name, -400);
		} else {
			try {
				if(pinID.equalsIgnoreCase(getDownstreamPins()[0].getID())) {
					preferredPin = "none";
				} else {
					preferredPin = pinID;
				}
			} catch(Exception e) { preferredPin = "none"; }
		}
	}

	/**
	 * An index of 0 is stored as -1, so 0 and -1 both mean no preferred format.
	 */
	public void setPreferredFormat(int index) {
		this.preferredFormat = (index == 0) ? -1 : index;
	}
	
	public int getPreferredFormat() {
		return preferredFormat;
	}
	
	public DSPinInfo[] getPins() {
		return getPins(-1);
	}
	
	/**
	 * Resolves only when the pin vector is empty and then caches the array. An empty result is
	 * cached as well, so a later call will not resolve again until reset clears pia.
	 */
	DSPinInfo[] getPins(long timeout) {
		if((type == DO_NOT_USE) || (!isAvailable)) {
			return null;
		}
		
		if(pia != null) {
			return pia;
		} else if(getPinVector().size() == 0) {
			this.resolve(timeout);
		}
		
		pia = new DSPinInfo[getPinVector().size()];
		getPinVector().toArray(pia);
		
		return pia;
	}

	public DSPinInfo[] getDownstreamPins() {
		return getDownstreamPins(-1);
	}
	
	/**
	 * Resolution happens before the cache check, but only while the pin vector is empty. The array
	 * is sized by a first counting pass and filled in a second pass. Example: pins with directions
	 * 1, 0, 0 give a two-element array holding the second and third pins.
	 */
	DSPinInfo[] getDownstreamPins(long timeout) {
		if((type == DO_NOT_USE) || (!isAvailable)) {
			return null;
		}

		if(getPinVector().size() == 0) {
			this.resolve(timeout);
		}
		
		if(dspia != null) {
			return dspia;
		}
		int count = 0, i, j;
		//filter out downstream pins only
		for(j=0; j < getPinVector().size(); j++) {
			if(((DSPinInfo)getPinVector().get(j)).direction == DSPinInfo.PINDIR_OUTPUT) { /* 0 = out,1 = in*/
				count++;
			}
		}
		dspia = new DSPinInfo[count];

		i = 0;
		for(int k=0; k < getPinVector().size(); k++) {
			if(((DSPinInfo)getPinVector().get(k)).direction == DSPinInfo.PINDIR_OUTPUT) {
				dspia[i++] = (DSPinInfo)getPinVector().get(k); 
			}
		}
		
		return dspia;
	}

	public DSPinInfo[] getUpstreamPins() {
		return getUpstreamPins(-1);
	}

	/**
	 * Same two-pass scheme as getDownstreamPins, but keeping pins whose direction is PINDIR_INPUT
	 * (1).
	 */
	DSPinInfo[] getUpstreamPins(long timeout) {
		if((type == DO_NOT_USE) || (!isAvailable)) {
			return null;
		}

		if(getPinVector().size() == 0) {
			this.resolve(timeout);
		}
		
		if(uspia != null) {
			return uspia;
		}
		int count = 0, i, j;
		//filter out upstream pins only
		for(j=0; j < getPinVector().size(); j++) {
			if(((DSPinInfo)getPinVector().get(j)).direction == DSPinInfo.PINDIR_INPUT) {
				count++;
			}
		}
		uspia = new DSPinInfo[count];

		i = 0;
		for(int k=0; k < getPinVector().size(); k++) {
			if(((DSPinInfo)getPinVector().get(k)).direction == DSPinInfo.PINDIR_INPUT) {
				uspia[i++] = (DSPinInfo)getPinVector().get(k); 
			}
		}
		
		return uspia;
	}

	/**
	 * Returns internally retrieved information on crossbar inputs/outputs and their relation, 
	 * if the respective internal methods for crossbar information retrieval (DSCrossBarInfo) are 
	 * called prior to this method.
	 */
	public DSCrossBarInfo getCrossBarInfo() {
		return cb;
	}
	
	/**
	 * Returns internally retrieved information on TV tuner pin I/O, 
	 * if the respective internal methods for TV tuner information retrieval (DSTVTunerInfo) are 
	 * called prior to this method.
	 */
	public DSTVTunerInfo getTVTunerInfo() {
		return tv;
	}

	Vector getPinVector() {
		if(myPins == null) myPins = new Vector();
		return myPins;
	}
	
	/**
	 * Creates a pin bound to this filter without adding it to myPins; resolve adds each pin to the
	 * vector itself.
	 */
	DSPinInfo addPinInfo() {
		return new DSPinInfo(this);
	}

	/**
	 * Creates the crossbar holder only once, so repeated calls add to the same input and output
	 * lists.
	 */
	DSCrossBarInfo addCrossBar() {
		if(cb == null) cb = new DSCrossBarInfo();
		return cb;
	}

	DSTVTunerInfo addTVTuner() {
		if(tv == null) tv = new DSTVTunerInfo();
		return tv;
	}

	/**
	 * Clears the pins and the cached arrays, so the next pin getter resolves again. Crossbar data,
	 * tuner data and the resolved flag are kept.
	 */
	void reset() {
		myPins = null;
		pia = null;
		dspia = null;
		uspia = null;
	}
	
	public boolean resolve() {
		return resolve(-1);
	}
	
	/**
	 * Parses retVec as a flat sequence. "pin" starts a new pin at level 2, "formats" makes sure
	 * the pin's format vector exists, and every other entry advances level by one. The entry at
	 * level 2 is not stored; levels 3, 4 and 5 give the name, ID and direction; from level 6 on,
	 * each entry is a format. Example: "pin", x, "Out", "1", "0", "formats", f1 stores pin Out
	 * with ID 1 and direction 0, and adds f1. Pins are appended to myPins, so resolving twice
	 * without reset adds them twice.
	 */
	boolean resolve(long timeout) {
		try {
			int a;
			String s;
			DSPinInfo nowPin = null;
	
			
			Vector retVec = null;
			Object uv = null;
			
			retVec = new Vector();
			a = resolveFilter(timeout, this.name, this.CLSID, retVec);

			int level = 0;
				
			for(int l = 0; l < retVec.size(); l++) {
// An entry that throws is skipped without advancing level, so the entries after it are read one
// level earlier.
try {			
				if(retVec.get(l).toString().equals("pin")) {
					Vector pin = getPinVector();
					level = 2;
					nowPin = addPinInfo();
					pin.add(nowPin);
				} else if(retVec.get(l).toString().equals("formats")) {
					nowPin.getFormatVector();
				} else {
					s = new String(new byte[] {(byte)0xFD});
					
					switch(level) {
						case 2:
							s = retVec.get(l).toString();
						break;
						
						case 3:
							nowPin.name = stripWideChars(retVec.get(l).toString());
						break;
					
						case 4:
							nowPin.id = stripWideChars(retVec.get(l).toString());
						break;
					
						case 5:
							nowPin.direction = Integer.valueOf(retVec.get(l).toString()).intValue();
						break;
					}
					
					// entries after the pin header describe formats
					if(level >= 6) {
				
						nowPin.addFormat(retVec.get(l).toString());
					}
			
					level++;
				}
				
			} catch (Exception e) {}
			}
			// The return value of the native call decides success: only 0 counts as resolved. If
			// the parsing loop throws, the earlier value of resolved is returned.
			this.resolved = (a == 0);
		} catch (Exception e) {e.printStackTrace();}

		return resolved;
	}
	
	native int resolveFilter(long timeout, String name, String clsid, Vector cv);
	
	/**
	 * Inner class, so each pin is tied to the DSFilterInfo that created it.
	 */
	public class DSPinInfo {
		public static final int PINDIR_OUTPUT = 0;
		public static final int PINDIR_INPUT = 1;

		int type;
		int direction;
		int preferredFormat = -1;
		String name, id;
		
		Vector myFormats;
		private DSMediaFormat[] formats;

		private DSFilterInfo myFilterInfo;
	
		DSPinInfo(DSFilterInfo myFilterInfo) {
			this.myFilterInfo = myFilterInfo;
		}
	
		Vector getFormatVector() {
			if(myFormats == null) myFormats = new Vector();
			
			return myFormats;
		}
		
		/**
		 * Returns an array of formats for this pin as readable info objects. 
		 * @return Array of DirectShow media formats.
		 */
		public DSMediaFormat[] getFormats() {
			// The array is built once; formats added after the first call do not appear in it.
			if(formats != null) {
				return formats;
			}
			
			formats = new DSMediaFormat[getFormatVector().size()];
			getFormatVector().toArray(formats);
			
			return formats;
		}
		
		/**
		 * Sets the preferred format index for this pin. An index of 0 clears the preference.
		 * @param formatIndex the format to set
		 */
		public void setPreferredFormat(int formatIndex) {
			this.preferredFormat = (formatIndex == 0) ? -1 : formatIndex;
		}

		public int getPreferredFormat() {
			return preferredFormat;
		}

		
		public String getID() {
			return id;
		}
		
		/**
		 * Falls back to the pin ID when the name is empty or its first byte in the default charset
		 * is negative, meaning it is not ASCII.
		 */
		public String getName() {
			return (name.length() == 0 || name.getBytes()[0] < 0) 
					? getID() 
					: name;
		}
		
		public int getType() {
			return type;
		}
		
		public int getDirection() {
			return direction;
		}
		
		/**
		 * Expects at least six comma-separated integers; extra fields are ignored. Fewer fields or
		 * a non-numeric one throws, and resolve swallows the exception. myFormats must already
		 * exist, which the "formats" marker in resolve ensures.
		 */
		void addFormat(String formatInfo) {
			DSMediaFormat df;

			String[] si = formatInfo.split(",");
			int[] ii = new int[6];
			
			for(int i = 0; i < 6; i++) {
				ii[i] = Integer.valueOf(si[i].trim()).intValue();
			}

			df = new DSMediaFormat(ii);
				
			myFormats.add(df);
		}
		
		DSFilterInfo getFilterInfo() {
			return myFilterInfo;
		}
	}
	
	public class DSCrossBarInfo {
		private DSCrossBarPin[] ins, outs;		
		private Vector myIns, myOuts;
		
		DSCrossBarInfo() {}
		
		public DSCrossBarPin[] getCrossBarInputs() {
			if(myIns == null) {
				return null;
			}
			if(ins != null) {
				return ins;
			}
			ins = new DSCrossBarPin[myIns.size()];
			myIns.toArray(ins);
			
			return ins;
		}

		/**
		 * Keeps the inputs whose name contains "Video", case-sensitively. At least one input must
		 * have been added, because getCrossBarInputs returns null otherwise.
		 */
		public DSCrossBarPin[] getVideoInputs() {
			int count = 0;
			for(int i = 0; i < getCrossBarInputs().length; i++) {
				if(getCrossBarInputs()[i].name.indexOf("Video") >= 0) {
					count++;
				}
			}
			DSCrossBarPin[] dscp = new DSCrossBarPin[count];
			count = 0;
			for(int i = 0; i < getCrossBarInputs().length; i++) {
				if(getCrossBarInputs()[i].name.indexOf("Video") >= 0) {
					dscp[count++] = getCrossBarInputs()[i];
				}
			}
			return dscp;
		}

		public DSCrossBarPin[] getCrossBarOutputs() {
			if(myOuts == null) {
				return null;
			}
			if(outs != null) {
				return outs;
			}
			
			outs = new DSCrossBarPin[myOuts.size()];
			myOuts.toArray(outs);
			
			return outs;
		}
		
		/**
		 * Expects "id, relatedId, name"; inputs carry no routing, so routedTo is -1. Arrays built
		 * earlier by getCrossBarInputs are not refreshed.
		 */
		void addInput(String inputParams) {
			if(myIns == null) myIns = new Vector();
			String[] si = inputParams.split(",");
			
			myIns.add(new DSCrossBarPin(DSPinInfo.PINDIR_INPUT, 
										Integer.valueOf(si[0].trim()).intValue(),
										Integer.valueOf(si[1].trim()).intValue(),
										-1, 
										si[2].trim()));
		}

		/**
		 * Expects "id, relatedId, routedInputId, name"; text after a fourth comma is dropped from
		 * the name.
		 */
		void addOutput(String inputParams) {
			if(myOuts == null) myOuts = new Vector();
			String[] si = inputParams.split(",");
			
			myOuts.add(new DSCrossBarPin(DSPinInfo.PINDIR_OUTPUT, 
										Integer.valueOf(si[0].trim()).intValue(),
										Integer.valueOf(si[1].trim()).intValue(), 
										Integer.valueOf(si[2].trim()).intValue(),
										si[3].trim()));
		}

		public class DSCrossBarPin {
			private String name;
			private int io, id, routedTo, relatedTo;
			
			DSCrossBarPin(int ioType, int ID, int relatedID, int routedInputID, String name) {
				io = ioType;
				relatedTo = relatedID;
				routedTo = routedInputID;
				id = ID;
				this.name = name;
			}
			
			public int getID() {
				return id;
			}
			
			public int getRelatedID() {
				return relatedTo;
			}
			
			public String getName() {
				return name;
			}

			public String toString() {
				StringBuffer sb = new StringBuffer();
				sb.append(((io == 0) ? "out:" : " in: ") + name + "   " + id + "  related to " + relatedTo + "  routedTo: " + routedTo);
				
				return sb.toString();
			}
		}
	}
	
	public class DSTVTunerInfo {
		private int tvFormat, tuningSpace, countryCode, minChannel, maxChannel;
		
		DSTVTunerInfo() {}
		
		/**
		 * Expects five comma-separated integers in the order format, tuning space, country code,
		 * minimum channel, maximum channel.
		 */
		void setCurrentState(String info) {
			String[] si = info.split(",");

			tvFormat = Integer.valueOf(si[0].trim()).intValue();
			tuningSpace = Integer.valueOf(si[1].trim()).intValue();
			countryCode = Integer.valueOf(si[2].trim()).intValue();
			minChannel = Integer.valueOf(si[3].trim()).intValue();
			maxChannel = Integer.valueOf(si[4].trim()).intValue();
		}
		
		public String getTVFormat() {
			return getTVFormatName(tvFormat);
		}
		
		public int getTuningSpace() {
			return tuningSpace;
		}
		
		public int getCountryCode() {
			return countryCode;
		}
			
		public int getMinChannel() {
			return minChannel;
		}
		
		public int getMaxChannel() {
			return maxChannel;
		}
	
		/**
		 * Each case is 0 or a single power of two, so a value with several bits set maps to
		 * "unknown format".
		 */
		private String getTVFormatName(int formatID) {
			String typeName = "unknown format";
			
			switch(formatID) {
				case 0: typeName = "AnalogVideo_None"; break;
				case 1: typeName = "NTSC_M"; break;
				case 2: typeName = "NTSC_M_J"; break;
				case 4: typeName = "NTSC_433"; break;
				case 16: typeName = "PAL_B"; break;
				case 32: typeName = "PAL_D"; break;
				case 256: typeName = "PAL_I"; break;
				case 512: typeName = "PAL_M"; break;
				case 1024: typeName = "PAL_N"; break;
				case 2048: typeName = "PAL_60"; break;
				case 65536: typeName = "SECAM_B"; break;
				case 131072: typeName = "SECAM_D"; break;
				case 262144: typeName = "SECAM_G"; break;
				case 524288: typeName = "SECAM_H"; break;
				case 1048576: typeName = "PAL_N_COMBO"; break;
				case 16777216: typeName = "SECAM_K"; break;
				case 33554432: typeName = "SECAM_K1"; break;
				case 67108864: typeName = "SECAM_L"; break;
				case 134217728: typeName = "SECAM_L1"; break;
			}
			
			return typeName;
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("TVFormat: " + getTVFormatName(tvFormat) + ", " +
						"TuningSpace: " + tuningSpace + ", " +
						"countryCode: " + countryCode + ", " +
						"min.Channel: " + minChannel + ", " +
						"max.Channel: " + maxChannel);
			
			return sb.toString();
		}
	}
	
	public class DSMediaFormat {
		String majorType, subType;
		int bitDepth, width, height, channels, sampleRate, kbps, index; 
		
		/**
		 * formatInfo[0] and [1] are the major and subtype codes. Subtype codes below 100 take the
		 * video layout (width, height and bit depth from [2], [3] and [5]); all others take the
		 * audio layout. For audio, [4] is converted with integer division, so 16000 gives
		 * 16000*8/1000 = 128, and 1000 gives 8.
		 */
		DSMediaFormat(int[] formatInfo) {
			this.majorType = DSEnvironment.getMediaMajorType(formatInfo[0]);
			this.subType = DSEnvironment.getMediaSubType(formatInfo[1]);

			if(formatInfo[1] < 100) {
				this.width = formatInfo[2];
				this.height = formatInfo[3]; 
				this.bitDepth = formatInfo[5];
			} else {
				channels = formatInfo[2];
				sampleRate = formatInfo[3];
				kbps = (formatInfo[4]*8)/1000;
				bitDepth = formatInfo[5];
			}
		}

		public String getMajorType() {
			return majorType;
		}

		public String getSubType() {
			return subType;
		}
	
		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height;
		}
		
		public int getBitDepth() {
			return bitDepth;
		}
		
		public int getNumChannels() {
			return channels;
		}
		
		public int getSampleRate() {
			return sampleRate;
		}
		
		public int getDataRate() {
			return kbps;
		}

		public String toString() {
			if(majorType.equals("Video")) {
				return new String(subType + ", " + "width: " + width + ", height: " + height + ", bitDepth: " + bitDepth);		
			} else if(majorType.equals("Audio")) {
				return new String("ch.: " + channels + ", sampleRate: " + sampleRate + ", bits: " + bitDepth + ". kbps: " + this.getDataRate());
			} 
			
			return "DSMediaFormat - unknown major type";
		}
	}
	
	/**
	 * Cuts the String down to the run of printable characters that starts at its first non-blank character.<br>
	 * @param in String to check for Wide chars.
	 * @return The stripped String
	 */
	static String stripWideChars(String in) {
		byte[] b;
		int delStart = -1, delEnd = -1;
		String s = null;
		
		// limit is a static counter that goes up by one on every call, across all instances.
		limit++;
		
		try {
			b = in.getBytes();
			
			for(int i=0; i < b.length; i++) {
				if(b[i] < 126 && b[i] > 32 && b[i] != -82) {
					delStart = i;
					break;
				}
			}

			for(int j=delStart+1; j < b.length; j++) {
				if(b[j] > 126 || (b[j] < 32 && b[j] != -82)) {
					delEnd = j;
					break;
				}
			}
			
			if(delStart < 0 || delEnd <= 0) {
				return in;
			}
			
			s = in.substring(delStart, delEnd);
			s.replace('\u00ab', '\u00ae');
		} catch(Exception e) { return in; }
		
		return s;
	}
	static int limit = -1;
}
